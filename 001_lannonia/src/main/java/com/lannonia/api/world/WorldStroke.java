/*
 * Describes how a world-space line is drawn, as an immutable value: a paint, a non-negative width
 * with a mode choosing its unit, join and cap styles, and an optional dash pattern with an offset.
 * Every way of getting an instance goes through the one constructor, so the factories and
 * with-methods all get the same checks and a private copy of the dash array. Callers check
 * enabled() to skip strokes that would draw nothing.
 */
package com.lannonia.api.world;

import com.lannonia.api.RenderColor;

import java.util.Arrays;
import java.util.Objects;

public final class WorldStroke {
    /**
     * Zero width makes enabled() false whatever the paint, so this stroke never draws.
     */
    public static final WorldStroke NONE =
            new WorldStroke(WorldPaint.solid(RenderColor.TRANSPARENT), 0, WorldWidthMode.WORLD,
                    WorldLineJoin.MITER, WorldLineCap.BUTT, new float[0], 0);

    private final WorldPaint paint;
    private final float width;
    private final WorldWidthMode widthMode;
    private final WorldLineJoin join;
    private final WorldLineCap cap;
    private final float[] dashPattern;
    private final float dashOffset;

    public WorldStroke(WorldPaint paint, float width, WorldWidthMode widthMode,
                       WorldLineJoin join, WorldLineCap cap, float[] dashPattern, float dashOffset) {
        this.paint = Objects.requireNonNull(paint, "paint");
        if (!Float.isFinite(width) || width < 0) {
            throw new IllegalArgumentException("width must be finite and non-negative");
        }
        this.width = width;
        this.widthMode = Objects.requireNonNull(widthMode, "widthMode");
        this.join = Objects.requireNonNull(join, "join");
        this.cap = Objects.requireNonNull(cap, "cap");
        // A null pattern becomes an empty one, which means a solid line; cloning keeps later edits
        // to the caller's array from changing this stroke.
        this.dashPattern = dashPattern == null ? new float[0] : dashPattern.clone();
        for (float dash : this.dashPattern) {
            // Zero, negative, NaN or infinite entries are rejected, so {4, 0} fails while {4, 2}
            // is accepted; the offset may be negative as long as it is finite.
            if (!Float.isFinite(dash) || dash <= 0) throw new IllegalArgumentException("dash lengths must be positive");
        }
        if (!Float.isFinite(dashOffset)) throw new IllegalArgumentException("dashOffset must be finite");
        this.dashOffset = dashOffset;
    }

    public static WorldStroke world(float width, RenderColor color) {
        return new WorldStroke(WorldPaint.solid(color), width, WorldWidthMode.WORLD,
                WorldLineJoin.MITER, WorldLineCap.BUTT, null, 0);
    }

    public static WorldStroke pixels(float width, RenderColor color) {
        return new WorldStroke(WorldPaint.solid(color), width, WorldWidthMode.PIXELS,
                WorldLineJoin.MITER, WorldLineCap.BUTT, null, 0);
    }

    public WorldPaint paint() { return paint; }
    public float width() { return width; }
    public WorldWidthMode widthMode() { return widthMode; }
    public WorldLineJoin join() { return join; }
    public WorldLineCap cap() { return cap; }
    /**
     * Returns a copy, so the stored pattern cannot be changed through the result.
     */
    public float[] dashPattern() { return dashPattern.clone(); }
    public float dashOffset() { return dashOffset; }
    /**
     * A stroke counts as drawable only with positive width and a paint colour whose alpha is above
     * zero.
     */
    public boolean enabled() { return width > 0 && paint.color().alpha() > 0; }

    public WorldStroke withPaint(WorldPaint value) {
        return new WorldStroke(value, width, widthMode, join, cap, dashPattern, dashOffset);
    }

    public WorldStroke withWidth(float value, WorldWidthMode mode) {
        return new WorldStroke(paint, value, mode, join, cap, dashPattern, dashOffset);
    }

    public WorldStroke withJoin(WorldLineJoin value) {
        return new WorldStroke(paint, width, widthMode, value, cap, dashPattern, dashOffset);
    }

    public WorldStroke withCap(WorldLineCap value) {
        return new WorldStroke(paint, width, widthMode, join, value, dashPattern, dashOffset);
    }

    /**
     * Calling with no pattern values, or with an explicit null array, gives an empty pattern and
     * so a solid line.
     */
    public WorldStroke withDashes(float offset, float... pattern) {
        return new WorldStroke(paint, width, widthMode, join, cap, pattern, offset);
    }

    public WorldStroke withDashOffset(float offset) {
        return new WorldStroke(paint, width, widthMode, join, cap, dashPattern, offset);
    }

    @Override
    public String toString() {
        // Paint, join, cap and dash offset are left out of this text.
        return "WorldStroke[width=" + width + ", mode=" + widthMode + ", dashes=" + Arrays.toString(dashPattern) + "]";
    }
}
