package jp.co.belvadex.android.globes_common;

import java.nio.Buffer;
import java.nio.CharBuffer;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

/**
 * Vertex, normal, colour and index data held in GL11 buffer objects.
 * @category globes_common
 */
class VertexBufferObject {

    /**
     * Buffer names stay 0 until upload and are 0 again after release.
     */
    private int vertexVbo, indexVbo;
    private int normalVbo, colorVbo;
    private boolean uploaded;
    /**
     * Byte sizes are capacity × elementBytes, so this must match the element type of the vertex,
     * normal and colour buffers: 1000 floats with 4 gives 4000 bytes.
     */
    private int elementBytes = 4; // bytes per buffer element
    private Buffer vertexData, normalData, colorData;
    private CharBuffer indexData;

    /**
     * Copy model buffers to OpenGL memory. Does nothing if already
     * uploaded or if the context is not GL11.
     */
    public final void
    upload( final GL10 gl ) {
        // A non-GL11 context leaves uploaded false, so every later call tries again.
        if ( uploaded || !(gl instanceof GL11) ) {
            return;
        }
        GL11 gl11 = (GL11)gl;
        int[] tmp = new int[1];

        // Vertices.
        gl11.glGenBuffers( 1, tmp, 0 );
        vertexVbo = tmp[0];
        gl11.glBindBuffer( GL11.GL_ARRAY_BUFFER, vertexVbo );
        gl11.glBufferData(
                GL11.GL_ARRAY_BUFFER,
                vertexData.capacity() * elementBytes,
                vertexData,
                GL11.GL_STATIC_DRAW
            );

        // Normals.
        gl11.glGenBuffers( 1, tmp, 0 );
        normalVbo = tmp[0];
        gl11.glBindBuffer( GL11.GL_ARRAY_BUFFER, normalVbo );
        gl11.glBufferData(
                GL11.GL_ARRAY_BUFFER,
                normalData.capacity() * elementBytes,
                normalData,
                GL11.GL_STATIC_DRAW
            );

        // Colors.
        gl11.glGenBuffers( 1, tmp, 0 );
        colorVbo = tmp[0];
        gl11.glBindBuffer( GL11.GL_ARRAY_BUFFER, colorVbo );
        gl11.glBufferData(
                GL11.GL_ARRAY_BUFFER,
                colorData.capacity() * elementBytes,
                colorData,
                GL11.GL_STATIC_DRAW
            );

        // Unbinding matters because, while a buffer is bound, client-side pointer calls read their
        // pointer as an offset into it.
        gl11.glBindBuffer( GL11.GL_ARRAY_BUFFER, 0 );

        // Indices.
        gl11.glGenBuffers( 1, tmp, 0 );
        indexVbo = tmp[0];
        gl11.glBindBuffer( GL11.GL_ELEMENT_ARRAY_BUFFER, indexVbo );
        gl11.glBufferData(
                GL11.GL_ELEMENT_ARRAY_BUFFER,
                indexData.capacity() * 2, // 2 bytes per char index
                indexData,
                GL11.GL_STATIC_DRAW
            );
        // Unbound for the same reason, so later glDrawElements calls can pass client-side index
        // arrays.
        gl11.glBindBuffer( GL11.GL_ELEMENT_ARRAY_BUFFER, 0 );

        uploaded = true;

        assert(vertexVbo != 0);
        assert(normalVbo != 0);
        assert(indexVbo != 0);
        assert(gl11.glGetError() == GL11.GL_NO_ERROR);
    }


    /**
     * Check if the model is uploaded to OpenGL yet.
     */
    public final boolean
    isUploaded() {
        return uploaded;
    }


    /**
     * Forget the buffer ids and mark the model as not uploaded.
     */
    public final void
    release() {
        // Only the names are forgotten; the GL objects are not deleted, and the next upload
        // generates fresh names.
        vertexVbo = 0;
        indexVbo = 0;
        normalVbo = 0;
        colorVbo = 0;
        uploaded = false;
    }

}
