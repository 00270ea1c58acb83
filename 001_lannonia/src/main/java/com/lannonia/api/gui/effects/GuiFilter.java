/*
 * Holds one filter function per record, checking each argument when the record is built so that
 * later code never sees an invalid value. Three rules apply: grayscale, sepia, invert and opacity
 * must lie between 0 and 1; blur, saturate, brightness, contrast and the shadow blur must be
 * non-negative; shadow offsets and hue rotation only need to be finite. Unlike the clip shapes, a
 * value out of range throws IllegalArgumentException instead of being clamped, and the message
 * starts with the argument's name. The static factories pass straight through to the constructors,
 * so they apply the same checks.
 */
package com.lannonia.api.gui.effects;

import com.lannonia.api.RenderColor;

import java.util.Objects;

/**
 * A CSS filter function with validated arguments.
 */
public sealed interface GuiFilter permits GuiFilter.Blur, GuiFilter.DropShadow, GuiFilter.Grayscale,
        GuiFilter.Sepia, GuiFilter.Saturate, GuiFilter.HueRotate, GuiFilter.Invert, GuiFilter.Opacity,
        GuiFilter.Brightness, GuiFilter.Contrast {

    record Blur(float radius) implements GuiFilter {
        public Blur {
            radius = nonNegative(radius, "Blur radius");
        }
    }

    record DropShadow(float x, float y, float blur, RenderColor color) implements GuiFilter {
        public DropShadow {
            finite(x, "Drop-shadow X"); finite(y, "Drop-shadow Y");
            blur = nonNegative(blur, "Drop-shadow blur"); color = Objects.requireNonNull(color, "color");
        }
    }

    record Grayscale(float amount) implements GuiFilter { public Grayscale { amount = unit(amount, "Grayscale"); } }
    record Sepia(float amount) implements GuiFilter { public Sepia { amount = unit(amount, "Sepia"); } }
    record Saturate(float amount) implements GuiFilter { public Saturate { amount = nonNegative(amount, "Saturation"); } }
    /**
     * Any finite angle is kept as given, with no wrapping into 0 to 360.
     */
    record HueRotate(float degrees) implements GuiFilter { public HueRotate { finite(degrees, "Hue rotation"); } }
    record Invert(float amount) implements GuiFilter { public Invert { amount = unit(amount, "Invert"); } }
    record Opacity(float amount) implements GuiFilter { public Opacity { amount = unit(amount, "Filter opacity"); } }
    record Brightness(float amount) implements GuiFilter { public Brightness { amount = nonNegative(amount, "Brightness"); } }
    record Contrast(float amount) implements GuiFilter { public Contrast { amount = nonNegative(amount, "Contrast"); } }

    static Blur blur(float radius) { return new Blur(radius); }
    static DropShadow dropShadow(float x, float y, float blur, RenderColor color) {
        return new DropShadow(x, y, blur, color);
    }
    static Grayscale grayscale(float amount) { return new Grayscale(amount); }
    static Sepia sepia(float amount) { return new Sepia(amount); }
    static Saturate saturate(float amount) { return new Saturate(amount); }
    static HueRotate hueRotate(float degrees) { return new HueRotate(degrees); }
    static Invert invert(float amount) { return new Invert(amount); }
    static Opacity opacity(float amount) { return new Opacity(amount); }
    static Brightness brightness(float amount) { return new Brightness(amount); }
    static Contrast contrast(float amount) { return new Contrast(amount); }

    /**
     * NaN fails the finiteness check first, because it would slip past both range comparisons.
     */
    private static float unit(float value, String name) {
        finite(value, name);
        if (value < 0f || value > 1f) throw new IllegalArgumentException(name + " must be between 0 and 1");
        return value;
    }

    /**
     * Zero is allowed.
     */
    private static float nonNegative(float value, String name) {
        finite(value, name);
        if (value < 0f) throw new IllegalArgumentException(name + " must be non-negative");
        return value;
    }

    private static void finite(float value, String name) {
        if (!Float.isFinite(value)) throw new IllegalArgumentException(name + " must be finite");
    }
}
