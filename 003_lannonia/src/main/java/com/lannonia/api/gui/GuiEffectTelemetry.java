/*
 * Collects counters for one effect pass in static fields. begin() bumps the pass id, zeroes the
 * counters and turns recording on, and the recording calls count only while it is on. finish()
 * merges the counters with the pool's frame statistics and the failure list into one snapshot,
 * then turns recording off. latest() returns the last snapshot, which is replaced only by a later
 * finish().
 */
package com.lannonia.api.gui;

import java.util.List;

// 统计单次 effect pass 内的执行计数。
final class GuiEffectTelemetry {
    private static long passId;
    private static long copies;
    private static long passes;
    private static long maskPixels;
    private static long maskHits;
    private static long uploadBytes;
    private static long rasterNanos;
    private static boolean active;
    /**
     * Volatile so that a reader on another thread sees the newest snapshot; it starts as the empty
     * record.
     */
    private static volatile GuiRenderExecutionStats latest = GuiRenderExecutionStats.EMPTY;

    private GuiEffectTelemetry() {
    }

    static void begin() {
        passId++;
        copies = 0L;
        passes = 0L;
        maskHits = 0L;
        maskPixels = 0L;
        uploadBytes = 0L;
        rasterNanos = 0L;
        active = true;
    }

    static void copied() {
        if (active) {
            copies++;
        }
    }

    static void passed() {
        if (active) {
            passes++;
        }
    }

    static void maskHit() {
        if (active) {
            maskHits++;
        }
    }

    static void rasterized(long pixels, long nanos) {
        if (active) {
            maskPixels += pixels;
            // Negative durations count as zero, so the total never shrinks.
            rasterNanos += Math.max(0L, nanos);
        }
    }

    static void uploaded(long bytes) {
        if (active) {
            uploadBytes += bytes;
        }
    }

    static void finish(GuiOffscreenTargetPool.FrameStats pool, List<String> failures) {
        // Without a matching begin() nothing is recorded and the previous snapshot stays.
        if (!active) {
            return;
        }
        latest = new GuiRenderExecutionStats(
                passId,
                copies,
                passes,
                pool.acquisitions(),
                pool.reuses(),
                pool.allocatedBytes(),
                pool.residentBytes(),
                pool.peakLeasedBytes(),
                maskPixels,
                maskHits,
                uploadBytes,
                rasterNanos,
                failures
        );
        active = false;
    }

    static GuiRenderExecutionStats latest() {
        return latest;
    }
}
