// Stand-in for Minecraft's buffer builder (the host's part, not render-lib's): counts the vertices written into a mesh;
// attribute values are not stored.
package com.mojang.blaze3d.vertex;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class BufferBuilder implements VertexConsumer {
    private final ByteBufferBuilder bytes;
    private final VertexFormat.Mode mode;
    private final VertexFormat format;
    private int vertices;

    public BufferBuilder(ByteBufferBuilder bytes, VertexFormat.Mode mode, VertexFormat format) {
        this.bytes = bytes;
        this.mode = mode;
        this.format = format;
    }

    @Override
    public VertexConsumer addVertex(float x, float y, float z) {
        if ((long) (vertices + 1) * format.getVertexSize() > bytes.capacity()) {
            throw new IllegalStateException("Vertex buffer of " + bytes.capacity() + " bytes is full");
        }
        vertices++;
        return this;
    }

    /**
     * This and the other setters store nothing, where the real builder writes each attribute into
     * the vertex bytes.
     */
    @Override
    public VertexConsumer setColor(int red, int green, int blue, int alpha) {
        return this;
    }

    @Override
    public VertexConsumer setUv(float u, float v) {
        return this;
    }

    @Override
    public VertexConsumer setUv1(int u, int v) {
        return this;
    }

    @Override
    public VertexConsumer setUv2(int u, int v) {
        return this;
    }

    @Override
    public VertexConsumer setNormal(float x, float y, float z) {
        return this;
    }

    @Override
    public VertexConsumer setLineWidth(float width) {
        return this;
    }

    public MeshData build() {
        return vertices == 0 ? null : buildOrThrow();
    }

    public MeshData buildOrThrow() {
        if (vertices == 0) {
            throw new IllegalStateException("BufferBuilder was empty");
        }
        // These bytes stay all zero because no attribute values were kept.
        ByteBuffer data = ByteBuffer.allocateDirect(vertices * format.getVertexSize()).order(ByteOrder.nativeOrder());
        return new MeshData(format, mode, vertices, data);
    }
}
