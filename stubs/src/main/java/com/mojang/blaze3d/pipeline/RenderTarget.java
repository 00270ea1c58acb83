// Stand-in for Minecraft's render target (the host's part, not render-lib's): holds its size and its colour/depth textures.
package com.mojang.blaze3d.pipeline;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.GpuTextureView;
import com.mojang.blaze3d.textures.TextureFormat;

import net.minecraft.client.main.FrameLog;

public abstract class RenderTarget {
    public int width;
    public int height;
    protected final String label;
    private final boolean useDepth;
    protected GpuTexture colorTexture;
    protected GpuTextureView colorTextureView;
    protected GpuTexture depthTexture;
    protected GpuTextureView depthTextureView;

    protected RenderTarget(String label, boolean useDepth) {
        this.label = label;
        this.useDepth = useDepth;
    }

    protected void createBuffers(int width, int height) {
        this.width = width;
        this.height = height;
        int usage = GpuTexture.USAGE_COPY_DST | GpuTexture.USAGE_COPY_SRC | GpuTexture.USAGE_TEXTURE_BINDING
                | GpuTexture.USAGE_RENDER_ATTACHMENT;
        colorTexture = RenderSystem.getDevice().createTexture(() -> label + " / Color", usage, TextureFormat.RGBA8,
                width, height, 1, 1);
        colorTextureView = RenderSystem.getDevice().createTextureView(colorTexture);
        if (useDepth) {
            depthTexture = RenderSystem.getDevice().createTexture(() -> label + " / Depth", usage, TextureFormat.DEPTH32,
                    width, height, 1, 1);
            depthTextureView = RenderSystem.getDevice().createTextureView(depthTexture);
        }
    }

    public void destroyBuffers() {
        if (depthTextureView != null) {
            depthTextureView.close();
            depthTexture.close();
            depthTextureView = null;
            depthTexture = null;
        }
        if (colorTextureView != null) {
            colorTextureView.close();
            colorTexture.close();
            colorTextureView = null;
            colorTexture = null;
        }
    }

    public void copyDepthFrom(RenderTarget other) {
        if (depthTexture == null || other.depthTexture == null) {
            throw new IllegalStateException("Depth copy between targets without depth");
        }
        // This stub only records the copy in FrameLog; Minecraft's render target copies the depth
        // texture on the GPU.
        FrameLog.record("render", "copy depth " + other.label + " -> " + label);
    }

    public GpuTexture getColorTexture() {
        return colorTexture;
    }

    public GpuTextureView getColorTextureView() {
        return colorTextureView;
    }

    public GpuTextureView getDepthTextureView() {
        return depthTextureView;
    }
}
