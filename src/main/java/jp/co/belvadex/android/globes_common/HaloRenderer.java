package jp.co.belvadex.android.globes_common;

import android.util.FloatMath;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

/**
 * Translucent pulsing dome drawn over the globe.
 * @category globes_common
 *
 * Effects:
 * @code
 * push matrix
 * pop matrix
 * enables GL_COLOR_MATERIAL and blending
 * disables texture 2D
 * @endcode
 */
public final class
HaloRenderer {

    /** Vertices. */
    private FloatBuffer vertices;

    /** Vertex normals cache. */
    private FloatBuffer normals;

    /** Number of meridional/latitudinal divisions. */
    private final int sliceCount, layerCount;

    /** Dome radius. */
    private float radius;

    /** Rotation. */
    public float pitch, yaw;

    /** The target as GlobeRenderer.computeSurfacePoint takes it: latitude, longitude (degrees). */
    public float touchX, touchY;
    /**
     * resize recomputes this; -15 matches radius 50.
     */
    private float offsetZ;

    /** Data points. */
    private int segmentsPerRing, ringCount;
    private int fanVertexCount, stripVertexCount;
    private final boolean lowQuality;

    /** State. */
    public boolean visible;

    private GlobeRenderer owner;

    public float offsetX;

    public float offsetY;

    /**
     * Geometry is built only by resize, so vertices and normals stay null until resize is called
     * with a positive size.
     */
    public
    HaloRenderer(
        final GlobeRenderer owner
    ) {
        this.owner = owner;

        layerCount = 5;

        sliceCount = 16;

        offsetZ = -15;

        lowQuality = false;

        visible = false;

        yaw = 0;
        pitch = 0;
    }


    /**
     * Place the dome over a point in degrees, latitude north positive, longitude east positive.
     * Longitude 0 lies 30 degrees east of the globe texture's left edge (u = (lon + 30) / 360).
     */
    public final synchronized void
    setTarget(
        final float latitude,
        final float longitude
    ) {
        touchX = latitude;
        touchY = longitude;
        pitch = -latitude;
        yaw = longitude;
    }


    public final void
    resize(
        final int width,
        final int height
    ) {
        // Scale the dome radius with the shorter screen side: radius 50
        // and offset -15 at 320 pixels.
        radius = ((width > height ? height : width) / 320.0f * 50.0f);
        // For example, 480×800 uses 480, giving radius 75 and offset -22.5.
        offsetZ = -(radius * 15.0f / 50.0f);

        // A zero-size surface leaves the previous buffers untouched.
        if ( radius <= 0 ) {
            return;
        }

        final float r = radius;              // Base radius size.
        // Every vertex is lifted by z, so the pole sits at r + z and the last ring sits at z.
        final float z = GlobeRenderer.radius + offsetZ; // Layer height.

        final int
            n = layerCount,    // latitudinal divisions away from base
            m = sliceCount;    // number of meridional slices

        // thetaStep splits the quarter circle from pole to equator into n rings: n = 5 gives 18°
        // each.
        final float
            theta = 0, thetaStep = (float)Math.PI / (2 * n),
            phi = 0,   phiStep   = 2 * (float)Math.PI / m;
        // A fan is the pole plus m+1 ring points, with the first repeated to close it; a strip
        // holds 2(m+1) points.
        final int
            mFan    = m + 2,
            mStrip  = 2 * m + 2;
        // With m = 16 and n = 5 this is 18×2 + 34×4×2 = 308 vertices, 3696 bytes per buffer; the
        // loops fill 18 + 4×34 = 154 of them.
        final int blobCount = mFan * 2 + mStrip * (n - 1) * 2;

        segmentsPerRing  = m;
        ringCount        = n;
        fanVertexCount   = mFan;
        stripVertexCount = mStrip;
        vertices = ByteBuffer
            .allocateDirect( blobCount * 4 * 3 )
            .order( ByteOrder.nativeOrder() )
            .asFloatBuffer();
        normals = ByteBuffer
            .allocateDirect( blobCount * 4 * 3 )
            .order( ByteOrder.nativeOrder() )
            .asFloatBuffer();
        // owner.vertexCount receives the buffer size, 308 with the defaults.
        owner.vertexCount = blobCount;

        int i = 0, j = 0;
        int k;

        // Cap the top.
        for ( k = 0; k <= 0; k++ ) {
            float l = theta + thetaStep;

            // North pole.
            vertices.put( i+0, 0 );
            vertices.put( i+1, 0 );
            vertices.put( i+2, r + z );
            i += 3;
            // Each point lies at distance r from (0, 0, z), so dividing by r gives unit normals.
            normals.put( j+0, 0 / r );
            normals.put( j+1, 0 / r );
            normals.put( j+2, r / r );
            j += 3;
            float u = FloatMath.sin( l );
            float t = FloatMath.cos( l ) * r;

            // The last point in a ring should connect to the first.
            float p = phi;
            for ( int q = 0; q <= m; q++ ) {
                if ( q == m ) p = 0;
                float y = FloatMath.cos( p ) * r * u;
                float x = FloatMath.sin( p ) * r * u;
                vertices.put( i+0, x );
                vertices.put( i+1, y );
                vertices.put( i+2, t + z );
                i += 3;
                normals.put( j+0, x / r );
                normals.put( j+1, y / r );
                normals.put( j+2, t / r );
                j += 3;
                // Decreasing p walks every ring in the same direction, which fixes the triangle
                // winding.
                p -= phiStep;
            }
        }

        // Bands down to the equator.
        for ( k = 1; k < n; k++ ) {
            float l = theta + thetaStep * (k + 0);
            float l2 = theta + thetaStep * (k + 1);
                    // The last band ends exactly on the equator (cos = 0) instead of at an
                    // accumulated float angle.
                    if ( k == n-1 ) {
                        l2 = (float)Math.PI / 2;
                    }

            float t  = FloatMath.cos( l ) * r;
            float t2 = FloatMath.cos( l2 ) * r;
            float u  = FloatMath.sin( l );
            float u2 = FloatMath.sin( l2 );

            // The last point in a ring should connect to the first.
            float p = phi;
            for ( int q = 0; q <= m; q++ ) {
                if ( q == m ) p = 0;
                float c = FloatMath.cos( p );
                float s = FloatMath.sin( p );
                // Each q writes an upper and a lower vertex, interleaving two rings into one
                // strip.
                float y  = r * c * u;
                float y2 = r * c * u2;
                float x  = r * s * u;
                float x2 = r * s * u2;
                vertices.put( i+0, x );
                vertices.put( i+1, y );
                vertices.put( i+2, t + z );
                i += 3;
                vertices.put( i+0, x2 );
                vertices.put( i+1, y2 );
                vertices.put( i+2, t2 + z );
                i += 3;
                normals.put( j+0, x / r );
                normals.put( j+1, y / r );
                normals.put( j+2, t / r );
                j += 3;
                normals.put( j+0, x2 / r );
                normals.put( j+1, y2 / r );
                normals.put( j+2, t2 / r );
                j += 3;
                p -= phiStep;
            }
        }
    }


    public final void
    draw(
        final GL10 gl
    ) {
        if ( !visible ) {
            return;
        }

        float angleDelta;
        // The angles are read and the matrix pushed under this object's lock; the matching pop is
        // at the end of draw.
        synchronized( this ) {
            // Shift by 240° and wrap into [0, 360): yaw 100 gives 220.
            angleDelta = yaw - (180.0f + 60.0f);
            while ( angleDelta >= 360 ) {
                angleDelta -= 360;
            }
            while ( angleDelta < 0 ) {
                angleDelta += 360;
            }

            gl.glPushMatrix();
            // Rotate horizontally about pole.
            gl.glRotatef( angleDelta, 0, 1, 0 );
            // Rotate about latitude.
            gl.glRotatef( pitch, 1, 0, 0 );
        }

        gl.glEnableClientState( GL10.GL_VERTEX_ARRAY );
        gl.glVertexPointer( 3, GL10.GL_FLOAT, 0, vertices );
        gl.glDisableClientState( GL10.GL_COLOR_ARRAY );

        // Pulse the colour over a two-second period.
        gl.glEnable( GL10.GL_COLOR_MATERIAL );
        // Yields 0..1999; the +1000 puts the peak u = 1 at frameTime 0.
        long phaseMs = ( owner.frameTime + 1000 ) % 2000;
        float w = 1.0f;
        float u = FloatMath.sin( phaseMs / 2000.0f * w * (float)Math.PI );
        // Alpha runs from 0.1 to 0.5 as u goes from 0 to 1.
        float v = 0.1f + (0.4f * u);
        gl.glColor4f( 0, 0, u, v );
        gl.glNormalPointer( GL10.GL_FLOAT, 0, normals );
        gl.glEnableClientState( GL10.GL_NORMAL_ARRAY );
        gl.glDisableClientState( GL10.GL_TEXTURE_COORD_ARRAY );
        gl.glDisable( GL10.GL_TEXTURE_2D );
        gl.glBlendFunc( GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA );
        gl.glEnable( GL10.GL_BLEND );
        gl.glDrawArrays(
                GL10.GL_TRIANGLE_FAN,
                0,
                fanVertexCount
            );
        // Strips start after the fan's 18 vertices, and ringCount-1 gives 4 strips of 34.
        int first = fanVertexCount + 0;
        for ( int strip = 0; strip < ringCount-1; strip++ ) {
            gl.glDrawArrays(
                    GL10.GL_TRIANGLE_STRIP,
                    first,
                    stripVertexCount
                );
            first += stripVertexCount;
        }
        gl.glDisableClientState( GL10.GL_VERTEX_ARRAY );
        gl.glDisableClientState( GL10.GL_NORMAL_ARRAY );
        // Blending and GL_COLOR_MATERIAL stay enabled; only the colour is reset to opaque black.
        gl.glColor4f( 0, 0, 0, 1 );

        gl.glLineWidth( 1 );

        gl.glPopMatrix();
    }

}
