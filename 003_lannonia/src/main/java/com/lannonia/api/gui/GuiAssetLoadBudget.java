/*
 * Caps concurrent asset decodes by reserving a fixed 144 MiB per job against a 288 MiB ceiling,
 * which allows at most two reservations at a time. peak records the highest total ever reserved.
 */
package com.lannonia.api.gui;

final class GuiAssetLoadBudget {
    static final long JOB_BYTES = 144L * 1024L * 1024L;
    static final long MAX_BYTES = JOB_BYTES * 2L;

    private long reserved;
    private long peak;

    synchronized boolean acquire() {
        if (reserved + JOB_BYTES > MAX_BYTES) return false;
        reserved += JOB_BYTES;
        peak = Math.max(peak, reserved);
        return true;
    }

    synchronized void release() {
        // A release without a matching acquire throws instead of letting reserved go negative.
        if (reserved < JOB_BYTES) {
            throw new IllegalStateException("No asset decode reservation to release");
        }
        reserved -= JOB_BYTES;
    }

    synchronized long reserved() {
        return reserved;
    }

    synchronized long peak() {
        return peak;
    }
}
