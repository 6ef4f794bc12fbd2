package jp.co.belvadex.android.globes_common;

import android.graphics.Color;
import android.util.FloatMath;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

import jp.co.belvadex.android.globes_lite.R;

/**
 * Arc between two points on the globe, drawn as a row of points.
 * @category globes_common
 */
public final class
DistanceArc {

    /** GL vertex data. */
    private FloatBuffer vertexData, normalData;

    /** Number of vertices to draw. */
    private int vertexCount;

    /** Colour components. */
    private float red, green, blue, alpha;

    /** dirty drops the arc on the next draw; ready marks it as built. */
    public boolean dirty, ready;

    /** GL owner. */
    private GlobeRenderer owner;

    /**
     * Construct for a new surface context.
     */
    public
    DistanceArc(
        final GlobeRenderer owner
    ) {
        this.owner = owner;
        ready = false;
        dirty = false;

        // Components are scaled from 0..255 to 0..1.
        int colour = owner.resources.getColor( R.color.game_distance );
        red   = Color.red( colour ) / 255.0f;
        green = Color.green( colour ) / 255.0f;
        blue  = Color.blue( colour ) / 255.0f;
        alpha = Color.alpha( colour ) / 255.0f;
    }


    /**
     * Build the arc between two surface points and return its length on
     * the Earth's surface. Arcs shorter than about 15 degrees are measured
     * but not built.
     */
    public final float
    computeArc(
        final float startLatitude, final float startLongitude, final float endLatitude, final float endLongitude
    ) {
        final float globeHeight = 20; // Height above the globe surface.
        final float r = GlobeRenderer.radius + globeHeight;

        // Start point.
        owner.computeSurfacePoint( startLatitude, startLongitude, r );
        // These are copied before the second computeSurfacePoint call overwrites touchPoints[0].
        final float
            x1 = owner.touchPoints[0].x,
            y1 = owner.touchPoints[0].y,
            z1 = owner.touchPoints[0].z;

        // End point.
        owner.computeSurfacePoint( endLatitude, endLongitude, r );
        final float
            x2 = owner.touchPoints[0].x,
            y2 = owner.touchPoints[0].y,
            z2 = owner.touchPoints[0].z;

        final float
            dX = x2 - x1,
            dY = y2 - y1,
            dZ = z2 - z1;

        // Chord length and the central angle it spans.
        float r2 = FloatMath.sqrt( dX*dX + dY*dY + dZ*dZ );
        float halfChord = r2 / 2;
        // acos(half chord / r) is the angle between chord and radius, so π − 2·halfAngle is the
        // central angle: a chord equal to r gives 60°.
        float halfAngle = (float)Math.acos( halfChord / r );
        float dist = (float)Math.PI - halfAngle - halfAngle;

        // Arc length on the Earth's surface.
        float L = 6.37814e6f * dist;
        // 0.2617994 is 15° in radians; shorter arcs leave ready and any earlier buffers unchanged.
        if ( Math.abs( dist ) < 0.2617994f ) {
            return L;
        }

        // One point every two degrees of arc.
        final float step = 0.034906585f;
        // 60° gives 30 points and vertexCount 60, which is 720 bytes per buffer: one start point,
        // 29 forward points and 30 reverse points.
        int arcPointCount = (int)FloatMath.ceil( Math.abs( dist / step ) );
        vertexCount = arcPointCount * 2;
        final int vertexDataSize = (arcPointCount * 4 * 2 * 3);
        vertexData = ByteBuffer
            .allocateDirect( vertexDataSize )
            .order( ByteOrder.nativeOrder() )
            .asFloatBuffer();
        normalData = ByteBuffer
            .allocateDirect( vertexDataSize )
            .order( ByteOrder.nativeOrder() )
            .asFloatBuffer();
        float[] segment = new float[arcPointCount];

        // Keep the sagitta away from zero.
        float sagitta = FloatMath.sin( halfAngle ) * r;
        if ( Math.abs( sagitta ) < 0.01f * r ) {
            if ( sagitta >= 0 ) {
                sagitta = 0.01f * r;
            } else {
                sagitta = -r * 0.01f;
            }
        }
        float baseAngle = (float)Math.PI / 2 - halfAngle - step;
        float cosStep = FloatMath.cos( step );

        // First point.
        vertexData.put( 0+0, x1 );
        vertexData.put( 0+1, y1 );
        vertexData.put( 0+2, z1 );
        normalData.put( 0+0, x1 / r );
        normalData.put( 0+1, y1 / r );
        normalData.put( 0+2, z1 / r );

        float normX, normY, normZ;
        int i = 3;

        // First half: the fraction of the chord covered by each step.
        float r1 = r;
        float u = 0;
        for ( int n = 1; n < arcPointCount; n++ ) {
            float r0 = sagitta / FloatMath.cos( baseAngle );
            // Law of cosines between successive rays r1 and r0 one step apart, taken as a fraction
            // of the chord and halved, so the forward pass reaches about the midpoint.
            segment[n] = FloatMath.sqrt( r0*r0 + r1*r1 - r1*(2*r0)*cosStep ) / r2 / 2;
            u += segment[n];
            // The clamp keeps points from passing the end point.
            if ( u > 1 ) {
                u = 1;
            }
            float x = dX * u + x1;
            float y0 = dY * u + y1;
            float z0 = dZ * u + z1;
            // Each chord point is pushed out radially to height r, and its unit direction doubles
            // as the normal.
            float length = FloatMath.sqrt( x*x + y0*y0 + z0*z0 );
            normX = x / length;
            normY = y0 / length;
            normZ = z0 / length;
            vertexData.put( i+0, normX * r );
            vertexData.put( i+1, normY * r );
            vertexData.put( i+2, normZ * r );
            normalData.put( i+0, normX );
            normalData.put( i+1, normY );
            normalData.put( i+2, normZ );
            i += 3;
            baseAngle -= step;
            r1 = r0;
        }

        // Second half, reusing the steps in reverse order.
        for ( int n = arcPointCount - 1; n >= 0; n-- ) {
            u += segment[n];
            if ( u > 1 ) {
                u = 1;
            }
            float x = dX * u + x1;
            float y0 = dY * u + y1;
            float z0 = dZ * u + z1;
            float length = FloatMath.sqrt( x*x + y0*y0 + z0*z0 );
            normX = x / length;
            normY = y0 / length;
            normZ = z0 / length;
            vertexData.put( i+0, normX * r );
            vertexData.put( i+1, normY * r );
            vertexData.put( i+2, normZ * r );
            normalData.put( i+0, normX );
            normalData.put( i+1, normY );
            normalData.put( i+2, normZ );
            i += 3;
        }

        ready = true;
        return L;
    }


    /**
     * Push vertices to view.
     */
    public final void
    draw(
        final GL10 gl
    )
    {
        // A dirty arc is dropped here, and it stays hidden until computeArc builds it again.
        if ( dirty ) {
            ready = false;
            vertexData = null;
            normalData = null;
            dirty = false;
        }

        if ( !ready || vertexData == null ) {
            return;
        }
        if ( vertexCount < 2 ) {
            return;
        }


        gl.glEnableClientState( GL10.GL_VERTEX_ARRAY );
        gl.glVertexPointer( 3, GL10.GL_FLOAT, 0, vertexData );
        gl.glDisableClientState( GL10.GL_NORMAL_ARRAY );

        // Leaves blending on and lighting and culling off for whatever is drawn next.
        gl.glPointSize( 4 );
        gl.glEnable( GL10.GL_POINT_SMOOTH );
        gl.glHint( GL10.GL_POINT_SMOOTH_HINT, GL10.GL_NICEST );
        gl.glColor4f( red, green, blue, alpha );
        gl.glDisable( GL10.GL_CULL_FACE );
        gl.glEnable( GL10.GL_BLEND );
        gl.glDisable( GL10.GL_LIGHTING );
        gl.glDrawArrays( GL10.GL_POINTS, 0, vertexCount );
    }

}
