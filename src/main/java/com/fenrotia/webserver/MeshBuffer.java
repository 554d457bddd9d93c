package com.fenrotia.webserver;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Vertex buffer for triangle mesh.
 */
public final class MeshBuffer {

    /** Class that owns this vertex buffer. */
    public Graph3D owner;

    /** Vertex buffer data buffer. */
    public ByteBuffer buffer;

    /** Storage for meaningful vertex coordinates. */
    public float[] vertexData;

    /** Storage for triangle vertex coordinates. */
    public FloatBuffer vertexBuffer;

    /** Storage for meaningful texture coordinates. */
    public float[] uvData;

    /** Storage for triangle texture coordinates. */
    public FloatBuffer textureBuffer;

    /** Vertex buffer width. */
    public int width;

    /** Vertex buffer height. */
    public int height;

    /** Vertex buffer data pixel organization. */
    public int format;

    /** Storage or meaningful additional color attributes. */
    public float[] colorData;

    public Object tag;

    public int textureId;

    public int vboId;

    public int programId;

    public int vertexBufferId;

    public int indexBufferId;

    public int usedCount;

    public int vertexCount;

    public int dataOffset;

    /**
     * Construct vertex buffer.
     */
    public MeshBuffer(Graph3D owner, int format, int width, int height) {

        // Room for two triangles of three vertices with three coordinates each: 3*3*2 = 18 floats.
        this.vertexData = new float[3 * 3 * 2];
        // Two triangles of three vertices with two texture coordinates each: 12 floats.
        this.uvData = new float[3 * 2 * 2];
        this.colorData = new float[3];

        this.vertexBuffer = null;
        this.textureBuffer = null;

        this.owner = owner;
        this.tag = null;

        // -1 marks each id as not yet assigned.
        this.vertexBufferId = -1;
        this.indexBufferId = -1;
        this.textureId = -1;
        this.programId = -1;
        this.vboId = -1;
        this.usedCount = 0;
        this.vertexCount = 0;
        this.dataOffset = 0;

        allocate(format, width, height);

    }

    /**
     * Allocate buffer with specified orientation and width, discard current buffer data if needed.
     * 
     * @param format
     *            buffer data organization, 0 for one byte per element, otherwise four bytes per element
     * @param width
     *            number of elements on x axis
     * @param height
     *            number of elements on y axis
     */
    final void allocate(int format, int width, int height) {
        this.dirty = false;
        // Format 0 gives one byte per element, any other value four; a 64x32 buffer in format 1
        // takes 8192 bytes. The product is int, so very large sizes can overflow.
        this.buffer = ByteBuffer.allocate(width * height
                * (format != 0 ? 4 : 1));
        this.buffer.order(ByteOrder.LITTLE_ENDIAN);
        this.width = width;
        this.height = height;
        this.format = format;
        // The float buffers are cleared because they described the discarded data.
        this.textureBuffer = null;
        this.vertexBuffer = null;
        this.offset = 0;
    }

    public boolean dirty;

    public int offset;

} // end of MeshBuffer
