/*
 * Names the scene buffers, color and depth, that a VFX node can sample, each paired with the
 * WorldRenderCapability returned by capability().
 */
package com.lannonia.api.world;

public enum WorldVfxSceneInput {
    COLOR(WorldRenderCapability.SCENE_COLOR_SAMPLING),
    DEPTH(WorldRenderCapability.SCENE_DEPTH_SAMPLING);

    private final WorldRenderCapability capability;

    WorldVfxSceneInput(WorldRenderCapability capability) {
        this.capability = capability;
    }

    public WorldRenderCapability capability() {
        return capability;
    }
}
