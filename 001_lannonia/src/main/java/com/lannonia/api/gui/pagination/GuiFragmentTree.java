/*
 * Holds an immutable, ordered list of fragments and answers lookups over it: by source component,
 * by page or column index, and by point. Each query scans the whole list, so its cost grows
 * linearly with the fragment count.
 */
package com.lannonia.api.gui.pagination;

import com.lannonia.api.gui.GuiComponent;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

public final class GuiFragmentTree {
    public static final GuiFragmentTree EMPTY = new GuiFragmentTree(List.of());

    private final List<GuiFragment> fragments;

    public GuiFragmentTree(List<GuiFragment> fragments) {
        // copyOf stores an unmodifiable snapshot and rejects null elements, so later changes to
        // the caller's list do not show up here.
        this.fragments = List.copyOf(Objects.requireNonNull(fragments, "fragments"));
    }

    public List<GuiFragment> fragments() {
        return fragments;
    }

    public List<GuiFragment> fragmentsOf(GuiComponent<?> source) {
        Objects.requireNonNull(source, "source");
        // Matching is by identity, not equals, so a distinct but equal component yields no
        // fragments.
        return fragments.stream().filter(fragment -> fragment.source() == source).toList();
    }

    public List<GuiFragment> page(int pageIndex) {
        return fragments.stream().filter(fragment -> fragment.pageIndex() == pageIndex).toList();
    }

    public List<GuiFragment> column(int columnIndex) {
        return fragments.stream().filter(fragment -> fragment.columnIndex() == columnIndex).toList();
    }

    public Optional<GuiFragment> hitTest(float x, float y) {
        // Scans from the end, so the last-listed fragment wins where bounds overlap. With no hit,
        // or an empty tree, the result is empty.
        for (int i = fragments.size() - 1; i >= 0; i--) {
            GuiFragment fragment = fragments.get(i);
            if (fragment.bounds().contains(x, y)) return Optional.of(fragment);
        }
        return Optional.empty();
    }

    public boolean isEmpty() {
        return fragments.isEmpty();
    }
}
