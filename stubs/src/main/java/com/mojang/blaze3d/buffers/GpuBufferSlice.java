// Stand-in for Minecraft's GPU buffer slice (the host's part, not render-lib's): a range of a buffer.
package com.mojang.blaze3d.buffers;

public record GpuBufferSlice(GpuBuffer buffer, long offset, long length) {
}
