// Stand-in for Minecraft's built mesh (the host's part, not render-lib's): holds its format, mode, vertex count and bytes.
package com.mojang.blaze3d.vertex;

import java.nio.ByteBuffer;

public class MeshData implements AutoCloseable {
    private final VertexFormat format;
    private final VertexFormat.Mode mode;
    private final int vertexCount;
    private final ByteBuffer vertexBuffer;

    MeshData(VertexFormat format, VertexFormat.Mode mode, int vertexCount, ByteBuffer vertexBuffer) {
        this.format = format;
        this.mode = mode;
        this.vertexCount = vertexCount;
        this.vertexBuffer = vertexBuffer;
    }

    public VertexFormat format() {
        return format;
    }

    public VertexFormat.Mode mode() {
        return mode;
    }

    public int vertexCount() {
        return vertexCount;
    }

    public ByteBuffer vertexBuffer() {
        return vertexBuffer;
    }

    @Override
    public void close() {
    }
}
