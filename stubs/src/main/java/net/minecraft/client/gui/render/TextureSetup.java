// Stand-in for Minecraft's texture setup (the host's part, not render-lib's): the textures and samplers a GUI element reads.
package net.minecraft.client.gui.render;

import com.mojang.blaze3d.textures.GpuSampler;
import com.mojang.blaze3d.textures.GpuTextureView;

public record TextureSetup(GpuTextureView texture0, GpuSampler sampler0, GpuTextureView texture1, GpuSampler sampler1) {
    private static final TextureSetup NONE = new TextureSetup(null, null, null, null);

    public static TextureSetup noTexture() {
        return NONE;
    }

    public static TextureSetup singleTexture(GpuTextureView texture, GpuSampler sampler) {
        return new TextureSetup(texture, sampler, null, null);
    }

    public static TextureSetup doubleTexture(GpuTextureView texture0, GpuSampler sampler0, GpuTextureView texture1,
            GpuSampler sampler1) {
        return new TextureSetup(texture0, sampler0, texture1, sampler1);
    }
}
