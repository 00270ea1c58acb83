/*
 * Renders a straight segment as a stroked ribbon between two endpoints, which pass through the
 * object's effective transform. A DASH_SCROLL effect shifts the stroke's dash offset over game
 * time, and Arrow3D reuses the same helper.
 */
package com.lannonia.api.world;

import com.lannonia.api.RenderColor;

import java.util.List;
import java.util.Objects;

import net.minecraft.world.phys.Vec3;

/** A three-dimensional line segment between two points. */
public final class Line3D extends WorldObject<Line3D> {
    private volatile Vec3 start;
    private volatile Vec3 end;
    private volatile WorldStroke stroke = WorldStroke.pixels(2.0F, RenderColor.WHITE);

    /** Creates a line between two world points. */
    public Line3D(Vec3 start, Vec3 end) {
        this.start = Objects.requireNonNull(start);
        this.end = Objects.requireNonNull(end);
    }

    /** Creates a line from component endpoints. */
    public Line3D(double x1, double y1, double z1, double x2, double y2, double z2) {
        this(new Vec3(x1, y1, z1), new Vec3(x2, y2, z2));
    }

    /** Sets endpoints. */
    public Line3D points(Vec3 start, Vec3 end) {
        this.start = Objects.requireNonNull(start); this.end = Objects.requireNonNull(end); return this;
    }

    /** Sets the line stroke. */
    public Line3D stroke(WorldStroke value) { stroke = Objects.requireNonNull(value); return this; }

    @Override protected WorldBounds localBounds() {
        // Strokes not measured in world units get a fixed margin of 0.05.
        return new WorldBounds(start, end).inflate(stroke.widthMode() == WorldWidthMode.WORLD ? stroke.width() : 0.05);
    }

    @Override protected void extract(WorldRenderContext context) {
        WorldStroke current = animatedStroke(stroke, effects(), context);
        // The ribbon is given the effective transform and yields world-space geometry, so the mesh
        // is drawn with the identity transform.
        WorldMesh mesh = WorldMeshes.ribbon(List.of(start, end), effectiveTransform(context), context, current, false);
        // The material takes the stroke's paint and is double-sided so the ribbon shows from
        // either side.
        context.mesh(mesh, WorldTransform.IDENTITY,
                material().toBuilder().paint(current.paint()).doubleSided(true).build(), effects());
    }

    static WorldStroke animatedStroke(WorldStroke stroke, WorldEffectStack effects, WorldRenderContext context) {
        // Only the first DASH_SCROLL effect counts. For example, speed 2 at 3 game seconds adds 6
        // to the dash offset.
        WorldEffectStack.Effect scroll = effects.first(WorldEffectStack.Type.DASH_SCROLL);
        return scroll == null ? stroke : stroke.withDashOffset(stroke.dashOffset() + scroll.speed() * (float) context.gameSeconds());
    }
}
