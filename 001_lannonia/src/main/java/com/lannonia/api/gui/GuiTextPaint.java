/*
 * A paint holds exactly one of a solid colour or a gradient. Each factory sets one and leaves the
 * other null, and isSolid tells the two apart. gradient snapshots a mutable GuiGradient's settings
 * into an immutable record, and toGuiGradient builds a new GuiGradient from that record again.
 * Equality compares values, so the caret painter can tell whether a caret style still uses the
 * default paint.
 */
package com.lannonia.api.gui;

import com.lannonia.api.RenderColor;

import java.util.List;
import java.util.Objects;

/**
 * Solid or gradient paint used for glyph fills and text-stroke fills.
 */
public final class GuiTextPaint {
    private final RenderColor solid;
    private final Gradient gradient;

    private GuiTextPaint(RenderColor solid, Gradient gradient) {
        this.solid = solid;
        this.gradient = gradient;
    }

    public static GuiTextPaint solid(RenderColor color) {
        return new GuiTextPaint(Objects.requireNonNull(color, "color"), null);
    }

    /**
     * The Gradient constructor copies the stops and rejects fewer than two, so an incomplete
     * source fails here instead of at paint time.
     */
    public static GuiTextPaint gradient(GuiGradient source) {
        Objects.requireNonNull(source, "source");
        return new GuiTextPaint(
                null,
                new Gradient(
                        source.type(),
                        source.stops(),
                        source.angleDegrees(),
                        source.centerX(),
                        source.centerY(),
                        source.radius(),
                        source.repeating(),
                        source.resolution()
                )
        );
    }

    public boolean isSolid() {
        return solid != null;
    }

    /**
     * Null for gradient paints; check isSolid first.
     */
    public RenderColor solidColor() {
        return solid;
    }

    public Gradient gradient() {
        return gradient;
    }

    /**
     * Null for solid paints. Each call builds a new object, so a caller may change it without
     * affecting this paint.
     */
    public GuiGradient toGuiGradient() {
        if (gradient == null) {
            return null;
        }
        GuiGradient result = new GuiGradient()
                .type(gradient.type)
                .angleDegrees(gradient.angleDegrees)
                .center(gradient.centerX, gradient.centerY)
                .radius(gradient.radius)
                .repeating(gradient.repeating)
                .resolution(gradient.resolution);
        result.stops(gradient.stops.toArray(new GuiGradient.Stop[0]));
        return result;
    }

    @Override
    public boolean equals(Object other) {
        return this == other || other instanceof GuiTextPaint paint
                && Objects.equals(solid, paint.solid)
                && Objects.equals(gradient, paint.gradient);
    }

    @Override
    public int hashCode() {
        return Objects.hash(solid, gradient);
    }

    public record Gradient(
            GuiGradient.Type type,
            List<GuiGradient.Stop> stops,
            float angleDegrees,
            float centerX,
            float centerY,
            float radius,
            boolean repeating,
            int resolution
    ) {
        /**
         * The type is required, and the stops are copied into an unmodifiable list before the
         * two-stop minimum is checked.
         */
        public Gradient {
            type = Objects.requireNonNull(type, "type");
            stops = List.copyOf(stops);
            if (stops.size() < 2) {
                throw new IllegalArgumentException("A text gradient needs at least two stops");
            }
        }
    }
}
