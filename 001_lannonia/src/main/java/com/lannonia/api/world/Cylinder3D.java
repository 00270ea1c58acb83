package com.lannonia.api.world;

import net.minecraft.world.phys.Vec3;

/** A three-dimensional capped cylinder aligned with the local Y axis. */
public final class Cylinder3D extends WorldObject<Cylinder3D> {
    private volatile double radius = 0.5;
    private volatile double height = 1.0;
    private volatile int segments = 24;
    private volatile boolean capped = true;

    public Cylinder3D() {}

    /** Creates a vertically centered cylinder. */
    public Cylinder3D(Vec3 center, double radius, double height) {
        position(center); size(radius, height);
    }

    /** Sets radius and height. */
    public Cylinder3D size(double radius, double height) {
        if (!Double.isFinite(radius) || !Double.isFinite(height)) throw new IllegalArgumentException("size");
        // Non-finite values are rejected; negative values clamp to zero, which makes extract emit
        // nothing.
        this.radius = Math.max(0.0, radius); this.height = Math.max(0.0, height); return this;
    }

    /** Sets radial tessellation. */
    public Cylinder3D segments(int value) { segments = Math.max(3, value); return this; }

    /** Enables or disables top and bottom caps. */
    public Cylinder3D capped(boolean value) { capped = value; return this; }

    @Override protected WorldBounds localBounds() {
        // The bounds are centered on the origin with half the height each side, the same layout as
        // the centered constructor.
        return new WorldBounds(new Vec3(-radius, -height / 2.0, -radius), new Vec3(radius, height / 2.0, radius));
    }

    @Override protected void extract(WorldRenderContext context) {
        // A flat or zero-radius cylinder emits no mesh at all.
        if (radius <= 0.0 || height <= 0.0) return;
        context.mesh(WorldMeshes.cylinder(radius, height, segments, capped), effectiveTransform(context), material(), effects());
    }
}
