// Stand-in for Minecraft's GPU device (the host's part, not render-lib's): creates buffers, textures and encoders that only hold
// their sizes and labels, and records what was created.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.GpuTextureView;
import com.mojang.blaze3d.textures.TextureFormat;

import java.nio.ByteBuffer;
import java.util.function.Supplier;

import net.minecraft.client.main.FrameLog;

public class GpuDevice {
    private final CommandEncoder encoder = new CommandEncoder();

    public CommandEncoder createCommandEncoder() {
        return encoder;
    }

    public GpuBuffer createBuffer(Supplier<String> label, int usage, long size) {
        FrameLog.record("render", "buffer " + label.get() + " " + size + "B");
        return new GpuBuffer(label.get(), usage, size);
    }

    public GpuBuffer createBuffer(Supplier<String> label, int usage, ByteBuffer data) {
        return createBuffer(label, usage, data.remaining());
    }

    /**
     * depthOrLayers and mipLevels are dropped in this stub, while the real device allocates those
     * layers and mip levels.
     */
    public GpuTexture createTexture(Supplier<String> label, int usage, TextureFormat format, int width, int height,
            int depthOrLayers, int mipLevels) {
        FrameLog.record("render", "texture " + label.get() + " " + width + "x" + height + " " + format);
        return new GpuTexture(label.get(), usage, format, width, height);
    }

    public GpuTextureView createTextureView(GpuTexture texture) {
        return new GpuTextureView(texture);
    }

    public int getUniformOffsetAlignment() {
        return 256;
    }
}
