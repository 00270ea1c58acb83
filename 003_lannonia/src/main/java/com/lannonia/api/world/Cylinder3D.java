/*
 * Holds a cylinder's radius, height, segment count and cap flag, and draws a cached mesh of it on
 * each extraction. Each setter drops the cache. Extraction reads every field into a local once and
 * asks mesh() for a mesh keyed by those values. mesh() checks the cache without locking, then
 * re-checks and builds under the object's lock only on a mismatch. Zero radius or height keeps
 * flat bounds but emits no mesh.
 */
package com.lannonia.api.world;

import net.minecraft.world.phys.Vec3;

/** Box-bounded cylinder authored in local coordinates. */
public final class Cylinder3D extends WorldObject<Cylinder3D> {
    private volatile double radius = 0.5;
    private volatile double height = 1.0;
    private volatile int segments = 24;
    private volatile boolean capped = true;
    private volatile MeshSnapshot cachedMesh;
    public Cylinder3D() {}
    public Cylinder3D(Vec3 center, double radius, double height) { position(center); size(radius, height); }
    public Cylinder3D size(double radius, double height) {
        // Infinite and NaN sizes throw before anything is stored. Negatives become zero: size(1,
        // -4) keeps radius 1 and height 0, and extraction then draws nothing.
        if (!Double.isFinite(radius) || !Double.isFinite(height)) throw new IllegalArgumentException("size");
        this.radius = Math.max(0, radius);
        this.height = Math.max(0, height);
        cachedMesh = null;
        return this;
    }
    public Cylinder3D segments(int value) { segments = WorldGeometryLimits.segments(value, 3); cachedMesh = null; return this; }
    public Cylinder3D capped(boolean value) { capped = value; cachedMesh = null; return this; }
    /**
     * The bounds are symmetric about the origin on every axis. Radius 2 and height 6 give x and z
     * from -2 to 2 and y from -3 to 3.
     */
    @Override protected WorldBounds localBounds() {
        return new WorldBounds(new Vec3(-radius, -height / 2, -radius), new Vec3(radius, height / 2, radius));
    }
    @Override protected void extract(WorldRenderContext context) {
        // Copying to locals pins one consistent set of values for both the size check and the
        // cache key, even if setters run concurrently.
        double currentRadius = radius;
        double currentHeight = height;
        int currentSegments = segments;
        boolean currentCapped = capped;
        if (currentRadius > 0 && currentHeight > 0)
            context.mesh(mesh(currentRadius, currentHeight, currentSegments, currentCapped),
                    effectiveTransform(context), material(), effects());
    }

    private WorldMesh mesh(double currentRadius, double currentHeight, int currentSegments, boolean currentCapped) {
        MeshSnapshot current = cachedMesh;
        // When the cached key equals the current values, the mesh is reused with no locking.
        if (current != null && current.matches(currentRadius, currentHeight, currentSegments, currentCapped))
            return current.mesh();
        synchronized (this) {
            // This re-check inside the lock stops two threads that both missed the fast path from
            // building the mesh twice.
            current = cachedMesh;
            if (current == null || !current.matches(currentRadius, currentHeight, currentSegments, currentCapped)) {
                current = new MeshSnapshot(
                        currentRadius, currentHeight, currentSegments, currentCapped,
                        WorldMeshes.cylinder(currentRadius, currentHeight, currentSegments, currentCapped));
                cachedMesh = current;
            }
            return current.mesh();
        }
    }

    private record MeshSnapshot(double radius, double height, int segments, boolean capped, WorldMesh mesh) {
        private boolean matches(double currentRadius, double currentHeight,
                int currentSegments, boolean currentCapped) {
            // Bit-pattern equality treats any difference as a new key. Setting an identical size
            // still clears the cache, and the next extraction rebuilds it.
            return Double.doubleToLongBits(radius) == Double.doubleToLongBits(currentRadius)
                    && Double.doubleToLongBits(height) == Double.doubleToLongBits(currentHeight)
                    && segments == currentSegments && capped == currentCapped;
        }
    }
}
