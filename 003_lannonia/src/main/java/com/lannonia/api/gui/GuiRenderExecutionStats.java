/*
 * Immutable per-pass execution counters identified by `passId`, plus the failure messages
 * collected during that pass.
 */
package com.lannonia.api.gui;

import java.util.List;

public record GuiRenderExecutionStats(
        long passId,
        long copies,
        long effectPasses,
        long targetAcquisitions,
        long reusedTargets,
        long allocatedTargetBytes,
        long residentTargetBytes,
        long peakLeasedTargetBytes,
        long maskRasterPixels,
        long maskCacheHits,
        long maskUploadBytes,
        long maskRasterNanos,
        List<String> failures) {
    /**
     * Zero in every counter with no failures, for when no pass has run.
     */
    public static final GuiRenderExecutionStats EMPTY = new GuiRenderExecutionStats(
            0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, List.of());

    /**
     * `List.copyOf` makes the failures immutable and throws on a null list or null element.
     */
    public GuiRenderExecutionStats {
        failures = List.copyOf(failures);
    }
}
