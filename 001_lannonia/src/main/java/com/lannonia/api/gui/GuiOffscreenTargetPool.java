/*
 * Pools offscreen texture targets matched by exact width, height and depth flag within a byte
 * budget. acquire reuses a free matching entry or retires least recently used free entries and
 * allocates a new target, handing back a Lease whose close marks the entry free again. Retired
 * targets still count in allocatedBytes until safeBoundary destroys them, and close destroys every
 * target the pool holds.
 */
package com.lannonia.api.gui;

import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.List;

/**
 * Bounded pool of reusable offscreen targets. Targets are only acquired on the render thread; evicted
 * targets stay allocated until the next safe boundary destroys them.
 */
final class GuiOffscreenTargetPool {
    /**
     * 128 MiB.
     */
    static final long DEFAULT_BUDGET_BYTES = 128L << 20;

    private final long budgetBytes;
    private final List<Entry> entries = new ArrayList<>();
    private final Deque<Entry> retired = new ArrayDeque<>();
    /**
     * Counter stamped on acquire and release; lower values mean less recently used, which orders
     * eviction.
     */
    private long clock;
    private long allocatedBytes;

    GuiOffscreenTargetPool() {
        this(DEFAULT_BUDGET_BYTES);
    }

    GuiOffscreenTargetPool(long budgetBytes) {
        // Four bytes is the estimate for one pixel without depth.
        if (budgetBytes < 4) throw new IllegalArgumentException("Target budget must hold at least one pixel");
        this.budgetBytes = budgetBytes;
    }

    synchronized Lease acquire(String label, int width, int height, boolean depth) {
        // Returns null off the render thread or for non-positive sizes, so callers must handle a
        // null lease.
        if (!RenderSystem.isOnRenderThread() || width <= 0 || height <= 0) return null;
        long requested = estimateBytes(width, height, depth);
        // A request larger than the whole budget could never fit, even with the pool empty.
        if (requested > budgetBytes) return null;
        for (Entry entry : entries) {
            if (!entry.inUse && entry.width == width && entry.height == height && entry.depth == depth) {
                entry.inUse = true;
                entry.access = ++clock;
                return new Lease(this, entry);
            }
        }
        evictFreeUntil(requested);
        // Retired bytes stay in allocatedBytes, so when the budget is filled by evicted but
        // undestroyed targets this still fails; the same request can succeed after the next
        // safeBoundary.
        if (allocatedBytes + requested > budgetBytes) return null;
        Entry entry = new Entry(new TextureTarget(label, width, height, depth),
                width, height, depth, requested, ++clock);
        entry.inUse = true;
        entries.add(entry);
        allocatedBytes += requested;
        return new Lease(this, entry);
    }

    /** Destroys retired targets and returns their bytes to the budget. */
    synchronized void safeBoundary() {
        while (!retired.isEmpty()) {
            Entry entry = retired.removeFirst();
            entry.target.destroyBuffers();
            allocatedBytes -= entry.bytes;
        }
    }

    synchronized void close() {
        for (Entry entry : entries) entry.target.destroyBuffers();
        entries.clear();
        while (!retired.isEmpty()) retired.removeFirst().target.destroyBuffers();
        allocatedBytes = 0L;
    }

    synchronized long allocatedBytes() { return allocatedBytes; }

    /**
     * Four bytes per pixel, eight with depth; multiplyExact throws ArithmeticException on overflow
     * instead of wrapping, and 1920 by 1080 with depth gives 16,588,800.
     */
    static long estimateBytes(int width, int height, boolean depth) {
        if (width <= 0 || height <= 0) return 0L;
        long pixels = Math.multiplyExact((long) width, height);
        return Math.multiplyExact(pixels, depth ? 8L : 4L);
    }

    /**
     * Called from Lease.close; the fresh stamp makes recently used targets the last to be evicted.
     */
    private void release(Entry entry) {
        synchronized (this) {
            entry.inUse = false;
            entry.access = ++clock;
        }
    }

    private void evictFreeUntil(long required) {
        // Bytes already headed for release at the next safe boundary.
        long[] pending = {retired.stream().mapToLong(entry -> entry.bytes).sum()};
        entries.stream().filter(entry -> !entry.inUse)
                .sorted(Comparator.comparingLong(entry -> entry.access))
                .toList().forEach(entry -> {
                    // Oldest free entries are retired only while the budget would still overflow,
                    // and removal from entries stops them being reused.
                    if (allocatedBytes - pending[0] + required > budgetBytes && entries.remove(entry)) {
                        retired.addLast(entry);
                        pending[0] += entry.bytes;
                    }
                });
    }

    static final class Lease implements AutoCloseable {
        private final GuiOffscreenTargetPool owner;
        /**
         * Set to null on close, so a second close does nothing and target then throws.
         */
        private Entry entry;

        private Lease(GuiOffscreenTargetPool owner, Entry entry) {
            this.owner = owner;
            this.entry = entry;
        }

        TextureTarget target() {
            if (entry == null) throw new IllegalStateException("Target lease is closed");
            return entry.target;
        }

        /**
         * Reports zero once the lease is closed.
         */
        long bytes() { return entry == null ? 0L : entry.bytes; }

        @Override
        public void close() {
            if (entry != null) {
                owner.release(entry);
                entry = null;
            }
        }
    }

    private static final class Entry {
        private final TextureTarget target;
        private final int width;
        private final int height;
        private final boolean depth;
        private final long bytes;
        private long access;
        private boolean inUse;

        private Entry(TextureTarget target, int width, int height, boolean depth,
                long bytes, long access) {
            this.target = target;
            this.width = width;
            this.height = height;
            this.depth = depth;
            this.bytes = bytes;
            this.access = access;
        }
    }
}
