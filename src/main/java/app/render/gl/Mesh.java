/*
 * Stores a mesh's vertex and index data in a pair of GL buffer objects and draws it with attribute
 * pointers taken from an interleaved layout. Every upload path ends in uploadVertexBytes or
 * uploadIndices, which create both buffers together on first use and record vertexCount and
 * indexCount. Every draw path then calls drawUploaded, which binds the attributes, issues an
 * indexed or plain draw, and unbinds. A separate batch path gathers floats through addVertices,
 * and the no-argument draw turns them into quads with generated indices. The attribute list has to
 * be filled before uploading, because vertexCount is worked out from the stride at upload time.
 */
package app.render.gl;

import android.opengl.GLES20;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

import kotlin.Pair;

/**
 * Vertex and index buffers of one GL draw. attributes lists the vertex layout in order, each entry
 * (components, GL type); attribute i is bound to location i, interleaved in one vertex buffer.
 * Buffers are made on first upload, on the GL thread, and freed by release or dispose.
 */
public class Mesh {
    /**
     * Callers fill this list through getAttributes, which hands out the list itself rather than a
     * copy.
     */
    private final List<Pair<Integer, Integer>> attributes = new ArrayList<>();
    /**
     * 0 means no GL buffers exist yet; ensureBuffers checks only this id because both ids are made
     * together, and release sets both back to 0.
     */
    private int vertexBuffer = 0;
    private int indexBuffer = 0;
    private int drawMode = GLES20.GL_TRIANGLES;
    private int vertexCount = 0;
    /**
     * Once indices are uploaded this stays nonzero until release, so later draw calls take the
     * indexed path.
     */
    private int indexCount = 0;
    /**
     * Grows on demand; pendingSize counts the floats in use, and draw() resets only the count, so
     * the capacity is kept for reuse.
     */
    private float[] pending = new float[0];
    private int pendingSize = 0;

    public List<Pair<Integer, Integer>> getAttributes() {
        return attributes;
    }

    public List<Pair<Integer, Integer>> getAttribs() {
        return attributes;
    }

    public int getDrawMode() {
        return drawMode;
    }

    public void setDrawMode(int mode) {
        drawMode = mode;
    }

    /** Bytes per vertex, from the attribute layout. */
    public int getStride() {
        // Example: layout [(3, GL_FLOAT), (4, GL_UNSIGNED_BYTE)] gives 3*4 + 4*1 = 16 bytes per
        // vertex.
        int stride = 0;
        for (Pair<Integer, Integer> a : attributes) {
            stride += a.getFirst() * typeSize(a.getSecond());
        }
        return stride;
    }

    private static int typeSize(int type) {
        switch (type) {
            case GLES20.GL_BYTE:
            case GLES20.GL_UNSIGNED_BYTE:
                return 1;
            case GLES20.GL_SHORT:
            case GLES20.GL_UNSIGNED_SHORT:
            case 36193: // GL_HALF_FLOAT_OES
                return 2;
            // Any other type, GL_FLOAT or GL_FIXED for instance, counts as 4 bytes.
            default:
                return 4;
        }
    }

    private void ensureBuffers() {
        if (vertexBuffer == 0) {
            int[] ids = new int[2];
            GLES20.glGenBuffers(2, ids, 0);
            vertexBuffer = ids[0];
            indexBuffer = ids[1];
        }
    }

    private void uploadVertexBytes(Buffer data, int byteCount) {
        ensureBuffers();
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vertexBuffer);
        GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, byteCount, data, GLES20.GL_DYNAMIC_DRAW);
        int stride = getStride();
        // Integer division drops a partial vertex: 100 bytes with a stride of 16 gives 6 vertices.
        // An empty layout gives 0 instead of dividing by zero.
        vertexCount = stride > 0 ? byteCount / stride : 0;
    }

    public void uploadVertices(float[] vertices) {
        uploadVertices(vertices, vertices.length);
    }

    public void uploadVertices(float[] vertices, int count) {
        // Uses a direct buffer in native byte order because GL reads the memory as it is; count is
        // in floats, so the size is count*4 bytes.
        ByteBuffer bb = ByteBuffer.allocateDirect(count * 4).order(ByteOrder.nativeOrder());
        // Writing through the float view leaves bb's own position at 0, so glBufferData reads from
        // the start.
        bb.asFloatBuffer().put(vertices, 0, count);
        uploadVertexBytes(bb, count * 4);
    }

    public void uploadVertices(short[] vertices) {
        uploadVertices(vertices, vertices.length);
    }

    public void uploadVertices(short[] vertices, int count) {
        ByteBuffer bb = ByteBuffer.allocateDirect(count * 2).order(ByteOrder.nativeOrder());
        bb.asShortBuffer().put(vertices, 0, count);
        uploadVertexBytes(bb, count * 2);
    }

    public void uploadIndices(short[] indices) {
        uploadIndices(indices, indices.length);
    }

    public void uploadIndices(short[] indices, int count) {
        // Buffers are created here too, so indices may be uploaded before any vertices.
        ensureBuffers();
        ByteBuffer bb = ByteBuffer.allocateDirect(count * 2).order(ByteOrder.nativeOrder());
        bb.asShortBuffer().put(indices, 0, count);
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, indexBuffer);
        // The indices are 16-bit, which matches the GL_UNSIGNED_SHORT that drawUploaded passes to
        // glDrawElements.
        GLES20.glBufferData(GLES20.GL_ELEMENT_ARRAY_BUFFER, count * 2, bb, GLES20.GL_STATIC_DRAW);
        indexCount = count;
    }

    public void setIndices(short[] indices) {
        uploadIndices(indices);
    }

    /** Collects vertices to draw with the next draw(); stride is the floats per vertex. */
    public void addVertices(float[] vertices, int stride) {
        // Capacity doubles, or grows to the exact size when doubling is not enough: adding 16
        // floats to an empty array gives 16, and 16 more gives 32.
        if (pendingSize + vertices.length > pending.length) {
            float[] grown = new float[Math.max(pending.length * 2, pendingSize + vertices.length)];
            System.arraycopy(pending, 0, grown, 0, pendingSize);
            pending = grown;
        }
        System.arraycopy(vertices, 0, pending, pendingSize, vertices.length);
        pendingSize += vertices.length;
    }

    private void bindAttributes() {
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vertexBuffer);
        int stride = getStride();
        int offset = 0;
        for (int i = 0; i < attributes.size(); i++) {
            Pair<Integer, Integer> a = attributes.get(i);
            int type = a.getSecond();
            GLES20.glEnableVertexAttribArray(i);
            // Only GL_UNSIGNED_BYTE data is normalized, so byte colours 0..255 reach the shader as
            // 0..1.
            GLES20.glVertexAttribPointer(i, a.getFirst(), type, type == GLES20.GL_UNSIGNED_BYTE, stride, offset);
            // Offsets add up in the same order getStride sums, so the last attribute ends exactly
            // at the stride.
            offset += a.getFirst() * typeSize(type);
        }
    }

    private void unbindAttributes() {
        for (int i = 0; i < attributes.size(); i++) {
            GLES20.glDisableVertexAttribArray(i);
        }
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
    }

    /**
     * count means indices when indexed is true and vertices otherwise.
     */
    private void drawUploaded(int mode, int count, boolean indexed) {
        bindAttributes();
        if (indexed) {
            GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, indexBuffer);
            GLES20.glDrawElements(mode, count, GLES20.GL_UNSIGNED_SHORT, 0);
            GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0);
        } else {
            GLES20.glDrawArrays(mode, 0, count);
        }
        unbindAttributes();
    }

    /** Draws the vertices collected by addVertices, as quads of four, then empties the list. */
    public void draw() {
        if (pendingSize == 0) {
            return;
        }
        uploadVertices(pending, pendingSize);
        // The quad count comes from the layout's stride, not from the stride argument of
        // addVertices. For example, 10 vertices give 2 quads and 12 indices, and the 2 leftover
        // vertices are not drawn.
        int quads = vertexCount / 4;
        short[] indices = new short[quads * 6];
        for (int q = 0; q < quads; q++) {
            int v = q * 4;
            int i = q * 6;
            // Corners v, v+1, v+2 and v+1, v+3, v+2 form two triangles that share the edge v+1 to
            // v+2. For q = 1 this gives 4, 5, 6, 5, 7, 6.
            indices[i] = (short) v;
            indices[i + 1] = (short) (v + 1);
            indices[i + 2] = (short) (v + 2);
            indices[i + 3] = (short) (v + 1);
            indices[i + 4] = (short) (v + 3);
            indices[i + 5] = (short) (v + 2);
        }
        uploadIndices(indices);
        drawUploaded(drawMode, indexCount, true);
        pendingSize = 0;
    }

    /** Draws vertexCount vertices with the draw mode, no indices. */
    public void draw(float[] vertices, int vertexCount) {
        uploadVertices(vertices);
        // Draws the vertexCount argument rather than the field, so a caller can draw fewer
        // vertices than it uploaded.
        drawUploaded(drawMode, vertexCount, false);
    }

    /**
     * Null vertices or indices reuse what was uploaded before; with no indices at all the
     * vertices are drawn in order.
     */
    public void draw(float[] vertices, short[] indices, int mode) {
        // With null indices the count falls back to the index count uploaded last.
        draw(vertices, indices, mode, indices != null ? indices.length : indexCount);
    }

    public void draw(float[] vertices, short[] indices, int mode, int count) {
        if (vertices != null) {
            uploadVertices(vertices);
        }
        if (indices != null) {
            uploadIndices(indices);
        }
        // Indices from any earlier call still count, so a vertex-only call after an indexed draw
        // stays indexed. The plain path draws the uploaded vertexCount and ignores count.
        if (indexCount > 0) {
            drawUploaded(mode, count, true);
        } else {
            drawUploaded(mode, vertexCount, false);
        }
    }

    public void drawVertices(short[] vertices, int vertexCount) {
        uploadVertices(vertices);
        drawUploaded(drawMode, vertexCount, false);
    }

    public void drawVertices(float[] vertices, int vertexCount) {
        uploadVertices(vertices);
        drawUploaded(drawMode, vertexCount, false);
    }

    /** Uploads vertexShorts shorts of vertex data (and indices, if given) and draws count indices. */
    public void upload(short[] vertices, short[] indices, int mode, int count, int vertexShorts) {
        // vertexShorts counts shorts, so vertexShorts*2 bytes are uploaded.
        uploadVertices(vertices, vertexShorts);
        if (indices != null) {
            uploadIndices(indices);
        }
        drawUploaded(mode, count, indexCount > 0);
    }

    public void release() {
        if (vertexBuffer != 0) {
            // Deletes both ids at once, since they were made as a pair.
            GLES20.glDeleteBuffers(2, new int[]{vertexBuffer, indexBuffer}, 0);
        }
        // Clearing the ids makes the next upload generate fresh buffers.
        vertexBuffer = 0;
        indexBuffer = 0;
        vertexCount = 0;
        indexCount = 0;
    }

    public void dispose() {
        release();
    }
}
