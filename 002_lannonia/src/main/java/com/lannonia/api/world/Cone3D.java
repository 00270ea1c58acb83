/*
 * Defines a cone along local Y, centered on its origin, drawn from a cached mesh built by
 * WorldMeshes.cone. Setters validate or clamp the radius, height and segment count and clear the
 * cache. Each call to extract copies the four volatile fields into locals, skips cones with no
 * extent, and asks for a mesh that matches exactly that copy. The cache keeps the parameters
 * beside the mesh, is checked without a lock, and is rebuilt under the object's lock when they
 * differ.
 */
package com.lannonia.api.world;

import net.minecraft.world.phys.Vec3;

/** Cone with its Y axis as the local height axis, centered on its origin. */
public final class Cone3D extends WorldObject<Cone3D> {
    /**
     * The defaults give a cone 1 wide and 1 tall.
     */
    private volatile double radius = 0.5, height = 1;
    private volatile int segments = 24;
    private volatile boolean capped = true;
    private volatile MeshSnapshot cachedMesh;

    public Cone3D() {}
    public Cone3D(Vec3 center, double radius, double height) {
        position(center); size(radius, height);
    }
    /**
     * Both values are checked before either is stored, so a rejected call leaves the old size in
     * place; negatives become zero.
     */
    public Cone3D size(double radius, double height) {
        if (!Double.isFinite(radius) || !Double.isFinite(height))
            throw new IllegalArgumentException("size");
        this.radius = Math.max(0, radius); this.height = Math.max(0, height); cachedMesh = null;
        return this;
    }
    /**
     * Counts below 3 are raised to 3.
     */
    public Cone3D segments(int value) { segments = Math.max(3, value); cachedMesh = null; return this; }
    public Cone3D capped(boolean value) { capped = value; cachedMesh = null; return this; }
    /**
     * Bounds are the box around the cone: ±radius in X and Z and ±height/2 in Y. For example,
     * radius 0.5 and height 1 give -0.5..0.5 on every axis.
     */
    @Override protected WorldBounds localBounds() { return new WorldBounds(new Vec3(-radius,-height/2,-radius), new Vec3(radius,height/2,radius)); }
    @Override protected void extract(WorldRenderContext context) {
        // Each field is read once, so the zero check and the cache key agree even if a setter runs
        // during the frame.
        double currentRadius = radius;
        double currentHeight = height;
        int currentSegments = segments;
        boolean currentCapped = capped;
        // A zero radius or height, including one clamped from a negative value, draws nothing.
        if (currentRadius > 0 && currentHeight > 0)
            context.mesh(mesh(currentRadius, currentHeight, currentSegments, currentCapped),
                    effectiveTransform(context), material(), effects());
    }

    private WorldMesh mesh(double currentRadius, double currentHeight,
                           int currentSegments, boolean currentCapped) {
        // Lock-free fast path; a miss falls through to a locked re-check before building.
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
                        WorldMeshes.cone(currentRadius, currentHeight,
                                currentSegments, currentCapped));
                cachedMesh = current;
            }
            return current.mesh();
        }
    }

    private record MeshSnapshot(
            double radius, double height, int segments, boolean capped,
            WorldMesh mesh) {

        /**
         * Bit-pattern comparison, so 0.0 and -0.0 differ and NaN equals itself.
         */
        private boolean matches(double currentRadius, double currentHeight,
                                int currentSegments, boolean currentCapped) {
            return Double.doubleToLongBits(radius) == Double.doubleToLongBits(currentRadius)
                    && Double.doubleToLongBits(height) == Double.doubleToLongBits(currentHeight)
                    && segments == currentSegments
                    && capped == currentCapped;
        }
    }
}
