/*
 * Holds a cone's radius, height, segment count and cap flag, and hands a tessellated mesh to the
 * render context on each extraction. Every setter clears the cached mesh. Extraction reads the
 * four fields into locals once, then mesh() either reuses a snapshot whose key matches them or
 * builds one under the object's lock. One draw therefore uses a single set of values even if
 * setters run on another thread. A zero radius or height still gives flat local bounds but draws
 * nothing.
 */
package com.lannonia.api.world;

import net.minecraft.world.phys.Vec3;

/** Box-bounded cone drawn from a cached mesh. */
public final class Cone3D extends WorldObject<Cone3D> {
    private volatile double radius = 0.5;
    private volatile double height = 1.0;
    private volatile int segments = 24;
    private volatile boolean capped = true;
    private volatile MeshSnapshot cachedMesh;
    public Cone3D() {}
    public Cone3D(Vec3 center, double radius, double height) { position(center); size(radius, height); }
    public Cone3D size(double radius, double height) {
        // Non-finite values are rejected before any field changes, and negative ones are clamped
        // to zero. For example, size(-2, 3) stores radius 0 and height 3, so extract then skips
        // drawing.
        if (!Double.isFinite(radius) || !Double.isFinite(height)) throw new IllegalArgumentException("size");
        this.radius = Math.max(0, radius);
        this.height = Math.max(0, height);
        cachedMesh = null;
        return this;
    }
    public Cone3D segments(int value) { segments = WorldGeometryLimits.segments(value, 3); cachedMesh = null; return this; }
    public Cone3D capped(boolean value) { capped = value; cachedMesh = null; return this; }
    @Override protected WorldBounds localBounds() {
        // The box is centred on the local origin. Radius 0.5 and height 1 give (-0.5,-0.5,-0.5) to
        // (0.5,0.5,0.5), so the height is split evenly above and below y = 0.
        return new WorldBounds(new Vec3(-radius, -height / 2, -radius), new Vec3(radius, height / 2, radius));
    }
    @Override protected void extract(WorldRenderContext context) {
        // Each volatile field is read once, so the zero check and the mesh key agree even if a
        // setter runs during extraction.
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
        // This is the unlocked fast path: a snapshot built for exactly these values is returned
        // without synchronizing.
        if (current != null && current.matches(currentRadius, currentHeight, currentSegments, currentCapped))
            return current.mesh();
        synchronized (this) {
            // The cache is re-read after taking the lock because another thread may have built the
            // same mesh while this one waited.
            current = cachedMesh;
            if (current == null || !current.matches(currentRadius, currentHeight, currentSegments, currentCapped)) {
                current = new MeshSnapshot(
                        currentRadius, currentHeight, currentSegments, currentCapped,
                        WorldMeshes.cone(currentRadius, currentHeight, currentSegments, currentCapped));
                cachedMesh = current;
            }
            return current.mesh();
        }
    }

    private record MeshSnapshot(double radius, double height, int segments, boolean capped, WorldMesh mesh) {
        private boolean matches(double currentRadius, double currentHeight,
                int currentSegments, boolean currentCapped) {
            // doubleToLongBits compares exact bit patterns, so any change to radius or height,
            // however small, forces a new mesh.
            return Double.doubleToLongBits(radius) == Double.doubleToLongBits(currentRadius)
                    && Double.doubleToLongBits(height) == Double.doubleToLongBits(currentHeight)
                    && segments == currentSegments && capped == currentCapped;
        }
    }
}
