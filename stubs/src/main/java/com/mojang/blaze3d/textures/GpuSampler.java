// Stand-in for Minecraft's GPU sampler (the host's part, not render-lib's): holds its filter and whether it clamps to the edge.
package com.mojang.blaze3d.textures;

public record GpuSampler(FilterMode filter, boolean clampToEdge) {
}
