/*
 * Render features a compatibility report can declare, such as BLOOM.
 */
package com.lannonia.api.world;

public enum WorldRenderCapability {
    PORTABLE_GEOMETRY, PORTABLE_TEXT, TEXTURES, GPU_INSTANCING, PROJECTED_DECALS, SOFT_PARTICLES, BLOOM, SCREEN_SPACE_OUTLINE;
}
