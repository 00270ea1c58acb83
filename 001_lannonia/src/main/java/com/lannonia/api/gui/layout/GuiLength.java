/*
 * Closed set of CSS-style lengths: pixels, percentages, pixel-plus-percent calculations,
 * fit-content limits, fractions and three sizing keywords. The static factories build these
 * records. Each record checks its own values when constructed, so a non-finite number or an
 * invalid nesting cannot be created.
 */
package com.lannonia.api.gui.layout;

import java.util.Objects;

/**
 * Algebraic CSS-style length used by constrained layout modes.
 */
public sealed interface GuiLength permits GuiLength.Pixels, GuiLength.Percentage, GuiLength.Calculation,
        GuiLength.FitContent, GuiLength.Fraction, GuiLength.Keyword {

    static GuiLength pixels(float value) { return new Pixels(value); }
    static GuiLength percent(float value) { return new Percentage(value); }
    /**
     * Keeps both parts side by side, for example calc(10, 50) for 10 pixels plus 50 percent.
     */
    static GuiLength calc(float pixels, float percent) { return new Calculation(pixels, percent); }
    static GuiLength fitContent(GuiLength limit) { return new FitContent(limit); }
    static GuiLength fraction(float value) { return new Fraction(value); }
    /**
     * Keyword lengths are enum singletons, so repeated calls return the same instance.
     */
    static GuiLength auto() { return Keyword.AUTO; }
    static GuiLength minContent() { return Keyword.MIN_CONTENT; }
    static GuiLength maxContent() { return Keyword.MAX_CONTENT; }

    record Pixels(float value) implements GuiLength {
        public Pixels { requireFinite(value, "value"); }
    }

    record Percentage(float value) implements GuiLength {
        public Percentage { requireFinite(value, "value"); }
    }

    record Calculation(float pixels, float percent) implements GuiLength {
        public Calculation { requireFinite(pixels, "pixels"); requireFinite(percent, "percent"); }
    }

    record FitContent(GuiLength limit) implements GuiLength {
        public FitContent {
            Objects.requireNonNull(limit, "limit");
            // The limit must be a pixel, percentage or calculation length. Keywords, fractions and
            // nested fit-content values are rejected.
            if (limit instanceof Keyword || limit instanceof Fraction || limit instanceof FitContent) {
                throw new IllegalArgumentException("fit-content requires a pixel, percentage, or calculation limit");
            }
        }
    }

    record Fraction(float value) implements GuiLength {
        public Fraction {
            requireFinite(value, "value");
            // Zero is allowed and negative values are rejected.
            if (value < 0) throw new IllegalArgumentException("fraction must be non-negative");
        }
    }

    enum Keyword implements GuiLength { AUTO, MIN_CONTENT, MAX_CONTENT }

    /**
     * Shared finiteness check for all record constructors. Its message names the offending
     * component.
     */
    private static void requireFinite(float value, String name) {
        if (!Float.isFinite(value)) throw new IllegalArgumentException(name + " must be finite");
    }
}
