// Stand-in for Minecraft's GPU buffer (the host's part, not render-lib's): holds its label and size, no GPU memory.
package com.mojang.blaze3d.buffers;

public class GpuBuffer implements AutoCloseable {
    public static final int USAGE_COPY_DST = 8;
    public static final int USAGE_UNIFORM = 128;

    private final String label;
    private final long size;
    private boolean closed;

    /**
     * This stub drops the usage flags, which Minecraft's buffer stores with its size.
     */
    public GpuBuffer(String label, int usage, long size) {
        this.label = label;
        this.size = size;
    }

    public GpuBufferSlice slice(long offset, long length) {
        if (offset < 0 || length < 0 || offset + length > size) {
            throw new IllegalArgumentException("Slice " + offset + "+" + length + " outside " + label + " of " + size + " bytes");
        }
        return new GpuBufferSlice(this, offset, length);
    }

    public GpuBufferSlice slice() {
        return new GpuBufferSlice(this, 0, size);
    }

    public boolean isClosed() {
        return closed;
    }

    @Override
    public void close() {
        closed = true;
    }
}
