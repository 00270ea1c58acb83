package com.lannonia.api.world;

/** Callback that extracts 3D output into a render context. */
@FunctionalInterface
public interface WorldRenderer {
    /**
     * Runs during extraction. The context becomes invalid once extraction finishes, so it must not
     * be kept after this call.
     */
    void extract(WorldRenderContext context);
}
