package com.lannonia.api;

import net.minecraft.client.DeltaTracker;

/**
 * Simple HUD render callback that receives the root canvas and the frame's delta tracker.
 */
@FunctionalInterface
public interface HudRenderer {
    /**
     * A functional interface, so a lambda taking the root canvas and the frame's delta tracker can
     * be used.
     */
    void render(GuiCanvas root, DeltaTracker deltaTracker);
}
