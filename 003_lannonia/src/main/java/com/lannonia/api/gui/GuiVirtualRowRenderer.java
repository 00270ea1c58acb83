package com.lannonia.api.gui;

/**
 * Callback contract for virtual list rows: create a row component for a key, bind it to an entry
 * and selection state, and optionally release it.
 */
public interface GuiVirtualRowRenderer<K, V> {
    GuiComponent<?> create(K key);

    void bind(GuiComponent<?> row, GuiVirtualListSnapshot.Entry<K, V> entry, boolean selected);

    default void release(GuiComponent<?> row, K key) {
    }
}
