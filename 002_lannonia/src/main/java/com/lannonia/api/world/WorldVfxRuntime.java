/*
 * Holds process-wide VFX state: the single registry, a compiler bound to it, and counters for draw
 * submissions and scene color and depth copies. Render code bumps the counters during a frame.
 * publish then folds them, with the compiler's cache figures, into an immutable stats snapshot and
 * resets them, so each snapshot covers one publish interval.
 */
package com.lannonia.api.world;

import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

final class WorldVfxRuntime {
    static final WorldVfxRegistry REGISTRY = new WorldVfxRegistry();
    private static final WorldVfxCompiler COMPILER = new WorldVfxCompiler(REGISTRY);
    private static final AtomicLong DRAWS = new AtomicLong();
    private static final AtomicLong COLOR_COPIES = new AtomicLong();
    private static final AtomicLong DEPTH_COPIES = new AtomicLong();
    private static volatile WorldVfxStats stats = WorldVfxStats.EMPTY;

    private WorldVfxRuntime() {}

    static void bootstrap() {
        REGISTRY.loadEntrypoints();
    }

    static WorldVfxCompiler.Compiled compile(WorldVfxGraph graph, Set<WorldRenderCapability> capabilities) {
        return COMPILER.compile(graph, capabilities);
    }

    static void publish(long frameId, int authoredNodes, int loweredOperations, int degradedNodes, long compilationNanos,
                        long targetBytes, long meshBytes, long submissionNanos) {
        // getAndSet(0) reads and resets each counter in one step, so an increment racing with
        // publish lands in exactly one snapshot. The int cast truncates counts above
        // Integer.MAX_VALUE.
        stats = new WorldVfxStats(frameId, authoredNodes, loweredOperations, degradedNodes, COMPILER.size(),
                COMPILER.hits(), COMPILER.misses(), (int) DRAWS.getAndSet(0L), (int) COLOR_COPIES.getAndSet(0L),
                (int) DEPTH_COPIES.getAndSet(0L), targetBytes, meshBytes, compilationNanos, submissionNanos);
    }

    static void draw() {
        DRAWS.incrementAndGet();
    }

    static void colorCopy() {
        COLOR_COPIES.incrementAndGet();
    }

    static void depthCopy() {
        DEPTH_COPIES.incrementAndGet();
    }

    static WorldVfxStats stats() {
        return stats;
    }

    /**
     * Empties the compiled-program cache and resets the visible stats to EMPTY. The registry and
     * pending counters are left untouched.
     */
    static void shutdown() {
        COMPILER.clear();
        stats = WorldVfxStats.EMPTY;
    }
}
