package com.lannonia.api.world;

import java.util.Objects;

import net.minecraft.world.phys.Vec3;

/** A three-dimensional circular disc, ring, or arc. */
public final class Circle3D extends WorldObject<Circle3D> {
    public enum Form { DISC, RING, ARC }

    private volatile double radius = 1.0;
    private volatile double innerRadius;
    private volatile double startRadians;
    private volatile double sweepRadians = Math.PI * 2.0;
    private volatile int segments = 48;
    private volatile Form form = Form.DISC;
    private volatile WorldStroke stroke = WorldStroke.NONE;

    public Circle3D() {}

    /** Creates a disc at the supplied center. */
    public Circle3D(Vec3 center, double radius) {
        position(center);
        radius(radius);
    }

    /** Sets outer radius. */
    public Circle3D radius(double value) {
        if (!Double.isFinite(value)) {
            throw new IllegalArgumentException("radius");
        }
        radius = Math.max(0.0, value);
        return this;
    }

    /** Renders a complete filled disc. */
    public Circle3D disc() {
        form = Form.DISC;
        // Switching back to a disc clears the inner radius so the fill is solid.
        innerRadius = 0.0;
        return this;
    }

    /** Renders a filled ring with the supplied inner radius. */
    public Circle3D ring(double inner) {
        form = Form.RING;
        // Clamped against the radius at call time only, so set the radius before the ring.
        innerRadius = Math.max(0.0, Math.min(radius, inner));
        return this;
    }

    /** Renders a ring sector or outline. */
    public Circle3D arc(double start, double sweep) {
        if (!Double.isFinite(start) || !Double.isFinite(sweep)) {
            throw new IllegalArgumentException("arc");
        }
        form = Form.ARC;
        startRadians = start;
        sweepRadians = sweep;
        return this;
    }

    /** Sets tessellation segment count. */
    public Circle3D segments(int value) { segments = Math.max(3, value); return this; }

    /** Sets fill stroke and ring width. */
    public Circle3D stroke(WorldStroke value) { stroke = Objects.requireNonNull(value); return this; }

    @Override
    protected WorldBounds localBounds() {
        // The shape lies in the local XZ plane, so the bounds are a thin 0.002-thick slab in Y.
        return new WorldBounds(new Vec3(-radius, -0.001, -radius), new Vec3(radius, 0.001, radius))
                .inflate(stroke.widthMode() == WorldWidthMode.WORLD ? stroke.width() : 0.0);
    }

    @Override
    protected void extract(WorldRenderContext context) {
        if (radius <= 0.0) {
            return;
        }
        // ARC ignores innerRadius. It uses a band as wide as a world-unit stroke, or 5% of the radius
        // otherwise; for example, radius 2 with no stroke gives inner 1.9.
        double inner = form == Form.DISC ? 0.0 : form == Form.RING ? innerRadius :
                Math.max(0.0, radius - (stroke.enabled() && stroke.widthMode() == WorldWidthMode.WORLD
                        ? stroke.width() : radius * 0.05));
        // Only a stroked arc takes the stroke paint; a disc or ring always uses the material.
        WorldMaterial m = form == Form.ARC && stroke.enabled() ? material().toBuilder().paint(stroke.paint()).build() : material();
        // DISC and RING always draw a full turn; the start and sweep angles only take effect for
        // ARC.
        context.mesh(WorldMeshes.circle(inner, radius, startRadians, form == Form.ARC ? sweepRadians : Math.PI * 2.0, segments),
                effectiveTransform(context), m, effects());
    }
}
