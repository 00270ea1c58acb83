/*
 * Holds a radius and ring and segment counts, and draws a cached sphere mesh on each extraction.
 * The setters clear the cache. mesh() reuses a snapshot whose key matches the values read at the
 * start of extract, or builds a new one under the object's lock after re-checking.
 */
package com.lannonia.api.world;

import net.minecraft.world.phys.Vec3;

/** Center-origin sphere with configurable tessellation. */
public final class Sphere3D extends WorldObject<Sphere3D> {
    private volatile double radius = 1.0;
    private volatile int rings = 16;
    private volatile int segments = 24;
    private volatile MeshSnapshot cachedMesh;
    public Sphere3D() {}
    public Sphere3D(Vec3 center, double radius) { position(center); radius(radius); }
    public Sphere3D radius(double value) {
        if (!Double.isFinite(value)) throw new IllegalArgumentException("radius");
        // A negative radius is clamped to zero, which keeps the bounds valid and makes extract
        // draw nothing.
        radius = Math.max(0, value); cachedMesh = null; return this;
    }
    public Sphere3D segments(int rings, int segments) {
        // Rings and segments go through the same limit helper but with different second arguments,
        // 3 and 6.
        this.rings = WorldGeometryLimits.segments(rings, 3);
        this.segments = WorldGeometryLimits.segments(segments, 6);
        cachedMesh = null;
        return this;
    }
    @Override protected WorldBounds localBounds() {
        // This is a cube of half-size radius around the local origin; radius 0 gives a single
        // point.
        return WorldBounds.around(Vec3.ZERO, radius);
    }
    @Override protected void extract(WorldRenderContext context) {
        double currentRadius = radius;
        int currentRings = rings;
        int currentSegments = segments;
        // The values are copied into locals so the zero check and the mesh key see the same
        // numbers.
        if (currentRadius > 0)
            context.mesh(mesh(currentRadius, currentRings, currentSegments),
                    effectiveTransform(context), material(), effects());
    }

    private WorldMesh mesh(double currentRadius, int currentRings, int currentSegments) {
        MeshSnapshot current = cachedMesh;
        if (current != null && current.matches(currentRadius, currentRings, currentSegments))
            return current.mesh();
        // The lookup is repeated under the lock so that a mesh another thread just cached is
        // reused, not rebuilt.
        synchronized (this) {
            current = cachedMesh;
            if (current == null || !current.matches(currentRadius, currentRings, currentSegments)) {
                current = new MeshSnapshot(currentRadius, currentRings, currentSegments,
                        WorldMeshes.sphere(currentRadius, currentRings, currentSegments));
                cachedMesh = current;
            }
            return current.mesh();
        }
    }

    private record MeshSnapshot(double radius, int rings, int segments, WorldMesh mesh) {
        private boolean matches(double value, int ringCount, int segmentCount) {
            // The radius is compared by exact bits, so any change at all forces a new mesh.
            return Double.doubleToLongBits(radius) == Double.doubleToLongBits(value)
                    && rings == ringCount && segments == segmentCount;
        }
    }
}
