/*
 * Holds a flat rectangle's width and height and, during extraction, submits a plane mesh of that
 * size with the object's transform, material and effects. Resizing drops the cached mesh.
 * Extraction reads both dimensions once and reuses the cached mesh only when its recorded size
 * matches them; otherwise it rebuilds the mesh under the object's monitor.
 */
package com.lannonia.api.world;

import net.minecraft.world.phys.Vec3;

/** Flat quad centered on the object origin in its local XZ plane. */
public final class Plane3D extends WorldObject<Plane3D> {
    private volatile double width = 1.0;
    private volatile double height = 1.0;
    private volatile MeshSnapshot cachedMesh;

    public Plane3D() {
    }

    public Plane3D(Vec3 center, double width, double height) {
        position(center);
        size(width, height);
    }

    public Plane3D size(double width, double height) {
        // Only NaN and infinities are rejected, and negative sizes clamp to zero: size(-2, 3)
        // gives a 0 by 3 plane that extract skips.
        if (!Double.isFinite(width) || !Double.isFinite(height)) {
            throw new IllegalArgumentException("size");
        }
        this.width = Math.max(0.0, width);
        this.height = Math.max(0.0, height);
        cachedMesh = null;
        return this;
    }

    @Override
    protected WorldBounds localBounds() {
        return new WorldBounds(
                new Vec3(-width / 2.0, -0.001, -height / 2.0),
                new Vec3(width / 2.0, 0.001, height / 2.0));
    }

    @Override
    protected void extract(WorldRenderContext context) {
        // Each volatile is read once so the size check and the mesh use the same pair even while
        // size runs on another thread.
        double currentWidth = width;
        double currentHeight = height;
        if (currentWidth > 0.0 && currentHeight > 0.0) {
            context.mesh(mesh(currentWidth, currentHeight), effectiveTransform(context), material(), effects());
        }
    }

    private WorldMesh mesh(double currentWidth, double currentHeight) {
        MeshSnapshot current = cachedMesh;
        if (current != null && current.matches(currentWidth, currentHeight)) {
            return current.mesh();
        }
        synchronized (this) {
            current = cachedMesh;
            // Rechecked under the lock so a thread that lost the race reuses the mesh another
            // thread just built instead of building a duplicate.
            if (current == null || !current.matches(currentWidth, currentHeight)) {
                current = new MeshSnapshot(
                        currentWidth, currentHeight, WorldMeshes.plane(currentWidth, currentHeight));
                cachedMesh = current;
            }
            return current.mesh();
        }
    }

    private record MeshSnapshot(double width, double height, WorldMesh mesh) {
        private boolean matches(double currentWidth, double currentHeight) {
            return Double.doubleToLongBits(this.width) == Double.doubleToLongBits(currentWidth)
                    && Double.doubleToLongBits(this.height) == Double.doubleToLongBits(currentHeight);
        }
    }
}
