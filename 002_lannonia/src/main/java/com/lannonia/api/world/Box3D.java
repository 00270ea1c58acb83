/*
 * Defines a box positioned at its center with a size on each axis. It is drawn as a cached solid
 * box mesh plus an optional outline built from stroke ribbons. Setters validate their input, store
 * it in volatile fields and drop the mesh cache. Each call to extract reads the state, skips boxes
 * with a zero axis, and submits the fill and the outline to the render context. The cached mesh is
 * rebuilt under the object's lock whenever the requested dimensions differ from the ones it was
 * built for.
 */
package com.lannonia.api.world;

import java.util.List;
import java.util.Objects;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Axis-aligned box authored around its center. */
public final class Box3D extends WorldObject<Box3D> {
    /**
     * Defaults to a unit cube; size() clamps every stored component to be finite and non-negative.
     */
    private volatile Vec3 size = new Vec3(1, 1, 1);
    private volatile WorldStroke stroke = WorldStroke.NONE;
    private volatile Vec3 cachedMeshSize;
    private volatile WorldMesh cachedMesh;

    public Box3D() {
    }

    public Box3D(Vec3 center, Vec3 size) {
        position(center);
        size(size.x, size.y, size.z);
    }

    public Box3D(AABB box) {
        position(box.getCenter());
        size(box.getXsize(), box.getYsize(), box.getZsize());
    }

    /**
     * The three coordinates set the center position, not the size, so the box keeps the default 1
     * by 1 by 1 size.
     */
    public Box3D(double x, double y, double z) {
        position(x, y, z);
    }

    /**
     * NaN and infinities are rejected before any field changes. Negatives clamp to zero, so
     * size(-2, 3, 1) stores (0, 3, 1) and extract then draws nothing. Clearing cachedMesh drops
     * the old mesh early, and mesh() also compares dimensions before reusing one.
     */
    public Box3D size(double x, double y, double z) {
        if (!Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z)) {
            throw new IllegalArgumentException("size");
        }
        size = new Vec3(Math.max(0, x), Math.max(0, y), Math.max(0, z));
        cachedMesh = null;
        return this;
    }

    /**
     * Does the same as the AABB constructor but can be chained: the box center becomes the
     * position and its extents become the size.
     */
    public Box3D bounds(net.minecraft.world.phys.AABB box) {
        position(box.getCenter());
        return size(box.getXsize(), box.getYsize(), box.getZsize());
    }

    public Box3D stroke(WorldStroke value) {
        this.stroke = Objects.requireNonNull(value);
        return this;
    }

    @Override
    protected WorldBounds localBounds() {
        // Unions the half-extent box with the origin, then grows it by the stroke width only when
        // that width is in world units. For size (2, 4, 6) and a world stroke of 0.1 this gives
        // -1.1..1.1, -2.1..2.1 and -3.1..3.1.
        return WorldBounds.around(net.minecraft.world.phys.Vec3.ZERO, 0)
                .union(new WorldBounds(size.scale(-0.5), size.scale(0.5)))
                .inflate(stroke.widthMode() == WorldWidthMode.WORLD ? stroke.width() : 0);
    }

    @Override
    protected void extract(WorldRenderContext context) {
        // The volatile size is read once, so the zero check, the fill and the outline all use the
        // same dimensions even if size() runs at the same time.
        var s = size;
        if (s.x <= 0 || s.y <= 0 || s.z <= 0) return;
        var t = effectiveTransform(context);
        // The fill is skipped when the paint alpha or the material opacity is zero, but the stroke
        // below still draws.
        if (material().paint().color().alpha() > 0 && material().opacity() > 0) {
            context.mesh(mesh(s), t, material(), effects());
        }
        var st = stroke;
        if (st.enabled()) {
            double x = s.x / 2, y = s.y / 2, z = s.z / 2;
            // The ten points trace the four edges of the face at negative z, climb one z edge at
            // (-x, -y), then trace the face at positive z. That is nine of the twelve edges in one
            // continuous strip.
            var p = List.of(
                    new Vec3(-x, -y, -z), new Vec3(x, -y, -z), new Vec3(x, y, -z),
                    new Vec3(-x, y, -z), new Vec3(-x, -y, -z), new Vec3(-x, -y, z),
                    new Vec3(x, -y, z), new Vec3(x, y, z), new Vec3(-x, y, z),
                    new Vec3(-x, -y, z));
            // The outline keeps the box material but takes the stroke paint and draws both sides.
            WorldMaterial lineMaterial = material().toBuilder().paint(st.paint()).doubleSided(true).build();
            // The ribbon builder is given t and the context, and its mesh is submitted with the
            // identity transform, so t is applied only once, through the builder.
            context.mesh(WorldMeshes.ribbon(p, t, context, st, false), WorldTransform.IDENTITY,
                    lineMaterial, effects());
            // the three edges the continuous strip above does not cover
            for (Vec3[] edge : List.of(
                    new Vec3[]{new Vec3(x, -y, -z), new Vec3(x, -y, z)},
                    new Vec3[]{new Vec3(x, y, -z), new Vec3(x, y, z)},
                    new Vec3[]{new Vec3(-x, y, -z), new Vec3(-x, y, z)})) {
                context.mesh(WorldMeshes.ribbon(List.of(edge), t, context, st, false),
                        WorldTransform.IDENTITY, lineMaterial, effects());
            }
        }
    }

    /**
     * Only the fill path calls this, passing the size snapshot from extract, so the cache key is
     * exactly the dimensions being drawn.
     */
    private WorldMesh mesh(Vec3 dimensions) {
        // The mesh and its size are separate fields, so both are read and replaced only under the
        // lock. A size mismatch rebuilds.
        synchronized (this) {
            WorldMesh current = cachedMesh;
            if (current == null || !dimensions.equals(cachedMeshSize)) {
                current = WorldMeshes.box(dimensions.x, dimensions.y, dimensions.z);
                cachedMesh = current;
                cachedMeshSize = dimensions;
            }
            return current;
        }
    }
}
