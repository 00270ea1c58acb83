/*
 * Builds a HUD widget's component tree lazily, once, under a fixed-size stacked root container. It
 * also carries a layer number and tick and pre-render hooks that do nothing by default.
 */
package com.lannonia.api;

import com.lannonia.api.gui.ContainerComponent;
import com.lannonia.api.gui.ContainerLayout;

import net.minecraft.client.DeltaTracker;

/** Retained HUD component with a nested GUI tree. */
@Deprecated(forRemoval = false, since = "1.1.0")
public abstract class HudWidget {
    private final ContainerComponent root = new ContainerComponent()
        .id("root")
        .size(1920.0F, 1080.0F)
        .layout(ContainerLayout.STACK);

    private boolean built;
    private int layer;

    public final ContainerComponent root() {
        return this.root;
    }

    public final HudWidget layer(int layer) {
        this.layer = layer;
        return this;
    }

    public final int layer() {
        return this.layer;
    }

    public void tick() {
    }

    public void beforeRender(DeltaTracker deltaTracker) {
    }

    protected abstract void build();

    /**
     * Clears the root before build so that a retry after a build that threw starts empty. built is
     * set only after build returns, and nothing here resets it.
     */
    public final void ensureBuilt() {
        if (this.built) {
            return;
        }
        this.root.clearChildren();
        this.build();
        this.built = true;
    }
}
