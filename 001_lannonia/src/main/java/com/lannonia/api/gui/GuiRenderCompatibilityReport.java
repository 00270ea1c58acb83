/*
 * Records which render capabilities a renderer supports, along with the fallbacks it applied and
 * its failure reasons, as immutable copies.
 */
package com.lannonia.api.gui;

import java.util.List;
import java.util.Set;

/** Negotiated render capabilities and explicit compositor fallback diagnostics. */
public record GuiRenderCompatibilityReport(
        Set<GuiRenderCapability> supportedCapabilities,
        List<String> appliedFallbacks,
        List<String> failureReasons) {

    public GuiRenderCompatibilityReport {
        // The copies detach the record from the caller's collections, and copyOf throws on null
        // elements.
        supportedCapabilities = Set.copyOf(supportedCapabilities);
        appliedFallbacks = List.copyOf(appliedFallbacks);
        failureReasons = List.copyOf(failureReasons);
    }

    public boolean supports(GuiRenderCapability capability) {
        return supportedCapabilities.contains(capability);
    }

    /**
     * Five basic capabilities with no fallbacks or failures; shape clips, offscreen and mask
     * layers, filters, backdrop filters and 3D transforms are absent.
     */
    static GuiRenderCompatibilityReport portableBaseline() {
        return new GuiRenderCompatibilityReport(Set.of(
                GuiRenderCapability.DIRECT_PAINT,
                GuiRenderCapability.AXIS_ALIGNED_TRANSFORMS,
                GuiRenderCapability.TRANSFORMS_2D,
                GuiRenderCapability.MOTION_PATHS_2D,
                GuiRenderCapability.RECTANGULAR_CLIP), List.of(), List.of());
    }
}
