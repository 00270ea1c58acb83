// Stand-in for Minecraft's sampler cache (the host's part, not render-lib's): hands out one sampler per filter mode.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.textures.FilterMode;
import com.mojang.blaze3d.textures.GpuSampler;

public class SamplerCache {
    private final GpuSampler nearest = new GpuSampler(FilterMode.NEAREST, true);
    private final GpuSampler linear = new GpuSampler(FilterMode.LINEAR, true);

    public GpuSampler getClampToEdge(FilterMode filter) {
        return filter == FilterMode.LINEAR ? linear : nearest;
    }
}
