// Stand-in for Minecraft's dynamic texture (the host's part, not render-lib's): a texture backed by a NativeImage whose pixels
// the mod writes and then uploads (the upload is recorded).
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.FilterMode;
import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.TextureFormat;

import java.util.function.Supplier;

/**
 * Wraps a NativeImage in an RGBA8 texture sized to it; only the image constructor uploads at once,
 * and close frees the image before the GPU objects.
 */
public class DynamicTexture extends AbstractTexture {
    private NativeImage pixels;

    public DynamicTexture(Supplier<String> label, NativeImage pixels) {
        this.pixels = pixels;
        createTexture(label);
        upload();
    }

    public DynamicTexture(String label, int width, int height, boolean useCalloc) {
        this.pixels = new NativeImage(width, height, useCalloc);
        createTexture(() -> label);
    }

    private void createTexture(Supplier<String> label) {
        texture = RenderSystem.getDevice().createTexture(label, GpuTexture.USAGE_COPY_DST | GpuTexture.USAGE_TEXTURE_BINDING,
                TextureFormat.RGBA8, pixels.getWidth(), pixels.getHeight(), 1, 1);
        textureView = RenderSystem.getDevice().createTextureView(texture);
        sampler = RenderSystem.getSamplerCache().getClampToEdge(FilterMode.NEAREST);
    }

    public void upload() {
        if (pixels != null && texture != null) {
            RenderSystem.getDevice().createCommandEncoder().writeToTexture(texture, pixels);
        }
    }

    public NativeImage getPixels() {
        return pixels;
    }

    @Override
    public void close() {
        if (pixels != null) {
            pixels.close();
            pixels = null;
        }
        super.close();
    }
}
