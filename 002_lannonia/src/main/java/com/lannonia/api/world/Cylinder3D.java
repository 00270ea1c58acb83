/*
 * Defines a cylinder along local Y, centered on its origin, drawn from a cached mesh built by
 * WorldMeshes.cylinder. Setters validate or clamp the radius, height and segment count and drop
 * the cache. Each call to extract copies the four volatile fields into locals, skips cylinders
 * with no extent, and requests a mesh for exactly that copy. The cache stores its build parameters
 * with the mesh, is read without a lock, and is rebuilt under the object's lock on a mismatch.
 */
package com.lannonia.api.world;

import net.minecraft.world.phys.Vec3;

/** Cylinder centered on its origin, +Y being the axis. */
public final class Cylinder3D extends WorldObject<Cylinder3D> {
    /**
     * The defaults give a cylinder 1 wide and 1 tall.
     */
    private volatile double radius = 0.5, height = 1;
    private volatile int segments = 24;
    private volatile boolean capped = true;
    private volatile MeshSnapshot cachedMesh;

    public Cylinder3D() {}
    public Cylinder3D(Vec3 center, double radius, double height) {
        position(center); size(radius, height);
    }
    /**
     * Nothing is stored unless both values are finite; negative values are stored as zero.
     */
    public Cylinder3D size(double radius, double height) {
        if (!Double.isFinite(radius) || !Double.isFinite(height))
            throw new IllegalArgumentException("size");
        this.radius = Math.max(0, radius); this.height = Math.max(0, height); cachedMesh = null;
        return this;
    }
    /**
     * Counts below 3 are raised to 3.
     */
    public Cylinder3D segments(int value) { segments = Math.max(3, value); cachedMesh = null; return this; }
    public Cylinder3D capped(boolean value) { capped = value; cachedMesh = null; return this; }
    /**
     * For radius 0.5 and height 1 the bounds run -0.5..0.5 on all three axes.
     */
    @Override protected WorldBounds localBounds() { return new WorldBounds(new Vec3(-radius,-height/2,-radius), new Vec3(radius,height/2,radius)); }
    @Override protected void extract(WorldRenderContext context) {
        // Each volatile field is read a single time, so the check below and the cache key see the
        // same values.
        double currentRadius = radius;
        double currentHeight = height;
        int currentSegments = segments;
        boolean currentCapped = capped;
        // A zero radius or height skips drawing entirely.
        if (currentRadius > 0 && currentHeight > 0)
            context.mesh(mesh(currentRadius, currentHeight, currentSegments, currentCapped),
                    effectiveTransform(context), material(), effects());
    }

    private WorldMesh mesh(double currentRadius, double currentHeight,
                           int currentSegments, boolean currentCapped) {
        // The common case returns here without locking; a mismatch re-reads under the lock so only
        // one thread builds the mesh.
        MeshSnapshot current = cachedMesh;
        if (current != null && current.matches(
                currentRadius, currentHeight, currentSegments, currentCapped)) {
            return current.mesh();
        }
        synchronized (this) {
            current = cachedMesh;
            if (current == null || !current.matches(
                    currentRadius, currentHeight, currentSegments, currentCapped)) {
                current = new MeshSnapshot(currentRadius, currentHeight,
                        currentSegments, currentCapped,
                        WorldMeshes.cylinder(currentRadius, currentHeight,
                                currentSegments, currentCapped));
                cachedMesh = current;
            }
            return current.mesh();
        }
    }

    private record MeshSnapshot(
            double radius, double height, int segments, boolean capped,
            WorldMesh mesh) {

        private boolean matches(double currentRadius, double currentHeight,
                                int currentSegments, boolean currentCapped) {
            // Doubles are compared by bit pattern, so -0.0 does not match 0.0.
            return Double.doubleToLongBits(radius) == Double.doubleToLongBits(currentRadius)
                    && Double.doubleToLongBits(height) == Double.doubleToLongBits(currentHeight)
                    && segments == currentSegments
                    && capped == currentCapped;
        }
    }
}
