/*
 * Immutable snapshot of VFX counts, byte sizes and timings taken at each publish. EMPTY has every
 * field at zero and is what readers get before the first publish and after shutdown.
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
        long submissionNanos
) {
    public static final WorldVfxStats EMPTY = new WorldVfxStats(0L, 0, 0, 0, 0, 0L, 0L, 0, 0, 0, 0L, 0L, 0L, 0L);
}
