/*
 * Collects the draw commands for one world-render extraction. The constructor captures the camera,
 * timing, viewport and a view frustum. Each drawing call culls its primitive against render
 * distance and the frustum, then appends a command tagged with the current owner object and pick
 * id. beginObject and endObject set that shared owner, animation flag and pick id, and snapshots
 * and animation samples are cached per object identity. finish clears the open flag, sorts
 * commands into opaque then translucent order and returns an immutable frame with statistics;
 * after it, level, emitMesh, text and beaconBeam throw.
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

/** Valid only during one Fabric level extraction callback. */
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
    private final List<WorldDrawCommand> commands = new ArrayList<>();
    /**
     * Created lazily on first use and keyed by identity, so two distinct but equal objects each
     * get their own snapshot.
     */
    private IdentityHashMap<WorldObject<?>, Object> objectSnapshots;
    private IdentityHashMap<WorldObject<?>, SampledAnimation> animationSamples;
    /**
     * Object whose submissions are in progress; null outside a begin/end pair, in which case
     * commands carry no owner and animation modulation is skipped.
     */
    private WorldObject<?> owner;
    private boolean ownerAnimationEnabled = true;
    /**
     * Copied into every command emitted while an object is open; zero when there is no owner or
     * the owner is not pickable.
     */
    private long pickId;
    /**
     * Statistics reported by finish; each object passed to beginObject or culledSpatialObjects
     * adds to extractedObjects and to exactly one of visibleObjects or culledObjects.
     */
    private int extractedObjects;
    private int visibleObjects;
    private int culledObjects;
    private int instances;
    private int fallbackSubmissions;
    private int animationSampleCount;
    /**
     * Cleared by finish; checkOpen uses it to reject submissions to a published frame.
     */
    private boolean open = true;

    WorldRenderContext(
        LevelExtractionContext context,
        double realSeconds,
        int renderDistanceBlocks,
        WorldRenderCompatibilityReport compatibility
    ) {
        this.fabricContext = context;
        this.cameraPosition = context.camera().position();
        // Copied so the stored rotation does not share the camera's quaternion instance.
        this.cameraRotation = new Quaternionf(context.camera().rotation());
        this.partialTick = context.deltaTracker().getGameTimeDeltaPartialTick(false);
        // Game time is in ticks at 20 per second, with the partial tick added first; tick 200 plus
        // partial 0.5 gives 10.025 seconds.
        this.gameSeconds = (context.level().getGameTime() + partialTick) / 20.0;
        this.realSeconds = realSeconds;
        // Render distance is clamped to at least 16 blocks, so a request for 8 culls as if it were
        // 16.
        this.renderDistanceBlocks = Math.max(16, renderDistanceBlocks);
        // The field of view is clamped to at least one degree, so the frustum and the
        // pixel-to-world conversions never use a zero angle.
        this.verticalFovRadians = (float) Math.toRadians(Math.max(1.0F, context.camera().getFov()));
        // Window dimensions are clamped to 1 so the aspect ratio and the divisions by
        // viewportHeight cannot divide by zero.
        int viewportWidth = Math.max(1, Minecraft.getInstance().getWindow().getWidth());
        this.viewportHeight = Math.max(1, Minecraft.getInstance().getWindow().getHeight());
        this.frustum = new WorldViewFrustum(
            cameraPosition,
            cameraRotation,
            verticalFovRadians,
            (double) viewportWidth / viewportHeight,
            this.renderDistanceBlocks
        );
        this.compatibility = compatibility;
    }

    /** Creates a command-only context with a fixed camera and a 1080p 16:9 viewport. */
    WorldRenderContext(
        Vec3 cameraPosition,
        Quaternionf cameraRotation,
        double gameSeconds,
        double realSeconds,
        int renderDistanceBlocks,
        WorldRenderCompatibilityReport compatibility
    ) {
        // Without a Fabric context, level() fails; packedLight and text use fixed values in place
        // of level light and font metrics.
        this.fabricContext = null;
        this.cameraPosition = new Vec3(cameraPosition.x, cameraPosition.y, cameraPosition.z);
        this.cameraRotation = new Quaternionf(cameraRotation);
        this.partialTick = 0.0F;
        this.gameSeconds = gameSeconds;
        this.realSeconds = realSeconds;
        this.renderDistanceBlocks = Math.max(16, renderDistanceBlocks);
        // A fixed 70-degree vertical field of view and 1080-pixel height stand in for the window,
        // consistent with the 16:9 aspect ratio passed to the frustum.
        this.verticalFovRadians = (float) Math.toRadians(70.0);
        this.viewportHeight = 1080;
        this.frustum = new WorldViewFrustum(
            this.cameraPosition,
            this.cameraRotation,
            verticalFovRadians,
            16.0 / 9.0,
            this.renderDistanceBlocks
        );
        this.compatibility = compatibility;
    }

    public ClientLevel level() { checkOpen(); return fabricContext.level(); }
    public Vec3 cameraPosition() { return cameraPosition; }
    /**
     * Returns a copy so callers cannot mutate the rotation shared with the frustum and
     * cameraForward.
     */
    public Quaternionf cameraRotation() { return new Quaternionf(cameraRotation); }

    /** Returns the normalized camera view ray in absolute world space. */
    public Vec3 cameraForward() {
        // Rotates the local -Z axis by the camera rotation to get the viewing direction.
        Vector3f forward = new Vector3f(0.0F, 0.0F, -1.0F);
        cameraRotation.transform(forward);
        return new Vec3(forward.x, forward.y, forward.z).normalize();
    }

    public float partialTick() { return partialTick; }
    public double gameSeconds() { return gameSeconds; }
    public double realSeconds() { return realSeconds; }

    public WorldRenderCompatibilityReport compatibility() { return compatibility; }
    public boolean supports(WorldRenderCapability capability) { return compatibility.supports(capability); }

    /** Converts a length in screen pixels to world units at a position's camera depth. */
    public float pixelsToWorld(Vec3 position, float pixels) {
        // Distance is clamped to 0.05 so a point at the camera still maps to a non-zero size.
        double distance = Math.max(0.05, position.distanceTo(cameraPosition));
        // The visible world height at depth d is 2·d·tan(fov/2), scaled by pixels over viewport
        // height; at 70°, 10 blocks, 1080 pixels, 100 pixels is about 1.30 blocks.
        return (float)(2.0 * distance * Math.tan(verticalFovRadians * 0.5) * pixels / viewportHeight);
    }

    public void mesh(WorldMesh mesh, WorldTransform transform, WorldMaterial material) {
        mesh(mesh, transform, material, WorldEffectStack.NONE);
    }

    public void mesh(WorldMesh mesh, WorldTransform transform, WorldMaterial material, WorldEffectStack effects) {
        // A zero instance handle keeps public mesh calls out of the instance count, and the
        // current pickId is filled in by the next overload.
        emitMesh(mesh, transform, material, effects, 0L, false, false);
    }

    void emitMesh(
        WorldMesh mesh,
        WorldTransform transform,
        WorldMaterial material,
        WorldEffectStack effects,
        long instanceHandle,
        boolean advancedDecal,
        boolean softParticle
    ) {
        emitMesh(mesh, transform, material, effects, instanceHandle, pickId, advancedDecal, softParticle);
    }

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
        // Non-instanced submissions default to a white instance colour and zero instance effect.
        emitMesh(
            mesh,
            transform,
            material,
            effects,
            instanceHandle,
            commandPickId,
            RenderColor.WHITE,
            0.0F,
            advancedDecal,
            softParticle
        );
    }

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
        checkOpen();
        // Empty meshes, missing arguments and fully transparent materials are dropped silently
        // without affecting any counter.
        if (mesh == null || mesh.indexCount() == 0 || transform == null || material == null
            || effects == null || material.opacity() <= 0.0F) return;
        // The owner's animation value, clamped to non-negative, applies only when an owner is open
        // with animation enabled; objects begun through beginIndexedObject get 1.
        float animation = owner == null || !ownerAnimationEnabled
            ? 1.0F : Math.max(0.0F, owner.extractedAnimationValue(this));
        material = WorldMaterialSurfaces.modulate(material, animation, instanceColor);
        WorldBounds bounds = mesh.bounds().transform(transform);
        WorldBounds expanded = displacementBounds(bounds, material, transform, effects);
        // A null expansion means unbounded displacement, so the mesh skips culling and keeps its
        // plain transformed bounds; otherwise the expanded bounds are both culled and stored.
        if (expanded != null && !visible(expanded)) return;
        if (expanded != null) bounds = expanded;
        // Light is sampled at the bounds centre, and the squared camera distance recorded here
        // drives the depth tie-break in finish.
        commands.add(new WorldDrawCommand.Mesh(
            mesh,
            transform,
            material,
            effects,
            packedLight(material, bounds.center()),
            bounds,
            owner,
            commandPickId,
            instanceHandle,
            instanceColor == null ? RenderColor.WHITE : instanceColor,
            Float.isFinite(instanceEffect) ? instanceEffect : 0.0F,
            bounds.center().distanceToSqr(cameraPosition),
            advancedDecal,
            softParticle
        ));
        // Only submissions with a non-zero instance handle count toward the instance statistic.
        if (instanceHandle != 0L) instances++;
    }

    /** Text rotates with the transform; build a billboard transform for camera-facing labels. */
    public void text(Component text, WorldTransform transform, WorldMaterial material, float scale, boolean background) {
        checkOpen();
        // Non-finite or non-positive scales and fully transparent materials produce no command.
        if (text == null || transform == null || material == null || !Float.isFinite(scale)
            || scale <= 0.0F || material.opacity() <= 0.0F) return;
        material = material.portableFallback();
        if (owner != null && ownerAnimationEnabled) {
            float animation = Math.max(0.0F, owner.extractedAnimationValue(this));
            // Skips the material rebuild when the animation value is exactly 1.
            if (animation != 1.0F) {
                material = material.toBuilder().opacity(material.opacity() * animation).build();
            }
        }
        // A command-only context estimates 12 units per code point and a 9-unit line height in
        // place of font metrics, so "Hello" measures 60 by 9.
        int width = fabricContext == null
            ? text.getString().codePointCount(0, text.getString().length()) * 12
            : Minecraft.getInstance().font.width(text);
        int height = fabricContext == null ? 9 : Minecraft.getInstance().font.lineHeight;
        // The largest absolute axis scale makes the spherical bounds cover the text under any
        // rotation.
        double maximumScale = Math.max(
            Math.abs(transform.scale().x),
            Math.max(Math.abs(transform.scale().y), Math.abs(transform.scale().z))
        );
        // The radius is hypot(width/2 + 4, height + 4) times scale times axis scale; 60 by 9 at
        // scale 0.025 gives hypot(34, 13) ≈ 36.4, about 0.91 blocks.
        WorldBounds bounds = WorldBounds.around(
            transform.translation(),
            Math.hypot(width * 0.5 + 4.0, height + 4) * scale * maximumScale
        );
        if (!visible(bounds)) return;
        // The component is copied, and text inherits the owner's effects instead of taking an
        // effect argument.
        commands.add(new WorldDrawCommand.Text(
            text.copy(),
            transform,
            material,
            owner == null ? WorldEffectStack.NONE : owner.effects(),
            packedLight(material, bounds.center()),
            scale,
            background,
            bounds,
            owner,
            pickId,
            bounds.center().distanceToSqr(cameraPosition)
        ));
    }

    /** Draws an unrotated label without background at a world position. */
    public void text(String text, Vec3 position, WorldMaterial material, float scale) {
        // Wraps the string as a literal component at an unrotated position with no background.
        text(Component.literal(text), WorldTransform.at(position.x, position.y, position.z), material, scale, false);
    }

    void beaconBeam(WorldTransform transform, float height, float width, RenderColor color) {
        checkOpen();
        // Missing, non-finite or non-positive sizes and a fully transparent colour produce no
        // command.
        if (transform == null || color == null || !Float.isFinite(height) || !Float.isFinite(width)
            || height <= 0.0F || width <= 0.0F || color.alpha() <= 0) return;
        // Height is rounded up to whole blocks and kept at least 1, so 2.3 renders as 3.
        int renderedHeight = Math.max(1, (int) Math.ceil(height));
        float solidRadius = solidBeamRadius(width);
        float glowRadius = glowBeamRadius(width);
        // Local bounds span the glow radius horizontally and zero to the rendered height
        // vertically before the transform is applied.
        WorldBounds bounds = new WorldBounds(
            new Vec3(-glowRadius, 0.0, -glowRadius),
            new Vec3(glowRadius, renderedHeight, glowRadius)
        ).transform(transform);
        if (!visible(bounds)) return;
        float animationTime = beaconAnimationTime(gameSeconds);
        commands.add(new WorldDrawCommand.BeaconBeam(
            transform,
            renderedHeight,
            color,
            solidRadius,
            glowRadius,
            animationTime,
            bounds,
            owner,
            pickId,
            bounds.center().distanceToSqr(cameraPosition)
        ));
    }

    /**
     * The solid core is 35% of the width and the glow radius equals it, with negative widths
     * clamped to 0; width 1.0 gives 0.35 and 1.0.
     */
    static float solidBeamRadius(float width) { return Math.max(0.0F, width) * 0.35F; }
    static float glowBeamRadius(float width) { return Math.max(0.0F, width); }
    /**
     * Converts seconds back to ticks at 20 per second, so 10 seconds yields 200.
     */
    static float beaconAnimationTime(double gameSeconds) { return (float)(gameSeconds * 20.0); }

    public void line(Vec3 start, Vec3 end, WorldStroke stroke, WorldMaterial material) {
        // A line is emitted as an open two-point polyline in world coordinates.
        WorldPrimitiveEmitters.line(this, List.of(start, end), WorldTransform.IDENTITY, stroke, false, material, WorldEffectStack.NONE);
    }

    public void polyline(List<Vec3> points, WorldStroke stroke, boolean closed, WorldMaterial material) {
        // List.copyOf rejects null points and detaches the points from later changes to the
        // caller's list.
        WorldPrimitiveEmitters.line(this, List.copyOf(points), WorldTransform.IDENTITY, stroke, closed, material, WorldEffectStack.NONE);
    }

    public void arrow(Vec3 start, Vec3 end, WorldStroke stroke, WorldMaterial material) {
        WorldPrimitiveEmitters.arrow(this, start, end, stroke, material);
    }

    public void sphere(Vec3 center, double radius, WorldMaterial material) {
        WorldPrimitiveEmitters.sphere(this, WorldTransform.at(center.x, center.y, center.z), radius, 16, 24, material, WorldEffectStack.NONE);
    }

    public void box(AABB bounds, WorldMaterial material) {
        WorldPrimitiveEmitters.box(this, bounds, material);
    }

    public void circle(Vec3 center, double radius, WorldMaterial material) {
        WorldPrimitiveEmitters.circle(this, WorldTransform.at(center.x, center.y, center.z), 0.0, radius, 0.0, Math.PI * 2.0, 48, material, WorldEffectStack.NONE);
    }

    public void plane(Vec3 center, double width, double height, WorldMaterial material) {
        WorldPrimitiveEmitters.plane(this, WorldTransform.at(center.x, center.y, center.z), width, height, material, WorldEffectStack.NONE);
    }

    public void cylinder(Vec3 center, double radius, double height, WorldMaterial material) {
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
        // A null reference or one whose model is absent draws nothing.
        if (reference != null) reference.model().ifPresent(model -> model(model, transform, material));
    }

    public void decal(Identifier texture, WorldTransform transform, float width, float height, float depth, WorldMaterial material) {
        WorldPrimitiveEmitters.decal(this, texture, transform, width, height, depth, material);
    }

    /**
     * Normal objects have owner animation applied to their emitted materials.
     */
    boolean beginObject(WorldObject<?> object, WorldBounds bounds) {
        return beginObject(object, bounds, true);
    }

    /**
     * Indexed objects are opened with owner-animation modulation disabled in emitMesh and text.
     */
    boolean beginIndexedObject(WorldObject<?> object, WorldBounds bounds) {
        return beginObject(object, bounds, false);
    }

    /**
     * Null bounds skip culling; when culled, false is returned and the owner and pick id keep
     * their previous values.
     */
    private boolean beginObject(WorldObject<?> object, WorldBounds bounds, boolean animationEnabled) {
        extractedObjects++;
        if (bounds != null && !visible(bounds)) {
            culledObjects++;
            return false;
        }
        owner = object;
        ownerAnimationEnabled = animationEnabled;
        // Non-pickable objects emit with pick id zero.
        pickId = object.pickable() ? object.pickId() : 0L;
        visibleObjects++;
        return true;
    }

    /**
     * Clears the owner and pick id so later commands are not attributed to the object that just
     * ended.
     */
    void endObject() {
        owner = null;
        pickId = 0L;
    }

    void addFallback() { fallbackSubmissions++; }

    /** Samples mutable object state once per object identity during extraction. */
    @SuppressWarnings("unchecked")
    <T> T objectSnapshot(WorldObject<?> object, Supplier<T> factory) {
        if (objectSnapshots == null) objectSnapshots = new IdentityHashMap<>();
        Object existing = objectSnapshots.get(object);
        // The factory result is never null, so a non-null lookup reliably means the object was
        // already sampled this frame.
        if (existing != null) return (T) existing;
        T snapshot = Objects.requireNonNull(factory.get(), "snapshot");
        objectSnapshots.put(object, snapshot);
        return snapshot;
    }

    /**
     * One sample is kept per object; later calls for the same object return the first sample
     * whatever animation is passed.
     */
    WorldAnimation.Sample animationSample(WorldObject<?> object, WorldAnimation animation) {
        if (animationSamples == null) animationSamples = new IdentityHashMap<>();
        SampledAnimation existing = animationSamples.get(object);
        if (existing != null) return existing.sample();
        WorldAnimation.Sample sample = object.sampleAnimation(animation, gameSeconds, realSeconds);
        // Counts only fresh samples, so repeated calls for one object add 1.
        animationSampleCount++;
        animationSamples.put(object, new SampledAnimation(animation, sample));
        return sample;
    }

    int animationSampleCountForTests() { return animationSampleCount; }

    WorldRenderFrame finish(long frameId, long extractionNanos) {
        long finishing = System.nanoTime();
        // Closing first makes any submission attempted after publication throw.
        open = false;
        // Orders bucket 0 (opaque) before bucket 1 (translucent and beacons), then by material
        // renderOrder; bucket 1 sorts far to near and bucket 0 near to far, so squared distances
        // 25 and 4 draw 25 first when translucent.
        commands.sort((left, right) -> {
            int bucket = Integer.compare(WorldRenderOrder.bucket(left), WorldRenderOrder.bucket(right));
            if (bucket != 0) return bucket;
            int explicit = Integer.compare(
                    WorldRenderOrder.material(left).renderOrder(),
                    WorldRenderOrder.material(right).renderOrder());
            if (explicit != 0) return explicit;
            return WorldRenderOrder.bucket(left) == 1
                ? Double.compare(right.distanceSquared(), left.distanceSquared())
                : Double.compare(left.distanceSquared(), right.distanceSquared());
        });
        // Meshes contribute their triangle counts, each beacon beam a fixed 16, and text nothing.
        long triangles = commands.stream()
            .mapToLong(command -> command instanceof WorldDrawCommand.Mesh mesh
                ? mesh.mesh().triangleCount()
                : command instanceof WorldDrawCommand.BeaconBeam ? 16L : 0L)
            .sum();
        // The published list is immutable and independent of the context's working list.
        List<WorldDrawCommand> published = List.copyOf(commands);
        // The reported time adds the caller's extraction time to the time spent inside finish.
        WorldRenderStats stats = new WorldRenderStats(
            frameId,
            extractedObjects,
            visibleObjects,
            culledObjects,
            commands.size(),
            triangles,
            instances,
            0,
            fallbackSubmissions,
            extractionNanos + System.nanoTime() - finishing,
            0L
        );
        return new WorldRenderFrame(frameId, cameraPosition, cameraRotation, gameSeconds, realSeconds, published, stats);
    }

    boolean visible(WorldBounds bounds) {
        // The distance limit is render distance plus the bounds diagonal, at least 1; with 64 and
        // a diagonal of 2, a centre beyond 66 blocks is rejected before the frustum test.
        double max = renderDistanceBlocks
            + Math.max(1.0, bounds.max().subtract(bounds.min()).length());
        if (bounds.center().distanceToSqr(cameraPosition) > max * max) return false;
        return frustum.isVisible(bounds);
    }

    /**
     * Records objects culled in bulk without beginObject, keeping extracted equal to visible plus
     * culled.
     */
    void culledSpatialObjects(int count) {
        extractedObjects += count;
        culledObjects += count;
    }

    /** Converts a screen-space stroke thickness into a conservative camera-depth bounds inflation. */
    double strokeInflation(WorldBounds bounds, float pixels) {
        // Uses the distance to the farthest point of the bounds, centre distance (at least 0.05)
        // plus half the diagonal, so the inflation is never too small.
        double distance = Math.max(0.05, bounds.center().distanceTo(cameraPosition))
            + bounds.max().subtract(bounds.min()).length() * 0.5;
        // The factor of 4 is twice pixelsToWorld's 2; at 70°, 10 blocks and 1080 pixels, 2 pixels
        // inflate by about 0.052 blocks.
        return 4.0 * distance * Math.tan(verticalFovRadians * 0.5) * pixels / viewportHeight;
    }

    /** Expands culling and submission bounds by VFX displacement, glow and silhouette expansion; null if unbounded. */
    WorldBounds displacementBounds(
        WorldBounds bounds,
        WorldMaterial material,
        WorldTransform transform,
        WorldEffectStack effects
    ) {
        double displacement = material.vfx() == null ? 0.0 : material.vfx().maximumDisplacement();
        // Infinite or NaN displacement makes the bounds unbounded, and emitMesh then skips
        // culling.
        if (!Double.isFinite(displacement)) return null;
        WorldEffectStack.Effect glow = effects.first(WorldEffectStack.Type.GLOW);
        // Only the first glow effect counts, and negative glow amounts add nothing.
        if (glow != null) displacement += Math.max(0.0F, glow.amount());
        displacement += effects.silhouetteExpansion();
        double scale = Math.max(
            Math.abs(transform.scale().x),
            Math.max(Math.abs(transform.scale().y), Math.abs(transform.scale().z))
        );
        // Zero displacement returns the same bounds; otherwise 0.5 of displacement under a largest
        // axis scale of 2 inflates by 1.0.
        return displacement == 0.0 ? bounds : bounds.inflate(displacement * scale);
    }

    private int packedLight(WorldMaterial material, Vec3 position) {
        // Only WORLD lighting samples the level at the bounds center. Other lighting, or a context
        // without a level, uses a fixed packed value.
        return material.lighting() == WorldLighting.WORLD && fabricContext != null
            ? LevelRenderer.getLightCoords(fabricContext.level(), BlockPos.containing(position))
            : 15728880;
    }

    private void checkOpen() {
        if (!open) throw new IllegalStateException("WorldRenderContext is no longer valid");
    }

    /**
     * Only the sample is read back; the animation is stored alongside it.
     */
    private record SampledAnimation(WorldAnimation animation, WorldAnimation.Sample sample) {}
}
