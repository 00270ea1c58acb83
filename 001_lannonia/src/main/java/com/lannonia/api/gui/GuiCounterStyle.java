/*
 * Turns an int into counter text using one of six systems. format first checks the allowed ranges,
 * then builds the core from the magnitude (CYCLIC uses the signed value). It pads the core by code
 * points and wraps it in the prefix, suffix and, for negatives, the negative markers. Values a
 * system cannot show go through fallback, which uses the configured fallback style or plain
 * decimal. Instances come only from Builder, and construction rejects an ADDITIVE style without
 * weights and any style other than DECIMAL or ADDITIVE without symbols.
 */
package com.lannonia.api.gui;

import java.util.Comparator;
import java.util.List;
import java.util.Objects;

/** Immutable counter presentation model for the implemented CSS counter common styles. */
public final class GuiCounterStyle {
    /**
     * DECIMAL ignores symbols; ALPHABETIC counts with no zero digit; ADDITIVE sums weighted
     * symbols; CYCLIC loops through the symbols; FIXED maps 1..N one to one; SYMBOLIC repeats one
     * symbol, adding a repeat each time the value passes a multiple of N.
     */
    public enum System { DECIMAL, ALPHABETIC, ADDITIVE, CYCLIC, FIXED, SYMBOLIC }

    public static final GuiCounterStyle DECIMAL = builder(System.DECIMAL).build();
    /**
     * With 26 symbols, 1 gives "a", 26 gives "z" and 27 gives "aa".
     */
    public static final GuiCounterStyle LOWER_ALPHA = builder(System.ALPHABETIC)
            .symbols("a", "b", "c", "d", "e", "f", "g", "h", "i", "j", "k", "l", "m",
                    "n", "o", "p", "q", "r", "s", "t", "u", "v", "w", "x", "y", "z")
            .build();
    public static final GuiCounterStyle UPPER_ALPHA = builder(System.ALPHABETIC)
            .symbols("A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M",
                    "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z")
            .build();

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
    private final GuiCounterStyle fallback;

    private GuiCounterStyle(Builder builder) {
        this.system = Objects.requireNonNull(builder.system, "system");
        this.symbols = List.copyOf(builder.symbols);
        // Sorting by descending weight lets additive take the largest weights first.
        this.additiveSymbols = builder.additiveSymbols.stream()
                .sorted(Comparator.comparingInt(AdditiveSymbol::weight).reversed())
                .toList();
        this.prefix = Objects.requireNonNull(builder.prefix, "prefix");
        this.suffix = Objects.requireNonNull(builder.suffix, "suffix");
        this.negativePrefix = Objects.requireNonNull(builder.negativePrefix, "negativePrefix");
        this.negativeSuffix = Objects.requireNonNull(builder.negativeSuffix, "negativeSuffix");
        this.padWidth = Math.max(0, builder.padWidth);
        this.padSymbol = Objects.requireNonNull(builder.padSymbol, "padSymbol");
        this.ranges = List.copyOf(builder.ranges);
        this.fallback = builder.fallback;
        if (system == System.ADDITIVE && additiveSymbols.isEmpty()) {
            throw new IllegalArgumentException("ADDITIVE counter styles require weighted symbols");
        }
        if (system != System.DECIMAL && system != System.ADDITIVE && symbols.isEmpty()) {
            throw new IllegalArgumentException(system + " counter styles require symbols");
        }
    }

    public static Builder builder(System system) {
        return new Builder(system);
    }

    public String format(int value) {
        if (!inRange(value)) {
            return fallback == null ? Integer.toString(value) : fallback.format(value);
        }
        boolean negative = value < 0;
        // Widening to long before abs keeps Integer.MIN_VALUE from staying negative.
        long magnitude = Math.abs((long) value);
        // The fallback already writes its own sign, so it is returned as it is.
        if (system == System.FIXED && (magnitude < 1 || magnitude > symbols.size())) {
            return fallback(value);
        }
        String core = switch (system) {
            case DECIMAL -> Long.toString(magnitude);
            case ALPHABETIC -> alphabetic(magnitude);
            case ADDITIVE -> additive(magnitude);
            // With symbols a, b, c: 4 gives floorMod(3, 3) = 0, which is "a", and 0 gives
            // floorMod(-1, 3) = 2, which is "c". Negative values still pick a symbol and also get
            // the negative markers.
            case CYCLIC -> symbols.get(Math.floorMod(value - 1L, symbols.size()));
            case FIXED -> magnitude >= 1 && magnitude <= symbols.size()
                    ? symbols.get((int) magnitude - 1) : fallback(value);
            case SYMBOLIC -> symbolic(magnitude);
        };
        if (core == null) {
            core = fallback(value);
        }
        // Padding counts code points and goes inside the sign: -5 with pad(3, "0") becomes "-005".
        // An empty pad symbol turns padding off.
        while (!padSymbol.isEmpty() && core.codePointCount(0, core.length()) < padWidth) {
            core = padSymbol + core;
        }
        return prefix + (negative ? negativePrefix : "") + core
                + (negative ? negativeSuffix : "") + suffix;
    }

    private boolean inRange(int value) {
        // No ranges means every value is in range; otherwise matching any one range is enough.
        return ranges.isEmpty() || ranges.stream().anyMatch(range -> range.contains(value));
    }

    private String additive(long value) {
        // Zero uses the first weight-0 symbol if one was given, otherwise the fallback.
        if (value == 0) {
            return additiveSymbols.stream().filter(entry -> entry.weight() == 0)
                    .map(AdditiveSymbol::symbol).findFirst().orElseGet(() -> fallback(0));
        }
        if (value < 0) {
            return fallback((int) value);
        }
        StringBuilder result = new StringBuilder();
        long remaining = value;
        // Greedy over descending weights: with 10 "X", 5 "V" and 1 "I", 17 becomes "XVII".
        for (AdditiveSymbol symbol : additiveSymbols) {
            if (symbol.weight() <= 0 || remaining < symbol.weight()) {
                continue;
            }
            long repetitions = remaining / symbol.weight();
            // Caps of 4096 repetitions per symbol and 16384 characters in total send very large
            // values to the fallback instead of building huge strings.
            if (repetitions > 4096L || result.length() + repetitions * symbol.symbol().length() > 16_384L) {
                return fallback((int) value);
            }
            result.append(symbol.symbol().repeat((int) repetitions));
            remaining %= symbol.weight();
        }
        // A leftover remainder means the weights cannot sum exactly to the value: with weights 5
        // and 3, the value 7 leaves 2 and falls back.
        return remaining == 0 ? result.toString() : fallback((int) value);
    }

    private String alphabetic(long value) {
        if (value <= 0) {
            return fallback((int) value);
        }
        StringBuilder result = new StringBuilder();
        long radix = symbols.size();
        // Subtracting 1 before each digit removes the zero digit. For 27 with 26 symbols, 26 % 26
        // picks "a", 26 / 26 leaves 1, and 0 % 26 picks "a" again, giving "aa".
        for (; value > 0; value /= radix) {
            value -= 1;
            result.insert(0, symbols.get((int) (value % radix)));
        }
        return result.toString();
    }

    private String symbolic(long value) {
        if (value <= 0) {
            return fallback((int) value);
        }
        // With symbols a, b: 5 gives (4 / 2) + 1 = 3 repetitions of symbol 4 % 2 = 0, so "aaa".
        long repetitions = (value - 1L) / symbols.size() + 1L;
        if (repetitions > 4096L) {
            return fallback((int) value);
        }
        String symbol = symbols.get((int) ((value - 1L) % symbols.size()));
        return symbol.repeat((int) repetitions);
    }

    private String fallback(int value) {
        // A style that names itself as its fallback drops to decimal here instead of calling
        // itself.
        return fallback != null && fallback != this ? fallback.format(value) : Integer.toString(value);
    }

    public static final class Builder {
        private final System system;
        private List<String> symbols = List.of();
        private List<AdditiveSymbol> additiveSymbols = List.of();
        /**
         * Defaults are no prefix or suffix, a leading "-" for negatives, and pad symbol "0" with
         * width 0, so nothing is padded until pad is called.
         */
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

        public Builder symbols(String... values) {
            this.symbols = List.of(values).stream().map(value -> Objects.requireNonNull(value, "counter symbol")).toList();
            return this;
        }

        public Builder additiveSymbols(AdditiveSymbol... values) {
            this.additiveSymbols = List.of(values).stream()
                    .map(value -> Objects.requireNonNull(value, "additive symbol")).toList();
            return this;
        }

        /**
         * These setters accept null; a null then fails in build through the constructor's checks.
         */
        public Builder prefix(String value) { this.prefix = value; return this; }
        public Builder suffix(String value) { this.suffix = value; return this; }
        public Builder negative(String before, String after) {
            this.negativePrefix = before;
            this.negativeSuffix = after;
            return this;
        }
        public Builder pad(int width, String symbol) { this.padWidth = width; this.padSymbol = symbol; return this; }
        /**
         * range replaces any earlier ranges with a single one instead of adding to them.
         */
        public Builder range(int minimum, int maximum) { this.ranges = List.of(new Range(minimum, maximum)); return this; }
        public Builder ranges(Range... values) {
            this.ranges = List.of(values).stream().map(value -> Objects.requireNonNull(value, "counter range")).toList();
            return this;
        }
        public Builder fallback(GuiCounterStyle value) { this.fallback = value; return this; }
        public GuiCounterStyle build() { return new GuiCounterStyle(this); }
    }

    public record AdditiveSymbol(int weight, String symbol) {
        public AdditiveSymbol {
            // Weight 0 is allowed so a style can give zero its own symbol; the greedy loop skips
            // such entries.
            if (weight < 0) {
                throw new IllegalArgumentException("Additive weight must be non-negative");
            }
            Objects.requireNonNull(symbol, "symbol");
        }
    }

    public record Range(int minimum, int maximum) {
        public Range {
            if (minimum > maximum) {
                throw new IllegalArgumentException("Counter range minimum must not exceed its maximum");
            }
        }

        /**
         * Both ends of the range are inclusive.
         */
        boolean contains(int value) {
            return value >= minimum && value <= maximum;
        }
    }
}
