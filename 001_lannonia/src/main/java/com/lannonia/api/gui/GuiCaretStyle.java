/*
 * Holds a caret's shape, paint, width, thickness, visibility flag and blink animation as an
 * immutable record. Every with-style method builds a new record through the validating
 * constructor, so an invalid value throws there just as it would for direct construction.
 * Visibility is a separate flag from the blink animation.
 */
package com.lannonia.api.gui;

import com.lannonia.api.RenderColor;

import java.util.Objects;

/** Caret geometry and animation. */
public record GuiCaretStyle(GuiCaretStyle.Shape shape, GuiTextPaint paint, float width, float thickness,
                            boolean visible, GuiCaretAnimation animation) {
    /**
     * A white bar with width 0, thickness 1, visible and blinking once per second.
     */
    public static final GuiCaretStyle DEFAULT = new GuiCaretStyle(
            Shape.BAR, GuiTextPaint.solid(RenderColor.WHITE), 0.0F, 1.0F,
            true, GuiCaretAnimation.BLINK);

    /**
     * A null shape, paint or animation throws NullPointerException with the field's name. Width
     * may be 0, but thickness must be strictly positive; non-finite values throw
     * IllegalArgumentException.
     */
    public GuiCaretStyle {
        shape = Objects.requireNonNull(shape, "shape");
        paint = Objects.requireNonNull(paint, "paint");
        if (!Float.isFinite(width) || width < 0.0F
                || !Float.isFinite(thickness) || thickness <= 0.0F) {
            throw new IllegalArgumentException(
                    "Caret width must be non-negative and thickness must be positive");
        }
        animation = Objects.requireNonNull(animation, "animation");
    }

    /**
     * Returns a copy with only the shape changed; a null value throws.
     */
    public GuiCaretStyle shape(Shape value) {
        return new GuiCaretStyle(value, paint, width, thickness, visible, animation);
    }

    public GuiCaretStyle paint(GuiTextPaint value) {
        return new GuiCaretStyle(shape, value, width, thickness, visible, animation);
    }

    public GuiCaretStyle width(float value) {
        return new GuiCaretStyle(shape, paint, value, thickness, visible, animation);
    }

    public GuiCaretStyle thickness(float value) {
        return new GuiCaretStyle(shape, paint, width, value, visible, animation);
    }

    public GuiCaretStyle animation(GuiCaretAnimation value) {
        return new GuiCaretStyle(shape, paint, width, thickness, visible, value);
    }

    public GuiCaretStyle visible(boolean value) {
        return new GuiCaretStyle(shape, paint, width, thickness, value, animation);
    }

    public enum Shape { BAR, BLOCK, UNDERSCORE }
}
