package com.lannonia.api.gui;

/** Compositor graph cache counters and whether the last frame reused a graph. */
public record GuiCompositorCacheStats(long hits, long compilations,
                                      long bypasses,
                                      boolean reusedLastFrame,
                                      int retainedGraphNodes) {
    /**
     * Equal to what a freshly created cache reports.
     */
    public static final GuiCompositorCacheStats EMPTY =
            new GuiCompositorCacheStats(0L, 0L, 0L, false, 0);
}
