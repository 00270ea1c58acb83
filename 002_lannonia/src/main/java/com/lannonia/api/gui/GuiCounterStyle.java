/*
 * Formats integer list counters as text from declarative data, in the manner of CSS counter
 * styles. A Builder collects the system, symbols, weighted symbols, affixes, padding, ranges and a
 * fallback style. build() validates these values and freezes them into an immutable style. format
 * checks the ranges, dispatches on the system to build the core string, pads that core, and wraps
 * it in the negative and outer affixes. When a value cannot be represented, the style defers to
 * its fallback style, or to plain decimal text if there is none.
 */
package com.lannonia.api.gui;

import java.util.Comparator;
import java.util.List;
import java.util.Objects;

/**
 * Data-only counter notation for ordered lists.
 *
 * <p>This is the GUI equivalent of a CSS counter style: authors can use the
 * built-in numeric, alphabetic, cyclic, fixed, symbolic, and additive systems
 * without supplying executable formatting code.</p>
 */
public final class GuiCounterStyle {
    /**
     * DECIMAL needs no symbols. The alphabet constants use bijective base 26, so 26 is "z" and 27
     * is "aa".
     */
    public static final GuiCounterStyle DECIMAL = builder(System.DECIMAL).build();
    public static final GuiCounterStyle LOWER_ALPHA = builder(System.ALPHABETIC)
            .symbols("a", "b", "c", "d", "e", "f", "g", "h", "i", "j", "k", "l", "m", "n", "o", "p", "q", "r", "s", "t", "u", "v", "w", "x", "y", "z")
            .build();
    public static final GuiCounterStyle UPPER_ALPHA = builder(System.ALPHABETIC)
            .symbols("A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z")
            .build();

    public enum System {DECIMAL, ALPHABETIC, ADDITIVE, CYCLIC, FIXED, SYMBOLIC}

    /** Inclusive counter range. */
    public record Range(int minimum, int maximum) {
        /**
         * Rejects reversed bounds; equal bounds form a single-value range.
         */
        public Range {
            if (minimum > maximum) {
                throw new IllegalArgumentException("Counter range minimum must not exceed its maximum");
            }
        }

        boolean contains(int value) {
            return value >= minimum && value <= maximum;
        }
    }

    /** One weighted symbol for additive systems. */
    public record AdditiveSymbol(int weight, String symbol) {
        /**
         * Zero weight is allowed and is used only to render the value 0. The symbol may be empty
         * but not null.
         */
        public AdditiveSymbol {
            if (weight < 0) throw new IllegalArgumentException("Additive weight must be non-negative");
            symbol = Objects.requireNonNull(symbol, "symbol");
        }
    }

    private final System system;
    private final List<String> symbols;
    private final List<AdditiveSymbol> additiveSymbols;
    private final String prefix;
    private final String suffix;
    private final String negativePrefix;
    private final String negativeSuffix;
    private final int padWidth;
    private final String padSymbol;
    private final List<Range> ranges;
    /**
     * Style used for values this one cannot render; when it is null, plain decimal text is
     * produced instead.
     */
    private final GuiCounterStyle fallback;

    private GuiCounterStyle(Builder builder) {
            this.system = Objects.requireNonNull(builder.system, "system");
        this.symbols = List.copyOf(builder.symbols);
        // Sorted by descending weight so that the greedy loop in additive() takes the largest
        // weights first.
        this.additiveSymbols = builder.additiveSymbols.stream().sorted(Comparator.comparingInt(AdditiveSymbol::weight).reversed()).toList();
        this.prefix = Objects.requireNonNull(builder.prefix, "prefix");
        this.suffix = Objects.requireNonNull(builder.suffix, "suffix");
        this.negativePrefix = Objects.requireNonNull(builder.negativePrefix, "negativePrefix");
        this.negativeSuffix = Objects.requireNonNull(builder.negativeSuffix, "negativeSuffix");
        // Negative widths are clamped to 0, which disables padding.
        this.padWidth = Math.max(0, builder.padWidth);
        this.padSymbol = Objects.requireNonNull(builder.padSymbol, "padSymbol");
        this.ranges = List.copyOf(builder.ranges);
        this.fallback = builder.fallback;
        // ADDITIVE needs weighted symbols, and every other system except DECIMAL needs plain
        // symbols, so an invalid combination fails at build time rather than during formatting.
        if (system == System.ADDITIVE && additiveSymbols.isEmpty()) {
            throw new IllegalArgumentException("ADDITIVE counter styles require weighted symbols");
        }
        if (system != System.DECIMAL && system != System.ADDITIVE && symbols.isEmpty()) {
            throw new IllegalArgumentException(system + " counter styles require symbols");
        }
    }

    /** Starts a builder for a counter style. {@link System#SYMBOLIC} repeats non-decimal symbols like CSS {@code symbolic}. */
    public static Builder builder(System system) {
        return new Builder(system);
    }

    /**
     * Produces the full marker text for value. For example, a DECIMAL style with pad(3, "0") turns
     * -7 into "-007", because the core is padded before the negative prefix is added.
     */
    public String format(int value) {
        // Values outside every configured range go straight to the fallback style; an empty range
        // list accepts all values.
        if (!inRange(value)) return fallback == null ? Integer.toString(value) : fallback.format(value);
        boolean negative = value < 0;
        // Widening to long before abs keeps Integer.MIN_VALUE positive. The core is built from the
        // magnitude, and the sign comes back later through the negative affixes.
        long number = Math.abs((long) value);
        // FIXED maps only 1..symbols.size() to symbols, so 1 gives the first symbol and any other
        // value falls back.
        if (system == System.FIXED && (number < 1L || number > symbols.size())) return fallback(value);
        String core = switch (system) {
            case DECIMAL -> Long.toString(number);
            case ALPHABETIC -> alphabetic(number);
            case ADDITIVE -> additive(number);
            // CYCLIC indexes with the signed value: with three symbols, 1, 4 and 7 all map to the
            // first symbol.
            case CYCLIC -> symbols.get(Math.floorMod(value - 1, symbols.size()));
            case FIXED -> number >= 1L && number <= symbols.size() ? symbols.get((int) number - 1) : fallback(value);
            case SYMBOLIC -> symbolic(number);
        };
        if (core == null) core = fallback(value);
        // An empty pad symbol can never reach the pad width.
        while (!padSymbol.isEmpty() && core.codePointCount(0, core.length()) < padWidth) core = padSymbol + core;
        return prefix + (negative ? negativePrefix : "") + core + (negative ? negativeSuffix : "") + suffix;
    }

    private boolean inRange(int value) {
        // A value counts as in range if any one of the ranges contains it.
        return ranges.isEmpty() || ranges.stream().anyMatch(range -> range.contains(value));
    }

    /**
     * Greedy decomposition over the weights, sorted high to low. With X=10, V=5 and I=1, the value
     * 27 takes two X, leaving 7, then one V, leaving 2, then two I, giving "XXVII".
     */
    private String additive(long number) {
        // Zero is rendered only by a zero-weight symbol, taking the first one in sorted order;
        // without one, the value falls back.
        if (number == 0L) {
            return additiveSymbols.stream().filter(value -> value.weight() == 0).map(AdditiveSymbol::symbol).findFirst().orElseGet(() -> fallback(0));
        }
        if (number < 0L) return fallback((int) number);
        StringBuilder output = new StringBuilder();
        long remaining = number;
        for (AdditiveSymbol value : additiveSymbols) {
            if (value.weight() <= 0 || remaining < value.weight()) continue;
            long count = remaining / value.weight();
            // Caps of 4096 repeats per symbol and 16,384 output chars bound the string size for
            // large values; going over either cap falls back.
            if (count > 4096L || output.length() + count * value.symbol().length() > 16_384L) return fallback((int) number);
            output.append(value.symbol().repeat((int) count));
            remaining %= value.weight();
        }
        // A nonzero remainder means the weights cannot sum exactly to the value (weights 10 and 5
        // with 7, for example), so the whole value falls back.
        return remaining == 0L ? output.toString() : fallback((int) number);
    }

    /**
     * Bijective numbering with no zero digit: each step subtracts one before taking the digit.
     * With 26 letters, 27 becomes 26 and gives "a", then 26/26 = 1 becomes 0 and gives another
     * "a", so the result is "aa".
     */
    private String alphabetic(long number) {
        if (number <= 0L) return fallback((int) number);
        StringBuilder output = new StringBuilder();
        long base = symbols.size();
        for (long remaining = number; remaining > 0L; remaining /= base) {
            remaining--;
            output.insert(0, symbols.get((int) (remaining % base)));
        }
        return output.toString();
    }

    private String symbolic(long number) {
        if (number <= 0L) return fallback((int) number);
        // Cycles through the symbols and repeats the chosen one once per full pass. With symbols
        // a, b and c, the value 5 gives repeats (4/3)+1 = 2 and index 4%3 = 1, so the result is
        // "bb".
        long repeats = ((number - 1L) / symbols.size()) + 1L;
        // More than 4096 repeats falls back rather than building a very long string.
        if (repeats > 4096L) return fallback((int) number);
        String symbol = symbols.get((int) ((number - 1L) % symbols.size()));
        return symbol.repeat((int) repeats);
    }

    private String fallback(int value) {
        // A style whose fallback is itself produces decimal text here instead of calling format on
        // itself again.
        return fallback != null && fallback != this ? fallback.format(value) : Integer.toString(value);
    }

    /** Fluent GuiCounterStyle builder. */
    public static final class Builder {
        private final System system;
        /**
         * Defaults: no symbols or affixes, "-" as the negative prefix, pad width 0 with "0" as the
         * pad symbol, no ranges and no fallback.
         */
        private List<String> symbols = List.of();
        private List<AdditiveSymbol> additiveSymbols = List.of();
        private String prefix = "";
        private String suffix = "";
        private String negativePrefix = "-";
        private String negativeSuffix = "";
        private int padWidth;
        private String padSymbol = "0";
        private List<Range> ranges = List.of();
        private GuiCounterStyle fallback;

        private Builder(System system) {
            this.system = Objects.requireNonNull(system, "system");
        }

        /**
         * Replaces any earlier symbols; a null element throws NullPointerException.
         */
        public Builder symbols(String... symbols) {
            this.symbols = List.of(symbols).stream().map(value -> Objects.requireNonNull(value, "counter symbol")).toList();
            return this;
        }

        public Builder additiveSymbols(AdditiveSymbol... values) {
            this.additiveSymbols = List.of(values).stream().map(value -> Objects.requireNonNull(value, "additive symbol")).toList();
            return this;
        }

        /**
         * A null here is accepted but rejected later by build().
         */
        public Builder prefix(String value) {
            prefix = value;
            return this;
        }

        public Builder suffix(String value) {
            suffix = value;
            return this;
        }

        public Builder negative(String prefix, String suffix) {
            negativePrefix = prefix;
            negativeSuffix = suffix;
            return this;
        }

        public Builder pad(int width, String symbol) {
            padWidth = width;
            padSymbol = symbol;
            return this;
        }

        /**
         * Replaces all earlier ranges with this single one; the Range constructor rejects a
         * minimum above the maximum.
         */
        public Builder range(int minimum, int maximum) {
            ranges = List.of(new Range(minimum, maximum));
            return this;
        }

        public Builder ranges(Range... values) {
            // Replaces all earlier ranges rather than adding to them.
            ranges = List.of(values).stream().map(value -> Objects.requireNonNull(value, "counter range")).toList();
            return this;
        }

        public Builder fallback(GuiCounterStyle style) {
            fallback = style;
            return this;
        }

        public GuiCounterStyle build() {
            // Each call creates a separate style from the current builder values, with the lists
            // copied by the constructor.
            return new GuiCounterStyle(this);
        }
    }
}
