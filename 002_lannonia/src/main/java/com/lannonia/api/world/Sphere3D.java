/*
 * Holds a sphere's radius and tessellation counts and, during extraction, submits a sphere mesh
 * built from them with the object's transform, material and effects. Each setter drops the cached
 * mesh. Extraction reads the three values once and reuses the cached mesh only when all three
 * match; otherwise it rebuilds the mesh under the object's monitor. A zero radius submits nothing.
 */
package com.lannonia.api.world;

import net.minecraft.world.phys.Vec3;

/** Sphere with configurable tessellation. */
public final class Sphere3D extends WorldObject<Sphere3D> {
    private volatile double radius = 1.0;
    private volatile int rings = 16;
    private volatile int segments = 24;
    private volatile MeshSnapshot cachedMesh;

    public Sphere3D() {
    }

    public Sphere3D(Vec3 center, double radius) {
        position(center);
        radius(radius);
    }

    public Sphere3D radius(double value) {
        if (!Double.isFinite(value)) {
            throw new IllegalArgumentException("radius");
        }
        radius = Math.max(0.0, value);
        cachedMesh = null;
        return this;
    }

    public Sphere3D segments(int rings, int segments) {
        // Low counts are raised, not rejected: segments(1, 4) stores 3 rings and 6 segments.
        this.rings = Math.max(3, rings);
        this.segments = Math.max(6, segments);
        cachedMesh = null;
        return this;
    }

    @Override
    protected WorldBounds localBounds() {
        // Bounds depend on the radius alone, not on the tessellation.
        return WorldBounds.around(Vec3.ZERO, radius);
    }

    @Override
    protected void extract(WorldRenderContext context) {
        // Read once so the positivity check and the mesh agree if a setter runs on another thread.
        double currentRadius = radius;
        int currentRings = rings;
        int currentSegments = segments;
        if (currentRadius > 0.0) {
            context.mesh(mesh(currentRadius, currentRings, currentSegments), effectiveTransform(context),
                    material(), effects());
        }
    }

    private WorldMesh mesh(double currentRadius, int currentRings, int currentSegments) {
        MeshSnapshot current = cachedMesh;
        if (current != null && current.matches(currentRadius, currentRings, currentSegments)) {
            return current.mesh();
        }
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
            // Exact bit comparison of the radius means any change, however small, forces a
            // rebuild.
            return Double.doubleToLongBits(this.radius) == Double.doubleToLongBits(value)
                    && this.rings == ringCount && this.segments == segmentCount;
        }
    }
}
