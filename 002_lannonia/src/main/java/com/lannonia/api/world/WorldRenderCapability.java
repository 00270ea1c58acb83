/*
 * Names optional rendering features that a render context's compatibility report answers
 * supports() queries about.
 */
package com.lannonia.api.world;

/** Rendering capabilities a backend may support. */
public enum WorldRenderCapability {
    PORTABLE_GEOMETRY,
    PORTABLE_TEXT,
    TEXTURES,
    GPU_INSTANCING,
    PROJECTED_DECALS,
    SOFT_PARTICLES,
    BLOOM,
    SCREEN_SPACE_OUTLINE,
    VFX_GRAPHS,
    SCENE_COLOR_SAMPLING,
    SCENE_DEPTH_SAMPLING
}
