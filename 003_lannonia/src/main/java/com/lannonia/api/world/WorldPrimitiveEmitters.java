/*
 * Checks shape arguments and turns each primitive call into one or more mesh submissions on the
 * render context, with geometry built by WorldMeshes. Non-finite sizes throw
 * IllegalArgumentException, while zero or negative sizes quietly emit nothing. Lines become
 * ribbons placed at the camera position, with an optional scrolling dash offset. Arrows reuse line
 * and cone, shortening the shaft to leave room for the head. Images are turned to face the camera,
 * and decals go through emitMesh with depth testing but no depth writes.
 */
package com.lannonia.api.world;

import java.util.List;
import java.util.Objects;

import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;

/// Internal helpers that emit primitive meshes into a world render context.
final class WorldPrimitiveEmitters {
    /**
     * Only static helpers live here, so no instances are made.
     */
    private WorldPrimitiveEmitters() {
    }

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
        // The animated stroke is resolved once and used for both the ribbon geometry and the
        // material paint, so the dashes and the colour stay in step.
        WorldStroke renderedStroke = animatedStroke(stroke, effects, context);
        // The caller's transform goes to ribbon. The mesh itself is then submitted with
        // ribbonTransform, a translation to the camera position, rather than with that transform.
        WorldMesh mesh = WorldMeshes.ribbon(
            points,
            transform,
            context,
            renderedStroke,
            closed
        );
        // The material null check happens only here, after the ribbon is built. doubleSided makes
        // the flat ribbon visible from both faces.
        WorldMaterial lineMaterial = Objects.requireNonNull(material, "material")
            .toBuilder()
            .paint(renderedStroke.paint())
            .doubleSided(true)
            .build();
        context.mesh(
            mesh,
            ribbonTransform(context),
            lineMaterial,
            effects
        );
    }

    /**
     * Only the first DASH_SCROLL effect counts, and effects is dereferenced without a null check.
     * The arrow path passes NONE, so it never scrolls.
     */
    private static WorldStroke animatedStroke(
        WorldStroke stroke,
        WorldEffectStack effects,
        WorldRenderContext context
    ) {
        WorldEffectStack.Effect dash = effects.first(WorldEffectStack.Type.DASH_SCROLL);
        if (dash == null) {
            return stroke;
        }
        // For example, a base offset of 0.5 with speed 2 at 3 game seconds gives 0.5 + 2 × 3 =
        // 6.5.
        float recordedOffset = stroke.dashOffset() + (dash.speed() * (float) context.gameSeconds());
        return stroke.withDashOffset(recordedOffset);
    }

    /**
     * Translation only, with no rotation or scale, placed at the camera's world position.
     */
    static WorldTransform ribbonTransform(WorldRenderContext context) {
        Vec3 origin = context.cameraPosition();
        return WorldTransform.at(origin.x, origin.y, origin.z);
    }

    static void arrow(
        WorldRenderContext context,
        Vec3 start,
        Vec3 end,
        WorldStroke stroke,
        WorldMaterial material
    ) {
        Objects.requireNonNull(start, "start");
        Objects.requireNonNull(end, "end");
        // Lengths below 1e-6 emit nothing, which also avoids dividing by zero when the head is
        // placed.
        Vec3 direction = end.subtract(start);
        double length = direction.length();
        if (length < 1.0E-6D) {
            return;
        }
        // The head is at most 0.25 long. A shorter arrow gives the whole length to the head. For
        // start (0,0,0) and end (0,1,0), headLength is 0.25, the shaft ends at (0,0.75,0) and the
        // head is centred at (0,0.875,0). At length 0.1 the shaft collapses to two equal points.
        double headLength = Math.min(0.25D, length);
        Vec3 lineEnd = end.subtract(direction.scale(headLength / length));
        line(
            context,
            List.of(start, lineEnd),
            WorldTransform.IDENTITY,
            stroke,
            false,
            material,
            WorldEffectStack.NONE
        );
        // This turns the cone's +Y axis along the arrow direction.
        Quaternionf rotation = rotationFromY(direction.normalize());
        WorldTransform head = new WorldTransform(
            lineEnd.add(end).scale(0.5D),
            rotation,
            new Vec3(1.0D, 1.0D, 1.0D)
        );
        // The head takes the stroke's plain paint without any dash animation. Its cone has radius
        // 0.1, 12 segments and a cap.
        WorldMaterial headMaterial = material
            .toBuilder()
            .paint(stroke.paint())
            .doubleSided(true)
            .build();
        cone(
            context,
            head,
            0.1D,
            headLength,
            12,
            true,
            headMaterial,
            WorldEffectStack.NONE
        );
    }

    static void sphere(
        WorldRenderContext context,
        WorldTransform transform,
        double radius,
        int rings,
        int segments,
        WorldMaterial material,
        WorldEffectStack effects
    ) {
        // NaN or infinite radius throws, while a radius of zero or less simply draws nothing.
        // rings and segments go to WorldMeshes unchecked.
        requireFinite("radius", radius);
        if (radius > 0.0D) {
            context.mesh(
                WorldMeshes.sphere(radius, rings, segments),
                transform,
                material,
                effects
            );
        }
    }

    static void box(
        WorldRenderContext context,
        WorldTransform transform,
        Vec3 size,
        WorldMaterial material,
        WorldEffectStack effects
    ) {
        // All three extents must be finite. If any extent is zero or negative, nothing is drawn.
        Objects.requireNonNull(size, "size");
        requireFinite("size", size.x);
        requireFinite("size", size.y);
        requireFinite("size", size.z);
        if (size.x > 0.0D && size.y > 0.0D && size.z > 0.0D) {
            context.mesh(WorldMeshes.box(size.x, size.y, size.z), transform, material, effects);
        }
    }

    static void box(
        WorldRenderContext context,
        AABB bounds,
        WorldMaterial material
    ) {
        // The box is centred on the bounds with their full extents. For example, bounds
        // (0,0,0)–(2,4,6) give centre (1,2,3) and size (2,4,6). No effects apply.
        Objects.requireNonNull(bounds, "bounds");
        box(
            context,
            WorldTransform.at(
                bounds.getCenter().x,
                bounds.getCenter().y,
                bounds.getCenter().z
            ),
            new Vec3(
                bounds.getXsize(),
                bounds.getYsize(),
                bounds.getZsize()
            ),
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
        // Both sides must be finite and positive to draw.
        requireFinite("size", width);
        requireFinite("size", height);
        if (width > 0.0D && height > 0.0D) {
            context.mesh(WorldMeshes.plane(width, height), transform, material, effects);
        }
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
        // Radius and height must be finite, and both must be positive before the mesh is built.
        requireFinite("size", radius);
        requireFinite("size", height);
        if (radius > 0.0D && height > 0.0D) {
            context.mesh(
                WorldMeshes.cylinder(radius, height, segments, capped),
                transform,
                material,
                effects
            );
        }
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
        // The same rules as the cylinder apply: both values finite, and both positive to draw.
        requireFinite("size", radius);
        requireFinite("size", height);
        if (radius > 0.0D && height > 0.0D) {
            context.mesh(
                WorldMeshes.cone(radius, height, segments, capped),
                transform,
                material,
                effects
            );
        }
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
        // Only outerRadius has to be positive. innerRadius, start and sweep need only be finite
        // and pass through unchanged.
        requireFinite("circle", innerRadius);
        requireFinite("circle", outerRadius);
        requireFinite("circle", startRadians);
        requireFinite("circle", sweepRadians);
        if (outerRadius > 0.0D) {
            context.mesh(
                WorldMeshes.circle(innerRadius, outerRadius, startRadians, sweepRadians, segments),
                transform,
                material,
                effects
            );
        }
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
        // A null texture is skipped silently rather than throwing, unlike the null checks
        // elsewhere.
        requireFinite("size", width);
        requireFinite("size", height);
        if (texture == null || width <= 0.0F || height <= 0.0F) {
            return;
        }
        // Keep position and scale, but face the camera.
        WorldTransform billboard = new WorldTransform(
            transform.translation(),
            context.cameraRotation(),
            transform.scale()
        );
        // Full-bright lighting keeps the image at the same brightness whatever the world light,
        // and double-sided drawing keeps it visible from both faces.
        WorldMaterial imageMaterial = material
            .toBuilder()
            .texture(texture)
            .lighting(WorldLighting.FULL_BRIGHT)
            .doubleSided(true)
            .build();
        context.mesh(
            WorldMeshes.billboard(width, height),
            billboard,
            imageMaterial,
            effects
        );
    }

    static void model(
        WorldRenderContext context,
        WorldModel model,
        WorldTransform transform,
        WorldMaterial material
    ) {
        // Every part shares the caller's transform. Its own material is merged with the caller's
        // through Model3D.combine, and a model with no parts emits nothing.
        for (WorldModel.Part part : Objects.requireNonNull(model, "model").parts()) {
            context.mesh(
                part.mesh(),
                transform,
                Model3D.combine(material, part.material()),
                WorldEffectStack.NONE
            );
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
        // A depth of zero is accepted, while a negative depth skips the decal like a null texture
        // or an empty size does.
        if (texture == null || width <= 0.0F || height <= 0.0F || depth < 0.0F) {
            return;
        }
        // TEST_ONLY lets the decal be hidden by geometry in front of it without it writing depth
        // itself.
        WorldMaterial decal = material
            .toBuilder()
            .texture(texture)
            .depthMode(WorldDepthMode.TEST_ONLY)
            .doubleSided(true)
            .build();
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

    /// Rotation that maps the +Y axis onto the given unit direction.
    private static Quaternionf rotationFromY(Vec3 axis) {
        // acos needs an input in [-1, 1], so the y component, which is the cosine to +Y, is
        // clamped against rounding drift.
        double dot = Math.max(-1.0D, Math.min(1.0D, axis.y));
        Vec3 cross = new Vec3(0.0D, 1.0D, 0.0D).cross(axis);
        // A near-zero cross product means the axis is parallel to Y. The result is then either
        // identity or a half turn about X, since no rotation axis can be derived. For axis
        // (1,0,0), the cross product is (0,0,-1) and the angle is acos(0) = π/2, which carries +Y
        // onto +X.
        if (cross.lengthSqr() < 1.0E-8D) {
            return dot > 0.0D
                ? new Quaternionf()
                : new Quaternionf().rotateX((float) Math.PI);
        }
        cross = cross.normalize();
        return new Quaternionf().fromAxisAngleRad(
            (float) cross.x,
            (float) cross.y,
            (float) cross.z,
            (float) Math.acos(dot)
        );
    }

    /**
     * NaN and both infinities throw, and the exception message is only the given name.
     */
    private static void requireFinite(String name, double value) {
        if (!Double.isFinite(value)) {
            throw new IllegalArgumentException(name);
        }
    }
}
