/*
 * Snapshot of counters for the GUI text path, tagged with a status: cache hits and misses, shaping
 * and raster times in nanoseconds, and glyph, atlas, upload, eviction and LCD run counts.
 */
package com.lannonia.api.gui;

/**
 * Immutable counters describing the GUI text path.
 */
public record GuiFontStats(
        Status status,
        long resourceGeneration,
        long shapeHits,
        long shapeMisses,
        long layoutHits,
        long layoutMisses,
        long shapingNanos,
        long rasterNanos,
        long glyphCount,
        int atlasPages,
        long atlasBytes,
        long uploadedBytes,
        long uploadCount,
        long pageEvictions,
        long renderStateCount,
        long lcdRequestedRuns,
        long lcdFallbackRuns) {
    public enum Status {
        ACTIVE,
        NOT_BOOTSTRAPPED,
        NATIVE_UNAVAILABLE,
        RESOURCE_UNAVAILABLE
    }

    /**
     * Nanoseconds to milliseconds, e.g. 2,500,000 ns gives 2.5.
     */
    public double shapingMillis() {
        return shapingNanos / 1_000_000.0D;
    }

    public double rasterMillis() {
        return rasterNanos / 1_000_000.0D;
    }
}
