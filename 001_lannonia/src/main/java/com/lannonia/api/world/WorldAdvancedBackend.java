/*
 * Draws a bloom glow for world mesh commands that carry a positive GLOW effect, once each world
 * frame has passed through every render phase hook. The phase hooks stamp the current frame id.
 * endMain then checks the configured capability, that all phases ran, and the main render target.
 * Only after that does it lazily build an emissive mask target, a three-level ping/pong pyramid
 * and the pipelines. Each emitter is drawn into the mask and composited additively onto the main
 * target, then downsampled, blurred level by level and composited again from every pyramid level.
 * All state is static and shared, and a runtime failure clears bloomAvailable, records a message
 * and frees the targets.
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
     * Frame id stamped by each phase hook. endMain compares all four with the current id, so bloom
     * runs only when every hook fired in the same frame; they start at -1.
     */
    private static long solidFrame = -1L;
    private static long decalFrame = -1L;
    private static long translucentFrame = -1L;
    private static long endFrame = -1L;
    /**
     * Message from the last validation or pass. It is null after success, when bloom is not
     * configured, or when there is nothing to glow.
     */
    private static String lastFailure = "Direct targets have not been validated";
    /**
     * Set by the first endMain and cleared by shutdown. Until it is set, bloomAvailable() reports
     * true whatever the flag below holds.
     */
    private static boolean validationAttempted;
    private static boolean bloomAvailable;

    /**
     * Full-resolution target with a depth attachment, reused for one emitter at a time. It is
     * cleared, masked and composited before the next emitter is drawn.
     */
    private static TextureTarget emissiveMask;
    /**
     * Three levels at 1/2, 1/4 and 1/8 of the main size. Ping holds each level's result, and pong
     * is the scratch target the horizontal blur writes into.
     */
    private static final TextureTarget[] bloomPing = new TextureTarget[3];
    private static final TextureTarget[] bloomPong = new TextureTarget[3];
    /**
     * Render types built in ensurePipelines whose output target is the emissive mask.
     */
    private static RenderType maskDepthOnlyType, maskColorType;
    /**
     * downsamplePipeline doubles as the flag that ensurePipelines has already run.
     */
    private static RenderPipeline downsamplePipeline, blurHorizontalPipeline, blurVerticalPipeline, compositePipeline;

    private WorldAdvancedBackend() {
    }

    /**
     * The three hooks below only stamp the frame id; endMain uses those stamps to decide whether
     * bloom may run.
     */
    static void afterSolid(LevelRenderContext context) {
        solidFrame = WorldEngine.frameId();
    }

    static void beforeTranslucent(LevelRenderContext context) {
        decalFrame = WorldEngine.frameId();
    }

    static void afterTranslucent(LevelRenderContext context) {
        translucentFrame = WorldEngine.frameId();
    }

    /**
     * The checks run in order: capability, phase completeness, target validation, then any
     * emitters. Each early exit releases the targets, so GPU memory is held only while some mesh
     * actually glows.
     */
    static void endMain(LevelRenderContext context) {
        long frame = WorldEngine.frameId();
        endFrame = frame;
        validationAttempted = true;

        // Bloom not being configured is not a failure, so lastFailure is cleared rather than set.
        if (!WorldEngine.configuredCompatibility().supports(WorldRenderCapability.BLOOM)) {
            bloomAvailable = false;
            lastFailure = null;
            releaseTargets();
            return;
        }
        // endFrame was just set to this frame, so this effectively checks the solid, decal and
        // translucent hooks.
        if (!phasesComplete(frame)) {
            bloomAvailable = false;
            lastFailure = "Bloom skipped because one or more required world render phases were missed";
            releaseTargets();
            return;
        }

        // validatedMainTarget writes its own lastFailure message when it returns null.
        RenderTarget target = validatedMainTarget();
        if (target == null) {
            bloomAvailable = false;
            releaseTargets();
            return;
        }
        // Bloom counts as available once the target validates, even if no command glows this
        // frame.
        bloomAvailable = true;
        List<WorldDrawCommand.Mesh> glowing = glowRequests(WorldEngine.currentFrame());
        // With no emitters the targets are freed, so the next glowing frame allocates them again.
        if (glowing.isEmpty()) {
            lastFailure = null;
            releaseTargets();
            return;
        }

        // ensureTargets reuses the targets while the main target size is unchanged. Any
        // RuntimeException from allocation, pipeline setup or drawing lands in the catch below.
        try {
            ensureTargets(target.width, target.height);
            ensurePipelines();
            for (WorldDrawCommand.Mesh command : glowing) {
                renderBloomEmitter(command, WorldEngine.currentFrame(), target);
            }
            lastFailure = null;
        } catch (RuntimeException error) {
            bloomAvailable = false;
            lastFailure = "Bloom pass failed closed: " + error.getClass().getSimpleName() + ": " + error.getMessage();
            WorldEngine.reportBackendFailure(lastFailure);
            releaseTargets();
        }
    }

    /**
     * glow is non-null here because glowRequests kept only meshes with a GLOW effect. Blur count
     * comes from amount and composite count from secondary. For example, amount 0.25 gives
     * round(2.5) = 3 blur passes and secondary 1.5 gives ceil(3.0) = 3 composites, so each pyramid
     * level is added three times.
     */
    private static void renderBloomEmitter(
            WorldDrawCommand.Mesh command,
            WorldRenderFrame frame,
            RenderTarget target
    ) {
        WorldEffectStack.Effect glow = command.effects().first(WorldEffectStack.Type.GLOW);
        clearMask();
        drawMask(command, frame, target);
        // A null clear colour keeps the main target's contents, so the sharp mask is blended
        // additively on top of the scene.
        apply(compositePipeline, emissiveMask.getColorTextureView(), target, null);
        // The first level is taken from the full mask with nearest filtering and a clear to 0.
        downsample(emissiveMask.getColorTextureView(), bloomPing[0]);
        int blurPasses = bloomBlurPasses(glow.amount());
        for (int level = 0; level < bloomPing.length; level++) {
            // Each deeper level is downsampled from the already blurred previous level, so the
            // blur widens with depth.
            if (level > 0) downsample(bloomPing[level - 1].getColorTextureView(), bloomPing[level]);
            for (int pass = 0; pass < blurPasses; pass++) {
                // Horizontal into pong, then vertical back into ping, so each level's result
                // always ends up in ping.
                apply(blurHorizontalPipeline, bloomPing[level].getColorTextureView(), bloomPong[level], 0);
                apply(blurVerticalPipeline, bloomPong[level].getColorTextureView(), bloomPing[level], 0);
            }
        }
        int composites = bloomCompositePasses(glow.secondary());
        for (int pass = 0; pass < composites; pass++) {
            for (TextureTarget level : bloomPing) {
                apply(compositePipeline, level.getColorTextureView(), target, null);
            }
        }
    }

    /**
     * True only when all four hooks were stamped with the given frame id.
     */
    static boolean phasesComplete(long frame) {
        return solidFrame == frame && decalFrame == frame && translucentFrame == frame && endFrame == frame;
    }

    static String lastFailure() {
        return lastFailure;
    }

    /**
     * Reports true before any endMain has run, then the result of the latest endMain.
     */
    static boolean bloomAvailable() {
        return !validationAttempted || bloomAvailable;
    }

    /**
     * Also updates lastFailure, so a false result can be explained through lastFailure().
     */
    static boolean validate() {
        RenderTarget target = validatedMainTarget();
        return target != null;
    }

    /**
     * GPU targets are released only on the render thread, but the flags are reset either way.
     * After this, bloomAvailable() reports true again until the next endMain. Pipelines and render
     * types are kept.
     */
    static void shutdown() {
        if (RenderSystem.isOnRenderThread()) releaseTargets();
        bloomAvailable = false;
        validationAttempted = false;
        lastFailure = "Direct targets have not been validated";
    }

    /**
     * Each failing check sets its own message and returns null, and any RuntimeException from
     * these calls also becomes null. Calling this off the render thread always fails.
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
            var color = target.getColorTextureView();
            var depth = target.getDepthTextureView();
            if (color == null || depth == null || color.isClosed() || depth.isClosed()) {
                lastFailure = "Color/depth attachment is absent or stale";
                return null;
            }
            // Level 0 of both attachments must match the target's reported size.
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

    /**
     * Only Mesh commands are kept, in frame order, and only those whose first GLOW effect has
     * positive amount and secondary. A NaN amount passes this filter, but bloomBlurPasses then
     * returns 0 blur passes for it.
     */
    private static List<WorldDrawCommand.Mesh> glowRequests(WorldRenderFrame frame) {
        List<WorldDrawCommand.Mesh> requests = new ArrayList<>();
        for (WorldDrawCommand command : frame.commands()) {
            if (!(command instanceof WorldDrawCommand.Mesh mesh)) continue;
            var glow = mesh.effects().first(WorldEffectStack.Type.GLOW);
            if (glow == null || glow.amount() <= 0f || glow.secondary() <= 0f) continue;
            requests.add(mesh);
        }
        return requests;
    }

    /**
     * The radius is scaled by 10, rounded and clamped to 1..4. For example, 0.04 gives round(0.4)
     * = 0, clamped to 1; 0.25 gives 3; 1.0 gives 10, clamped to 4. A non-finite or non-positive
     * radius gives 0.
     */
    static int bloomBlurPasses(float radius) {
        return !Float.isFinite(radius) || radius <= 0f
                ? 0
                : Math.max(1, Math.min(4, Math.round(radius * 10f)));
    }

    /**
     * Intensity is doubled, rounded up and clamped to 1..8. For example, 0.3 gives ceil(0.6) = 1,
     * 1.5 gives 3 and 10 gives 8. A non-finite or non-positive intensity gives 0.
     */
    static int bloomCompositePasses(float intensity) {
        return !Float.isFinite(intensity) || intensity <= 0f
                ? 0
                : Math.max(1, Math.min(8, (int) Math.ceil(intensity * 2f)));
    }

    /**
     * The targets are kept when the mask and every pyramid level already match the sizes;
     * otherwise all of them are freed and rebuilt. The mask gets depth because drawMask copies or
     * clears depth into it, while the pyramid is colour only. For 1920x5 the levels are 960x2,
     * 480x1 and 240x1, since 5/8 = 0 is raised to 1.
     */
    private static void ensureTargets(int width, int height) {
        if (emissiveMask != null
                && emissiveMask.width == width
                && emissiveMask.height == height
                && pyramidMatches(width, height)) {
            return;
        }
        releaseTargets();
        emissiveMask = new TextureTarget("RenderLib Emissive Mask", width, height, true);
        for (int index = 0; index < bloomPing.length; index++) {
            // 2 << index gives divisors 2, 4 and 8, and the same formula must stay in step with
            // pyramidMatches.
            int scale = 2 << index;
            int levelWidth = Math.max(1, width / scale);
            int levelHeight = Math.max(1, height / scale);
            bloomPing[index] = new TextureTarget("RenderLib Bloom Ping " + scale, levelWidth, levelHeight, false);
            bloomPong[index] = new TextureTarget("RenderLib Bloom Pong " + scale, levelWidth, levelHeight, false);
        }
    }

    /**
     * Recomputes the level sizes exactly as ensureTargets does. A null or wrongly sized ping or
     * pong at any level forces a rebuild.
     */
    private static boolean pyramidMatches(int width, int height) {
        for (int index = 0; index < bloomPing.length; index++) {
            int scale = 2 << index;
            int levelWidth = Math.max(1, width / scale);
            int levelHeight = Math.max(1, height / scale);
            if (bloomPing[index] == null || bloomPong[index] == null
                    || bloomPing[index].width != levelWidth || bloomPing[index].height != levelHeight
                    || bloomPong[index].width != levelWidth || bloomPong[index].height != levelHeight) {
                return false;
            }
        }
        return true;
    }

    /**
     * Everything is created on the first call only; later calls return at once.
     */
    private static void ensurePipelines() {
        if (downsamplePipeline != null) return;
        Identifier screenQuad = Identifier.withDefaultNamespace("core/screenquad");

        // The depth-only pipeline writes no colour (write mask 0) but does write depth, laying
        // down the mesh's nearest depth. The colour pipeline then tests against that depth with
        // writes off, so only fragments at that nearest surface reach the mask.
        RenderPipeline maskDepthOnly = RenderPipelines.register(
                RenderPipeline.builder()
                        .withLocation(Renderlib.id("pipeline/world_bloom_mask_depth_only"))
                        .withVertexShader(Renderlib.id("core/world_silhouette"))
                        .withFragmentShader(Renderlib.id("core/world_bloom_mask"))
                        .withUniform("DynamicTransforms", UniformType.UNIFORM_BUFFER)
                        .withUniform("Projection", UniformType.UNIFORM_BUFFER)
                        .withCull(false)
                        .withColorTargetState(new ColorTargetState(Optional.empty(), 0))
                        .withDepthStencilState(new DepthStencilState(CompareOp.LESS_THAN_OR_EQUAL, true))
                        .withVertexFormat(DefaultVertexFormat.POSITION_COLOR, VertexFormat.Mode.TRIANGLES)
                        .build()
        );
        RenderPipeline maskColor = RenderPipelines.register(
                RenderPipeline.builder()
                        .withLocation(Renderlib.id("pipeline/world_bloom_mask_color"))
                        .withVertexShader(Renderlib.id("core/world_silhouette"))
                        .withFragmentShader(Renderlib.id("core/world_bloom_mask"))
                        .withUniform("DynamicTransforms", UniformType.UNIFORM_BUFFER)
                        .withUniform("Projection", UniformType.UNIFORM_BUFFER)
                        .withCull(false)
                        .withDepthStencilState(new DepthStencilState(CompareOp.LESS_THAN_OR_EQUAL, false))
                        .withVertexFormat(DefaultVertexFormat.POSITION_COLOR, VertexFormat.Mode.TRIANGLES)
                        .build()
        );
        // The supplier reads emissiveMask at draw time, so the render types follow targets
        // reallocated by ensureTargets.
        OutputTarget target = new OutputTarget("renderlib_emissive_mask", () -> emissiveMask);
        maskDepthOnlyType = RenderType.create(
                "renderlib_world_bloom_mask_depth_only",
                RenderSetup.builder(maskDepthOnly).setOutputTarget(target).bufferSize(1536).createRenderSetup()
        );
        maskColorType = RenderType.create(
                "renderlib_world_bloom_mask_color",
                RenderSetup.builder(maskColor).setOutputTarget(target).bufferSize(1536).createRenderSetup()
        );
        // The post-processing pipelines use the screen-quad vertex shader and are drawn with three
        // vertices and no vertex buffer. They read their input through the InSampler binding set
        // in apply.
        downsamplePipeline = RenderPipelines.register(
                RenderPipeline.builder(RenderPipelines.POST_PROCESSING_SNIPPET)
                        .withLocation(Renderlib.id("pipeline/world_bloom_downsample"))
                        .withVertexShader(screenQuad)
                        .withFragmentShader(Renderlib.id("core/world_bloom_downsample"))
                        .withSampler("InSampler")
                        .build()
        );
        blurHorizontalPipeline = RenderPipelines.register(
                RenderPipeline.builder(RenderPipelines.POST_PROCESSING_SNIPPET)
                        .withLocation(Renderlib.id("pipeline/world_bloom_blur_horizontal"))
                        .withVertexShader(screenQuad)
                        .withFragmentShader(Renderlib.id("core/world_bloom_blur_horizontal"))
                        .withSampler("InSampler")
                        .build()
        );
        blurVerticalPipeline = RenderPipelines.register(
                RenderPipeline.builder(RenderPipelines.POST_PROCESSING_SNIPPET)
                        .withLocation(Renderlib.id("pipeline/world_bloom_blur_vertical"))
                        .withVertexShader(screenQuad)
                        .withFragmentShader(Renderlib.id("core/world_bloom_blur_vertical"))
                        .withSampler("InSampler")
                        .build()
        );
        // Additive blending lets repeated composites and all three pyramid levels accumulate on
        // the target.
        compositePipeline = RenderPipelines.register(
                RenderPipeline.builder(RenderPipelines.POST_PROCESSING_SNIPPET)
                        .withLocation(Renderlib.id("pipeline/world_bloom_composite"))
                        .withVertexShader(screenQuad)
                        .withFragmentShader(Renderlib.id("core/world_bloom_composite"))
                        .withSampler("InSampler")
                        .withColorTargetState(new ColorTargetState(BlendFunction.ADDITIVE))
                        .build()
        );
    }

    /**
     * Clears only colour, to 0. Depth is set afterwards by drawMask, either copied from the scene
     * or cleared to 1. The pass is opened and closed at once so that only the clear takes effect.
     */
    private static void clearMask() {
        GpuTextureView color = emissiveMask.getColorTextureView();
        GpuTextureView depth = emissiveMask.getDepthTextureView();
        if (color == null || depth == null || color.isClosed() || depth.isClosed()) {
            throw new IllegalStateException("Emissive mask attachment is absent or stale");
        }
        RenderPass pass = RenderSystem.getDevice().createCommandEncoder()
                .createRenderPass(() -> "Clear RenderLib emissive mask", color, OptionalInt.of(0), depth, OptionalDouble.empty());
        if (pass != null) pass.close();
    }

    /**
     * For any depth mode other than SEE_THROUGH, the scene depth is copied so world geometry hides
     * the glow. SEE_THROUGH clears depth to 1 instead, so the glow shows through walls. The
     * depth-only draw must come before the colour draw.
     */
    private static void drawMask(
            WorldDrawCommand.Mesh command,
            WorldRenderFrame frame,
            RenderTarget target
    ) {
        if (command.material().depthMode() != WorldDepthMode.SEE_THROUGH) {
            emissiveMask.copyDepthFrom(target);
        } else {
            clearMaskDepth();
        }
        drawMaskCommand(command, frame, maskDepthOnlyType);
        drawMaskCommand(command, frame, maskColorType);
    }

    /**
     * The mesh is expanded into a plain triangle list, one vertex per index, so capacity is index
     * count times vertex size, with a minimum of 1. The vertex colour is the glow colour with
     * opacity set to material opacity times secondary capped at 1. For example, opacity 0.8 and
     * secondary 1.5 give 0.8.
     */
    private static void drawMaskCommand(
            WorldDrawCommand.Mesh meshCommand,
            WorldRenderFrame frame,
            RenderType renderType
    ) {
        var glow = meshCommand.effects().first(WorldEffectStack.Type.GLOW);
        WorldMesh mesh = meshCommand.mesh();
        int capacity = Math.max(1, mesh.indexCount()) * DefaultVertexFormat.POSITION_COLOR.getVertexSize();
        // The byte buffer is closed once the draw call returns.
        try (ByteBufferBuilder bytes = ByteBufferBuilder.exactlySized(capacity)) {
            BufferBuilder vertices = new BufferBuilder(
                    bytes,
                    VertexFormat.Mode.TRIANGLES,
                    DefaultVertexFormat.POSITION_COLOR
            );
            WorldTransform transform = meshCommand.transform();
            Vector3f scale = new Vector3f(
                    (float) transform.scale().x,
                    (float) transform.scale().y,
                    (float) transform.scale().z
            );
            // The model matrix translates relative to the camera position, then rotates, then
            // scales.
            Vec3 relative = transform.translation().subtract(frame.cameraPosition());
            Matrix4f matrix = new Matrix4f()
                    .translation((float) relative.x, (float) relative.y, (float) relative.z)
                    .rotate(transform.rotation())
                    .scale(scale);
            int color = glow.color().withOpacity(
                    meshCommand.material().opacity() * Math.min(1f, glow.secondary())
            ).argb();
            for (int index = 0; index < mesh.indexCount(); index++) {
                int vertex = mesh.index(index);
                vertices.addVertex(matrix, mesh.x(vertex), mesh.y(vertex), mesh.z(vertex))
                        .setColor(color);
            }
            // A mesh with no indices produces no vertices, and buildOrThrow then throws; endMain's
            // catch turns this into a recorded failure.
            MeshData data = vertices.buildOrThrow();
            renderType.draw(data);
        }
    }

    /**
     * Clears depth to 1 and leaves colour untouched, so every mask fragment passes the first depth
     * test.
     */
    private static void clearMaskDepth() {
        GpuTextureView color = emissiveMask.getColorTextureView();
        GpuTextureView depth = emissiveMask.getDepthTextureView();
        if (color == null || depth == null || color.isClosed() || depth.isClosed()) {
            throw new IllegalStateException("Emissive mask attachment is absent or stale");
        }
        RenderPass pass = RenderSystem.getDevice().createCommandEncoder()
                .createRenderPass(
                        () -> "Clear RenderLib emissive mask depth",
                        color,
                        OptionalInt.empty(),
                        depth,
                        OptionalDouble.of(1D)
                );
        if (pass != null) pass.close();
    }

    /**
     * Downsampling clears the destination to 0 and samples with nearest filtering.
     */
    private static void downsample(GpuTextureView source, RenderTarget destination) {
        apply(downsamplePipeline, source, destination, 0, FilterMode.NEAREST);
    }

    /**
     * Callers that don't give a filter get linear sampling with clamp-to-edge.
     */
    private static void apply(
            RenderPipeline pipeline,
            GpuTextureView source,
            RenderTarget destination,
            Integer clearColor
    ) {
        apply(pipeline, source, destination, clearColor, FilterMode.LINEAR);
    }

    /**
     * Both views are checked first so a closed texture throws here instead of inside the pass. A
     * null clear colour keeps the destination's contents; otherwise the destination is cleared to
     * that value. A single three-vertex draw covers the whole target.
     */
    private static void apply(
            RenderPipeline pipeline,
            GpuTextureView source,
            RenderTarget destination,
            Integer clearColor,
            FilterMode filterMode
    ) {
        if (source == null || source.isClosed()) {
            throw new IllegalStateException("Bloom input attachment is absent or stale");
        }
        GpuTextureView output = destination.getColorTextureView();
        if (output == null || output.isClosed()) {
            throw new IllegalStateException("Bloom output attachment is absent or stale");
        }
        try (RenderPass pass = RenderSystem.getDevice().createCommandEncoder()
                .createRenderPass(
                        () -> "RenderLib " + pipeline.getLocation(),
                        output,
                        clearColor == null ? OptionalInt.empty() : OptionalInt.of(clearColor)
                )) {
            pass.setPipeline(pipeline);
            pass.bindTexture(
                    "InSampler",
                    source,
                    RenderSystem.getSamplerCache().getClampToEdge(filterMode)
            );
            pass.draw(0, 3);
        }
    }

    /**
     * Each target is destroyed and its slot nulled, so the next ensureTargets rebuilds everything.
     * Null slots are skipped, so the method can run when nothing is allocated.
     */
    private static void releaseTargets() {
        if (emissiveMask != null) {
            emissiveMask.destroyBuffers();
            emissiveMask = null;
        }
        for (int index = 0; index < bloomPing.length; index++) {
            if (bloomPing[index] != null) {
                bloomPing[index].destroyBuffers();
                bloomPing[index] = null;
            }
            if (bloomPong[index] != null) {
                bloomPong[index].destroyBuffers();
                bloomPong[index] = null;
            }
        }
    }
}
