/*
 * Holds an immutable list of open/close quote strings, one pair per nesting depth, and CURLY
 * supplies two pairs. Lookups clamp the depth, so deeper nesting reuses the last pair.
 */
package com.lannonia.api.gui;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/** Ordered open/close quote definitions, one pair per nesting depth. */
public final class GuiQuotePairs {
    public static final GuiQuotePairs CURLY = of("\u201c", "\u201d", "\u2018", "\u2019");

    private final List<Pair> pairs;

    private GuiQuotePairs(List<Pair> pairs) {
        if (pairs.isEmpty()) {
            throw new IllegalArgumentException("At least one quote pair is required");
        }
        this.pairs = List.copyOf(pairs);
    }

    /** Accepts consecutive open/close pairs. */
    public static GuiQuotePairs of(String... values) {
        // Values are read two at a time as open then close; a null array, no values or an odd
        // count is rejected, and Pair rejects null strings.
        if (values == null || values.length == 0 || values.length % 2 != 0) {
            throw new IllegalArgumentException("Quote definitions require one or more open/close pairs");
        }
        ArrayList<Pair> result = new ArrayList<>(values.length / 2);
        for (int index = 0; index < values.length; index += 2) {
            result.add(new Pair(values[index], values[index + 1]));
        }
        return new GuiQuotePairs(result);
    }

    public List<Pair> pairs() {
        return pairs;
    }

    String open(int depth) {
        // The depth is clamped to 0..size-1: with CURLY, depth -1 gives the first pair and depth 5
        // gives the second.
        return pairs.get(Math.min(Math.max(0, depth), pairs.size() - 1)).open();
    }

    String close(int depth) {
        return pairs.get(Math.min(Math.max(0, depth), pairs.size() - 1)).close();
    }

    /** One open/close quote pair. */
    public record Pair(String open, String close) {
        public Pair {
            Objects.requireNonNull(open, "open");
            Objects.requireNonNull(close, "close");
        }
    }
}
