/*
 * Caches closeable values by key under an entry count and a byte budget, moving least recently
 * used entries to a retired list instead of closing them at once. Retired values are closed and
 * their bytes released only at safeBoundary, so a value handed out earlier stays open until the
 * caller reaches that point; contains tells whether a value is still active, and close releases
 * everything.
 */
package com.lannonia.api.gui;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

final class GuiTextGradientCache<K, V extends AutoCloseable> implements AutoCloseable {
	private final int capacity;
	private final long byteBudget;
	/**
	 * Access order makes the iterator's first entry the least recently used one.
	 */
	private final LinkedHashMap<K, Entry<V>> active = new LinkedHashMap<>(16, 0.75f, true);
	/**
	 * Identity keys make contains match the exact instance, not an equal one.
	 */
	private final IdentityHashMap<V, Boolean> live = new IdentityHashMap<>();
	private final ArrayList<Entry<V>> retired = new ArrayList<>();
	/**
	 * Counts active and retired bytes alike until safeBoundary subtracts the retired ones.
	 */
	private long residentBytes;

	GuiTextGradientCache(int capacity, long byteBudget) {
		this.capacity = capacity;
		this.byteBudget = byteBudget;
	}

	V acquire(K key, long bytes, Supplier<V> create) {
		var existing = active.get(key);
		if (existing != null) {
			return existing.value;
		}
		// Refuses without calling create for negative sizes, sizes over the remaining budget
		// (retired bytes included) or when active and retired lists are both full; budget 100,
		// resident 80 and bytes 30 gives null.
		if (bytes < 0L || bytes > byteBudget - residentBytes || (active.size() >= capacity && retired.size() >= capacity)) {
			return null;
		}
		V value = create.get();
		if (active.size() >= capacity) {
			// Eviction happens after create succeeds; the evicted bytes still count until
			// safeBoundary.
			Map.Entry<K, Entry<V>> eldest = active.entrySet().iterator().next();
			active.remove(eldest.getKey());
			live.remove(eldest.getValue().value);
			retired.add(eldest.getValue());
		}
		active.put(key, new Entry<>(value, bytes));
		live.put(value, Boolean.TRUE);
		residentBytes += bytes;
		return value;
	}

	boolean contains(V value) {
		return live.containsKey(value);
	}

	void safeBoundary() {
		for (Entry<V> entry : retired) {
			close(entry.value);
			residentBytes -= entry.bytes;
		}
		retired.clear();
	}

	int activeCount() {
		return active.size();
	}

	long residentBytes() {
		return residentBytes;
	}

	@Override
	public void close() {
		for (var entry : active.values()) {
			close(entry.value);
		}
		active.clear();
		live.clear();
		safeBoundary();
		// Active entries' bytes were never subtracted, so the counter is reset directly.
		residentBytes = 0L;
	}

	private static void close(AutoCloseable value) {
		try {
			value.close();
		} catch (RuntimeException failure) {
			throw failure;
		} catch (Exception failure) {
			// Checked close failures are wrapped so callers only see unchecked exceptions.
			throw new IllegalStateException("Could not release a text gradient lookup", failure);
		}
	}

	private record Entry<V>(V value, long bytes) {
	}
}
