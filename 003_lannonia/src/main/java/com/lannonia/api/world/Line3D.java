/*
 * Holds two endpoints and a stroke. It reports an axis-aligned box around the endpoints, padded by
 * the stroke. Each extraction sends both points to the shared line emitter as an open line.
 */
package com.lannonia.api.world;

import com.lannonia.api.RenderColor;

import java.util.List;
import java.util.Objects;

import net.minecraft.world.phys.Vec3;

/** Two-point segment drawn with a stroke. */
public final class Line3D extends WorldObject<Line3D> {
    private volatile Vec3 start;
    private volatile Vec3 end;
    private volatile WorldStroke stroke = WorldStroke.pixels(2f, RenderColor.WHITE);
    /**
     * Both endpoints must be non-null, and points() enforces the same rule.
     */
    public Line3D(Vec3 start, Vec3 end) { this.start = Objects.requireNonNull(start); this.end = Objects.requireNonNull(end); }
    public Line3D(double x1, double y1, double z1, double x2, double y2, double z2) {
        this(new Vec3(x1, y1, z1), new Vec3(x2, y2, z2));
    }
    public Line3D points(Vec3 start, Vec3 end) {
        this.start = Objects.requireNonNull(start);
        this.end = Objects.requireNonNull(end);
        return this;
    }
    public Line3D stroke(WorldStroke value) { stroke = Objects.requireNonNull(value); return this; }
    @Override protected WorldStroke boundsStroke() { return stroke; }
    @Override protected WorldBounds localBounds() {
        // A world-width stroke pads the box by its width. Other modes, such as the default pixel
        // stroke, pad by a fixed 0.05. For example, endpoints (0,0,0) and (1,2,0) with world width
        // 0.1 are inflated by 0.1.
        return new WorldBounds(start, end).inflate(stroke.widthMode() == WorldWidthMode.WORLD ? stroke.width() : 0.05D);
    }
    @Override protected void extract(WorldRenderContext context) {
        // The false argument sits where Polyline3D passes its closed flag, so this line is always
        // drawn open.
        WorldPrimitiveEmitters.line(context, List.of(start, end), effectiveTransform(context), stroke, false,
                material(), effects());
    }
}
