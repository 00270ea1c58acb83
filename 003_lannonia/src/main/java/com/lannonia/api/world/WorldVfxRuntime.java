/*
 * Static process-wide state for world VFX: one registry, a compiler bound to it, and the counters
 * behind the latest published stats. During a frame, render code reports draws, copies, bloom work
 * and instancing through the small recorder methods. publish then combines those counts with the
 * caller's figures into one immutable WorldVfxStats and resets the per-frame counts. shutdown
 * clears the compiler cache and returns stats to the empty snapshot.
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
    /**
     * volatile so a reader on another thread sees the whole newest snapshot once publish assigns
     * it.
     */
    private static volatile WorldVfxStats stats = WorldVfxStats.EMPTY;
    // Bloom and instancing counters accumulate between publishes; publish() snapshots them and resets all
    // but the instance cache size, which is kept as a current value.
    private static int bloomEmitters;
    private static int bloomGroups;
    private static int bloomPasses;
    private static int bloomDepthCopies;
    private static long bloomNanos;
    private static int instancedDraws;
    private static int drawnInstances;
    private static long instanceUploadBytes;
    private static long instanceCacheBytes;

    private WorldVfxRuntime() {}
    static void bootstrap() {
        // After the first call, further calls do nothing, because the registry guards its own
        // loading.
        REGISTRY.loadEntrypoints();
    }
    static WorldVfxCompiler.Compiled compile(
        WorldVfxGraph graph,
        Set<WorldRenderCapability> capabilities
    ) {
        return COMPILER.compile(graph, capabilities);
    }

    static void publish(
        long frameId,
        int authoredNodes,
        int loweredOperations,
        int degradedNodes,
        long compilationNanos,
        long targetBytes,
        long meshBytes,
        long submissionNanos,
        int meshUploads,
        long meshUploadBytes
    ) {
        // Compiler size, hits and misses are read as running totals, while each draw and copy
        // atomic is read and zeroed in one getAndSet, so an increment made during publish lands in
        // this frame or the next; those counts are narrowed to int.
        stats = new WorldVfxStats(
            frameId, authoredNodes, loweredOperations, degradedNodes, COMPILER.size(),
            COMPILER.hits(), COMPILER.misses(), (int) DRAWS.getAndSet(0),
            (int) COLOR_COPIES.getAndSet(0), (int) DEPTH_COPIES.getAndSet(0),
            targetBytes, meshBytes, compilationNanos, submissionNanos,
            bloomEmitters, bloomGroups, bloomPasses, bloomDepthCopies, bloomNanos,
            meshUploads, meshUploadBytes, instancedDraws, drawnInstances,
            instanceUploadBytes, instanceCacheBytes);
        bloomDepthCopies = 0;
        bloomPasses = 0;
        bloomGroups = 0;
        bloomEmitters = 0;
        bloomNanos = 0L;
        drawnInstances = 0;
        instancedDraws = 0;
        instanceUploadBytes = 0L;
    }

    /**
     * Each instanced draw adds one to the draw count and its instances to the instance total.
     */
    static void instancedDraw(int instances) { instancedDraws++; drawnInstances += instances; }
    static void instanceUpload(long bytes) { instanceUploadBytes += bytes; }
    static void instanceCacheBytes(long bytes) { instanceCacheBytes = bytes; }
    /**
     * One call per bloom batch: emitters add up across batches while groups count the batches.
     */
    static void bloomBatch(int emitters) { bloomEmitters += emitters; bloomGroups++; }
    static void bloomPass() { bloomPasses++; }
    static void bloomDepthCopy() { bloomDepthCopies++; }
    static void bloomTime(long nanos) { bloomNanos += nanos; }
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
    static void shutdown() {
        // Compiled programs are dropped so the cache size starts from zero, and readers see EMPTY
        // until the next publish.
        COMPILER.clear();
        stats = WorldVfxStats.EMPTY;
        drawnInstances = 0;
        instancedDraws = 0;
        instanceCacheBytes = 0L;
        instanceUploadBytes = 0L;
    }
}
