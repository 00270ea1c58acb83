/*
 * Draws a sphere centred on the object's position. Its radius is clamped to zero or more, and its
 * tessellation to at least 3 rings and 6 segments.
 */
package com.lannonia.api.world;

import net.minecraft.world.phys.Vec3;

public final class Sphere3D extends WorldObject<Sphere3D> {
    private volatile double radius = 1D;
    private volatile int rings = 16;
    private volatile int segments = 24;

    public Sphere3D() {}
    public Sphere3D(Vec3 center, double radius) { position(center); radius(radius); }
    public Sphere3D radius(double value) {
        if (!Double.isFinite(value)) throw new IllegalArgumentException("radius");
        this.radius = Math.max(0D, value); return this;
    }
    public Sphere3D segments(int rings, int segments) {
        this.rings = Math.max(3, rings); this.segments = Math.max(6, segments); return this;
    }
    @Override protected WorldBounds localBounds() { return WorldBounds.around(Vec3.ZERO, radius); }
    @Override protected void extract(WorldRenderContext context) {
        // A zero radius draws nothing, and rings and segments change only the generated mesh, not
        // the bounds.
        if (radius > 0D) context.mesh(WorldMeshes.sphere(radius, rings, segments),
                effectiveTransform(context), material(), effects());
    }
}
