/*
 * Draws a flat rectangle centred on the object's position, with width along local X and height
 * along local Z. Both sizes are clamped to zero or more.
 */
package com.lannonia.api.world;

import net.minecraft.world.phys.Vec3;

/** Finite world-space plane in the local XZ plane. */
public final class Plane3D extends WorldObject<Plane3D> {
    private volatile double width = 1D;
    private volatile double height = 1D;
    public Plane3D() {}
    public Plane3D(Vec3 center, double width, double height) {
        this.position(center);
        this.size(width, height);
    }
    public Plane3D size(double width, double height) {
        if (!Double.isFinite(width) || !Double.isFinite(height)) throw new IllegalArgumentException("size");
        this.width = Math.max(0D, width);
        this.height = Math.max(0D, height);
        return this;
    }
    @Override protected WorldBounds localBounds() {
        // The ±0.001 Y extent keeps the bounds box from having zero thickness.
        return new WorldBounds(
                new Vec3(-width / 2D, -0.001D, -height / 2D),
                new Vec3(width / 2D, 0.001D, height / 2D));
    }
    @Override protected void extract(WorldRenderContext context) {
        // A zero width or height skips drawing entirely.
        if (width > 0D && height > 0D) {
            context.mesh(WorldMeshes.plane(width, height), effectiveTransform(context), material(), effects());
        }
    }
}
