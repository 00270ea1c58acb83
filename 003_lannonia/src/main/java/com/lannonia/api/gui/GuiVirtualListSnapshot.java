/*
 * Immutable, keyed list of rows for a virtual vertical list, each row carrying its value and a
 * positive height. The constructor copies the entries, builds a key-to-index map and enforces
 * unique keys and a total height that fits within float range. Every derived snapshot, whether
 * from of(), filter() or sorted(), goes back through that constructor, so each one is checked
 * again and re-indexed. Row heights are floats, while the running totals are held as doubles.
 */
package com.lannonia.api.gui;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.OptionalInt;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.ToDoubleFunction;

/**
 * Immutable keyed data snapshot for a virtual vertical list.
 */
public final class GuiVirtualListSnapshot<K, V> {
    private final List<Entry<K, V>> entries;
    /**
     * Maps each key to its position in entries; indexOf reads it in constant time.
     */
    private final Map<K, Integer> indices;

    public GuiVirtualListSnapshot(List<Entry<K, V>> entries) {
        // List.copyOf takes a snapshot that is not affected by later changes to the caller's list,
        // and it rejects null elements.
        this.entries = List.copyOf(Objects.requireNonNull(entries, "entries"));
        Map<K, Integer> values = new HashMap<>();
        double total = 0.0D;
        for (int index = 0; index < this.entries.size(); index++) {
            Entry<K, V> entry = this.entries.get(index);
            // putIfAbsent returns the earlier index on a repeated key, so the second occurrence
            // fails the whole snapshot.
            if (values.putIfAbsent(entry.key(), index) != null) {
                throw new IllegalArgumentException("Duplicate virtual row key: " + entry.key());
            }
            total += entry.height();
            // Checked on the running sum, so a list whose total height overflows float range is
            // rejected as soon as it crosses the limit.
            if (total > Float.MAX_VALUE) {
                throw new IllegalArgumentException("Virtual content extent exceeds finite design coordinates");
            }
        }
        indices = Map.copyOf(values);
    }

    public static <K, V> GuiVirtualListSnapshot<K, V> empty() {
        return new GuiVirtualListSnapshot<>(List.of());
    }

    /**
     * The key and height functions are applied once per value, in list order. Each height is
     * narrowed to float, and Entry then rejects non-positive or non-finite results.
     */
    public static <K, V> GuiVirtualListSnapshot<K, V> of(
            List<V> values,
            Function<? super V, ? extends K> keys,
            ToDoubleFunction<? super V> heights) {
        Objects.requireNonNull(values, "values");
        Objects.requireNonNull(keys, "keys");
        Objects.requireNonNull(heights, "heights");
        List<Entry<K, V>> entries = new ArrayList<>(values.size());
        for (V value : values) {
            entries.add(new Entry<>(keys.apply(value), value, (float) heights.applyAsDouble(value)));
        }
        return new GuiVirtualListSnapshot<>(entries);
    }

    public List<Entry<K, V>> entries() {
        return entries;
    }

    public int size() {
        return entries.size();
    }

    public OptionalInt indexOf(K key) {
        Integer index = indices.get(key);
        return index == null ? OptionalInt.empty() : OptionalInt.of(index);
    }

    /**
     * Kept rows keep their relative order, and their indices are renumbered from zero.
     */
    public GuiVirtualListSnapshot<K, V> filter(Predicate<? super V> predicate) {
        Objects.requireNonNull(predicate, "predicate");
        return new GuiVirtualListSnapshot<>(entries.stream().filter(entry -> predicate.test(entry.value())).toList());
    }

    /**
     * Stream sorting of an ordered list is stable, so rows that compare equal keep their current
     * order.
     */
    public GuiVirtualListSnapshot<K, V> sorted(Comparator<? super V> comparator) {
        Objects.requireNonNull(comparator, "comparator");
        return new GuiVirtualListSnapshot<>(entries.stream()
                .sorted((left, right) -> comparator.compare(left.value(), right.value())).toList());
    }

    public record Entry<K, V>(K key, V value, float height) {
        public Entry {
            Objects.requireNonNull(key, "key");
            Objects.requireNonNull(value, "value");
            // The isFinite test also rejects NaN, which a plain "<= 0" test would let through.
            if (!Float.isFinite(height) || height <= 0.0F) {
                throw new IllegalArgumentException("Virtual row height must be finite and positive");
            }
        }
    }
}
