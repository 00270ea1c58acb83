/*
 * Draws a wireframe box that is stored as a center and per-axis sizes in an owned WorldBounds. The
 * setters edit those bounds, and render culls by the center, then draws the outline with the
 * opacity applied to the color.
 */
package com.lannonia.api;

import java.util.Objects;

import net.minecraft.class_238;
import net.minecraft.class_243;

public final class WireBox3D extends WorldObject<WireBox3D> {
    /**
     * Final and owned by this object. The position, size and bounds setters all write through it,
     * so for the center the last call wins.
     */
    private final WorldBounds bounds = new WorldBounds();
    private RenderColor color = RenderColor.WHITE;
    private float opacity = 1.0f;

    public WireBox3D() {
    }

    public WireBox3D(double x, double y, double z) {
        this.bounds.center(x, y, z);
    }

    public WireBox3D position(class_243 center) {
        this.bounds.center(Objects.requireNonNull(center, "center"));
        return this;
    }

    public WireBox3D position(double x, double y, double z) {
        this.bounds.center(x, y, z);
        return this;
    }

    public WireBox3D size(double x, double y, double z) {
        this.bounds.size(x, y, z);
        return this;
    }

    public WireBox3D bounds(class_238 box) {
        this.bounds.bounds(Objects.requireNonNull(box, "box"));
        return this;
    }

    public WireBox3D color(RenderColor color) {
        this.color = Objects.requireNonNull(color, "color");
        return this;
    }

    public WireBox3D opacity(float opacity) {
        this.opacity = opacity;
        return this;
    }

    @Override
    protected void render(WorldCanvas canvas) {
        // Culling looks only at the center, so a large box whose center is out of range is skipped
        // even when its edges are closer.
        if (!this.isWithinConfiguredRenderDistance(canvas, this.bounds.center())) {
            return;
        }
        canvas.wireBox(this.bounds.toAabb(), WorldRenderMath.applyOpacity(this.color, this.opacity));
    }
}
