/*
 * Holds an immutable translation, rotation and scale and applies them to points in the order
 * scale, rotate, translate. The constructor rejects non-finite vectors and keeps its own
 * normalized copy of the rotation, and rotation() hands out a fresh copy, so a built transform
 * cannot be changed from outside. The with-methods and at() build new instances through that
 * constructor and leave the receiver as it was.
 */
package com.lannonia.api.world;

import java.util.Objects;

import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Quaternionfc;
import org.joml.Vector3f;

public final class WorldTransform {
    public static final WorldTransform IDENTITY =
            new WorldTransform(Vec3.ZERO, new Quaternionf(), new Vec3(1, 1, 1));

    private final Vec3 translation;
    private final Quaternionf rotation;
    private final Vec3 scale;

    public WorldTransform(Vec3 translation, Quaternionfc rotation, Vec3 scale) {
        this.translation = finite(Objects.requireNonNull(translation, "translation"), "translation");
        // Copying before normalizing leaves the caller's quaternion untouched.
        this.rotation = new Quaternionf(Objects.requireNonNull(rotation, "rotation")).normalize();
        this.scale = finite(Objects.requireNonNull(scale, "scale"), "scale");
    }

    public static WorldTransform at(double x, double y, double z) {
        return IDENTITY.withTranslation(new Vec3(x, y, z));
    }

    public Vec3 translation() { return translation; }
    public Quaternionf rotation() { return new Quaternionf(rotation); }
    public Vec3 scale() { return scale; }

    public WorldTransform withTranslation(Vec3 value) {
        return new WorldTransform(value, rotation, scale);
    }

    public WorldTransform withTranslation(double x, double y, double z) {
        return withTranslation(new Vec3(x, y, z));
    }

    public WorldTransform withRotation(Quaternionfc value) {
        return new WorldTransform(translation, value, scale);
    }

    public WorldTransform withScale(Vec3 value) {
        return new WorldTransform(translation, rotation, value);
    }

    public WorldTransform withScale(double uniform) {
        return withScale(new Vec3(uniform, uniform, uniform));
    }

    /**
     * Reciprocal of one scale axis, as used for normals; a zero axis gives 0 rather than infinity.
     */
    public static double inverseScale(double value) {
        return value == 0D ? 0D : 1D / value;
    }

    public Vec3 transformPoint(Vec3 point) {
        // Scaling and rotation run in float precision, so points far from the origin lose detail,
        // while the translation is added in double. For example, scale 2, identity rotation and
        // translation (10,0,0) send (1,0,0) to (12,0,0).
        Vector3f value = new Vector3f((float) (point.x * scale.x), (float) (point.y * scale.y), (float) (point.z * scale.z));
        rotation.transform(value);
        return translation.add(value.x, value.y, value.z);
    }

    private static Vec3 finite(Vec3 value, String name) {
        if (!Double.isFinite(value.x) || !Double.isFinite(value.y) || !Double.isFinite(value.z)) {
            throw new IllegalArgumentException(name + " must be finite");
        }
        return value;
    }
}
