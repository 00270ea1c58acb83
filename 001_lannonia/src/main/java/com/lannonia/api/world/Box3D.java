/*
 * Renders a box centered on the object's origin: a filled mesh when the material is visible, plus
 * an outline of stroked ribbons when a stroke is enabled. Size is kept as finite, non-negative
 * extents. The constructors and bounds set position and size together, from a center, an AABB, or
 * a point. The bounds include the stroke only when its width is in world units.
 */
package com.lannonia.api.world;

import java.util.List;
import java.util.Objects;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** A three-dimensional box with optional edge outline. */
public final class Box3D extends WorldObject<Box3D> {
    private volatile Vec3 size = new Vec3(1.0, 1.0, 1.0);
    private volatile WorldStroke stroke = WorldStroke.NONE;

    public Box3D() {}

    /** Creates a center-positioned box. */
    public Box3D(Vec3 center, Vec3 size) {
        position(center);
        size(size.x, size.y, size.z);
    }

    /** Creates a box from world-space bounds. */
    public Box3D(AABB box) {
        position(box.getCenter());
        size(box.getXsize(), box.getYsize(), box.getZsize());
    }

    /** Creates a unit box at the supplied coordinates. */
    public Box3D(double x, double y, double z) {
        position(x, y, z);
    }

    /** Sets local size. */
    public Box3D size(double x, double y, double z) {
        if (!Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z)) {
            throw new IllegalArgumentException("size");
        }
        // Negative sizes are clamped to zero instead of rejected. Any zero axis makes extract draw
        // nothing.
        size = new Vec3(Math.max(0.0, x), Math.max(0.0, y), Math.max(0.0, z));
        return this;
    }

    /** Sets position and size from an {@link AABB}. */
    public Box3D bounds(AABB box) {
        position(box.getCenter());
        return size(box.getXsize(), box.getYsize(), box.getZsize());
    }

    /** Sets edge stroke. */
    public Box3D stroke(WorldStroke value) { stroke = Objects.requireNonNull(value); return this; }

    @Override
    protected WorldBounds localBounds() {
        // Joining with a zero-size box at the origin keeps the origin inside the bounds. A
        // world-unit stroke width is added so the outline fits.
        return WorldBounds.around(Vec3.ZERO, 0.0)
                .union(new WorldBounds(size.scale(-0.5), size.scale(0.5)))
                .inflate(stroke.widthMode() == WorldWidthMode.WORLD ? stroke.width() : 0.0);
    }

    @Override
    protected void extract(WorldRenderContext context) {
        Vec3 s = size;
        // A flat axis skips both the fill and the outline.
        if (s.x <= 0.0 || s.y <= 0.0 || s.z <= 0.0) {
            return;
        }
        WorldTransform t = effectiveTransform(context);
        // The fill is skipped when either the color alpha or the material opacity is zero, which
        // leaves only the outline.
        if (material().paint().color().alpha() > 0 && material().opacity() > 0.0F) {
            context.mesh(WorldMeshes.box(s.x, s.y, s.z), t, material(), effects());
        }
        WorldStroke st = stroke;
        if (st.enabled()) {
            double x = s.x / 2.0;
            double y = s.y / 2.0;
            double z = s.z / 2.0;
            // One ribbon traces the back face as a loop, then jumps to the front face and loops
            // it. Its ten points cover both z faces and the edge between them at (-x,-y).
            List<Vec3> p = List.of(
                    new Vec3(-x, -y, -z), new Vec3(x, -y, -z), new Vec3(x, y, -z), new Vec3(-x, y, -z), new Vec3(-x, -y, -z),
                    new Vec3(-x, -y, z), new Vec3(x, -y, z), new Vec3(x, y, z), new Vec3(-x, y, z), new Vec3(-x, -y, z));
            WorldMaterial lineMaterial = material().toBuilder().paint(st.paint()).doubleSided(true).build();
            // The ribbon is given local points together with the box transform, so its mesh comes
            // out in world space and is emitted with the identity transform.
            context.mesh(WorldMeshes.ribbon(p, t, context, st, false), WorldTransform.IDENTITY, lineMaterial, effects());
            // The three depth edges not yet drawn are added as separate two-point ribbons, which
            // completes all twelve edges.
            for (Vec3[] edge : List.of(
                    new Vec3[] {new Vec3(x, -y, -z), new Vec3(x, -y, z)},
                    new Vec3[] {new Vec3(x, y, -z), new Vec3(x, y, z)},
                    new Vec3[] {new Vec3(-x, y, -z), new Vec3(-x, y, z)})) {
                context.mesh(WorldMeshes.ribbon(List.of(edge), t, context, st, false), WorldTransform.IDENTITY, lineMaterial, effects());
            }
        }
    }
}
