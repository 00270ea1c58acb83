/*
 * Memoizes texture binding setups per key in a least-recently-used map of fixed capacity, building
 * missing values through a caller-supplied factory while holding the object lock. get counts hits
 * and misses and evicts one entry before inserting when full; stats copies the counters; clear
 * empties the map and counts the clear.
 */
package com.lannonia.api.world;

import java.util.LinkedHashMap;
import java.util.Objects;
import java.util.function.Function;

/** Small LRU cache for texture binding setup. */
final class WorldTextureSetupCache<K, V> {
    private final int capacity;
    /**
     * Access order (the third argument, true) moves each key read by get to the end, so the
     * iterator's first key is the least recently used one and is the entry evicted.
     */
    private final LinkedHashMap<K, V> entries = new LinkedHashMap<>(32, 0.75F, true);
    private long hits;
    private long misses;
    private long evictions;
    private long clears;

    WorldTextureSetupCache(int capacity) {
        if (capacity <= 0) {
            throw new IllegalArgumentException("capacity must be positive");
        }
        this.capacity = capacity;
    }

    synchronized V get(K key, Function<K, V> factory) {
        Objects.requireNonNull(key, "key");
        Objects.requireNonNull(factory, "factory");
        V retained = entries.get(key);
        if (retained != null) {
            hits++;
            return retained;
        }
        misses++;
        // A miss is counted before the factory runs, so a factory that throws or returns null
        // still adds a miss but caches nothing.
        V created = Objects.requireNonNull(factory.apply(key), "setup");
        if (entries.size() >= capacity) {
            entries.remove(entries.keySet().iterator().next());
            evictions++;
        }
        entries.put(key, created);
        return created;
    }

    synchronized WorldTextureCacheStats stats() {
        return new WorldTextureCacheStats(capacity, entries.size(), hits, misses, evictions, clears);
    }

    synchronized void clear() {
        entries.clear();
        clears++;
    }
}
