/*
 * Builds an arrow from two endpoints. The shaft is a stroked ribbon and the head is a cone, and
 * both are emitted into the WorldRenderContext during extract. The endpoints are first moved into
 * world space. The shaft is then shortened by the head length so the cone sits on its tip, and the
 * cone is turned from the local Y axis onto the arrow direction. Setters check their input and
 * return the arrow for chaining, and the volatile fields let values written on one thread be seen
 * by another.
 */
package com.lannonia.api.world;

import com.lannonia.api.RenderColor;

import java.util.List;
import java.util.Objects;

import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;

/** A three-dimensional directed line and cone head. */
public final class Arrow3D extends WorldObject<Arrow3D> {
    private volatile Vec3 start;
    private volatile Vec3 end;
    private volatile WorldStroke stroke = WorldStroke.pixels(2.0F, RenderColor.WHITE);
    private volatile float headLength = 0.25F;
    private volatile float headRadius = 0.1F;

    /** Creates an arrow between two world points. */
    public Arrow3D(Vec3 start, Vec3 end) {
        this.start = Objects.requireNonNull(start);
        this.end = Objects.requireNonNull(end);
    }

    /** Sets shaft stroke. */
    public Arrow3D stroke(WorldStroke value) {
        stroke = Objects.requireNonNull(value);
        return this;
    }

    /** Sets cone length and radius. */
    public Arrow3D head(float length, float radius) {
        // Negative or non-finite sizes throw. Zero is allowed and makes extract skip the cone.
        if (length < 0.0F || radius < 0.0F || !Float.isFinite(length) || !Float.isFinite(radius)) {
            throw new IllegalArgumentException("head");
        }
        headLength = length;
        headRadius = radius;
        return this;
    }

    @Override
    protected WorldBounds localBounds() {
        // Grows the box by the larger head dimension so the cone, which reaches sideways from the
        // shaft, stays inside. For length 0.25 and radius 0.1 the box grows by 0.25 on every side.
        return new WorldBounds(start, end).inflate(Math.max(headLength, headRadius));
    }

    @Override
    protected void extract(WorldRenderContext context) {
        WorldStroke current = Line3D.animatedStroke(stroke, effects(), context);
        WorldTransform transform = effectiveTransform(context);
        Vec3 ws = transform.transformPoint(start);
        Vec3 we = transform.transformPoint(end);
        Vec3 direction = we.subtract(ws);
        double length = direction.length();
        // Endpoints that coincide after the transform give no direction to normalize, so nothing
        // is drawn.
        if (length < 1.0E-6) {
            return;
        }
        // Pulls the shaft end back from the tip by the head length, capped at the whole arrow
        // length. For endpoints 2 apart and a head of 0.25, the shaft ends 1.75 from the start.
        Vec3 lineEnd = we.subtract(direction.scale(Math.min(headLength, length) / length));
        WorldMaterial lineMaterial = material().toBuilder().paint(current.paint()).doubleSided(true).build();
        // The ribbon gets points already in world space, so it is drawn with the identity
        // transform.
        context.mesh(WorldMeshes.ribbon(List.of(ws, lineEnd), WorldTransform.IDENTITY, context, current, false),
                WorldTransform.IDENTITY, lineMaterial, effects());
        if (headLength > 0.0F && headRadius > 0.0F) {
            Quaternionf rotation = rotationFromY(direction.normalize());
            // The cone is centered midway between the shaft end and the tip. It is given unit
            // scale, so the object's scale does not resize the head.
            WorldTransform head = new WorldTransform(lineEnd.add(we).scale(0.5), rotation, new Vec3(1.0, 1.0, 1.0));
            context.mesh(WorldMeshes.cone(headRadius, Math.min(headLength, length), 12, true), head, lineMaterial, effects());
        }
    }

    private static Quaternionf rotationFromY(Vec3 direction) {
        Vec3 y = new Vec3(0.0, 1.0, 0.0);
        // The dot product is clamped to [-1, 1] so rounding cannot push acos out of its domain and
        // return NaN.
        double dot = Math.max(-1.0, Math.min(1.0, y.dot(direction)));
        Vec3 axis = y.cross(direction);
        // A near-zero cross product means the direction is parallel to Y. The result is no
        // rotation for +Y and a half turn about X for -Y, which flips the cone.
        if (axis.lengthSqr() < 1.0E-8) {
            return dot > 0.0 ? new Quaternionf() : new Quaternionf().rotateX((float) Math.PI);
        }
        return new Quaternionf().fromAxisAngleRad((float) axis.normalize().x, (float) axis.normalize().y, (float) axis.normalize().z, (float) Math.acos(dot));
    }
}
