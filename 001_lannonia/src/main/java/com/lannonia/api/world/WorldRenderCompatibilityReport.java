/*
 * Immutable record of the detected renderer, the mode, the active backend, the supported
 * capabilities, and any fallback and failure messages.
 */
package com.lannonia.api.world;

import java.util.List;
import java.util.Set;

public record WorldRenderCompatibilityReport(String detectedRenderer, RenderCompatibilityMode mode,
                                             WorldRenderBackend activeBackend, Set<WorldRenderCapability> supportedCapabilities,
                                             List<String> appliedFallbacks, List<String> failureReasons) {
    /**
     * Copies each collection, so later changes by the caller do not reach the report. The copies
     * also reject null collections and null elements.
     */
    public WorldRenderCompatibilityReport {
        supportedCapabilities = Set.copyOf(supportedCapabilities);
        appliedFallbacks = List.copyOf(appliedFallbacks);
        failureReasons = List.copyOf(failureReasons);
    }

    public boolean supports(WorldRenderCapability capability) {
        return supportedCapabilities.contains(capability);
    }
}
