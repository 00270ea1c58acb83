package com.lannonia.api.gui.internal;

import net.minecraft.client.renderer.state.gui.GuiRenderState;

/** Render-state bridge used by the Fabric renderer to isolate Render GUI layers. */
public interface GuiEffectBoundaryBridge {
    GuiRenderState renderlib$renderState();

    boolean renderlib$markEffectBoundary();

    /**
     * The marker arrives with its kind, clip and coordinate mapping already checked by the
     * GuiLayerBoundary constructor.
     */
    void renderlib$markLayerBoundary(GuiLayerBoundary boundary);

    /** Low-level extension implemented by Fabric's {@link GuiRenderState}. */
    interface RenderState {
        /** Starts a new stratum after the current one if it already has elements. */
        boolean renderlib$markCurrentStratumAfterEffect();
    }
}
