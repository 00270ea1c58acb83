/*
 * Stores, per trimmed non-blank name, an immutable list of UTF-16 index ranges: set replaces a
 * name's list, add appends one range by rebuilding the list, and ranges returns an unmodifiable
 * snapshot.
 */
package com.lannonia.api.gui;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Registers named UTF-16 text ranges for highlighting.
 */
public final class GuiHighlightRegistry {
    private final Map<String, List<Range>> ranges = new LinkedHashMap<>();

    public GuiHighlightRegistry set(String name, List<Range> values) {
        var key = normalizeName(name);
        // Copying keeps later edits to the caller's list out of the registry.
        this.ranges.put(key, List.copyOf(Objects.requireNonNull(values, "values")));
        return this;
    }

    public GuiHighlightRegistry add(String name, int startUtf16, int endUtf16) {
        var key = normalizeName(name);
        // Stored lists are immutable, so the new range is appended to a fresh copy that replaces
        // the entry; an unknown name starts empty.
        var range = new ArrayList<>(ranges.getOrDefault(key, List.of()));
        range.add(new Range(startUtf16, endUtf16));
        this.ranges.put(key, List.copyOf(range));
        return this;
    }

    public GuiHighlightRegistry clear(String name) {
        this.ranges.remove(normalizeName(name));
        return this;
    }

    public GuiHighlightRegistry clear() {
        this.ranges.clear();
        return this;
    }

    public Map<String, List<Range>> ranges() {
        return Map.copyOf(this.ranges);
    }

    private static String normalizeName(String value) {
        // Trimming makes " a " and "a" address the same entry.
        var normalized = Objects.requireNonNull(value, "name").trim();
        if (normalized.isEmpty()) throw new IllegalArgumentException("Highlight name must not be blank");
        return normalized;
    }

    /** Java UTF-16 index range. */
    public record Range(int startUtf16, int endUtf16) {
        public Range {
            // Equal ends are allowed, so (3, 3) is an empty range, while (5, 2) throws.
            if (startUtf16 < 0 || endUtf16 < startUtf16) {
                throw new IllegalArgumentException("Highlight range must be ordered and non-negative");
            }
        }
    }
}
