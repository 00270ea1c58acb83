/*
 * Tracks which world render phases ran in the current frame and, at the end of the main pass,
 * renders and publishes VFX and then adds a bloom halo around each glowing or emissive mesh. For
 * every request, the mesh (or its VFX emission) is drawn into a full-size emissive mask, then
 * downsampled into a three-level pyramid. Each level is blurred back and forth between ping and
 * pong targets and then additively composited onto the main target. All state is static and
 * shared: per-phase frame stamps, validation status with a readable failure reason, pipelines and
 * render types built lazily once, and transient targets sized to the main target. Any failed check
 * or runtime exception turns bloom off for that frame, records why and drops the target
 * references.
 */
package com.lannonia.api.world;

import com.mojang.blaze3d.pipeline.BlendFunction;
import com.mojang.blaze3d.pipeline.ColorTargetState;
import com.mojang.blaze3d.pipeline.DepthStencilState;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.CompareOp;
import com.mojang.blaze3d.shaders.UniformType;
import com.mojang.blaze3d.systems.RenderPass;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.FilterMode;
import com.mojang.blaze3d.textures.GpuTextureView;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.lannonia.Renderlib;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.OptionalDouble;
import java.util.OptionalInt;

import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderContext;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.rendertype.OutputTarget;
import net.minecraft.client.renderer.rendertype.RenderSetup;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;

final class WorldAdvancedBackend {
    /**
     * Each hook stamps the current WorldEngine.frameId(), and phasesComplete compares all four
     * stamps with one frame, so a hook skipped in a frame leaves a stale stamp and bloom is
     * skipped; -1 is the value before any hook has run.
     */
    private static long solidFrame = -1L;
    private static long decalFrame = -1L;
    private static long translucentFrame = -1L;
    private static long endFrame = -1L;
    /**
     * Null after a successful or deliberately skipped pass, otherwise a readable reason; shutdown
     * restores this initial text.
     */
    private static String lastFailure = "Direct targets have not been validated";
    /**
     * While false, bloomAvailable() reports true, so bloom counts as available until endMain has
     * run once.
     */
    private static boolean validationAttempted;
    private static boolean bloomAvailable;
    /**
     * The mask is acquired with true and its depth view is used for occlusion; the pyramid levels
     * are acquired with false.
     */
    private static TextureTarget emissiveMask;
    /**
     * Level i is 1/(2 << i) of the main size, so 1/2, 1/4 and 1/8; each pong target matches its
     * ping level and receives the horizontal blur.
     */
    private static final TextureTarget[] bloomPing = new TextureTarget[3];
    private static final TextureTarget[] bloomPong = new TextureTarget[3];
    /**
     * Assigned lazily by ensurePipelines on the first frame that has a bloom request.
     */
    private static RenderType maskDepthOnlyType;
    private static RenderType maskColorType;
    private static RenderPipeline downsamplePipeline;
    private static RenderPipeline blurHorizontalPipeline;
    private static RenderPipeline blurVerticalPipeline;
    private static RenderPipeline compositePipeline;

    private WorldAdvancedBackend() {}

    static void afterSolid(LevelRenderContext ignoredContext) {
        solidFrame = WorldEngine.frameId();
        // The VFX frame starts once the solid phase has run.
        WorldVfxBackend.beginFrame(solidFrame);
    }

    /**
     * The decal phase is considered run when the translucent phase is about to begin.
     */
    static void beforeTranslucent(LevelRenderContext ignoredContext) { decalFrame = WorldEngine.frameId(); }
    static void afterTranslucent(LevelRenderContext ignoredContext) { translucentFrame = WorldEngine.frameId(); }

    static void endMain(LevelRenderContext ignoredContext) {
        long frame = WorldEngine.frameId();
        endFrame = frame;
        // VFX renders and publishes before any bloom check, so it still runs
        // when bloom is disabled or degrades.
        WorldVfxBackend.render(false);
        WorldVfxBackend.render(true);
        WorldVfxBackend.publish();
        // Set before any early return, so from now on bloomAvailable() reports this frame's
        // outcome.
        validationAttempted = true;
        // Bloom turned off in the configuration is not a failure, so the reason is cleared.
        if (!WorldEngine.configuredCompatibility().supports(WorldRenderCapability.BLOOM)) {
            bloomAvailable = false;
            lastFailure = null;
            releaseTargets();
            return;
        }
        // endFrame was just stamped, so this effectively checks that the solid, decal and
        // translucent hooks ran in this same frame.
        if (!phasesComplete(frame)) {
            bloomAvailable = false;
            lastFailure = "Bloom skipped because one or more required world render phases were missed";
            releaseTargets();
            return;
        }
        // On failure validatedMainTarget has already stored the reason in lastFailure.
        RenderTarget main = validatedMainTarget();
        if (main == null) {
            bloomAvailable = false;
            releaseTargets();
            return;
        }
        bloomAvailable = true;

        List<BloomRequest> requests = bloomRequests(WorldEngine.currentFrame());
        if (requests.isEmpty()) {
            // No glowing or emissive mesh this frame: the bloom targets are released.
            lastFailure = null;
            releaseTargets();
            return;
        }
        try {
            // Targets are reacquired only when the main size changes, and pipelines are built
            // once.
            ensureTargets(main.width, main.height);
            ensurePipelines();
            // Run one complete pyramid per emitter.
            for (BloomRequest request : requests) {
                renderBloomEmitter(request, WorldEngine.currentFrame(), main);
            }
            lastFailure = null;
        } catch (RuntimeException error) {
            bloomAvailable = false;
            lastFailure = "Bloom pass failed closed: " + error.getClass().getSimpleName()
                + ": " + error.getMessage();
            WorldEngine.reportBackendFailure(lastFailure);
            releaseTargets();
        }
    }

    /**
     * Worked example for a glow request with amount 0.25 and secondary 1.5: round(2.5) gives 3
     * blur passes per level, and ceil(3.0) gives 3 composite rounds of the three levels. glow is
     * read only on the glow path, because the ternaries evaluate it only when vfxEmission is
     * false, so it may be null for an emission request.
     */
    private static void renderBloomEmitter(
        BloomRequest request, WorldRenderFrame frame, RenderTarget main
    ) {
        WorldDrawCommand.Mesh command = request.command();
        WorldEffectStack.Effect glow = command.effects().first(WorldEffectStack.Type.GLOW);
        // Clears mask color to 0 but leaves depth; prepareMaskDepth then sets depth before
        // anything is drawn.
        clearMask();
        if (request.vfxEmission()) {
            // Reconstruct only the requested mesh's occlusion so an emitter
            // hidden behind another object cannot bleed through its halo.
            prepareMaskDepth(command, main);
            WorldVfxBackend.renderEmissionMask(command, frame, emissiveMask, main);
        } else {
            drawMask(command, frame, main);
        }
        if (!request.vfxEmission()) {
            // Glow requests also add the sharp mask itself once onto the main target, before any
            // blur; emission requests skip this.
            apply(compositePipeline, emissiveMask.getColorTextureView(), main, null);
        }
        // Reduces the full-size mask into level 0 at half size, clearing the level first.
        downsample(emissiveMask.getColorTextureView(), bloomPing[0]);

        // Emission uses a fixed two-pass blur; glow scales the blur count by its amount.
        int blurPasses = request.vfxEmission() ? 2 : bloomBlurPasses(glow.amount());
        for (int level = 0; level < bloomPing.length; level++) {
            if (level > 0) {
                // Each deeper level is downsampled from the already blurred level above it, so the
                // blur widens down the pyramid.
                downsample(bloomPing[level - 1].getColorTextureView(), bloomPing[level]);
            }
            // Horizontal blur goes from ping into pong and vertical blur goes back, so the result
            // always ends in bloomPing[level]; both outputs are cleared to 0 first.
            for (int pass = 0; pass < blurPasses; pass++) {
                apply(blurHorizontalPipeline, bloomPing[level].getColorTextureView(), bloomPong[level], 0);
                apply(blurVerticalPipeline, bloomPong[level].getColorTextureView(), bloomPing[level], 0);
            }
        }

        // Each composite pass adds every pyramid level onto the main target.
        int composites = request.vfxEmission()
            ? 2
            : bloomCompositePasses(glow.secondary());
        // The composite pipeline blends additively and apply is given no clear, so each round adds
        // the same contribution onto the existing scene again.
        for (int i = 0; i < composites; i++) {
            for (TextureTarget level : bloomPing) {
                apply(compositePipeline, level.getColorTextureView(), main, null);
            }
        }
    }

    static boolean phasesComplete(long frame) {
        return solidFrame == frame && decalFrame == frame
            && translucentFrame == frame && endFrame == frame;
    }

    static String lastFailure() { return lastFailure; }
    /**
     * Reports true before any validation attempt, then the outcome of the latest endMain.
     */
    static boolean bloomAvailable() { return !validationAttempted || bloomAvailable; }

    static boolean validate() { return validatedMainTarget() != null; }

    /**
     * Target references are dropped only on the render thread, but the state reset always happens,
     * so the next endMain validates again.
     */
    static void shutdown() {
        if (RenderSystem.isOnRenderThread()) releaseTargets();
        WorldVfxBackend.shutdown();
        bloomAvailable = false;
        validationAttempted = false;
        lastFailure = "Direct targets have not been validated";
    }

    /**
     * Checks run in order: render thread, a non-zero target size, attachments present and open,
     * and level-0 attachment sizes equal to the target size. Each failure stores its reason and
     * returns null, success clears lastFailure, and a runtime exception becomes a failure reason
     * instead of propagating.
     */
    private static RenderTarget validatedMainTarget() {
        try {
            if (!RenderSystem.isOnRenderThread()) {
                lastFailure = "Advanced pass validation was attempted off the render thread";
                return null;
            }
            RenderTarget target = Minecraft.getInstance().getMainRenderTarget();
            if (target == null || target.width <= 0 || target.height <= 0) {
                lastFailure = "Main render target is unavailable or zero-sized";
                return null;
            }
            GpuTextureView color = target.getColorTextureView();
            GpuTextureView depth = target.getDepthTextureView();
            if (color == null || depth == null || color.isClosed() || depth.isClosed()) {
                lastFailure = "Color/depth attachment is absent or stale";
                return null;
            }
            if (color.getWidth(0) != target.width || color.getHeight(0) != target.height
                || depth.getWidth(0) != target.width || depth.getHeight(0) != target.height) {
                lastFailure = "Attachment dimensions do not match the active target";
                return null;
            }
            lastFailure = null;
            return target;
        } catch (RuntimeException error) {
            lastFailure = "Target validation failed: " + error.getMessage();
            return null;
        }
    }

    static RenderTarget validatedWorldTarget() {
        return validatedMainTarget();
    }

    /**
     * One mesh can yield two requests, glow first and then VFX emission, kept in frame command
     * order. Glow needs both values positive; a zero amount or a zero secondary would give zero
     * blur passes or zero composites. Non-mesh commands are skipped.
     */
    private static List<BloomRequest> bloomRequests(WorldRenderFrame frame) {
        List<BloomRequest> requests = new ArrayList<>();
        for (WorldDrawCommand command : frame.commands()) {
            if (!(command instanceof WorldDrawCommand.Mesh mesh)) continue;
            WorldEffectStack.Effect glow = mesh.effects().first(WorldEffectStack.Type.GLOW);
            if (glow != null && glow.amount() > 0.0f && glow.secondary() > 0.0f)
                requests.add(new BloomRequest(mesh, false));
            if (WorldVfxBackend.hasEmission(mesh)) requests.add(new BloomRequest(mesh, true));
        }
        return requests;
    }

    /**
     * Example: radius 0.04 rounds 0.4 to 0 and is raised to 1 pass; 0.5 gives 5 and is clamped to
     * 4. NaN, infinities and non-positive values give 0.
     */
    static int bloomBlurPasses(float radius) {
        return !Float.isFinite(radius) || radius <= 0.0f
            ? 0 : Math.max(1, Math.min(4, Math.round(radius * 10.0f)));
    }

    /**
     * Example: intensity 0.3 gives ceil(0.6) = 1; 2.2 gives ceil(4.4) = 5; 10 is clamped to 8.
     * Non-finite or non-positive values give 0.
     */
    static int bloomCompositePasses(float intensity) {
        return !Float.isFinite(intensity) || intensity <= 0.0f
            ? 0 : Math.max(1, Math.min(8, (int) Math.ceil(intensity * 2.0f)));
    }

    /**
     * Reuses the current targets only when the mask and every pyramid level match; otherwise
     * everything is dropped and reacquired together.
     */
    private static void ensureTargets(int width, int height) {
        if (emissiveMask != null && emissiveMask.width == width && emissiveMask.height == height
            && pyramidMatches(width, height)) return;
        releaseTargets();
        emissiveMask = WorldVfxBackend.acquireTransientTarget(width, height, true);
        for (int i = 0; i < bloomPing.length; i++) {
            // The divisor is 2, 4 and 8, so 1920x1080 gives 960x540, 480x270 and 240x135; Math.max
            // keeps tiny targets at least 1 pixel, for example width 3 gives 1, then 0 raised to
            // 1.
            int divisor = 2 << i;
            int levelWidth = Math.max(1, width / divisor);
            int levelHeight = Math.max(1, height / divisor);
            bloomPing[i] = WorldVfxBackend.acquireTransientTarget(levelWidth, levelHeight, false);
            bloomPong[i] = WorldVfxBackend.acquireTransientTarget(levelWidth, levelHeight, false);
        }
    }

    /**
     * Recomputes the same level sizes as ensureTargets; any null or mismatched ping or pong target
     * forces a full reacquire.
     */
    private static boolean pyramidMatches(int width, int height) {
        for (int i = 0; i < bloomPing.length; i++) {
            int divisor = 2 << i;
            int levelWidth = Math.max(1, width / divisor);
            int levelHeight = Math.max(1, height / divisor);
            if (bloomPing[i] == null || bloomPong[i] == null
                || bloomPing[i].width != levelWidth || bloomPing[i].height != levelHeight
                || bloomPong[i].width != levelWidth || bloomPong[i].height != levelHeight)
                return false;
        }
        return true;
    }

    private static void ensurePipelines() {
        // downsamplePipeline is assigned after both mask render types, so once it is non-null the
        // earlier assignments in this method have completed.
        if (downsamplePipeline != null) return;
        var screenQuad = Identifier.withDefaultNamespace("core/screenquad");
        // Depth-only pass: depth writes are on and the color target state is given no blend and 0.
        RenderPipeline maskDepthOnlyPipeline = RenderPipelines.register(RenderPipeline
            .builder()
            .withLocation(Renderlib.id("pipeline/world_bloom_mask_depth_only"))
            .withVertexShader(Renderlib.id("core/world_silhouette"))
            .withFragmentShader(Renderlib.id("core/world_bloom_mask"))
            .withUniform("DynamicTransforms", UniformType.UNIFORM_BUFFER)
            .withUniform("Projection", UniformType.UNIFORM_BUFFER)
            .withCull(false)
            .withColorTargetState(new ColorTargetState(Optional.empty(), 0))
            .withDepthStencilState(new DepthStencilState(CompareOp.LESS_THAN_OR_EQUAL, true))
            .withVertexFormat(DefaultVertexFormat.POSITION_COLOR, VertexFormat.Mode.TRIANGLES)
            .build());
        // Color pass: tests LESS_THAN_OR_EQUAL against the mesh depth just written, without
        // writing depth, so each pixel is colored by the mesh's nearest surface that survives the
        // occlusion test.
        RenderPipeline maskColorPipeline = RenderPipelines.register(RenderPipeline
            .builder()
            .withLocation(Renderlib.id("pipeline/world_bloom_mask_color"))
            .withVertexShader(Renderlib.id("core/world_silhouette"))
            .withFragmentShader(Renderlib.id("core/world_bloom_mask"))
            .withUniform("DynamicTransforms", UniformType.UNIFORM_BUFFER)
            .withUniform("Projection", UniformType.UNIFORM_BUFFER)
            .withCull(false)
            .withDepthStencilState(new DepthStencilState(CompareOp.LESS_THAN_OR_EQUAL, false))
            .withVertexFormat(DefaultVertexFormat.POSITION_COLOR, VertexFormat.Mode.TRIANGLES)
            .build());
        // The supplier reads emissiveMask at draw time, so the render types keep working after
        // ensureTargets replaces the mask.
        OutputTarget maskTarget = new OutputTarget("renderlib_emissive_mask",
            () -> emissiveMask);
        maskDepthOnlyType = RenderType.create("renderlib_world_bloom_mask_depth_only",
            RenderSetup.builder(maskDepthOnlyPipeline).setOutputTarget(maskTarget)
                .bufferSize(1536).createRenderSetup());
        maskColorType = RenderType.create("renderlib_world_bloom_mask_color",
            RenderSetup.builder(maskColorPipeline).setOutputTarget(maskTarget)
                .bufferSize(1536).createRenderSetup());
        // The post-processing pipelines all draw the screen quad and sample "InSampler"; only the
        // composite pipeline blends, and it blends additively.
        downsamplePipeline = RenderPipelines.register(RenderPipeline
            .builder(RenderPipelines.POST_PROCESSING_SNIPPET)
            .withLocation(Renderlib.id("pipeline/world_bloom_downsample"))
            .withVertexShader(screenQuad)
            .withFragmentShader(Renderlib.id("core/world_bloom_downsample"))
            .withSampler("InSampler").build());
        blurHorizontalPipeline = RenderPipelines.register(RenderPipeline
            .builder(RenderPipelines.POST_PROCESSING_SNIPPET)
            .withLocation(Renderlib.id("pipeline/world_bloom_blur_horizontal"))
            .withVertexShader(screenQuad)
            .withFragmentShader(Renderlib.id("core/world_bloom_blur_horizontal"))
            .withSampler("InSampler").build());
        blurVerticalPipeline = RenderPipelines.register(RenderPipeline
            .builder(RenderPipelines.POST_PROCESSING_SNIPPET)
            .withLocation(Renderlib.id("pipeline/world_bloom_blur_vertical"))
            .withVertexShader(screenQuad)
            .withFragmentShader(Renderlib.id("core/world_bloom_blur_vertical"))
            .withSampler("InSampler").build());
        compositePipeline = RenderPipelines.register(RenderPipeline
            .builder(RenderPipelines.POST_PROCESSING_SNIPPET)
            .withLocation(Renderlib.id("pipeline/world_bloom_composite"))
            .withVertexShader(screenQuad)
            .withFragmentShader(Renderlib.id("core/world_bloom_composite"))
            .withSampler("InSampler")
            .withColorTargetState(new ColorTargetState(BlendFunction.ADDITIVE))
            .build());
    }

    private static void clearMask() {
        GpuTextureView color = emissiveMask.getColorTextureView();
        GpuTextureView depth = emissiveMask.getDepthTextureView();
        if (color == null || depth == null || color.isClosed() || depth.isClosed())
            throw new IllegalStateException("Emissive mask attachment is absent or stale");
        // The render pass is opened only for its clear and is closed immediately without drawing.
        try (RenderPass ignored = RenderSystem.getDevice().createCommandEncoder().createRenderPass(
            () -> "Clear RenderLib emissive mask", color, OptionalInt.of(0),
            depth, OptionalDouble.empty())) { }
    }

    /**
     * The same geometry is drawn twice: first to lay down depth, then color against that depth.
     */
    private static void drawMask(WorldDrawCommand.Mesh command, WorldRenderFrame frame, RenderTarget main) {
        prepareMaskDepth(command, main);
        drawMaskCommand(command, frame, maskDepthOnlyType);
        drawMaskCommand(command, frame, maskColorType);
    }

    private static void prepareMaskDepth(
        WorldDrawCommand.Mesh command, RenderTarget main
    ) {
        // Opaque-depth meshes copy the scene depth so scene objects in front hide the mask;
        // see-through meshes get depth cleared to 1.0 so they draw over everything.
        if (command.material().depthMode() != WorldDepthMode.SEE_THROUGH) emissiveMask.copyDepthFrom(main);
        else clearMaskDepth();
    }

    /**
     * Expands the indexed mesh into a plain triangle list with one vertex per index, so the buffer
     * holds indexCount vertices, with at least one vertex of space.
     */
    private static void drawMaskCommand(
        WorldDrawCommand.Mesh meshCommand, WorldRenderFrame frame, RenderType renderType
    ) {
        var glow = meshCommand.effects().first(WorldEffectStack.Type.GLOW);
        var mesh = meshCommand.mesh();
        try (var bytes = ByteBufferBuilder.exactlySized(
            Math.max(1, mesh.indexCount()) * DefaultVertexFormat.POSITION_COLOR.getVertexSize())) {
            var vertices = new BufferBuilder(bytes, VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.POSITION_COLOR);
            var transform = meshCommand.transform();
            var scale = new Vector3f((float) transform.scale().x, (float) transform.scale().y,
                (float) transform.scale().z);
            // The camera position is subtracted in double precision before the cast to float,
            // which keeps precision for meshes far from the world origin.
            Vec3 relative = transform.translation().subtract(frame.cameraPosition());
            // The matrix is translation, then rotation, then scale, so each vertex is scaled
            // first, then rotated, then moved.
            var matrix = new Matrix4f().translation((float) relative.x,
                (float) relative.y, (float) relative.z)
                .rotate(transform.rotation()).scale(scale);
            // Opacity is material opacity times secondary capped at 1; for example opacity 0.8
            // with secondary 1.5 gives 0.8, and with 0.5 gives 0.4.
            int color = glow.color().withOpacity(
                meshCommand.material().opacity() * Math.min(1.0f, glow.secondary())).argb();
            for (int i = 0; i < mesh.indexCount(); i++) {
                int vertex = mesh.index(i);
                vertices.addVertex(matrix, mesh.x(vertex), mesh.y(vertex), mesh.z(vertex)).setColor(color);
            }
            MeshData data = vertices.buildOrThrow();
            renderType.draw(data);
        }
    }

    /**
     * Clears only depth, to 1.0, leaving the mask color untouched.
     */
    private static void clearMaskDepth() {
        GpuTextureView color = emissiveMask.getColorTextureView();
        GpuTextureView depth = emissiveMask.getDepthTextureView();
        if (color == null || depth == null || color.isClosed() || depth.isClosed())
            throw new IllegalStateException("Emissive mask attachment is absent or stale");
        try (RenderPass ignored = RenderSystem.getDevice().createCommandEncoder().createRenderPass(
            () -> "Clear RenderLib emissive mask depth", color,
            OptionalInt.empty(), depth, OptionalDouble.of(1.0))) { }
    }

    /**
     * Uses nearest filtering and clears the output to 0 before drawing.
     */
    private static void downsample(GpuTextureView input, RenderTarget output) {
        apply(downsamplePipeline, input, output, 0, FilterMode.NEAREST);
    }

    /**
     * Blur and composite passes sample with linear filtering.
     */
    private static void apply(
        RenderPipeline pipeline, GpuTextureView source, RenderTarget output, Integer clear
    ) { apply(pipeline, source, output, clear, FilterMode.LINEAR); }

    /**
     * Both attachments are checked before the pass opens, and any problem is thrown as
     * IllegalStateException, which endMain catches. A null clear keeps the output's contents. The
     * source is sampled clamp-to-edge, and a single three-vertex draw covers the output.
     */
    private static void apply(
        RenderPipeline pipeline, GpuTextureView source, RenderTarget output,
        Integer clear, FilterMode filter
    ) {
        if (source == null || source.isClosed())
            throw new IllegalStateException("Bloom input attachment is absent or stale");
        GpuTextureView color = output.getColorTextureView();
        if (color == null || color.isClosed())
            throw new IllegalStateException("Bloom output attachment is absent or stale");
        try (RenderPass pass = RenderSystem.getDevice().createCommandEncoder().createRenderPass(
            () -> "RenderLib " + pipeline.getLocation(), color,
            clear == null ? OptionalInt.empty() : OptionalInt.of(clear))) {
            pass.setPipeline(pipeline);
            pass.bindTexture("InSampler", source, RenderSystem.getSamplerCache().getClampToEdge(filter));
            pass.draw(0, 3);
        }
    }

    private static void releaseTargets() {
        // Only the references are dropped here, so the next ensureTargets acquires fresh targets.
        emissiveMask = null;
        for (int i = 0; i < bloomPing.length; i++) { bloomPing[i] = null; bloomPong[i] = null; }
    }

    /**
     * vfxEmission chooses the emission path: the VFX mask, 2 blur passes and 2 composite rounds
     * instead of values from the glow effect.
     */
    private record BloomRequest(WorldDrawCommand.Mesh command, boolean vfxEmission) { }
}
