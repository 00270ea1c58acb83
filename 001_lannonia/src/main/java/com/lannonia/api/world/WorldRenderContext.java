/*
 * Collects the draw commands for one frame. The constructor captures the camera pose, timing,
 * field of view and a view frustum from the Fabric extraction context. Each drawing call checks
 * its inputs, culls by distance and frustum, and appends a command tagged with the current owner
 * and pick id. beginObject and endObject bracket each object, so its commands inherit its owner,
 * its pick id and its animated opacity. finish closes the context and sorts the commands, opaque
 * front to back and then transparent back to front. It totals the triangles and returns a frame
 * with stats. After finish, level and the mesh, text and beam calls throw.
 */
package com.lannonia.api.world;

import com.lannonia.api.RenderColor;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.client.rendering.v1.level.LevelExtractionContext;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Mutable context used only while a frame is being extracted. It is invalid
 * after extraction finishes.
 */
public final class WorldRenderContext {
    private final LevelExtractionContext fabricContext;
    private final Vec3 cameraPosition;
    private final Quaternionf cameraRotation;
    private final WorldViewFrustum frustum;
    private final float partialTick;
    private final double gameSeconds;
    private final double realSeconds;
    private final int renderDistanceBlocks;
    private final float verticalFovRadians;
    private final int viewportHeight;
    private final WorldRenderCompatibilityReport compatibility;
    /**
     * Commands stay in emit order until finish sorts them; the frame built from them copies the
     * list.
     */
    private final List<WorldDrawCommand> commands = new ArrayList<>();

    /**
     * Set by beginObject and cleared by endObject. While it is set, emitted commands carry this
     * owner, and its animation value scales their opacity.
     */
    private WorldObject<?> owner;
    /**
     * Pick id stamped on emitted commands; it is 0 outside an object or when the open object is
     * not pickable.
     */
    private long pickId;
    /**
     * These counters are reported by finish. Every beginObject call counts as extracted, and the
     * bounds check splits those calls into visible and culled. instances counts queued meshes with
     * a nonzero instance handle, and fallbackSubmissions counts addFallback calls.
     */
    private int extractedObjects;
    private int visibleObjects;
    private int culledObjects;
    private int instances;
    private int fallbackSubmissions;
    /**
     * Cleared by finish; after that, checkOpen rejects level() and every emit path.
     */
    private boolean open = true;

    WorldRenderContext(
            LevelExtractionContext fabricContext,
            double realSeconds,
            int renderDistanceBlocks,
            WorldRenderCompatibilityReport compatibility
    ) {
        this.fabricContext = fabricContext;
        this.cameraPosition = fabricContext.camera().position();
        this.cameraRotation = new Quaternionf(fabricContext.camera().rotation());
        this.partialTick = fabricContext.deltaTracker().getGameTimeDeltaPartialTick(false);
        // Game ticks plus the partial tick, divided by 20 ticks per second; gameTime 100 with
        // partialTick 0.5 gives 5.025 seconds.
        this.gameSeconds = (fabricContext.levelState().gameTime + partialTick) / 20.0;
        this.realSeconds = realSeconds;
        // Render distance is at least 16 blocks. It sets the distance-cull radius in visible and
        // the frustum's range.
        this.renderDistanceBlocks = Math.max(16, renderDistanceBlocks);
        // The field of view is at least 1 degree, so the half-angle tangent in pixelsToWorld never
        // becomes zero.
        this.verticalFovRadians = (float) Math.toRadians(Math.max(1.0F, fabricContext.camera().getFov()));
        // Width and height are clamped to at least 1, so the aspect ratio below never divides by
        // zero.
        int width = Math.max(1, Minecraft.getInstance().getWindow().getWidth());
        this.viewportHeight = Math.max(1, Minecraft.getInstance().getWindow().getHeight());
        this.frustum = new WorldViewFrustum(
                cameraPosition,
                cameraRotation,
                verticalFovRadians,
                width / (double) viewportHeight,
                this.renderDistanceBlocks
        );
        this.compatibility = compatibility;
    }

    public ClientLevel level() { checkOpen(); return fabricContext.level(); }
    public Vec3 cameraPosition() { return cameraPosition; }
    /**
     * Returns a copy, so callers cannot change the stored rotation used for this frame.
     */
    public Quaternionf cameraRotation() { return new Quaternionf(cameraRotation); }
    public Vec3 cameraForward() {
        // Forward is the camera-space -Z axis turned by the camera rotation and then normalized.
        Vector3f value = new Vector3f(0F, 0F, -1F);
        cameraRotation.transform(value);
        return new Vec3(value.x, value.y, value.z).normalize();
    }
    public float partialTick() { return partialTick; }
    public double gameSeconds() { return gameSeconds; }
    public double realSeconds() { return realSeconds; }
    public WorldRenderCompatibilityReport compatibility() { return compatibility; }
    public boolean supports(WorldRenderCapability capability) { return compatibility.supports(capability); }

    /**
     * Converts an on-screen pixel size at {@code position} into a world size.
     * The conversion uses the vertical field of view and the viewport height.
     */
    public float pixelsToWorld(Vec3 position, float screenPixels) {
        // Distance is clamped to 0.05 so a point at the camera still gets a nonzero size. For
        // example, distance 10, a 70 degree FOV (tan 35° ≈ 0.700), 1 pixel and a height of 1080
        // give 2·10·0.700/1080 ≈ 0.013 blocks.
        double distance = Math.max(0.05, position.distanceTo(cameraPosition));
        return (float) (2.0 * distance * Math.tan(verticalFovRadians * 0.5) * screenPixels
                / viewportHeight);
    }

    public void mesh(WorldMesh mesh, WorldTransform transform, WorldMaterial material) {
        mesh(mesh, transform, material, WorldEffectStack.NONE);
    }

    public void mesh(WorldMesh mesh, WorldTransform transform, WorldMaterial material, WorldEffectStack effects) {
        // Public meshes carry no instance handle and are neither decals nor soft particles.
        emitMesh(mesh, transform, material, effects, 0L, false, false);
    }

    void emitMesh(WorldMesh mesh, WorldTransform transform, WorldMaterial material, WorldEffectStack effects,
                  long instanceHandle, boolean decal, boolean softParticle) {
        // Uses the pick id set by beginObject, or 0 when no object is open.
        emitMesh(mesh, transform, material, effects, instanceHandle, pickId, decal, softParticle);
    }

    /**
     * Queues a mesh command with an explicit pick id instead of the current
     * owner's pick id.
     */
    void emitMesh(WorldMesh mesh, WorldTransform transform, WorldMaterial material, WorldEffectStack effects,
                  long instanceHandle, long commandPickId, boolean decal, boolean softParticle) {
        checkOpen();
        // Empty meshes, null arguments and zero-opacity materials are dropped before any owner or
        // visibility work.
        if (mesh == null || mesh.indexCount() == 0 || transform == null || material == null || effects == null
                || material.opacity() <= 0F) {
            return;
        }

        WorldMaterial effective = material;
        if (owner != null) {
            // The owner's animation value, clamped at 0, multiplies the opacity: 0.8 with 0.5
            // gives 0.4. A value of exactly 1 keeps the original material instance.
            float animated = Math.max(0F, owner.extractedAnimationValue(this));
            if (animated != 1F) {
                effective = effective.toBuilder().opacity(effective.opacity() * animated).build();
            }
        }
        // Culling uses the mesh bounds moved by this transform, so one mesh can pass or fail per
        // placement.
        WorldBounds worldBounds = mesh.bounds().transform(transform);
        if (!visible(worldBounds)) {
            return;
        }
        commands.add(new WorldDrawCommand.Mesh(
                mesh,
                transform,
                effective,
                effects,
                packedLight(effective, worldBounds.center()),
                worldBounds,
                owner,
                commandPickId,
                instanceHandle,
                worldBounds.center().distanceToSqr(cameraPosition),
                decal,
                softParticle
        ));
        // Counted only after the visibility check, so culled instances are not included.
        if (instanceHandle != 0L) {
            instances++;
        }
    }

    public void text(Component text, WorldTransform transform, WorldMaterial material, float scale, boolean background) {
        checkOpen();
        // Non-finite or non-positive scales are rejected along with null arguments and zero
        // opacity.
        if (text == null || transform == null || material == null || !Float.isFinite(scale)
                || scale <= 0F || material.opacity() <= 0F) {
            return;
        }

        WorldMaterial effective = material;
        if (owner != null) {
            float animated = Math.max(0F, owner.extractedAnimationValue(this));
            if (animated != 1F) {
                effective = effective.toBuilder().opacity(effective.opacity() * animated).build();
            }
        }
        // The text bounds are a box around the translation, sized from scale times character count
        // times 4 with a floor of 0.25. Scale 0.025 and "Hello" give 0.025·5·4 = 0.5.
        WorldBounds worldBounds = WorldBounds.around(
                transform.translation(),
                Math.max(0.25, scale * text.getString().length() * 4.0F)
        );
        if (!visible(worldBounds)) {
            return;
        }
        commands.add(new WorldDrawCommand.Text(
                text.copy(),
                transform,
                effective,
                owner == null ? WorldEffectStack.NONE : owner.effects(),
                packedLight(effective, worldBounds.center()),
                scale,
                background,
                worldBounds,
                owner,
                pickId,
                worldBounds.center().distanceToSqr(cameraPosition)
        ));
    }

    public void text(String text, Vec3 position, WorldMaterial material, float scale) {
        text(Component.literal(text), WorldTransform.at(position.x, position.y, position.z), material, scale, false);
    }

    /**
     * Queues a two-layer beacon-style beam without requiring a block entity.
     */
    void beaconBeam(WorldTransform transform, float height, float innerWidth, RenderColor color) {
        checkOpen();
        // Null, non-finite or non-positive size, and zero alpha each drop the beam.
        if (transform == null || color == null || !Float.isFinite(height) || !Float.isFinite(innerWidth)
                || height <= 0F || innerWidth <= 0F || color.alpha() <= 0) {
            return;
        }
        // The height is rounded up to whole blocks with a minimum of 1, so 2.3 becomes 3.
        int renderedHeight = Math.max(1, (int) Math.ceil(height));
        float core = solidBeamRadius(innerWidth);
        float glow = glowBeamRadius(innerWidth);
        // The local bounds span the glow radius around the origin and run from 0 to the rendered
        // height, before the transform is applied.
        WorldBounds worldBounds = new WorldBounds(
                new Vec3(-glow, 0D, -glow),
                new Vec3(glow, renderedHeight, glow)
        ).transform(transform);
        if (!visible(worldBounds)) {
            return;
        }
        // The scroll phase comes from game time, so it follows the partial tick.
        float beamTime = beaconAnimationTime(gameSeconds);
        commands.add(new WorldDrawCommand.BeaconBeam(
                transform,
                renderedHeight,
                color,
                core,
                glow,
                beamTime,
                worldBounds,
                owner,
                pickId,
                worldBounds.center().distanceToSqr(cameraPosition)
        ));
    }

    /** The solid core is 0.35x the requested outer beam width. */
    static float solidBeamRadius(float innerWidth) {
        return Math.max(0F, innerWidth) * 0.35F;
    }

    /**
     * The glow radius is the width clamped at zero, so a width of 0.5 gives a core of 0.175 and a
     * glow of 0.5.
     */
    static float glowBeamRadius(float innerWidth) {
        return Math.max(0F, innerWidth);
    }

    /** Converts game seconds into ticks for the beam scroll animation. */
    static float beaconAnimationTime(double gameSeconds) {
        // 5.025 game seconds give 100.5 ticks.
        return (float) (gameSeconds * 20D);
    }

    public void line(Vec3 start, Vec3 end, WorldStroke stroke, WorldMaterial material) {
        // Each shorthand builds the matching primitive, applies the arguments and lets it extract
        // itself into this context.
        new Line3D(start, end).stroke(stroke).material(material).extract(this);
    }

    public void polyline(List<Vec3> points, WorldStroke stroke, boolean closed, WorldMaterial material) {
        new Polyline3D(points).stroke(stroke).closed(closed).material(material).extract(this);
    }

    public void arrow(Vec3 start, Vec3 end, WorldStroke stroke, WorldMaterial material) {
        new Arrow3D(start, end).stroke(stroke).material(material).extract(this);
    }

    public void sphere(Vec3 center, double radius, WorldMaterial material) {
        new Sphere3D(center, radius).material(material).extract(this);
    }

    public void box(AABB bounds, WorldMaterial material) {
        new Box3D(bounds).material(material).extract(this);
    }

    public void circle(Vec3 center, double radius, WorldMaterial material) { new Circle3D(center, radius).material(material).extract(this); }
    public void plane(Vec3 center, double width, double height, WorldMaterial material) { new Plane3D(center, width, height).material(material).extract(this); }
    public void cylinder(Vec3 center, double radius, double height, WorldMaterial material) { new Cylinder3D(center, radius, height).material(material).extract(this); }
    public void cone(Vec3 center, double radius, double height, WorldMaterial material) { new Cone3D(center, radius, height).material(material).extract(this); }
    public void image(Identifier texture, Vec3 center, float width, float height, WorldMaterial material) { new Image3D(center, texture).size(width, height).material(material).extract(this); }
    public void model(WorldModel model, WorldTransform transform, WorldMaterial material) { new Model3D(model).transform(transform).material(material).extract(this); }
    public void model(WorldModelRef model, WorldTransform transform, WorldMaterial material) {
        // A null reference or one whose model is absent draws nothing.
        if (model != null) {
            model.model().ifPresent(resolved -> model(resolved, transform, material));
        }
    }
    public void decal(Identifier texture, WorldTransform transform, float width, float height, float depth, WorldMaterial material) {
        new Decal3D(texture).transform(transform).size(width, height, depth).material(material).extract(this);
    }

    /**
     * Returns false when the object's bounds are culled, and its commands should then be skipped.
     * Null bounds always pass.
     */
    boolean beginObject(WorldObject<?> object, WorldBounds objectBounds) {
        extractedObjects++;
        // Skip one object's extraction when its precomputed bounds cannot affect
        // the final command set. Emit-time checks remain authoritative for owned
        // primitives with irregular bounds.
        if (objectBounds != null && !visible(objectBounds)) {
            culledObjects++;
            return false;
        }
        // Owner and pick id stay set until endObject. After a true return, endObject has to
        // follow, or later commands are attributed to this object.
        owner = object;
        pickId = object.pickable() ? object.pickId() : 0L;
        visibleObjects++;
        return true;
    }

    /**
     * Resets the state that beginObject set, so later commands have no owner and pick id 0.
     */
    void endObject() { owner = null; pickId = 0L; }
    void addFallback() { fallbackSubmissions++; }

    WorldRenderFrame finish(long frameId, long extractionNanos) {
        // Closed before sorting, so emits during or after finish throw instead of changing the
        // handed-off list.
        open = false;
        // Bucket 0 (opaque) sorts before bucket 1 (transparent); within a bucket the sort is by
        // squared camera distance.
        commands.sort((left, right) -> {
            int bucket = Integer.compare(sortBucket(left), sortBucket(right));
            if (bucket != 0) {
                return bucket;
            }
            // Transparent commands draw back to front, opaque ones front to back.
            return sortBucket(left) == 1
                    ? Double.compare(right.distanceSquared(), left.distanceSquared())
                    : Double.compare(left.distanceSquared(), right.distanceSquared());
        });
        // Meshes report their own triangle count, beams count as 16 and text counts as 0.
        long triangles = commands.stream().mapToLong(command ->
                command instanceof WorldDrawCommand.Mesh mesh ? mesh.mesh().triangleCount()
                        : command instanceof WorldDrawCommand.BeaconBeam ? 16L : 0L).sum();
        // drawSubmissions and submissionNanos are left at 0 here, since no submission has happened
        // yet.
        WorldRenderStats stats = new WorldRenderStats(frameId, extractedObjects, visibleObjects, culledObjects,
                commands.size(), triangles, instances, 0, fallbackSubmissions, extractionNanos, 0L);
        return new WorldRenderFrame(frameId, cameraPosition, cameraRotation, commands, stats);
    }

    private boolean visible(WorldBounds bounds) {
        // The cull radius grows by the bounds diagonal, at least 1. A render distance of 128 and a
        // diagonal of 3 give 131, so a centre farther than 131 blocks is culled before the frustum
        // test.
        double margin = renderDistanceBlocks + Math.max(1.0, bounds.max().subtract(bounds.min()).length());
        if (bounds.center().distanceToSqr(cameraPosition) > margin * margin) return false;
        return frustum.isVisible(bounds);
    }

    private static int sortBucket(WorldDrawCommand command) {
        // Beams, translucent and see-through materials go into the transparent
        // bucket (1); everything else is opaque (0).
        if (command instanceof WorldDrawCommand.BeaconBeam) {
            return 1;
        }
        // Apart from beams, the commands queued here are meshes or text.
        WorldMaterial material = command instanceof WorldDrawCommand.Mesh mesh
                ? mesh.material() : ((WorldDrawCommand.Text) command).material();
        return material.translucent() || material.depthMode() == WorldDepthMode.SEE_THROUGH ? 1 : 0;
    }

    /** Samples world light for world-lit materials, otherwise full brightness. */
    private int packedLight(WorldMaterial material, Vec3 position) {
        // World lighting is read at the block containing the given position.
        return material.lighting() == WorldLighting.WORLD
                ? LevelRenderer.getLightCoords(fabricContext.level(), BlockPos.containing(position))
                : 15728880;
    }

    /**
     * Guards every entry point that reads the level or queues commands once finish has run.
     */
    private void checkOpen() { if (!open) throw new IllegalStateException("WorldRenderContext is no longer valid"); }
}
