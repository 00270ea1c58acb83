/*
 * Draws a colored cuboid whose geometry lives in one WorldBounds instance. The position, size and
 * bounds setters all write to that shared object, while the color and opacity setters store plain
 * fields. render reads the bounds' center for the distance check and its box form for a single
 * cube call.
 */
package com.lannonia.api;

import java.util.Objects;

import net.minecraft.class_238;
import net.minecraft.class_243;

public final class Box3D extends WorldObject<Box3D> {

    /**
     * Final and mutated in place, so every geometry setter on this object edits the same bounds.
     */
    private final WorldBounds bounds = new WorldBounds();
    private RenderColor fillColor = RenderColor.argb(0x3300FF00);
    private RenderColor outlineColor = RenderColor.GREEN;
    private float fillOpacity = 1.0F;
    private float outlineOpacity = 1.0F;

    public Box3D() {
    }

    public Box3D(double x, double y, double z) {
        this.bounds.center(x, y, z);
    }

    public Box3D position(class_243 center) {
        bounds.center(Objects.requireNonNull(center, "center"));
        return this;
    }

    public Box3D position(double x, double y, double z) {
        bounds.center(x, y, z);
        return this;
    }

    public Box3D size(double x, double y, double z) {
        bounds.size(x, y, z);
        return this;
    }

    public Box3D bounds(class_238 box) {
        bounds.bounds(Objects.requireNonNull(box, "box"));
        return this;
    }

    public Box3D fillColor(RenderColor fillColor) {
        this.fillColor = Objects.requireNonNull(fillColor, "fillColor");
        return this;
    }

    public Box3D outlineColor(RenderColor outlineColor) {
        this.outlineColor = Objects.requireNonNull(outlineColor, "outlineColor");
        return this;
    }

    public Box3D fillOpacity(float fillOpacity) {
        // Stored as given; it meets fillColor only inside render through
        // WorldRenderMath.applyOpacity.
        this.fillOpacity = fillOpacity;
        return this;
    }

    public Box3D outlineOpacity(float outlineOpacity) {
        this.outlineOpacity = outlineOpacity;
        return this;
    }

    @Override
    protected void render(WorldCanvas canvas) {
        // The distance test uses the bounds' center, so a large box whose center is out of range
        // is skipped entirely.
        if (!isWithinConfiguredRenderDistance(canvas, bounds.center())) {
            return;
        }
        canvas.cube(
                bounds.toAabb(),
                WorldRenderMath.applyOpacity(fillColor, fillOpacity),
                WorldRenderMath.applyOpacity(outlineColor, outlineOpacity));
    }
}
