/*
 * Immutable per-frame snapshot of world VFX counts, byte sizes and timings. The canonical
 * constructor takes every field. Two shorter public constructors serve callers that lack the later
 * figures; each chains to a longer one and fills the missing trailing fields with zero.
 */
package com.lannonia.api.world;

public record WorldVfxStats(
    long frameId,
    int authoredNodes,
    int loweredOperations,
    int degradedNodes,
    int compiledPrograms,
    long cacheHits,
    long cacheMisses,
    int drawSubmissions,
    int sceneColorCopies,
    int sceneDepthCopies,
    long transientTargetBytes,
    long meshCacheBytes,
    long compilationNanos,
    long submissionNanos,
    int bloomEmitters,
    int bloomGroups,
    int bloomPasses,
    int bloomDepthCopies,
    long bloomNanos,
    int meshUploads,
    long meshUploadBytes,
    int instancedDraws,
    int drawnInstances,
    long instanceUploadBytes,
    long instanceCacheBytes
) {
    /**
     * Fills the four instancing fields, namely instanced draws, drawn instances, instance upload
     * bytes and instance cache bytes, with zero.
     */
    public WorldVfxStats(long frameId, int authoredNodes, int loweredOperations, int degradedNodes,
        int compiledPrograms, long cacheHits, long cacheMisses, int drawSubmissions,
        int sceneColorCopies, int sceneDepthCopies, long transientTargetBytes, long meshCacheBytes,
        long compilationNanos, long submissionNanos, int bloomEmitters, int bloomGroups,
        int bloomPasses, int bloomDepthCopies, long bloomNanos, int meshUploads, long meshUploadBytes) {
        this(frameId, authoredNodes, loweredOperations, degradedNodes, compiledPrograms, cacheHits, cacheMisses,
            drawSubmissions, sceneColorCopies, sceneDepthCopies, transientTargetBytes, meshCacheBytes,
            compilationNanos, submissionNanos, bloomEmitters, bloomGroups, bloomPasses, bloomDepthCopies,
            bloomNanos, meshUploads, meshUploadBytes, 0, 0, 0L, 0L);
    }
    /**
     * Passes seven zeros for the bloom and mesh-upload fields to the 21-argument constructor,
     * which then adds zeros for the last four instancing fields.
     */
    public WorldVfxStats(long frameId, int authoredNodes, int loweredOperations, int degradedNodes,
        int compiledPrograms, long cacheHits, long cacheMisses, int drawSubmissions,
        int sceneColorCopies, int sceneDepthCopies, long transientTargetBytes, long meshCacheBytes,
        long compilationNanos, long submissionNanos) {
        this(frameId, authoredNodes, loweredOperations, degradedNodes, compiledPrograms, cacheHits,
            cacheMisses, drawSubmissions, sceneColorCopies, sceneDepthCopies, transientTargetBytes,
            meshCacheBytes, compilationNanos, submissionNanos, 0, 0, 0, 0, 0L, 0, 0L);
    }

    /**
     * Every field is zero; WorldVfxRuntime exposes this before its first publish and after
     * shutdown.
     */
    public static final WorldVfxStats EMPTY = new WorldVfxStats(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
}
