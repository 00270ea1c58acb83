/*
 * Stamps each world render phase with the current frame id and, at the end of the main pass, draws
 * VFX and then applies a bloom post-process to the main render target. The hooks afterSolid,
 * beforeTranslucent, afterTranslucent and endMain each record the frame; endMain blooms only when
 * all four stamps match, the configured compatibility supports bloom and the main target passes
 * validation. Requests come from meshes with positive glow or VFX emission and are grouped into
 * batches. Each batch is drawn into an emissive mask, downsampled into a three-level ping/pong
 * pyramid, blurred and added back onto the main target. The mask, pyramid and pipelines are static
 * state; the targets are leased and released whenever bloom is skipped or fails.
 */
package com.lannonia.api.world;

import com.mojang.blaze3d.pipeline.BlendFunction;
import com.mojang.blaze3d.pipeline.ColorTargetState;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.systems.RenderPass;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.FilterMode;
import com.mojang.blaze3d.textures.GpuTextureView;
import com.lannonia.Renderlib;

import java.util.OptionalDouble;
import java.util.OptionalInt;

import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderContext;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.state.GameRenderState;
import net.minecraft.client.renderer.state.level.CameraEntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.world.effect.MobEffects;

final class WorldAdvancedBackend {
    /**
     * Frame ids stamped by the phase hooks; -1 means never stamped, and phasesComplete compares
     * all four against one frame.
     */
    private static long solidFrame = -1L;
    private static long decalFrame = -1L;
    private static long translucentFrame = -1L;
    private static long endFrame = -1L;
    /**
     * Readable reason for the last skipped or failed validation or bloom pass; it is null after a
     * successful pass or when bloom is simply not configured, and shutdown restores this initial
     * text.
     */
    private static String lastFailure = "Direct targets have not been validated";
    /**
     * While this is false, bloomAvailable() reports true even though no validation has run yet.
     */
    private static boolean validationAttempted;
    private static boolean bloomAvailable;

    /**
     * Full-size mask with a depth attachment; glow and emission shapes are drawn here before
     * blurring.
     */
    private static TextureTarget emissiveMask;
    /**
     * Level i is sized width / 2^(i+1), so a 1920x1080 target gives 960x540, 480x270 and 240x135;
     * each blur step writes ping to pong and pong back to ping, so the result always ends in ping.
     */
    private static final TextureTarget[] bloomPing = new TextureTarget[3];
    private static final TextureTarget[] bloomPong = new TextureTarget[3];
    /**
     * Every target handed out by acquireTarget is recorded here so that releaseTargets can close
     * them all.
     */
    private static final java.util.List<WorldFrameTargetPool.Lease<TextureTarget>> targetLeases =
            new java.util.ArrayList<>();
    /**
     * Registered lazily on the first bloom pass; ensurePipelines treats a non-null
     * downsamplePipeline as meaning all four exist.
     */
    private static RenderPipeline downsamplePipeline;
    private static RenderPipeline blurHorizontalPipeline;
    private static RenderPipeline blurVerticalPipeline;
    private static RenderPipeline compositePipeline;

    private WorldAdvancedBackend() {
    }

    static void afterSolid(LevelRenderContext context) {
        solidFrame = WorldEngine.frameId();
        WorldVfxBackend.beginFrame(solidFrame);
    }

    static void beforeTranslucent(LevelRenderContext context) {
        decalFrame = WorldEngine.frameId();
    }

    static void afterTranslucent(LevelRenderContext context) {
        translucentFrame = WorldEngine.frameId();
    }

    /**
     * VFX is drawn first, with false and then true, and bloom follows; the finally block records
     * bloom time and publishes VFX state on every path, including each early return.
     */
    static void endMain(LevelRenderContext context) {
        long frame = WorldEngine.frameId();
        endFrame = frame;
        WorldVfxBackend.render(false);
        WorldVfxBackend.render(true);
        long started = System.nanoTime();
        try {
            validationAttempted = true;
            // Bloom turned off in the configuration is not treated as a failure, so lastFailure is
            // cleared rather than set.
            if (!WorldEngine.configuredCompatibility().supports(WorldRenderCapability.BLOOM)) {
                bloomAvailable = false;
                lastFailure = null;
                releaseTargets();
                return;
            }
            // endFrame was just stamped, so this in effect checks that the solid, decal and
            // translucent hooks also ran for this frame.
            if (!phasesComplete(frame)) {
                bloomAvailable = false;
                lastFailure = "Bloom skipped because one or more required world render phases were missed";
                releaseTargets();
                return;
            }
            // validatedMainTarget writes its own reason into lastFailure when it returns null.
            RenderTarget main = validatedMainTarget();
            if (main == null) {
                bloomAvailable = false;
                releaseTargets();
                return;
            }
            // Bloom counts as available once the target is valid, even when this frame has nothing
            // to bloom.
            bloomAvailable = true;
            java.util.List<BloomRequest> requests = bloomRequests(WorldEngine.currentFrame());
            if (requests.isEmpty()) {
                lastFailure = null;
                releaseTargets();
                return;
            }
            // Any runtime exception during GPU work turns bloom off, is reported and drops the
            // targets, so the next frame starts by acquiring fresh ones.
            try {
                ensureTargets(main.width, main.height);
                ensurePipelines();
                for (java.util.List<BloomRequest> batch :
                        bloomBatches(requests, WorldEngine.currentFrame(), main)) {
                    renderBloomBatch(batch, WorldEngine.currentFrame(), main);
                }
                lastFailure = null;
            } catch (RuntimeException error) {
                bloomAvailable = false;
                lastFailure = "Bloom pass failed closed: " + error.getClass().getSimpleName()
                        + ": " + error.getMessage();
                WorldEngine.reportBackendFailure(lastFailure);
                releaseTargets();
            }
        } finally {
            WorldVfxRuntime.bloomTime(System.nanoTime() - started);
            WorldVfxBackend.publish();
        }
    }

    /**
     * Every request in a batch shares one planner key, so the first request's blur, composite and
     * emission settings stand for the whole batch.
     */
    private static void renderBloomBatch(
            java.util.List<BloomRequest> batch, WorldRenderFrame frame, RenderTarget main) {
        BloomRequest first = batch.getFirst();
        WorldDrawCommand.Mesh command = first.command();
        WorldEffectStack.Effect glow = command.effects().first(WorldEffectStack.Type.GLOW);
        // Clears mask colour to 0 while leaving depth alone; depth is then set up per request by
        // prepareMaskDepth.
        clearMask();
        for (BloomRequest request : batch) {
            // Depth is refreshed before each request because a see-through material needs cleared
            // depth while the others need the main target's depth.
            prepareMaskDepth(request.command(), main);
            if (request.vfxEmission()) {
                WorldVfxBackend.renderEmissionMask(request.command(), frame, emissiveMask, main);
            } else {
                WorldVfxBackend.renderGlowMask(request.command(), frame, emissiveMask, main);
            }
        }
        // Generic glow also adds the sharp, unblurred mask to the main target once; VFX emission
        // adds only the blurred levels.
        if (!first.vfxEmission()) {
            apply(compositePipeline, emissiveMask.getColorTextureView(), main, null);
        }
        downsample(emissiveMask.getColorTextureView(), bloomPing[0]);
        // VFX emission keeps a fixed local blur independent of generic glow.
        int blurPasses = first.vfxEmission() ? 2 : bloomBlurPasses(glow.amount());
        // Each level after the first is downsampled from the previous level after it was blurred,
        // so blur widens as the pyramid shrinks.
        for (int index = 0; index < bloomPing.length; index++) {
            if (index > 0) {
                downsample(bloomPing[index - 1].getColorTextureView(), bloomPing[index]);
            }
            for (int pass = 0; pass < blurPasses; pass++) {
                apply(blurHorizontalPipeline, bloomPing[index].getColorTextureView(),
                        bloomPong[index], 0);
                apply(blurVerticalPipeline, bloomPong[index].getColorTextureView(),
                        bloomPing[index], 0);
            }
        }
        int compositePasses = first.vfxEmission() ? 2 : bloomCompositePasses(glow.secondary());
        // Every composite pass adds all three levels again through the additive pipeline, so
        // compositePasses scales the bloom brightness; with 3 passes the main target receives nine
        // additions.
        for (int pass = 0; pass < compositePasses; pass++) {
            for (TextureTarget level : bloomPing) {
                apply(compositePipeline, level.getColorTextureView(), main, null);
            }
        }
        WorldVfxRuntime.bloomBatch(batch.size());
    }

    /**
     * Turns each request into a planner item carrying its pass-count key and, when it can be
     * computed, its screen-space rectangle, and leaves the grouping itself to the planner.
     */
    private static java.util.List<java.util.List<BloomRequest>> bloomBatches(
            java.util.List<BloomRequest> requests, WorldRenderFrame frame, RenderTarget main) {
        Minecraft client = Minecraft.getInstance();
        GameRenderState state = client.gameRenderer.getGameRenderState();
        CameraRenderState camera = state.levelRenderState.cameraRenderState;
        CameraEntityRenderState entity = camera.entityRenderState;
        // Screen rectangles are computed only when none of the camera effects checked here (hurt
        // shake, dying, view bobbing, portal or nausea) are active, since those further distort
        // the view beyond the camera matrices used below.
        boolean exactProjection = entity.hurtTime <= 0.0F
                && !entity.isDeadOrDying
                && !(state.optionsRenderState.bobView && entity.isPlayer && entity.bob != 0.0F)
                && client.player != null
                && client.player.portalEffectIntensity <= 0.0F
                && client.player.oPortalEffectIntensity <= 0.0F
                && !client.player.hasEffect(MobEffects.NAUSEA);
        // Combines the projection and the view rotation; the bounds are projected relative to the
        // camera position, so no translation is needed here.
        org.joml.Matrix4f projection = new org.joml.Matrix4f(camera.projectionMatrix)
                .mul(camera.viewRotationMatrix);
        java.util.List<WorldBloomBatchPlanner.Item<BloomRequest>> items =
                new java.util.ArrayList<>(requests.size());
        for (BloomRequest request : requests) {
            WorldEffectStack.Effect glow = request.command().effects().first(WorldEffectStack.Type.GLOW);
            int blur = request.vfxEmission() ? 2 : bloomBlurPasses(glow.amount());
            int composite = request.vfxEmission() ? 2 : bloomCompositePasses(glow.secondary());
            WorldVfxMaterial vfx = request.command().material().vfx();
            // A VFX material whose maximum displacement is not finite cannot be bounded on screen,
            // so it gets no rectangle.
            WorldBloomBatchPlanner.Rect support = exactProjection
                    && (vfx == null || Double.isFinite(vfx.maximumDisplacement()))
                    ? WorldBloomBatchPlanner.projected(
                    request.command().bounds(), frame.cameraPosition(), projection,
                    main.width, main.height)
                    : null;
            if (support != null) {
                // The rectangle is widened by the spread that this many blur passes produce, so
                // the blurred halo stays inside it.
                support = support.inflate(WorldBloomBatchPlanner.supportRadius(blur));
            }
            // The key holds blur passes, composite passes and the emission flag, which are the
            // values renderBloomBatch takes from the first request alone.
            items.add(new WorldBloomBatchPlanner.Item<>(
                    request,
                    new WorldBloomBatchPlanner.Key(
                            blur, composite, request.vfxEmission()),
                    support));
        }
        return WorldBloomBatchPlanner.groups(items);
    }

    static boolean phasesComplete(long frame) {
        return solidFrame == frame
                && decalFrame == frame
                && translucentFrame == frame
                && endFrame == frame;
    }

    static String lastFailure() {
        return lastFailure;
    }

    /**
     * Reports true until endMain has attempted bloom at least once, then reflects the last
     * outcome.
     */
    static boolean bloomAvailable() {
        return !validationAttempted || bloomAvailable;
    }

    /**
     * Runs the full target check, so it also overwrites lastFailure.
     */
    static boolean validate() {
        return validatedMainTarget() != null;
    }

    /**
     * Leases are closed only on the render thread; called from another thread, the static targets
     * and leases are left as they are. The validation state is reset so bloomAvailable() reports
     * true again.
     */
    static void shutdown() {
        if (RenderSystem.isOnRenderThread()) {
            releaseTargets();
        }
        WorldVfxBackend.shutdown();
        bloomAvailable = false;
        validationAttempted = false;
        lastFailure = "Direct targets have not been validated";
    }

    /**
     * Checks thread, target size, attachment presence and freshness, then attachment size, in that
     * order; the first check that fails records its reason and yields null, and runtime exceptions
     * are turned into a null result as well.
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
            // Level-0 dimensions of both attachments must equal the target's own size; a mismatch
            // means the views belong to an older resize.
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
     * One mesh can yield two requests, one for glow and one for VFX emission; glow counts only
     * when both its amount and its secondary value are positive.
     */
    private static java.util.List<BloomRequest> bloomRequests(WorldRenderFrame frame) {
        java.util.List<BloomRequest> requests = new java.util.ArrayList<>();
        for (WorldDrawCommand command : frame.commands()) {
            if (command instanceof WorldDrawCommand.Mesh mesh) {
                WorldEffectStack.Effect glow = mesh.effects().first(WorldEffectStack.Type.GLOW);
                if (glow != null && glow.amount() > 0.0F && glow.secondary() > 0.0F) {
                    requests.add(new BloomRequest(mesh, false));
                }
                if (WorldVfxBackend.hasEmission(mesh)) {
                    requests.add(new BloomRequest(mesh, true));
                }
            }
        }
        return requests;
    }

    /**
     * Maps a glow radius to 1..4 blur passes: 0.25 gives round(2.5) = 3, 0.04 gives round(0.4) = 0
     * and is raised to 1, 1.0 gives 10 and is capped at 4; NaN, infinity or a radius of 0 or less
     * gives 0.
     */
    static int bloomBlurPasses(float radius) {
        return !Float.isFinite(radius) || radius <= 0.0F
                ? 0
                : Math.max(1, Math.min(4, Math.round(radius * 10.0F)));
    }

    /**
     * Maps intensity to 1..8 composite passes: 1.2 gives ceil(2.4) = 3, 10 gives 20 and is capped
     * at 8; NaN, infinity or an intensity of 0 or less gives 0.
     */
    static int bloomCompositePasses(float intensity) {
        return !Float.isFinite(intensity) || intensity <= 0.0F
                ? 0
                : Math.max(1, Math.min(8, (int) Math.ceil(intensity * 2.0F)));
    }

    /**
     * Keeps the current targets only when the mask and every pyramid level already match the new
     * size; otherwise everything is released and acquired again as one set.
     */
    private static void ensureTargets(int width, int height) {
        if (emissiveMask != null && emissiveMask.width == width && emissiveMask.height == height
                && pyramidMatches(width, height)) {
            return;
        }
        releaseTargets();
        emissiveMask = acquireTarget(width, height, true);
        for (int index = 0; index < bloomPing.length; index++) {
            int shift = index + 1;
            // The floor of 1 keeps very small targets valid: a width of 5 gives levels of 2, 1 and
            // 1.
            int levelWidth = Math.max(1, width / (1 << shift));
            int levelHeight = Math.max(1, height / (1 << shift));
            bloomPing[index] = acquireTarget(levelWidth, levelHeight, false);
            bloomPong[index] = acquireTarget(levelWidth, levelHeight, false);
        }
    }

    /**
     * Only the mask asks for depth, because prepareMaskDepth copies or clears depth there, while
     * the pyramid levels are colour-only.
     */
    private static TextureTarget acquireTarget(int width, int height, boolean depth) {
        WorldFrameTargetPool.Lease<TextureTarget> lease =
                WorldVfxBackend.acquireTransientTarget(width, height, depth);
        targetLeases.add(lease);
        return lease.target();
    }

    private static boolean pyramidMatches(int width, int height) {
        for (int index = 0; index < bloomPing.length; index++) {
            int levelWidth = Math.max(1, width / (1 << (index + 1)));
            int levelHeight = Math.max(1, height / (1 << (index + 1)));
            if (bloomPing[index] == null || bloomPong[index] == null
                    || bloomPing[index].width != levelWidth
                    || bloomPing[index].height != levelHeight
                    || bloomPong[index].width != levelWidth
                    || bloomPong[index].height != levelHeight) {
                return false;
            }
        }
        return true;
    }

    private static void ensurePipelines() {
        if (downsamplePipeline != null) {
            return;
        }
        Identifier vertex = Identifier.withDefaultNamespace("core/screenquad");
        downsamplePipeline = RenderPipelines.register(RenderPipeline.builder(
                        RenderPipelines.POST_PROCESSING_SNIPPET)
                .withLocation(Renderlib.id("pipeline/world_bloom_downsample"))
                .withVertexShader(vertex).withFragmentShader(Renderlib.id("core/world_bloom_downsample"))
                .withSampler("InSampler").build());
        blurHorizontalPipeline = RenderPipelines.register(RenderPipeline.builder(
                        RenderPipelines.POST_PROCESSING_SNIPPET)
                .withLocation(Renderlib.id("pipeline/world_bloom_blur_horizontal"))
                .withVertexShader(vertex).withFragmentShader(Renderlib.id("core/world_bloom_blur_horizontal"))
                .withSampler("InSampler").build());
        blurVerticalPipeline = RenderPipelines.register(RenderPipeline.builder(
                        RenderPipelines.POST_PROCESSING_SNIPPET)
                .withLocation(Renderlib.id("pipeline/world_bloom_blur_vertical"))
                .withVertexShader(vertex).withFragmentShader(Renderlib.id("core/world_bloom_blur_vertical"))
                .withSampler("InSampler").build());
        // The additive colour target state makes every composite draw add to what is already in
        // the output instead of replacing it.
        compositePipeline = RenderPipelines.register(RenderPipeline.builder(
                        RenderPipelines.POST_PROCESSING_SNIPPET)
                .withLocation(Renderlib.id("pipeline/world_bloom_composite"))
                .withVertexShader(vertex).withFragmentShader(Renderlib.id("core/world_bloom_composite"))
                .withSampler("InSampler")
                .withColorTargetState(new ColorTargetState(BlendFunction.ADDITIVE)).build());
    }

    private static void clearMask() {
        GpuTextureView color = emissiveMask.getColorTextureView();
        GpuTextureView depth = emissiveMask.getDepthTextureView();
        if (color == null || depth == null || color.isClosed() || depth.isClosed()) {
            throw new IllegalStateException("Emissive mask attachment is absent or stale");
        }
        // The pass is opened only for its clear, colour to 0 with depth untouched, and is closed
        // at once.
        RenderPass ignored = RenderSystem.getDevice().createCommandEncoder().createRenderPass(
                () -> "Clear RenderLib emissive mask", color, OptionalInt.of(0),
                depth, java.util.OptionalDouble.empty());
        if (ignored != null) {
            ignored.close();
        }
    }

    private static void prepareMaskDepth(WorldDrawCommand.Mesh command, RenderTarget main) {
        if (command.material().depthMode() != WorldDepthMode.SEE_THROUGH) {
            emissiveMask.copyDepthFrom(main);
            WorldVfxRuntime.bloomDepthCopy();
            return;
        }
        clearMaskDepth();
    }

    private static void clearMaskDepth() {
        GpuTextureView color = emissiveMask.getColorTextureView();
        GpuTextureView depth = emissiveMask.getDepthTextureView();
        if (color == null || depth == null || color.isClosed() || depth.isClosed()) {
            throw new IllegalStateException("Emissive mask attachment is absent or stale");
        }
        // Clears depth to 1.0 and leaves colour untouched, so no fragment in the mask is hidden by
        // depth.
        RenderPass ignored = RenderSystem.getDevice().createCommandEncoder().createRenderPass(
                () -> "Clear RenderLib emissive mask depth", color, OptionalInt.empty(),
                depth, OptionalDouble.of(1.0));
        if (ignored != null) {
            ignored.close();
        }
    }

    /**
     * Downsampling samples with NEAREST filtering and clears the output to 0 before drawing.
     */
    private static void downsample(GpuTextureView input, RenderTarget output) {
        apply(downsamplePipeline, input, output, 0, FilterMode.NEAREST);
    }

    /**
     * A null clear keeps the output's contents, which compositing onto the main target relies on;
     * 0 clears the output first.
     */
    private static void apply(RenderPipeline pipeline, GpuTextureView input, RenderTarget output, Integer clear) {
        apply(pipeline, input, output, clear, FilterMode.LINEAR);
    }

    private static void apply(
            RenderPipeline pipeline,
            GpuTextureView input,
            RenderTarget output,
            Integer clear,
            FilterMode filter) {
        if (input == null || input.isClosed()) {
            throw new IllegalStateException("Bloom input attachment is absent or stale");
        }
        GpuTextureView outputView = output.getColorTextureView();
        if (outputView == null || outputView.isClosed()) {
            throw new IllegalStateException("Bloom output attachment is absent or stale");
        }
        // Draws three vertices with the screen-quad vertex shader to cover the whole output,
        // sampling the input with clamp-to-edge.
        try (RenderPass pass = RenderSystem.getDevice().createCommandEncoder().createRenderPass(
                () -> "RenderLib " + pipeline.getLocation(), outputView,
                clear == null ? OptionalInt.empty() : OptionalInt.of(clear))) {
            pass.setPipeline(pipeline);
            pass.bindTexture("InSampler", input, RenderSystem.getSamplerCache().getClampToEdge(filter));
            pass.draw(0, 3);
            WorldVfxRuntime.bloomPass();
        }
    }

    /**
     * Closes every recorded lease, then nulls all target references, so the next ensureTargets
     * call has to acquire new ones.
     */
    static void releaseTargets() {
        for (WorldFrameTargetPool.Lease<TextureTarget> lease : targetLeases) {
            lease.close();
        }
        targetLeases.clear();
        emissiveMask = null;
        for (int index = 0; index < bloomPing.length; index++) {
            bloomPing[index] = null;
            bloomPong[index] = null;
        }
    }

    /**
     * vfxEmission selects the emission mask path and fixed 2/2 pass counts instead of the mesh's
     * glow settings.
     */
    private record BloomRequest(WorldDrawCommand.Mesh command, boolean vfxEmission) {
    }
}
