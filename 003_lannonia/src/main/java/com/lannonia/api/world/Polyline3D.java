/*
 * Stores an unmodifiable copy of a point list, along with a stroke and a closed flag. Bounds are
 * the componentwise min and max of the points, padded according to the stroke. Extraction passes
 * the list and the closed flag to the shared line emitter.
 */
package com.lannonia.api.world;

import com.lannonia.api.RenderColor;

import java.util.List;
import java.util.Objects;

import net.minecraft.world.phys.Vec3;

/** Open or closed polyline in the object's local coordinates. */
public final class Polyline3D extends WorldObject<Polyline3D> {
    private volatile List<Vec3> points;
    private volatile WorldStroke stroke = WorldStroke.pixels(2f, RenderColor.WHITE);
    private volatile boolean closed;

    public Polyline3D(List<Vec3> points) { points(points); }

    public Polyline3D points(List<Vec3> value) {
        // Null lists and null elements are rejected before copying. An empty list is accepted and
        // gives point bounds at the origin.
        if (value == null || value.stream().anyMatch(Objects::isNull))
            throw new IllegalArgumentException("points");
        // copyOf detaches the stored list from later changes to the caller's list.
        this.points = List.copyOf(value);
        return this;
    }

    public Polyline3D stroke(WorldStroke value) {
        stroke = Objects.requireNonNull(value);
        return this;
    }
    public Polyline3D closed(boolean value) { closed = value; return this; }
    @Override protected WorldStroke boundsStroke() { return stroke; }

    @Override protected WorldBounds localBounds() {
        List<Vec3> p = points;
        if (p.isEmpty()) return new WorldBounds(Vec3.ZERO, Vec3.ZERO);
        // Seeding both min and max with the first point stops points that are all negative from
        // being pulled toward zero. For example, (1,-2,0) and (-3,4,5) give min (-3,-2,0) and max
        // (1,4,5).
        Vec3 min = p.getFirst(), max = min;
        for (Vec3 v : p) {
            min = new Vec3(Math.min(min.x,v.x), Math.min(min.y,v.y), Math.min(min.z,v.z));
            max = new Vec3(Math.max(max.x,v.x), Math.max(max.y,v.y), Math.max(max.z,v.z));
        }
        // A world-width stroke inflates the box by its width; any other mode inflates it by 0.05.
        return new WorldBounds(min, max).inflate(stroke.widthMode() == WorldWidthMode.WORLD ? stroke.width() : 0.05D);
    }

    @Override protected void extract(WorldRenderContext context) {
        WorldPrimitiveEmitters.line(context, points, effectiveTransform(context),
                stroke, closed, material(), effects());
    }
}
