/*
 * Decides whether bounds may be seen from a camera by testing their bounding sphere against near,
 * far and four side planes of a view pyramid. The constructor turns the rotation into right, up
 * and forward axes, with forward being the rotated -Z. It also works out the half-angle tangents
 * and plane scales once, and isVisible reuses them for every test.
 */
package com.lannonia.api.world;

import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;

final class WorldViewFrustum {
    private final Vec3 origin;
    private final Vec3 right;
    private final Vec3 up;
    private final Vec3 forward;
    private final double horizontalTangent;
    private final double verticalTangent;
    private final double horizontalPlaneScale;
    private final double verticalPlaneScale;
    private final double farDistance;

    WorldViewFrustum(Vec3 origin, Quaternionf rotation, double verticalFovRadians, double aspectRatio, double farDistance) {
        this.origin = origin;
        right = rotate(rotation, 1, 0, 0);
        up = rotate(rotation, 0, 1, 0);
        forward = rotate(rotation, 0, 0, -1);
        // The field of view is clamped to 1 to 179 degrees so the tangent stays finite and
        // positive. The aspect ratio is floored at 0.01 and the far distance at 1.
        double vertical = Math.max(Math.toRadians(1), Math.min(Math.toRadians(179), verticalFovRadians));
        verticalTangent = Math.tan(vertical * 0.5);
        horizontalTangent = verticalTangent * Math.max(0.01, aspectRatio);
        verticalPlaneScale = Math.sqrt(1 + verticalTangent * verticalTangent);
        horizontalPlaneScale = Math.sqrt(1 + horizontalTangent * horizontalTangent);
        this.farDistance = Math.max(1, farDistance);
    }

    boolean isVisible(WorldBounds bounds) {
        Vec3 offset = bounds.center().subtract(origin);
        double radius = bounds.max().subtract(bounds.min()).length() * 0.5;
        double depth = offset.dot(forward);
        if (depth + radius < 0.05 || depth - radius > farDistance) return false;
        double x = Math.abs(offset.dot(right));
        if (x - depth * horizontalTangent > radius * horizontalPlaneScale) return false;
        double y = Math.abs(offset.dot(up));
        // The absolute value tests both opposite planes at once. With a 90 degree vertical field
        // of view the tangent is 1 and the scale is about 1.414, so a radius 1 sphere at depth 10
        // passes while its vertical offset is at most about 11.414.
        return y - depth * verticalTangent <= radius * verticalPlaneScale;
    }

    private static Vec3 rotate(Quaternionf rotation, float x, float y, float z) {
        Vector3f vector = new Vector3f(x, y, z);
        new Quaternionf(rotation).transform(vector);
        return new Vec3(vector.x, vector.y, vector.z).normalize();
    }
}
