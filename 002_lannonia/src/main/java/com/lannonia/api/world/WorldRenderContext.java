/*
 * Collects one frame's draw commands: it fixes camera state, a view frustum and a render distance
 * at construction, then appends mesh, text and beacon-beam commands that survive distance and
 * frustum culling. Objects are bracketed by beginObject and endObject, which set the owner and
 * pick id that emissions inherit and through which lifecycle opacity is applied. Per-object
 * snapshot and animation caches are keyed by object identity and hold one value each for the
 * frame. finish closes the context, sorts commands with opaque ones first and the rest back to
 * front, and packages them with counters into a WorldRenderFrame; after that, level() and every
 * emission throw IllegalStateException.
 */
package com.lannonia.api.world;

import com.lannonia.api.RenderColor;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Objects;
import java.util.function.Supplier;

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

/** Collects culled and sorted draw commands for one world render frame. */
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
     * Stays in emission order until finish sorts it in place.
     */
    private final List<WorldDrawCommand> commands = new ArrayList<>();
    /**
     * Both identity maps are created lazily on first use.
     */
    private IdentityHashMap<WorldObject<?>, Object> objectSnapshots;
    private IdentityHashMap<WorldObject<?>, SampledAnimation> animationSamples;
    /**
     * Set only between beginObject and endObject; while null, no lifecycle opacity is applied and
     * text gets no effects.
     */
    private WorldObject<?> owner;
    /**
     * Zero while there is no owner or when the owner is not pickable.
     */
    private long pickId;
    private int extractedObjects;
    private int visibleObjects;
    private int culledObjects;
    private int instances;
    private int fallbackSubmissions;
    private int animationSampleCount;
    /**
     * Cleared by finish; checkOpen guards emission and level access with it.
     */
    private boolean open = true;

    /**
     * Builds the frame's view from the extraction context's camera, timing and the current window
     * size.
     */
    WorldRenderContext(
        LevelExtractionContext context,
        double realSeconds,
        int renderDistanceBlocks,
        WorldRenderCompatibilityReport compatibility
    ) {
        this.fabricContext = context;
        this.cameraPosition = context.camera().position();
        // The rotation is copied, so later changes to the camera's quaternion do not reach this
        // frame.
        this.cameraRotation = new Quaternionf(context.camera().rotation());
        this.partialTick = context.deltaTracker().getGameTimeDeltaPartialTick(false);
        // Game time is in ticks at 20 per second, so tick 100 with partial tick 0.5 gives 5.025
        // seconds.
        this.gameSeconds = (context.levelState().gameTime + partialTick) / 20.0;
        this.realSeconds = realSeconds;
        // Render distance is at least 16 blocks, and the FOV is at least 1 degree so the tangent
        // in pixelsToWorld stays positive.
        this.renderDistanceBlocks = Math.max(16, renderDistanceBlocks);
        this.verticalFovRadians = (float) Math.toRadians(Math.max(1.0F, context.camera().getFov()));
        // Window size is clamped to at least 1 so the aspect ratio and pixelsToWorld never divide
        // by zero.
        int width = Math.max(1, Minecraft.getInstance().getWindow().getWidth());
        this.viewportHeight = Math.max(1, Minecraft.getInstance().getWindow().getHeight());
        this.frustum = new WorldViewFrustum(cameraPosition, cameraRotation, verticalFovRadians, (double) width / viewportHeight, this.renderDistanceBlocks);
        this.compatibility = compatibility;
    }

    /** Constructor with an explicit camera and a fixed 70-degree, 16:9, 1080-pixel-high view. */
    WorldRenderContext(
        Vec3 cameraPosition,
        Quaternionf cameraRotation,
        double gameSeconds,
        double realSeconds,
        int renderDistanceBlocks,
        WorldRenderCompatibilityReport compatibility
    ) {
        // fabricContext stays null here, so packedLight uses its fixed value for every material
        // and level() cannot return a level.
        this.fabricContext = null;
        this.cameraPosition = new Vec3(cameraPosition.x, cameraPosition.y, cameraPosition.z);
        this.cameraRotation = new Quaternionf(cameraRotation);
        this.partialTick = 0.0F;
        this.gameSeconds = gameSeconds;
        this.realSeconds = realSeconds;
        this.renderDistanceBlocks = Math.max(16, renderDistanceBlocks);
        this.verticalFovRadians = (float) Math.toRadians(70.0);
        this.viewportHeight = 1080;
        this.frustum = new WorldViewFrustum(this.cameraPosition, this.cameraRotation, verticalFovRadians, 16.0 / 9.0, this.renderDistanceBlocks);
        this.compatibility = compatibility;
    }

    public ClientLevel level() {
        checkOpen();
        return fabricContext.level();
    }
    public Vec3 cameraPosition() { return cameraPosition; }
    /**
     * Returns a copy so callers cannot alter the stored rotation.
     */
    public Quaternionf cameraRotation() { return new Quaternionf(cameraRotation); }
    /**
     * The camera looks down local -Z; rotating that vector gives the world-space view direction.
     */
    public Vec3 cameraForward() {
        Vector3f forward = new Vector3f(0.0F, 0.0F, -1.0F);
        cameraRotation.transform(forward);
        return new Vec3(forward.x, forward.y, forward.z).normalize();
    }
    public float partialTick() { return partialTick; }
    public double gameSeconds() { return gameSeconds; }
    public double realSeconds() { return realSeconds; }
    public WorldRenderCompatibilityReport compatibility() { return compatibility; }
    public boolean supports(WorldRenderCapability capability) { return compatibility.supports(capability); }

    /**
     * Converts a pixel measurement to the equivalent world size at a point.
     * The result is derived from the current projection and viewport rather
     * than a constant distance, so labels retain their apparent size when the
     * camera moves or the client window is resized.
     */
    public float pixelsToWorld(Vec3 position, float pixels) {
        // For a point 10 blocks away with 70° FOV, the visible height is about 14.0 blocks, so 20
        // pixels at 1080 high is about 0.26 blocks; the 0.05 floor keeps points at the camera from
        // giving zero.
        double distance = Math.max(0.05, position.distanceTo(cameraPosition));
        double frustumHeight = 2.0 * distance * Math.tan(verticalFovRadians * 0.5);
        return (float) (frustumHeight * pixels / viewportHeight);
    }

    /**
     * Both public overloads emit with no instance, no decal or soft-particle flag, and the current
     * pick id.
     */
    public void mesh(WorldMesh mesh, WorldTransform transform, WorldMaterial material) {
        mesh(mesh, transform, material, WorldEffectStack.NONE);
    }

    public void mesh(
        WorldMesh mesh,
        WorldTransform transform,
        WorldMaterial material,
        WorldEffectStack effects
    ) {
        emitMesh(mesh, transform, material, effects, 0L, false, false);
    }

    /**
     * Emits a mesh under the current object's pick id.
     */
    void emitMesh(
        WorldMesh mesh,
        WorldTransform transform,
        WorldMaterial material,
        WorldEffectStack effects,
        long instanceHandle,
        boolean advancedDecal,
        boolean softParticle
    ) {
        emitMesh(
            mesh, transform, material, effects, instanceHandle,
            pickId, advancedDecal, softParticle
        );
    }

    /**
     * Emits a mesh under an explicit pick id with a white tint and no
     * per-instance effect.
     */
    void emitMesh(
        WorldMesh mesh,
        WorldTransform transform,
        WorldMaterial material,
        WorldEffectStack effects,
        long instanceHandle,
        long commandPickId,
        boolean advancedDecal,
        boolean softParticle
    ) {
        emitMesh(
            mesh, transform, material, effects, instanceHandle,
            commandPickId, RenderColor.WHITE, 0.0F, advancedDecal,
            softParticle
        );
    }

    /**
     * Emits a mesh with an instance tint and per-instance effect scalar.
     * Missing or invisible input is skipped; the owner's animation value
     * scales the material opacity.
     */
    void emitMesh(
        WorldMesh mesh,
        WorldTransform transform,
        WorldMaterial material,
        WorldEffectStack effects,
        long instanceHandle,
        long commandPickId,
        RenderColor instanceColor,
        float instanceEffect,
        boolean advancedDecal,
        boolean softParticle
    ) {
        // Null or empty input, or a material already at zero opacity, is dropped without error.
        checkOpen();
        if (mesh == null || mesh.indexCount() == 0 || transform == null || material == null || effects == null
            || material.opacity() <= 0.0F) {
            return;
        }
        if (owner != null) {
            // The owner's animation value, floored at 0, multiplies opacity; 0.5 on a material of
            // 0.8 opacity gives 0.4.
            float lifecycle = Math.max(0.0F, owner.extractedAnimationValue(this));
            if (lifecycle != 1.0F) {
                material = material.toBuilder()
                    .opacity(material.opacity() * lifecycle)
                    .build();
            }
        }
        // Culling and light sampling both use the mesh bounds after the transform has been
        // applied.
        WorldBounds worldBounds = mesh.bounds().transform(transform);
        if (!visible(worldBounds)) {
            return;
        }
        int light = packedLight(material, worldBounds.center());
        // A null tint becomes white and a non-finite effect becomes 0; the stored squared camera
        // distance drives the sort in finish.
        commands.add(new WorldDrawCommand.Mesh(
            mesh, transform, material, effects, light, worldBounds, owner,
            commandPickId, instanceHandle,
            instanceColor == null ? RenderColor.WHITE : instanceColor,
            Float.isFinite(instanceEffect) ? instanceEffect : 0.0F,
            worldBounds.center().distanceToSqr(cameraPosition),
            advancedDecal, softParticle
        ));
        // Only commands with a non-zero instance handle count as instances.
        if (instanceHandle != 0L) {
            instances++;
        }
    }

    /**
     * Text needs a positive finite scale and is drawn with the material's portable fallback rather
     * than the material itself.
     */
    public void text(Component text, WorldTransform transform, WorldMaterial material, float scale, boolean background) {
        checkOpen();
        if (text == null || transform == null || material == null) {
            return;
        }
        if (!Float.isFinite(scale) || scale <= 0.0F || material.opacity() <= 0.0F) {
            return;
        }
        WorldMaterial portableMaterial = material.portableFallback();
        if (owner != null) {
            float lifecycle = Math.max(0.0F, owner.extractedAnimationValue(this));
            if (lifecycle != 1.0F) {
                portableMaterial = portableMaterial.toBuilder()
                    .opacity(portableMaterial.opacity() * lifecycle)
                    .build();
            }
        }
        // The culling radius grows with scale and character count, so scale 0.025 on "Hello" gives
        // 0.5, with 0.25 as the minimum.
        WorldBounds bounds = WorldBounds.around(
            transform.translation(),
            Math.max(0.25, scale * text.getString().length() * 4.0F)
        );
        if (!visible(bounds)) {
            return;
        }
        // Text takes its effects from the owning object; there is no effects parameter.
        WorldEffectStack effects = owner == null ? WorldEffectStack.NONE : owner.effects();
        int light = packedLight(portableMaterial, bounds.center());
        // The component is copied so later edits to the caller's component do not change the
        // queued command.
        commands.add(new WorldDrawCommand.Text(
            text.copy(), transform, portableMaterial, effects, light, scale,
            background, bounds, owner, pickId,
            bounds.center().distanceToSqr(cameraPosition)
        ));
    }

    /**
     * A position-only transform with no background.
     */
    public void text(String text, Vec3 position, WorldMaterial material, float scale) {
        text(Component.literal(text), WorldTransform.at(position.x, position.y, position.z), material, scale, false);
    }

    /**
     * Emits a beacon beam command. The beam width sets both the solid and the
     * glow radius, and the glow radius bounds the beam for culling.
     */
    void beaconBeam(WorldTransform transform, float height, float width, RenderColor color) {
        checkOpen();
        if (transform == null || color == null) {
            return;
        }
        if (!Float.isFinite(height) || !Float.isFinite(width) || height <= 0.0F
            || width <= 0.0F || color.alpha() <= 0)
        {
            return;
        }
        // Height is rounded up to whole blocks with at least 1, so 2.3 becomes 3.
        int beamHeight = Math.max(1, (int) Math.ceil(height));
        float solidRadiusLimit = solidBeamRadius(width);
        float glowRadiusLimit = glowBeamRadius(width);
        // The local bounds span the glow radius horizontally and the height vertically from the
        // base; width 1 gives a box from -1 to 1 in X and Z.
        WorldBounds bounds = new WorldBounds(
            new Vec3(-glowRadiusLimit, 0.0, -glowRadiusLimit),
            new Vec3(glowRadiusLimit, beamHeight, glowRadiusLimit)
        ).transform(transform);
        if (!visible(bounds)) {
            return;
        }
        // Beams animate on game time in ticks, so they follow the game clock rather than real
        // time.
        float gameTime = beaconAnimationTime(gameSeconds);
        commands.add(new WorldDrawCommand.BeaconBeam(
            transform,
            beamHeight,
            color,
            solidRadiusLimit,
            glowRadiusLimit,
            gameTime,
            bounds,
            owner,
            pickId,
            bounds.center().distanceToSqr(cameraPosition)
        ));
    }

    /** The opaque core's radius for a given beam width. */
    static float solidBeamRadius(float width) {
        // Negative widths clamp to 0; width 1 gives a core radius of 0.35.
        return Math.max(0.0F, width) * 0.35F;
    }

    /** The translucent glow's radius for a given beam width. */
    static float glowBeamRadius(float width) {
        // The glow radius equals the width, so width 1 gives radius 1, not diameter 1.
        return Math.max(0.0F, width);
    }

    /** Converts interpolated game seconds to the 20 Hz beam animation clock. */
    static float beaconAnimationTime(double gameSeconds) {
        // 5.025 seconds becomes 100.5.
        return (float) (gameSeconds * 20.0);
    }

    public void line(Vec3 start, Vec3 end, WorldStroke stroke, WorldMaterial material) {
        WorldPrimitiveEmitters.line(this, List.of(start, end), WorldTransform.IDENTITY, stroke, false, material, WorldEffectStack.NONE);
    }

    public void polyline(List<Vec3> points, WorldStroke stroke, boolean closed, WorldMaterial material) {
        // Points are copied with List.copyOf, which rejects null elements.
        WorldPrimitiveEmitters.line(this, List.copyOf(points), WorldTransform.IDENTITY, stroke, closed, material, WorldEffectStack.NONE);
    }

    public void arrow(Vec3 start, Vec3 end, WorldStroke stroke, WorldMaterial material) {
        WorldPrimitiveEmitters.arrow(this, start, end, stroke, material);
    }

    public void sphere(Vec3 center, double radius, WorldMaterial material) {
        // Fixed tessellation of 16 latitudes and 24 longitudes.
        WorldPrimitiveEmitters.sphere(this, WorldTransform.at(center.x, center.y, center.z), radius, 16, 24, material, WorldEffectStack.NONE);
    }

    public void box(AABB bounds, WorldMaterial material) {
        WorldPrimitiveEmitters.box(this, bounds, material);
    }

    public void circle(Vec3 center, double radius, WorldMaterial material) {
        // A full disc: inner radius 0, sweep 2π, 48 segments.
        WorldPrimitiveEmitters.circle(this, WorldTransform.at(center.x, center.y, center.z), 0.0, radius, 0.0, Math.PI * 2.0, 48, material, WorldEffectStack.NONE);
    }

    public void plane(Vec3 center, double width, double height, WorldMaterial material) {
        WorldPrimitiveEmitters.plane(this, WorldTransform.at(center.x, center.y, center.z), width, height, material, WorldEffectStack.NONE);
    }

    public void cylinder(Vec3 center, double radius, double height, WorldMaterial material) {
        // Cylinder and cone both use 24 segments with caps.
        WorldPrimitiveEmitters.cylinder(this, WorldTransform.at(center.x, center.y, center.z), radius, height, 24, true, material, WorldEffectStack.NONE);
    }

    public void cone(Vec3 center, double radius, double height, WorldMaterial material) {
        WorldPrimitiveEmitters.cone(this, WorldTransform.at(center.x, center.y, center.z), radius, height, 24, true, material, WorldEffectStack.NONE);
    }

    public void image(Identifier texture, Vec3 center, float width, float height, WorldMaterial material) {
        WorldPrimitiveEmitters.image(this, texture, WorldTransform.at(center.x, center.y, center.z), width, height, material, WorldEffectStack.NONE);
    }

    public void model(WorldModel model, WorldTransform transform, WorldMaterial material) {
        WorldPrimitiveEmitters.model(this, model, transform, material);
    }

    public void model(WorldModelRef reference, WorldTransform transform, WorldMaterial material) {
        // A null reference or an empty model lookup draws nothing.
        if (reference != null) {
            reference.model().ifPresent(model -> model(model, transform, material));
        }
    }

    public void decal(Identifier texture, WorldTransform transform, float width, float height, float depth, WorldMaterial material) {
        WorldPrimitiveEmitters.decal(this, texture, transform, width, height, depth, material);
    }

    /**
     * Every call counts as extracted; null bounds skip object culling. A culled object returns
     * false and leaves owner and pick id unchanged.
     */
    boolean beginObject(WorldObject<?> object, WorldBounds bounds) {
        extractedObjects++;
        if (bounds != null && !visible(bounds)) {
            culledObjects++;
            return false;
        }
        this.owner = object;
        this.pickId = object.pickable() ? object.pickId() : 0L;
        visibleObjects++;
        return true;
    }

    /**
     * Clears the owner so later emissions are neither faded nor attributed to an object.
     */
    void endObject() { owner = null; pickId = 0L; }

    void addFallback() { fallbackSubmissions++; }

    @SuppressWarnings("unchecked")
    <T> T objectSnapshot(WorldObject<?> object, Supplier<T> supplier) {
        if (objectSnapshots == null) {
            objectSnapshots = new IdentityHashMap<>();
        }
        Object snapshot = objectSnapshots.get(object);
        if (snapshot == null) {
            snapshot = Objects.requireNonNull(supplier.get(), "snapshot");
            objectSnapshots.put(object, snapshot);
        }
        return (T) snapshot;
    }

    /**
     * Keyed by object only, so after the first call the cached sample is returned whatever
     * animation is passed; sampling uses the frame's fixed game and real seconds.
     */
    WorldAnimation.Sample animationSample(WorldObject<?> object, WorldAnimation animation) {
        if (animationSamples == null) {
            animationSamples = new IdentityHashMap<>();
        }
        SampledAnimation cached = animationSamples.get(object);
        if (cached != null) {
            return cached.sample();
        }
        WorldAnimation.Sample sample = animation.sample(gameSeconds, realSeconds);
        animationSampleCount++;
        animationSamples.put(object, new SampledAnimation(animation, sample));
        return sample;
    }

    int animationSampleCountForTests() {
        return animationSampleCount;
    }

    /**
     * Closing first means any emission after finish throws.
     */
    WorldRenderFrame finish(long frameId, long extractionNanos) {
        this.open = false;
        // Bucket 0 comes before bucket 1; bucket 0 sorts nearest first and bucket 1 farthest
        // first, so blended layers draw back to front. ArrayList.sort is stable, so equal
        // distances keep emission order.
        commands.sort((left, right) -> {
            int bucket = Integer.compare(sortBucket(left), sortBucket(right));
            if (bucket != 0) return bucket;
            return sortBucket(left) == 1
                ? Double.compare(right.distanceSquared(), left.distanceSquared())
                : Double.compare(left.distanceSquared(), right.distanceSquared());
        });
        // Meshes report their own triangle count, each beam counts as 16, and text counts as 0.
        long triangles = commands.stream().mapToLong(command ->
            command instanceof WorldDrawCommand.Mesh mesh ? mesh.mesh().triangleCount()
                : command instanceof WorldDrawCommand.BeaconBeam ? 16L : 0L).sum();
        WorldRenderStats stats = new WorldRenderStats(
            frameId, extractedObjects, visibleObjects, culledObjects, commands.size(),
            triangles, instances, 0, fallbackSubmissions,
            extractionNanos, 0L
        );
        return new WorldRenderFrame(frameId, cameraPosition, cameraRotation, gameSeconds, realSeconds, commands, stats);
    }

    /**
     * Culls in two steps: a distance test, then the frustum.
     */
    private boolean visible(WorldBounds bounds) {
        // The allowance is the render distance plus the bounds diagonal, at least 1; with 64
        // blocks and a diagonal of 2, a center farther than 66 blocks is culled.
        double allowance = renderDistanceBlocks + Math.max(1.0, bounds.max().subtract(bounds.min()).length());
        if (bounds.center().distanceToSqr(cameraPosition) > allowance * allowance) {
            return false;
        }
        return frustum.isVisible(bounds);
    }

    /**
     * Beams always blend; meshes and text go to bucket 1 when translucent or see-through. Any
     * command that is neither a beam nor a mesh is treated as text.
     */
    private static int sortBucket(WorldDrawCommand command) {
        if (command instanceof WorldDrawCommand.BeaconBeam) {
            return 1;
        }
        WorldMaterial material = command instanceof WorldDrawCommand.Mesh mesh
            ? mesh.material() : ((WorldDrawCommand.Text) command).material();
        return material.translucent() || material.depthMode() == WorldDepthMode.SEE_THROUGH ? 1 : 0;
    }

    /**
     * Callers pass the center of the command's world bounds, so one light value covers the whole
     * command.
     */
    private int packedLight(WorldMaterial material, Vec3 worldPosition) {
        // WORLD lighting reads the client level at the point. Every other lighting mode, or a
        // context without a level, uses the fixed packed value.
        return material.lighting() == WorldLighting.WORLD && fabricContext != null
            ? LevelRenderer.getLightCoords(fabricContext.level(), BlockPos.containing(worldPosition))
            : 15728880;
    }

    private void checkOpen() {
        if (!open) {
            throw new IllegalStateException("WorldRenderContext is no longer valid");
        }
    }

    /**
     * Only the sample is read back by animationSample.
     */
    private record SampledAnimation(WorldAnimation animation, WorldAnimation.Sample sample) {}
}
