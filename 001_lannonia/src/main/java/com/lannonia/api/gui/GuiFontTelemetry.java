/*
 * Counts font-pipeline events in LongAdder fields that many threads can bump without locking, and
 * keeps the current status and atlas size in volatile fields. snapshot() folds all of them into
 * one GuiFontStats. Each field is read on its own, so a snapshot taken during concurrent updates
 * can mix values from slightly different moments.
 */
package com.lannonia.api.gui;

import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.LongAdder;

final class GuiFontTelemetry {
    final LongAdder shapeHits = new LongAdder();
    final LongAdder shapeMisses = new LongAdder();
    final LongAdder layoutHits = new LongAdder();
    final LongAdder layoutMisses = new LongAdder();
    final LongAdder shapingNanos = new LongAdder();
    final LongAdder rasterNanos = new LongAdder();
    final LongAdder glyphCount = new LongAdder();
    final LongAdder uploadedBytes = new LongAdder();
    final LongAdder uploadCount = new LongAdder();
    final LongAdder pageEvictions = new LongAdder();
    final LongAdder renderStateCount = new LongAdder();
    final LongAdder lcdRequestedRuns = new LongAdder();
    final LongAdder lcdFallbackRuns = new LongAdder();
    final AtomicLong resourceGeneration = new AtomicLong();
    /**
     * Stays NOT_BOOTSTRAPPED until some other code assigns a new status; volatile makes a write
     * visible to the thread that takes the next snapshot.
     */
    volatile GuiFontStats.Status status = GuiFontStats.Status.NOT_BOOTSTRAPPED;
    volatile int atlasPages;
    volatile long atlasBytes;

    /**
     * Passes the current values in constructor order; sum() totals each adder at the moment it is
     * read.
     */
    GuiFontStats snapshot() {
        return new GuiFontStats(status, resourceGeneration.get(), shapeHits.sum(), shapeMisses.sum(),
                layoutHits.sum(), layoutMisses.sum(), shapingNanos.sum(), rasterNanos.sum(), glyphCount.sum(),
                atlasPages, atlasBytes, uploadedBytes.sum(), uploadCount.sum(), pageEvictions.sum(),
                renderStateCount.sum(), lcdRequestedRuns.sum(), lcdFallbackRuns.sum());
    }
}
