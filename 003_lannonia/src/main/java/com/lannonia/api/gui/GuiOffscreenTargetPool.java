/*
 * Leases offscreen TextureTargets that match by exact width, height and depth. A free match is
 * reused before a new target is allocated, and allocated bytes stay within budgetBytes. A target
 * leaves the pool in two steps: eviction or a frame-size change moves a free entry to retired, and
 * only safeBoundary destroys its buffers and lowers allocatedBytes. Lease.close hands the entry
 * back through release, which frees it and stamps its access time for LRU ordering.
 * beginFrameStats and frameStats bracket the per-frame counters.
 */
package com.lannonia.api.gui;

import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.List;

/** Render-thread LRU pool of offscreen framebuffers within a byte budget. */
final class GuiOffscreenTargetPool {
    /**
     * 128 MiB; at 4 bytes per pixel a 1920x1080 colour target costs 8,294,400 bytes, so 16 such
     * targets fit.
     */
    static final long DEFAULT_BUDGET_BYTES = 128L * 1024L * 1024L;

    private final long budgetBytes;
    private final List<Entry> entries = new ArrayList<>();
    private final Deque<Entry> retired = new ArrayDeque<>();
    /**
     * clock issues LRU stamps; allocatedBytes includes retired targets until safeBoundary,
     * retiredBytes is that retired share, and leasedBytes covers targets currently handed out.
     */
    private long clock, allocatedBytes, retiredBytes, leasedBytes, peakLeasedBytes;
    private long frameAcquisitions, frameReuses, frameAllocatedBytes;
    private int frameWidth, frameHeight;

    GuiOffscreenTargetPool() { this(DEFAULT_BUDGET_BYTES); }
    GuiOffscreenTargetPool(long budgetBytes) {
        if (budgetBytes < 4L) throw new IllegalArgumentException("Target budget must hold at least one pixel");
        this.budgetBytes = budgetBytes;
    }

    /**
     * Returns null off the render thread, for a non-positive size, when one target alone exceeds
     * the budget, or when there is no room; callers must handle null.
     */
    synchronized Lease acquire(String label, int width, int height, boolean depth) {
        if (!RenderSystem.isOnRenderThread() || width <= 0 || height <= 0) return null;
        long bytes = estimateBytes(width, height, depth);
        if (bytes > budgetBytes) return null;
        for (Entry entry : entries) {
            if (!entry.inUse && entry.width == width && entry.height == height && entry.depth == depth) {
                entry.inUse = true; entry.access = ++clock; leasedBytes += entry.bytes; peakLeasedBytes = Math.max(peakLeasedBytes, leasedBytes); ++frameAcquisitions; ++frameReuses; return new Lease(this, entry);
            }
        }
        evictFreeUntil(bytes);
        // This check still counts retired bytes, so a request that needed eviction always returns
        // null here and can only succeed on a later call after safeBoundary.
        if (allocatedBytes + bytes > budgetBytes) return null;
        Entry entry = new Entry(new TextureTarget(label, width, height, depth), width, height, depth, bytes, ++clock);
        entry.inUse = true; entries.add(entry); allocatedBytes += bytes; leasedBytes += bytes; peakLeasedBytes = Math.max(peakLeasedBytes, leasedBytes);
        ++frameAcquisitions; frameAllocatedBytes += bytes;
        return new Lease(this, entry);
    }

    /** Destroys the targets retired since the last boundary. */
    synchronized void safeBoundary() {
        while (!retired.isEmpty()) {
            Entry entry = retired.removeFirst();
            entry.target.destroyBuffers();
            allocatedBytes -= entry.bytes;
            retiredBytes -= entry.bytes;
        }
    }

    /** On a frame size change, retires free targets that no longer match the frame surface. */
    synchronized void prepareFrame(int width, int height) {
        // Runs only on a size change; leased targets stay even when they no longer match.
        if (frameWidth == width && frameHeight == height) return;
        frameWidth = width; frameHeight = height;
        // Iterates a copy because entries shrinks inside the loop.
        for (Entry entry : List.copyOf(entries)) {
            if (!entry.inUse && !matchesFrameSurface(entry.width, entry.height, width, height)) {
                entries.remove(entry);
                retired.addLast(entry);
                retiredBytes += entry.bytes;
            }
        }
    }

    static boolean matchesFrameSurface(int width, int height, int frameWidth, int frameHeight) {
        // Full frame size, or a quarter of it rounded up: a 1921x1081 frame also matches 481x271.
        return (width == frameWidth && height == frameHeight) || (width == (frameWidth + 3) / 4 && height == (frameHeight + 3) / 4);
    }

    /** Destroys every target at teardown. */
    synchronized void close() {
        for (Entry entry : entries) entry.target.destroyBuffers();
        entries.clear();
        while (!retired.isEmpty()) retired.removeFirst().target.destroyBuffers();
        allocatedBytes = retiredBytes = leasedBytes = 0L;
    }

    synchronized long allocatedBytes() { return allocatedBytes; }

    static long estimateBytes(int width, int height, boolean depth) {
        if (width <= 0 || height <= 0) return 0L;
        // multiplyExact throws on overflow instead of wrapping to a small or negative size that
        // would pass the budget check.
        long pixels = Math.multiplyExact((long) width, height);
        return Math.multiplyExact(pixels, depth ? 8L : 4L);
    }

    private void release(Entry entry) {
        GuiEffectTargetSpace.forget(entry.target);
        // forget runs before the lock is taken; the inUse check makes a repeated release of the
        // same entry a no-op.
        synchronized (this) {
            if (!entry.inUse) return;
            entry.inUse = false;
            leasedBytes -= entry.bytes;
            entry.access = ++clock;
        }
    }

    synchronized void beginFrameStats() {
        frameAcquisitions = frameReuses = frameAllocatedBytes = 0L;
        // Peak starts from what is already leased, so leases held across frames count toward it.
        peakLeasedBytes = leasedBytes;
    }

    synchronized FrameStats frameStats() {
        return new FrameStats(frameAcquisitions, frameReuses, frameAllocatedBytes, allocatedBytes, peakLeasedBytes);
    }

    record FrameStats(long acquisitions, long reuses, long allocatedBytes, long residentBytes, long peakLeasedBytes) {}

    /** Retires least recently used free targets until the request fits once retired targets are destroyed. */
    private void evictFreeUntil(long requestedBytes) {
        // Budget 100, resident 90, 10 pending and a request of 30 give 90 - 10 - 70 = 10 bytes
        // still to retire.
        long needed = requiredRetirement(budgetBytes, allocatedBytes, retiredBytes, requestedBytes);
        if (needed == 0L) return;
        // Oldest access stamp first; whole entries are retired, so the loop can overshoot what was
        // needed.
        List<Entry> freeEntries = entries.stream().filter(entry -> !entry.inUse).sorted(Comparator.comparingLong(entry -> entry.access)).toList();
        for (Entry entry : freeEntries) {
            if (needed <= 0L) break;
            entries.remove(entry); retired.addLast(entry); retiredBytes += entry.bytes; needed -= entry.bytes;
        }
    }

    static long requiredRetirement(long budget, long resident, long pendingRetirement, long requested) {
        return Math.max(0L, resident - pendingRetirement - Math.max(0L, budget - requested));
    }

    /** Closeable lease on a pooled target. */
    static final class Lease implements AutoCloseable {
        private final GuiOffscreenTargetPool owner;
        private Entry entry;

        private Lease(GuiOffscreenTargetPool owner, Entry entry) { this.owner = owner; this.entry = entry; }
        /**
         * Throws once the lease is closed, whereas bytes() returns 0.
         */
        TextureTarget target() { if (entry == null) throw new IllegalStateException("Target lease is closed"); return entry.target; }
        long bytes() { return entry == null ? 0L : entry.bytes; }
        @Override public void close() {
            // A second close does nothing because the entry reference is cleared.
            if (entry == null) return;
            GuiEffectTargetSpace.forget(entry.target);
            owner.release(entry);
            entry = null;
        }
    }

    private static final class Entry {
        private final TextureTarget target;
        private final int width, height;
        private final boolean depth;
        private final long bytes;
        private long access;
        private boolean inUse;

        private Entry(TextureTarget target, int width, int height, boolean depth, long bytes, long access) {
            this.target = target; this.width = width; this.height = height; this.depth = depth; this.bytes = bytes; this.access = access;
        }
    }
}
