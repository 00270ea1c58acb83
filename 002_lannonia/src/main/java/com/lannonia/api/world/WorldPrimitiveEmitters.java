/*
 * Turns shape parameters into meshes built by WorldMeshes and submits them to a WorldRenderContext
 * through mesh or emitMesh. Each emitter first checks its numbers with requireFinite, which throws
 * IllegalArgumentException on NaN or infinity, then returns silently when a size is zero or
 * negative. The arrow emitter shortens the shaft, draws it through line, then places a capped cone
 * head rotated from +Y onto the arrow direction. The line, arrow, image and decal emitters rebuild
 * the caller's material with paint, texture, lighting or depth overrides before submitting. The
 * class keeps no state, so every call goes straight into the context it is given.
 */
package com.lannonia.api.world;

import java.util.List;
import java.util.Objects;

import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;

/**
 * Emits the portable primitive shapes as mesh commands.
 */
final class WorldPrimitiveEmitters {
    /**
     * Static helpers only; never instantiated.
     */
    private WorldPrimitiveEmitters() {
    }

    /**
     * Draws a stroke as a ribbon mesh through the given points; closed asks the ribbon builder to
     * join the last point back to the first.
     */
    static void line(
        WorldRenderContext context,
        List<Vec3> points,
        WorldTransform transform,
        WorldStroke stroke,
        boolean closed,
        WorldMaterial material,
        WorldEffectStack effects
    ) {
        Objects.requireNonNull(points, "points");
        Objects.requireNonNull(stroke, "stroke");
        // The transform and the context go to the ribbon builder, so the submission below uses the
        // identity transform instead.
        WorldMesh mesh = WorldMeshes.ribbon(points, transform, context, stroke, closed);
        // The stroke's paint replaces the material paint, and double-siding keeps the flat ribbon
        // visible from either face.
        WorldMaterial lineMaterial = Objects.requireNonNull(material, "material")
            .toBuilder()
            .paint(stroke.paint())
            .doubleSided(true)
            .build();
        context.mesh(mesh, WorldTransform.IDENTITY, lineMaterial, effects);
    }

    /**
     * Draws a shaft plus a cone head whose tip sits at end; for start (0,0,0) and end (0,1,0) the
     * shaft stops at y 0.75 and the head spans 0.75 to 1.
     */
    static void arrow(
        WorldRenderContext context,
        Vec3 start,
        Vec3 end,
        WorldStroke stroke,
        WorldMaterial material
    ) {
        Objects.requireNonNull(start, "start");
        Objects.requireNonNull(end, "end");
        Vec3 direction = end.subtract(start);
        double length = direction.length();
        // A near-zero length is skipped before the division by length and the normalize below
        // could meet a zero vector.
        if (length < 1.0E-6) {
            return;
        }
        // The head is 0.25 long, or the whole arrow when it is shorter, so the shaft end never
        // passes the start.
        double head = Math.min(0.25, length);
        Vec3 lineEnd = end.subtract(direction.scale(head / length));
        line(context, List.of(start, lineEnd), WorldTransform.IDENTITY, stroke, false, material, WorldEffectStack.NONE);
        // This rotation carries +Y onto the unit arrow direction.
        Quaternionf rotation = rotationFromY(direction.normalize());
        // The head transform sits at the midpoint of shaft end and tip, which is y 0.875 in the
        // example above.
        Vec3 headCenter = lineEnd.add(end).scale(0.5);
        WorldTransform headTransform = new WorldTransform(headCenter, rotation, new Vec3(1.0, 1.0, 1.0));
        WorldMaterial headMaterial = material.toBuilder()
            .paint(stroke.paint())
            .doubleSided(true)
            .build();
        // The head has a fixed 0.10 radius and 12 segments, independent of the stroke.
        cone(context, headTransform, 0.10, head, 12, true, headMaterial, WorldEffectStack.NONE);
    }

    /**
     * Only the radius is checked; latitude and longitude counts pass straight to
     * WorldMeshes.sphere.
     */
    static void sphere(
        WorldRenderContext context,
        WorldTransform transform,
        double radius,
        int latitudes,
        int longitudes,
        WorldMaterial material,
        WorldEffectStack effects
    ) {
        requireFinite("radius", radius);
        if (radius <= 0.0) {
            return;
        }
        context.mesh(WorldMeshes.sphere(radius, latitudes, longitudes), transform, material, effects);
    }

    static void box(
        WorldRenderContext context,
        WorldTransform transform,
        Vec3 size,
        WorldMaterial material,
        WorldEffectStack effects
    ) {
        Objects.requireNonNull(size, "size");
        requireFinite("size", size.x);
        requireFinite("size", size.y);
        requireFinite("size", size.z);
        // Any non-positive extent skips the whole box, so a flat AABB such as (0,0,0) to (2,0,2),
        // with a Y size of 0, draws nothing.
        if (size.x <= 0.0 || size.y <= 0.0 || size.z <= 0.0) {
            return;
        }
        context.mesh(WorldMeshes.box(size.x, size.y, size.z), transform, material, effects);
    }

    /**
     * Converts an AABB into a transform at its center plus its three extents, then reuses the
     * sized overload with no effects.
     */
    static void box(WorldRenderContext context, AABB bounds, WorldMaterial material) {
        Objects.requireNonNull(bounds, "bounds");
        box(
            context,
            WorldTransform.at(bounds.getCenter().x, bounds.getCenter().y, bounds.getCenter().z),
            new Vec3(bounds.getXsize(), bounds.getYsize(), bounds.getZsize()),
            Objects.requireNonNull(material, "material"),
            WorldEffectStack.NONE
        );
    }

    static void plane(
        WorldRenderContext context,
        WorldTransform transform,
        double width,
        double height,
        WorldMaterial material,
        WorldEffectStack effects
    ) {
        requireFinite("size", width);
        requireFinite("size", height);
        // Both extents must be positive; validation failures report the name "size".
        if (width <= 0.0 || height <= 0.0) {
            return;
        }
        context.mesh(WorldMeshes.plane(width, height), transform, material, effects);
    }

    static void cylinder(
        WorldRenderContext context,
        WorldTransform transform,
        double radius,
        double height,
        int segments,
        boolean capped,
        WorldMaterial material,
        WorldEffectStack effects
    ) {
        requireFinite("size", radius);
        requireFinite("size", height);
        // Segment count and capping are passed through unchecked.
        if (radius <= 0.0 || height <= 0.0) {
            return;
        }
        context.mesh(WorldMeshes.cylinder(radius, height, segments, capped), transform, material, effects);
    }

    static void cone(
        WorldRenderContext context,
        WorldTransform transform,
        double radius,
        double height,
        int segments,
        boolean capped,
        WorldMaterial material,
        WorldEffectStack effects
    ) {
        requireFinite("size", radius);
        requireFinite("size", height);
        // Same rules as the cylinder: finite, positive radius and height, with segments and
        // capping passed through.
        if (radius <= 0.0 || height <= 0.0) {
            return;
        }
        context.mesh(WorldMeshes.cone(radius, height, segments, capped), transform, material, effects);
    }

    static void circle(
        WorldRenderContext context,
        WorldTransform transform,
        double innerRadius,
        double outerRadius,
        double startRadians,
        double sweepRadians,
        int segments,
        WorldMaterial material,
        WorldEffectStack effects
    ) {
        requireFinite("circle", innerRadius);
        requireFinite("circle", outerRadius);
        requireFinite("circle", startRadians);
        requireFinite("circle", sweepRadians);
        // Only the outer radius gates drawing; the inner radius, start angle and sweep are checked
        // for finiteness and then passed on unchanged.
        if (outerRadius <= 0.0) {
            return;
        }
        context.mesh(
            WorldMeshes.circle(innerRadius, outerRadius, startRadians, sweepRadians, segments),
            transform,
            material,
            effects
        );
    }

    static void image(
        WorldRenderContext context,
        Identifier texture,
        WorldTransform transform,
        float width,
        float height,
        WorldMaterial material,
        WorldEffectStack effects
    ) {
        requireFinite("size", width);
        requireFinite("size", height);
        // A null texture is skipped silently rather than thrown.
        if (texture == null || width <= 0.0F || height <= 0.0F) {
            return;
        }
        // Keeps the caller's translation and scale but replaces the rotation with the camera's, so
        // the quad turns with the view.
        WorldTransform billboard = new WorldTransform(
            transform.translation(),
            context.cameraRotation(),
            transform.scale()
        );
        // The image is textured, drawn at full-bright lighting and double-sided, overriding
        // whatever the caller's material set.
        WorldMaterial imageMaterial = material.toBuilder()
            .texture(texture)
            .lighting(WorldLighting.FULL_BRIGHT)
            .doubleSided(true)
            .build();
        context.mesh(WorldMeshes.billboard(width, height), billboard, imageMaterial, effects);
    }

    static void model(WorldRenderContext context, WorldModel model, WorldTransform transform, WorldMaterial material) {
        // Each part is submitted with the same transform, and its own material is merged with the
        // caller's through Model3D.combine; a model with no parts emits nothing.
        for (WorldModel.Part part : Objects.requireNonNull(model, "model").parts()) {
            context.mesh(part.mesh(), transform, Model3D.combine(material, part.material()), WorldEffectStack.NONE);
        }
    }

    static void decal(
        WorldRenderContext context,
        Identifier texture,
        WorldTransform transform,
        float width,
        float height,
        float depth,
        WorldMaterial material
    ) {
        requireFinite("size", width);
        requireFinite("size", height);
        requireFinite("size", depth);
        // Zero depth is accepted, but width and height must be positive.
        if (
            texture == null
                || width <= 0.0F
                || height <= 0.0F
                || depth < 0.0F
        ) {
            return;
        }
        // The decal is depth-tested but uses the TEST_ONLY depth mode and is double-sided.
        WorldMaterial decal = material.toBuilder()
            .texture(texture)
            .depthMode(WorldDepthMode.TEST_ONLY)
            .doubleSided(true)
            .build();
        // Goes through emitMesh so the advanced-decal flag can be set; the zero instance handle
        // keeps it out of the instance count.
        context.emitMesh(
            WorldMeshes.plane(width, height),
            transform,
            decal,
            WorldEffectStack.NONE,
            0L,
            true,
            false
        );
    }

    /**
     * Returns the rotation taking +Y onto a unit direction; for (1,0,0) the axis is (0,0,-1) and
     * the angle is acos(0) = π/2.
     */
    private static Quaternionf rotationFromY(Vec3 direction) {
        // For unit vectors the dot product with +Y is just y; clamping stops rounding from pushing
        // acos out of its domain.
        double dot = Math.max(-1.0, Math.min(1.0, direction.y));
        Vec3 cross = new Vec3(0.0, 1.0, 0.0).cross(direction);
        // A squared cross length below 1e-8 means the direction is parallel or antiparallel to +Y
        // and has no usable axis; pointing down uses a half turn about X.
        if (cross.lengthSqr() < 1.0E-8) {
            return dot > 0.0 ? new Quaternionf() : new Quaternionf().rotateX((float) Math.PI);
        }
        Vec3 axis = cross.normalize();
        return new Quaternionf().fromAxisAngleRad(
            (float) axis.x,
            (float) axis.y,
            (float) axis.z,
            (float) Math.acos(dot)
        );
    }

    /**
     * The exception message is only the parameter name given.
     */
    private static void requireFinite(String name, double value) {
        if (!Double.isFinite(value)) {
            throw new IllegalArgumentException(name);
        }
    }
}
