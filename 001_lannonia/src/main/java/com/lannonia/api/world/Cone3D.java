/*
 * Renders a cone from a base radius and a height. Sizes are clamped to non-negative values and
 * tessellation is at least three segments. The bounds span half the height above and below the
 * origin, so the position gives the cone's middle.
 */
package com.lannonia.api.world;

import net.minecraft.world.phys.Vec3;

/** A three-dimensional cone standing on its local Y axis. */
public final class Cone3D extends WorldObject<Cone3D> {
    private volatile double radius = 0.5;
    private volatile double height = 1.0;
    private volatile int segments = 24;
    private volatile boolean capped = true;

    public Cone3D() {}

    /** Creates a vertically centered cone. */
    public Cone3D(Vec3 center, double radius, double height) {
        position(center); size(radius, height);
    }

    /** Sets base radius and height. */
    public Cone3D size(double radius, double height) {
        // Non-finite values throw, while negative ones are clamped to zero.
        if (!Double.isFinite(radius) || !Double.isFinite(height)) throw new IllegalArgumentException("size");
        this.radius = Math.max(0.0, radius); this.height = Math.max(0.0, height); return this;
    }

    /** Sets radial tessellation. */
    public Cone3D segments(int value) { segments = Math.max(3, value); return this; }

    /** Enables or disables base closure. */
    public Cone3D capped(boolean value) { capped = value; return this; }

    @Override protected WorldBounds localBounds() {
        return new WorldBounds(new Vec3(-radius, -height / 2.0, -radius), new Vec3(radius, height / 2.0, radius));
    }

    @Override protected void extract(WorldRenderContext context) {
        // A cone with zero radius or zero height produces no mesh.
        if (radius <= 0.0 || height <= 0.0) return;
        context.mesh(WorldMeshes.cone(radius, height, segments, capped), effectiveTransform(context), material(), effects());
    }
}
