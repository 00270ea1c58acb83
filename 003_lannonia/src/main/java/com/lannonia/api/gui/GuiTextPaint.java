/*
 * Text ink that is either one color or an immutable snapshot of a GuiGradient. Both factories fill
 * exactly one of the two fields, so isSolid tells which is present. The gradient factory copies
 * the builder's settings into the Gradient record, which validates them, and toGuiGradient turns
 * that record back into a new builder. Equality and hashing compare the stored color or gradient
 * by value.
 */
package com.lannonia.api.gui;

import com.lannonia.api.RenderColor;

import java.util.List;
import java.util.Objects;

/** Solid or multi-stop text ink. */
public final class GuiTextPaint {
    /**
     * Non-null exactly when the paint was made by solid(RenderColor).
     */
    private final RenderColor solid;
    /**
     * Non-null exactly when the paint was made by gradient(GuiGradient).
     */
    private final Gradient gradient;

    private GuiTextPaint(RenderColor solid, Gradient gradient) {
        this.solid = solid;
        this.gradient = gradient;
    }

    public static GuiTextPaint solid(RenderColor color) {
        return new GuiTextPaint(
                Objects.requireNonNull(color, "color"), null);
    }

    public static GuiTextPaint gradient(GuiGradient source) {
        Objects.requireNonNull(source, "source");
        // Copies the builder's current settings into the record; a source with fewer than two
        // stops makes the record constructor throw IllegalArgumentException.
        return new GuiTextPaint(null, new Gradient(source.type(), source.stops(),
                source.angleDegrees(), source.centerX(), source.centerY(), source.radius(),
                source.repeating(), source.resolution(), source.interpolationSpace(),
                source.hueDirection(), source.steps()));
    }

    public boolean isSolid() { return solid != null; }

    /**
     * Null for a gradient paint.
     */
    public RenderColor solidColor() { return solid; }

    public Gradient gradient() { return gradient; }

    /** Creates a new GuiGradient from this paint's gradient, or null for a solid paint. */
    public GuiGradient toGuiGradient() {
        // A solid paint has no gradient to rebuild.
        if (gradient == null) return null;
        var result = new GuiGradient()
                .type(gradient.type)
                .angleDegrees(gradient.angleDegrees)
                .center(gradient.centerX, gradient.centerY)
                .radius(gradient.radius)
                .repeating(gradient.repeating)
                .resolution(gradient.resolution)
                .interpolation(gradient.interpolationSpace, gradient.hueDirection);
        // Steps are only applied when the snapshot holds some, so an empty list leaves the new
        // builder's step setting untouched.
        result.stops(gradient.stops.toArray(GuiGradient.Stop[]::new));
        if (!gradient.steps.isEmpty()) {
            result.steps(gradient.steps.toArray(GuiGradient.Step[]::new));
        }
        return result;
    }

    @Override
    public boolean equals(Object other) {
        // Value equality: two solid paints with equal colors are equal, as are two gradients with
        // equal records.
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
            int resolution,
            GuiGradient.InterpolationSpace interpolationSpace,
            GuiGradient.HueDirection hueDirection,
            List<GuiGradient.Step> steps) {
        /**
         * Fills interpolation with SRGB, hue direction with SHORTER, and no steps.
         */
        public Gradient(
                GuiGradient.Type type,
                List<GuiGradient.Stop> stops,
                float angleDegrees,
                float centerX,
                float centerY,
                float radius,
                boolean repeating,
                int resolution) {
            this(type, stops, angleDegrees, centerX, centerY, radius, repeating,
                    resolution, GuiGradient.InterpolationSpace.SRGB,
                    GuiGradient.HueDirection.SHORTER, List.of());
        }

        /**
         * Rejects null type, interpolation space or hue direction, and freezes both lists.
         */
        public Gradient {
            type = Objects.requireNonNull(type, "type");
            stops = List.copyOf(stops);
            interpolationSpace = Objects.requireNonNull(interpolationSpace, "interpolationSpace");
            hueDirection = Objects.requireNonNull(hueDirection, "hueDirection");
            steps = List.copyOf(steps);
            // Checked after the copy; one stop or none throws IllegalArgumentException.
            if (stops.size() < 2) {
                throw new IllegalArgumentException("A text gradient needs at least two stops");
            }
        }
    }
}
