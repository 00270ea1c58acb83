/*
 * Immutable box in world space whose constructor puts the per-axis smaller coordinate in min and
 * the larger in max, whichever order the corners are passed. The factories build one from an AABB
 * or from a center and radius. Every derived operation (inflate, move, union, transform) returns a
 * new instance through the same constructor, so the ordering holds for all results.
 */
package com.lannonia.api.world;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Immutable axis-aligned bounds; the constructor orders the corners per axis. */
public record WorldBounds(Vec3 min, Vec3 max) {
    public WorldBounds {
        if (min == null || max == null) {
            throw new NullPointerException("bounds");
        }
        // The incoming corners are kept in locals before min is reassigned, because max is
        // computed afterwards and would otherwise read the already-reduced min: with x values 5
        // and 1, max.x would come out as 1 instead of 5.
        Vec3 first = min;
        Vec3 second = max;
        // Example: corners (5,0,2) and (1,3,2) become min (1,0,2) and max (5,3,2).
        min = new Vec3(Math.min(first.x, second.x), Math.min(first.y, second.y), Math.min(first.z, second.z));
        max = new Vec3(Math.max(first.x, second.x), Math.max(first.y, second.y), Math.max(first.z, second.z));
    }

    public static WorldBounds of(AABB box) {
        return new WorldBounds(new Vec3(box.minX, box.minY, box.minZ), new Vec3(box.maxX, box.maxY, box.maxZ));
    }

    /**
     * A radius of 2 around the origin spans -2 to 2 on each axis; a negative radius still gives a
     * valid box because the constructor swaps the corners.
     */
    public static WorldBounds around(Vec3 center, double radius) {
        return new WorldBounds(center.add(-radius, -radius, -radius), center.add(radius, radius, radius));
    }

    public AABB aabb() {
        return new AABB(min, max);
    }

    public Vec3 center() {
        return min.add(max).scale(0.5D);
    }

    /**
     * A negative amount shrinks the box; once it exceeds half an extent, the corners cross and the
     * constructor reorders them, so the box grows again instead of becoming empty.
     */
    public WorldBounds inflate(double amount) {
        return new WorldBounds(min.add(-amount, -amount, -amount), max.add(amount, amount, amount));
    }

    public WorldBounds move(Vec3 amount) {
        return new WorldBounds(min.add(amount), max.add(amount));
    }

    public WorldBounds union(WorldBounds other) {
        return new WorldBounds(
                new Vec3(Math.min(min.x, other.min.x), Math.min(min.y, other.min.y), Math.min(min.z, other.min.z)),
                new Vec3(Math.max(max.x, other.max.x), Math.max(max.y, other.max.y), Math.max(max.z, other.max.z)));
    }

    /** Returns bounds completely containing the transformed eight corners. */
    public WorldBounds transform(WorldTransform transform) {
        // The extremes start at infinities so that the first transformed corner replaces both of
        // them.
        Vec3 transformedMin = new Vec3(Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY);
        Vec3 transformedMax = new Vec3(
                Double.NEGATIVE_INFINITY,
                Double.NEGATIVE_INFINITY,
                Double.NEGATIVE_INFINITY);
        // Each of the three low bits of bits chooses min or max on one axis, so the loop visits
        // all eight corners; bits 5 (binary 101) gives (max.x, min.y, max.z).
        for (int bits = 0; bits < 8; bits++) {
            Vec3 corner = new Vec3(
                    (bits & 1) == 0 ? min.x : max.x,
                    (bits & 2) == 0 ? min.y : max.y,
                    (bits & 4) == 0 ? min.z : max.z);
            Vec3 transformed = transform.transformPoint(corner);
            transformedMin = new Vec3(
                    Math.min(transformedMin.x, transformed.x),
                    Math.min(transformedMin.y, transformed.y),
                    Math.min(transformedMin.z, transformed.z));
            transformedMax = new Vec3(
                    Math.max(transformedMax.x, transformed.x),
                    Math.max(transformedMax.y, transformed.y),
                    Math.max(transformedMax.z, transformed.z));
        }
        // The result encloses every transformed corner, but under rotation it can be larger than
        // the tight bounds of the rotated contents.
        return new WorldBounds(transformedMin, transformedMax);
    }
}
