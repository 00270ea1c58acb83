package com.lannonia.api.world;

/**
 * Configurable linear distance-based scaling.
 *
 * @param baseScale scale emitted at {@code referenceDistance}
 * @param referenceDistance distance in blocks that receives {@code baseScale}
 * @param minScale lower clamp of the computed scale
 * @param maxScale upper clamp of the computed scale
 */
public record WorldDistanceScaling(
        float baseScale,
        float referenceDistance,
        float minScale,
        float maxScale) {
    public WorldDistanceScaling {
        // Rejects NaN and infinities; referenceDistance above zero keeps scale() from dividing by
        // zero.
        if (!Float.isFinite(baseScale) || !Float.isFinite(referenceDistance)
                || !Float.isFinite(minScale) || !Float.isFinite(maxScale)
                || baseScale <= 0.0F || referenceDistance <= 0.0F
                || minScale <= 0.0F || maxScale < minScale) {
            throw new IllegalArgumentException("invalid distance scaling");
        }
    }

    public static WorldDistanceScaling fixed(float scale) {
        // minScale equals maxScale, so every distance yields the given scale.
        return new WorldDistanceScaling(scale, 1.0F, scale, scale);
    }

    /**
     * Linear, then clamped. Example: base 1, reference 10, distance 25 gives 2.5, then limited to
     * min..max.
     */
    public float scale(double distance) {
        return Math.max(minScale, Math.min(maxScale,
                baseScale * (float) (distance / referenceDistance)));
    }
}
