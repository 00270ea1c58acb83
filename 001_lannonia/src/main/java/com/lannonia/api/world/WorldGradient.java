/*
 * Immutable linear or radial color gradient. Stops are validated, sorted by position and frozen at
 * construction. sample maps a position to a parameter in [0,1], either along the start-to-end axis
 * or as distance over radius. It then blends the two stops that bracket that parameter channel by
 * channel.
 */
package com.lannonia.api.world;

import com.lannonia.api.RenderColor;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

import net.minecraft.world.phys.Vec3;

/** Linear or radial color gradient sampled on the CPU. */
public final class WorldGradient {
    private final Type type;
    private final Vec3 start;
    private final Vec3 end;
    private final float radius;
    private final List<Stop> stops;

    public enum Type { LINEAR, RADIAL }
    public record Stop(float position, RenderColor color) {
        public Stop {
            if (!Float.isFinite(position) || position < 0.0F || position > 1.0F) {
                throw new IllegalArgumentException("position must be in [0,1]");
            }
            Objects.requireNonNull(color, "color");
        }
    }

    private WorldGradient(Type type, Vec3 start, Vec3 end, float radius,
            List<Stop> stops) {
        this.type = type;
        this.start = start;
        this.end = end;
        this.radius = radius;
        // List.sort is stable, so stops sharing a position keep their given order and form a hard
        // edge.
        ArrayList<Stop> copy = new ArrayList<>(stops);
        copy.sort(Comparator.comparingDouble(Stop::position));
        if (copy.size() < 2) throw new IllegalArgumentException("a gradient needs at least two stops");
        this.stops = List.copyOf(copy);
    }

    public static WorldGradient linear(Vec3 start, Vec3 end, Stop... stops) {
        Objects.requireNonNull(start, "start"); Objects.requireNonNull(end, "end");
        return new WorldGradient(Type.LINEAR, start, end, 1.0F, List.of(stops));
    }

    public static WorldGradient radial(Vec3 center, float radius, Stop... stops) {
        if (!Float.isFinite(radius) || radius <= 0.0F) {
            throw new IllegalArgumentException("radius must be positive");
        }
        // A radial gradient stores its center as both start and end; sample reads only start.
        return new WorldGradient(Type.RADIAL, Objects.requireNonNull(center, "center"),
            center, radius, List.of(stops));
    }

    public Type type() { return type; }
    public Vec3 start() { return start; }
    public Vec3 end() { return end; }
    public float radius() { return radius; }
    public List<Stop> stops() { return stops; }

    public RenderColor sample(Vec3 localPosition) {
        double t;
        if (type == Type.RADIAL) {
            // With radius 4, a point 2 from the center gives t = 0.5.
            t = localPosition.distanceTo(start) / radius;
        } else {
            Vec3 axis = end.subtract(start);
            double lengthSquared = axis.lengthSqr();
            // Projection onto the axis: start (0,0,0), end (10,0,0) and point (2.5,5,0) give t =
            // 0.25. A zero-length axis samples the first stop.
            t = lengthSquared == 0.0 ? 0.0 : localPosition.subtract(start).dot(axis) / lengthSquared;
        }
        float value = (float) Math.max(0.0, Math.min(1.0, t));
        // Because left starts at the first stop, a value at or below it has span 0 and returns
        // that stop's color. Stops at equal positions likewise return the later one.
        Stop left = stops.getFirst();
        for (Stop right : stops) {
            if (value <= right.position()) {
                float span = right.position() - left.position();
                float mix = span <= 0.0F ? 1.0F : (value - left.position()) / span;
                return mix(left.color(), right.color(), mix);
            }
            left = right;
        }
        // Reached only when the last stop lies below 1 and the value exceeds it.
        return stops.getLast().color();
    }

    /**
     * Each channel is interpolated and rounded, so halfway between 0 and 255 gives 128.
     */
    private static RenderColor mix(RenderColor a, RenderColor b, float t) {
        return RenderColor.argb(
            Math.round(a.alpha() + (b.alpha() - a.alpha()) * t),
            Math.round(a.red() + (b.red() - a.red()) * t),
            Math.round(a.green() + (b.green() - a.green()) * t),
            Math.round(a.blue() + (b.blue() - a.blue()) * t));
    }
}
