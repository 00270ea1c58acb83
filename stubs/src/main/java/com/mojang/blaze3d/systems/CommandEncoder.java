// Stand-in for Minecraft's command encoder (the host's part, not render-lib's): opens recording render passes and records
// uploads and copies.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.GpuTextureView;

import java.nio.ByteBuffer;
import java.util.OptionalDouble;
import java.util.OptionalInt;
import java.util.function.Supplier;

import net.minecraft.client.main.FrameLog;

public class CommandEncoder {
    public RenderPass createRenderPass(Supplier<String> label, GpuTextureView colorTexture, OptionalInt clearColor) {
        return createRenderPass(label, colorTexture, clearColor, null, OptionalDouble.empty());
    }

    public RenderPass createRenderPass(Supplier<String> label, GpuTextureView colorTexture, OptionalInt clearColor,
            GpuTextureView depthTexture, OptionalDouble clearDepth) {
        if (colorTexture == null || colorTexture.isClosed()) {
            throw new IllegalStateException("Render pass " + label.get() + " targets a closed texture");
        }
        String target = colorTexture.getWidth(0) + "x" + colorTexture.getHeight(0);
        if (clearColor.isPresent() || clearDepth.isPresent()) {
            FrameLog.record("render", "clear " + label.get() + " " + target
                    + (clearColor.isPresent() ? " colour #" + Integer.toHexString(clearColor.getAsInt()) : "")
                    + (clearDepth.isPresent() ? " depth " + clearDepth.getAsDouble() : ""));
        }
        return new RenderPass(label.get(), target);
    }

    /**
     * Only checks the closed state and the size; no bytes are copied, unlike the real encoder.
     */
    public void writeToBuffer(GpuBufferSlice slice, ByteBuffer data) {
        if (slice.buffer().isClosed() || data.remaining() > slice.length()) {
            throw new IllegalStateException("Cannot write " + data.remaining() + " bytes to " + slice);
        }
    }

    /**
     * Records a log line only; no pixels reach the texture.
     */
    public void writeToTexture(GpuTexture texture, NativeImage image) {
        writeToTexture(texture, image, 0, 0, 0, 0, image.getWidth(), image.getHeight(), 0, 0);
    }

    public void writeToTexture(GpuTexture texture, NativeImage image, int mipLevel, int depthOrLayer, int destX, int destY,
            int width, int height, int sourceX, int sourceY) {
        if (texture.isClosed() || image.isClosed()) {
            throw new IllegalStateException("Cannot upload to a closed texture or from a closed image");
        }
        FrameLog.record("texture", "upload " + texture.getLabel() + " " + width + "x" + height + " at " + destX + "," + destY);
    }

    /**
     * Neither checks closed state nor copies anything; it only logs.
     */
    public void copyTextureToTexture(GpuTexture source, GpuTexture destination, int mipLevel, int destX, int destY,
            int sourceX, int sourceY, int width, int height) {
        FrameLog.record("render", "copy " + source.getLabel() + " -> " + destination.getLabel() + " " + width + "x" + height);
    }
}
