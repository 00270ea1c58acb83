/*
 * Holds pending loads as a bounded, insertion-ordered set guarded by synchronized methods. defer
 * appends an entry and drops the oldest ones past capacity, and poll takes the oldest.
 */
package com.lannonia.api.gui;

import java.util.LinkedHashSet;

final class GuiAssetDeferredLoads<T> {
    private final int capacity;
    private final LinkedHashSet<T> entries = new LinkedHashSet<>();

    GuiAssetDeferredLoads(int capacity) {
        this.capacity = capacity;
    }

    /**
     * Re-deferring an existing entry keeps its original place, because LinkedHashSet keeps an
     * entry's first insertion order. With a capacity of 0, every entry is dropped at once.
     */
    synchronized void defer(T entry) {
        entries.add(entry);
        while (entries.size() > capacity) {
            entries.remove(entries.getFirst());
        }
    }

    synchronized T poll() {
        if (entries.isEmpty()) return null;
        T entry = entries.getFirst();
        entries.remove(entry);
        return entry;
    }

    synchronized void remove(T entry) {
        entries.remove(entry);
    }

    synchronized int size() {
        return entries.size();
    }
}
