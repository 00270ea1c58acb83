package com.lannonia.api.gui.internal;

/**
 * Bridge for marking effect and layer boundaries in the GUI render stream.
 */
public interface GuiEffectBoundaryBridge {

    /**
     * Reports through its return value whether the effect boundary was marked.
     */
    boolean renderlib$markEffectBoundary();

    /**
     * Receives both BEGIN and END markers, each carrying its own screen-to-texture mapping.
     */
    void renderlib$markLayerBoundary(GuiLayerBoundary boundary);

    /**
     * State-side hook; the returned flag reports whether the current stratum was marked.
     */
    interface RenderState {
        boolean renderlib$markCurrentStratumAfterEffect();
    }
}
