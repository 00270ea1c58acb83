package com.lannonia.api.world;

/** Hard resource limits for retained and generated geometry. */
public final class WorldGeometryLimits {
    /** Maximum segments. */
    public static final int MAX_SEGMENTS = 4096;

    /** Maximum generated vertices. */
    public static final int MAX_VERTICES = 2_000_000;

    /** Maximum generated indices. */
    public static final int MAX_INDICES = 6_000_000;

    /** Maximum path points. */
    public static final int MAX_PATH_POINTS = 65_536;

    /** Maximum dash pieces. */
    public static final int MAX_DASH_PIECES = 65_536;

    private WorldGeometryLimits() {
    }

    /**
     * Values above the maximum throw. Values below the minimum, including negatives, are raised to
     * the minimum.
     */
    static int segments(int value, int minimum) {
        if (value > MAX_SEGMENTS) throw new IllegalArgumentException("segments exceed " + MAX_SEGMENTS);
        return Math.max(minimum, value);
    }

    /**
     * The count is a long, so callers can pass products that would overflow an int.
     */
    static void vertices(long count) {
        if (count > MAX_VERTICES) throw new IllegalArgumentException("mesh exceeds " + MAX_VERTICES + " vertices");
    }
}
