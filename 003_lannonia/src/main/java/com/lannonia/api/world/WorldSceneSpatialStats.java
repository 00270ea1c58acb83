/*
 * Immutable counters from the world scene spatial index; EMPTY is the all-zero value with every
 * version, count and total at zero.
 */
package com.lannonia.api.world;

/**
 * Snapshot of the world scene spatial index counters.
 */
public record WorldSceneSpatialStats(long membershipVersion, long boundsVersion, int indexedObjects,
                                     int dynamicObjects, int visitedNodes, int boundsTests,
                                     int candidates, long builds, long refits) {
    public static final WorldSceneSpatialStats EMPTY =
            new WorldSceneSpatialStats(0L, 0L, 0, 0, 0, 0, 0, 0L, 0L);
}
