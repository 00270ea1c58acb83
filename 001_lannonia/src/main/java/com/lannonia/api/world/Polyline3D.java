/*
 * Draws a line through a copied, null-free list of points as a double-sided ribbon, open or
 * closed. Each extract animates the stroke and builds the ribbon with the object transform already
 * applied. The ribbon is painted with the stroke's paint over the object material.
 */
package com.lannonia.api.world;

import com.lannonia.api.RenderColor;

import java.util.List;
import java.util.Objects;

import net.minecraft.world.phys.Vec3;

/** World polyline drawn as a ribbon mesh. */
public final class Polyline3D extends WorldObject<Polyline3D> {
    private volatile List<Vec3> points;
    private volatile WorldStroke stroke = WorldStroke.pixels(2F, RenderColor.WHITE);
    private volatile boolean closed;

    public Polyline3D(List<Vec3> points) { this.points(points); }
    public Polyline3D points(List<Vec3> value) {
        // Nulls are rejected up front, while an empty list is accepted and gives a zero-size
        // bounds box.
        if (value == null || value.stream().anyMatch(Objects::isNull)) throw new IllegalArgumentException("points");
        this.points = List.copyOf(value); return this;
    }
    public Polyline3D stroke(WorldStroke value) { this.stroke = Objects.requireNonNull(value); return this; }
    public Polyline3D closed(boolean value) { this.closed = value; return this; }

    @Override protected WorldBounds localBounds() {
        List<Vec3> p = points; if (p.isEmpty()) return new WorldBounds(Vec3.ZERO, Vec3.ZERO);
        Vec3 min = p.getFirst(), max = min;
        for (Vec3 v : p) {
            min = new Vec3(Math.min(min.x, v.x), Math.min(min.y, v.y), Math.min(min.z, v.z));
            max = new Vec3(Math.max(max.x, v.x), Math.max(max.y, v.y), Math.max(max.z, v.z));
        }
        // World-width strokes widen the box by their width, and other modes get a fixed 0.05
        // margin.
        return new WorldBounds(min, max).inflate(stroke.widthMode() == WorldWidthMode.WORLD ? stroke.width() : 0.05D);
    }
    @Override protected void extract(WorldRenderContext context) {
        WorldStroke current = Line3D.animatedStroke(stroke, effects(), context);
        WorldMesh mesh = WorldMeshes.ribbon(points, effectiveTransform(context), context, current, closed);
        // The transform is identity because the ribbon vertices already carry the effective
        // transform, and passing it again would apply it twice.
        context.mesh(mesh, WorldTransform.IDENTITY,
                material().toBuilder().paint(current.paint()).doubleSided(true).build(), effects());
    }
}
