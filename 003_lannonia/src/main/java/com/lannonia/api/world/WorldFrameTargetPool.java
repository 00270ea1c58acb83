/*
 * Reuses render targets across frames under a byte budget. beginFrame advances the generation and
 * marks every entry unused. acquire hands out an unused live entry with the same size and depth,
 * or else evicts unused entries until a new target fits and creates one through the Targets
 * callbacks. A lease is valid only within the generation it was issued in, so every outstanding
 * lease becomes stale at the next beginFrame or clear. Retired entries are removed, taken off the
 * byte count and destroyed.
 */
package com.lannonia.api.world;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/** Frame-scoped render-target pool with explicit generation leases and byte accounting. */
final class WorldFrameTargetPool<T> {
    /**
     * These callbacks keep the pool independent of the target type; alive checks that a target
     * still matches the given size and depth.
     */
    interface Targets<T> {
        T create(int width, int height, boolean depth);
        boolean alive(T target, int width, int height, boolean depth);
        void destroy(T target);
    }

    static final class Lease<T> implements AutoCloseable {
        private final WorldFrameTargetPool<T> owner;
        private final Entry<T> entry;
        private final long generation;
        /**
         * Closing only invalidates this lease; the entry stays used, and is not reused, until the
         * next beginFrame.
         */
        private boolean closed;

        private Lease(WorldFrameTargetPool<T> owner, Entry<T> entry, long generation) {
            this.owner = owner;
            this.entry = entry;
            this.generation = generation;
        }

        T target() {
            // target() throws if the lease is closed, was issued in an earlier generation, or
            // points to a retired entry or a dead target.
            if (closed || generation != owner.generation || entry.retired
                    || !owner.targets.alive(entry.target, entry.width, entry.height, entry.depth)) {
                throw new IllegalStateException("World target lease is closed, stale, or no longer live");
            }
            return entry.target;
        }

        @Override public void close() {
            closed = true;
        }
    }

    private static final class Entry<T> {
        final T target;
        final int width;
        final int height;
        final boolean depth;
        final long bytes;
        /**
         * Starts as true because a new entry is leased out as soon as it is created.
         */
        boolean used = true;
        boolean retired;

        Entry(T target, int width, int height, boolean depth, long bytes) {
            this.target = target;
            this.width = width;
            this.height = height;
            this.depth = depth;
            this.bytes = bytes;
        }
    }

    private final long budget;
    private final Targets<T> targets;
    private final List<Entry<T>> entries = new ArrayList<>();
    private long bytes;
    private long generation;

    WorldFrameTargetPool(long budget, Targets<T> targets) {
        // Clamped to at least 1 byte.
        this.budget = Math.max(1L, budget);
        this.targets = Objects.requireNonNull(targets, "targets");
    }

    Lease<T> acquire(int width, int height, boolean depth) {
        if (width <= 0 || height <= 0) throw new IllegalArgumentException("World target dimensions must be positive");
        // Costs 4 bytes per pixel, or 8 with depth; for example 1920x1080 with depth needs
        // 16,588,800 bytes. Overflow throws ArithmeticException.
        long required = Math.multiplyExact(Math.multiplyExact((long) width, height), depth ? 8L : 4L);
        // A request larger than the whole budget fails before anything is evicted.
        if (required > budget) throw new IllegalStateException("VFX target exceeds world target-pool budget");
        for (int i = 0; i < entries.size();) {
            Entry<T> entry = entries.get(i);
            if (entry.used) {
                i++;
                continue;
            }
            if (!targets.alive(entry.target, entry.width, entry.height, entry.depth)) {
                // retire removes index i, so the index is not advanced.
                retire(i);
                continue;
            }
            if (entry.width == width && entry.height == height && entry.depth == depth) {
                entry.used = true;
                return new Lease<>(this, entry, generation);
            }
            i++;
        }
        // Unused entries are evicted from the front of the list until the request fits; leased
        // entries are never evicted.
        for (int i = 0; i < entries.size() && bytes + required > budget;) {
            if (entries.get(i).used) i++;
            else retire(i);
        }
        if (bytes + required > budget) {
            throw new IllegalStateException("VFX world target-pool budget exhausted by this frame's live leases");
        }
        T target = targets.create(width, height, depth);
        // The new target is checked before it is recorded, so a failed allocation is destroyed and
        // never counted.
        if (!targets.alive(target, width, height, depth)) {
            targets.destroy(target);
            throw new IllegalStateException("Allocated VFX target has unavailable or stale attachments");
        }
        Entry<T> created = new Entry<>(target, width, height, depth, required);
        entries.add(created);
        bytes += required;
        return new Lease<>(this, created, generation);
    }

    void beginFrame() {
        // Advancing the generation invalidates every lease issued so far.
        generation++;
        for (Entry<T> entry : entries) entry.used = false;
    }

    long bytes() {
        return bytes;
    }

    void clear() {
        generation++;
        while (!entries.isEmpty()) retire(entries.size() - 1);
    }

    private void retire(int index) {
        Entry<T> entry = entries.remove(index);
        entry.retired = true;
        bytes -= entry.bytes;
        targets.destroy(entry.target);
    }
}
