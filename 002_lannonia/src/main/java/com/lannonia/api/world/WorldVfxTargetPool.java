/*
 * Reuses offscreen texture targets across frames within a byte budget. acquire returns a free
 * target with matching size and depth flag, or else evicts free targets and creates a new one.
 * beginFrame marks every target free again, so each frame should begin with it; otherwise earlier
 * targets stay busy and the pool keeps growing until the budget throws. clear destroys all targets
 * and zeroes the byte count.
 */
package com.lannonia.api.world;

import com.mojang.blaze3d.pipeline.TextureTarget;

import java.util.ArrayList;
import java.util.List;

final class WorldVfxTargetPool {
    /**
     * 192 × 1024 × 1024 = 201,326,592 bytes.
     */
    static final long DEFAULT_BUDGET = 192L * 1024L * 1024L;

    private final long budget;
    private final List<Entry> entries = new ArrayList<>();
    private long bytes;

    WorldVfxTargetPool() {
        this(DEFAULT_BUDGET);
    }

    WorldVfxTargetPool(long budget) {
        // A budget of zero or less becomes 1 byte, which then rejects any real target at the first
        // check in acquire.
        this.budget = Math.max(1L, budget);
    }

    TextureTarget acquire(int width, int height, boolean depth) {
        long required = estimate(width, height, depth);
        // A single target larger than the whole budget can never fit, so it fails before any
        // eviction.
        if (required > budget) {
            throw new IllegalStateException("VFX target exceeds world target-pool budget");
        }
        for (Entry entry : entries) {
            if (!entry.used && entry.width == width && entry.height == height && entry.depth == depth) {
                entry.used = true;
                return entry.target;
            }
        }
        evict(required);
        // When targets in use already fill the budget, eviction cannot help and acquire throws.
        if (bytes + required > budget) {
            throw new IllegalStateException("VFX world target-pool budget exhausted");
        }
        TextureTarget target = new TextureTarget("RenderLib World VFX Snapshot", width, height, depth);
        entries.add(new Entry(target, width, height, depth, required));
        bytes += required;
        return target;
    }

    void beginFrame() {
        for (Entry entry : entries) {
            entry.used = false;
        }
    }

    long bytes() {
        return bytes;
    }

    void clear() {
        for (Entry entry : entries) {
            entry.target.destroyBuffers();
        }
        entries.clear();
        bytes = 0L;
    }

    // Frees unused targets in insertion order until the request fits in the budget.
    private void evict(long required) {
        // i advances only past used entries. remove(i) shifts the next entry into slot i, and the
        // loop stops as soon as the request fits.
        for (int i = 0; i < entries.size() && bytes + required > budget;) {
            Entry entry = entries.get(i);
            if (entry.used) {
                i++;
                continue;
            }
            entry.target.destroyBuffers();
            bytes -= entry.bytes;
            entries.remove(i);
        }
    }

    private static long estimate(int width, int height, boolean depth) {
        // 4 bytes per pixel, or 8 with depth; zero or negative dimensions count as 1. For example,
        // 1920×1080 with depth gives 2,073,600 × 8 = 16,588,800 bytes.
        return (long) Math.max(1, width) * Math.max(1, height) * (depth ? 8L : 4L);
    }

    private static final class Entry {
        final TextureTarget target;
        final int width;
        final int height;
        final boolean depth;
        final long bytes;
        boolean used;

        Entry(TextureTarget target, int width, int height, boolean depth, long bytes) {
            this.target = target;
            this.width = width;
            this.height = height;
            this.depth = depth;
            this.bytes = bytes;
            // New entries start as used because acquire hands them out immediately.
            this.used = true;
        }
    }
}
