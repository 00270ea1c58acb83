/*
 * Per-frame counters from extraction and submission. Extraction fills everything except
 * drawSubmissions and submissionNanos, which it leaves at 0. EMPTY is all zeros.
 */
package com.lannonia.api.world;

public record WorldRenderStats(
        long frameId,
        int extractedObjects,
        int visibleObjects,
        int culledObjects,
        int commands,
        long triangles,
        int instances,
        int drawSubmissions,
        int fallbackSubmissions,
        long extractionNanos,
        long submissionNanos
) {
    public static final WorldRenderStats EMPTY =
            new WorldRenderStats(0L, 0, 0, 0, 0, 0L, 0, 0, 0, 0L, 0L);
}
