package com.lannonia.api.world;

/** Immutable snapshot of a bounded texture setup cache. */
public record WorldTextureCacheStats(int capacity, int entries, long hits, long misses,
                                     long evictions, long clears) {
}
