/*
 * Builds a hemisphere mesh in direct float buffers once the screen size is known: a triangle-fan
 * cap plus triangle strips for the lower bands. It then draws that mesh in solid red, rotated by
 * yaw and pitch onto the globe. resize must run before draw has anything to show, and active gates
 * the drawing. draw reads pitch and yaw under the object's lock, so a writer that locks the same
 * object has both applied as one pair.
 */
package jp.co.belvadex.android.globes_common;

import android.util.FloatMath;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

/**
 * Small red dome marking the point the player tapped on the globe. GlobeRenderer.onTap places it;
 * GameThread measures the distance from it to the target (HaloRenderer).
 * @category globes_common
 *
 * Effects:
 * @code
 * push matrix
 * pop matrix
 * enables GL_COLOR_MATERIAL
 * disables texture 2D
 * @endcode
 */
public final class
SpinController {

    /** Vertices and their unit normals: a fan round the top, then one strip per band. */
    private FloatBuffer vertices, normals;

    /** Number of meridional/latitudinal divisions. */
    private final int sliceCount = 12, layerCount = 3;

    /** Rotation that carries the dome to the point, as in HaloRenderer. */
    public float pitch, yaw;

    /** The point as GlobeRenderer.computeSurfacePoint takes it: latitude, longitude (degrees). */
    public float touchX, touchY;

    /** State. */
    public boolean active;


    public
    SpinController(
        final GlobeRenderer owner
    ) {
        // Starts hidden; nothing is drawn until active is set and resize has built the buffers.
        active = false;
    }


    /**
     * Build the dome: radius 20 at a shorter screen side of 320 pixels, its base sunk 6 below
     * the globe surface. GlobeRenderer.radius must already be set.
     */
    public final void
    resize(
        final int width,
        final int height
    ) {
        // The radius scales with the shorter side; 480x800 gives 480 / 320 * 20 = 30.
        final float r = (width > height ? height : width) / 320.0f * 20.0f;
        // A zero or negative size returns early and leaves any earlier buffers in place.
        if ( r <= 0 ) {
            return;
        }
        // For r = 30, the base circle sits at GlobeRenderer.radius - 9 on the z axis and the pole
        // at radius + 21.
        final float z = GlobeRenderer.radius - r * 0.3f;
        final int n = layerCount, m = sliceCount;
        // The polar angle is split into n bands of pi/(2n) each, from pole to equator only, so the
        // mesh is a half sphere. With n = 3 each band spans 30 degrees.
        final float thetaStep = (float)Math.PI / (2 * n);
        final float phiStep = 2 * (float)Math.PI / m;

        // Fan: the pole and m+1 ring points; bands: n-1 strips of 2(m+1) points.
        final int count = (m + 2) + (2 * m + 2) * (n - 1);
        // Direct buffers in native byte order, 4 bytes per float and 3 floats per vertex, as GL10
        // array pointers take them.
        vertices = ByteBuffer
            .allocateDirect( count * 4 * 3 )
            .order( ByteOrder.nativeOrder() )
            .asFloatBuffer();
        normals = ByteBuffer
            .allocateDirect( count * 4 * 3 )
            .order( ByteOrder.nativeOrder() )
            .asFloatBuffer();

        // Decreasing phi gives HaloRenderer's winding; the last ring point reuses phi 0 exactly.
        putPoint( 0, 0, 0, r, z );
        // Point 0 is the pole at theta 0. Points 1 to m + 1 form the first ring at theta =
        // thetaStep, with the last point closing the ring.
        for ( int q = 0; q <= m; q++ ) {
            putPoint( 1 + q, thetaStep, q == m ? 0 : -q * phiStep, r, z );
        }
        // Strip vertices start right after the fan's m + 2 points.
        int i = m + 2;
        for ( int k = 1; k < n; k++ ) {
            for ( int q = 0; q <= m; q++ ) {
                // Each pair alternates upper ring k and lower ring k + 1 at the same azimuth, the
                // order GL_TRIANGLE_STRIP needs to stitch one band.
                putPoint( i++, thetaStep * k, q == m ? 0 : -q * phiStep, r, z );
                putPoint( i++, thetaStep * (k + 1), q == m ? 0 : -q * phiStep, r, z );
            }
        }
    }


    /** Store point i of the dome at polar angle theta and azimuth phi. */
    private void
    putPoint(
        final int i,
        final float theta,
        final float phi,
        final float r,
        final float z
    ) {
        // This is a unit direction with z toward the pole. The normal is the same direction
        // unscaled, so lighting treats the dome as part of a sphere centred at (0, 0, z), not at
        // the globe centre.
        final float x = FloatMath.sin( phi ) * FloatMath.sin( theta );
        final float y = FloatMath.cos( phi ) * FloatMath.sin( theta );
        final float t = FloatMath.cos( theta );
        // Absolute puts leave each buffer's position at 0, which is where glVertexPointer and
        // glNormalPointer start reading.
        vertices.put( i*3+0, x * r );
        vertices.put( i*3+1, y * r );
        vertices.put( i*3+2, t * r + z );
        normals.put( i*3+0, x );
        normals.put( i*3+1, y );
        normals.put( i*3+2, t );
    }


    public final void
    draw(
        final GL10 gl
    ) {
        // Skips until active is set and resize has run. No matrix has been pushed on this path, so
        // there is nothing to pop.
        if ( !active || vertices == null ) {
            return;
        }

        // Holding the lock while both rotations are applied keeps a pitch from one update from
        // pairing with a yaw from another, provided writers lock the same object.
        synchronized( this ) {
            gl.glPushMatrix();
            // Same turns as HaloRenderer: about the pole by yaw - 240°, then about latitude.
            gl.glRotatef( yaw - (180.0f + 60.0f), 0, 1, 0 );
            gl.glRotatef( pitch, 1, 0, 0 );
        }

        gl.glEnableClientState( GL10.GL_VERTEX_ARRAY );
        gl.glVertexPointer( 3, GL10.GL_FLOAT, 0, vertices );
        gl.glDisableClientState( GL10.GL_COLOR_ARRAY );
        gl.glNormalPointer( GL10.GL_FLOAT, 0, normals );
        gl.glEnableClientState( GL10.GL_NORMAL_ARRAY );
        gl.glDisableClientState( GL10.GL_TEXTURE_COORD_ARRAY );
        gl.glDisable( GL10.GL_TEXTURE_2D );
        gl.glEnable( GL10.GL_COLOR_MATERIAL );
        gl.glColor4f( 1, 0, 0, 1 );
        // The fan uses the first m + 2 points: the pole and the closed first ring.
        gl.glDrawArrays( GL10.GL_TRIANGLE_FAN, 0, sliceCount + 2 );
        for ( int k = 1; k < layerCount; k++ ) {
            // Strip k starts after the fan and k - 1 earlier strips. With m = 12, strip 1 starts
            // at 14 and strip 2 at 40, each 26 points long.
            gl.glDrawArrays(
                    GL10.GL_TRIANGLE_STRIP,
                    sliceCount + 2 + (2 * sliceCount + 2) * (k - 1),
                    2 * sliceCount + 2
                );
        }
        gl.glDisableClientState( GL10.GL_VERTEX_ARRAY );
        gl.glDisableClientState( GL10.GL_NORMAL_ARRAY );
        // Leaves the current colour opaque black instead of red for whatever draws next.
        gl.glColor4f( 0, 0, 0, 1 );

        gl.glPopMatrix();
    }

}
