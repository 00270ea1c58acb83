/*
 * Draws meshes whose materials carry a VFX graph through one shared shader pipeline, and falls
 * back to the portable backend when a graph cannot run directly. Each frame starts with
 * beginFrame, which drops the previous frame's plans, snapshot and counters. plannedDraw then
 * compiles each mesh once per frame and picks its route, and render, the emission mask and the
 * glow mask paths all reuse that same decision. Direct draws pack three uniform blocks (compiled
 * program, material parameters, per-draw state) into direct byte buffers and submit an indexed
 * draw; adjacent opaque meshes are batched into one instanced draw when instancing is supported.
 * Graphs that read the scene sample a per-frame copy of the world color and depth target rather
 * than the live target, and publish reports the counters gathered since beginFrame.
 */
package com.lannonia.api.world;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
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
import com.mojang.blaze3d.textures.GpuSampler;
import com.mojang.blaze3d.textures.GpuTextureView;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.lannonia.Renderlib;
import com.lannonia.api.RenderColor;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalDouble;
import java.util.OptionalInt;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.client.renderer.texture.MissingTextureAtlasSprite;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;

/**
 * Executes compiled VFX mesh materials through a dedicated universal pipeline.
 * <p>
 * The backend owns transient color/depth targets, fixed-size uniform uploads,
 * and pass-scoped accounting for scene snapshots and mesh geometry.
 */
final class WorldVfxBackend {
    /**
     * Caps the parameter block at 64 slots of four floats, so parameterData always uploads 64 * 4
     * * 4 = 1024 bytes and a graph's parameters must fit in those 64 slots.
     */
    private static final int MAX_PARAMETERS = 64;
    /**
     * Size of the program block built by programData: a 32-byte header, then three regions of 2048
     * bytes (opcodes and inputs at 32, types at 2080, values at 4128), each holding 16 bytes per
     * instruction, so 128 instruction slots fit; 32 + 3 * 2048 = 6176.
     */
    private static final int PROGRAM_BYTES = 6176;
    /**
     * Size of one draw block: eleven four-float rows (11 * 16 = 176 bytes) followed by three 4x4
     * float matrices (3 * 64 = 192 bytes), giving 368; drawInstances relies on the first matrix
     * starting at byte 176.
     */
    private static final int DRAW_BYTES = 368;
    /**
     * Material whose graph is built with no additions under an internal id; the glow mask path
     * substitutes it for meshes that have no direct VFX program, so only their coverage is drawn.
     */
    private static final WorldVfxMaterial COVERAGE_MATERIAL = WorldVfxMaterial.builder(WorldVfxGraph.builder(
            Renderlib.id("vfx/internal/glow_coverage")).build()).build();
    /**
     * One reusable draw block per thread; drawData clears and refills it on every call, so a
     * returned buffer is only valid until the next drawData call on the same thread.
     */
    private static final ThreadLocal<ByteBuffer> DRAW_DATA =
            ThreadLocal.withInitial(() -> ByteBuffer.allocateDirect(DRAW_BYTES).order(ByteOrder.nativeOrder()));
    /**
     * GPU vertex and index buffers per mesh and paint, cleared on resource reload or on
     * render-thread shutdown.
     */
    private static final WorldVfxMeshCache MESHES = new WorldVfxMeshCache();
    /**
     * Pool of transient render targets, shared by the scene snapshot and acquireTransientTarget.
     */
    private static final WorldVfxTargetPool TARGETS = new WorldVfxTargetPool();
    private static final WorldVfxBufferCache BUFFERS = new WorldVfxBufferCache();
    private static final WorldVfxInstanceCache INSTANCES = new WorldVfxInstanceCache();
    /**
     * Compiles graphs through WorldVfxRuntime.compile and is given the registry's generation
     * supplier and each frame id; it is cleared on reload and shutdown.
     */
    private static final WorldVfxFrameCompiler COMPILATIONS = new WorldVfxFrameCompiler(
            WorldVfxRuntime.REGISTRY::generation, WorldVfxRuntime::compile);
    /**
     * One registered pipeline per distinct depth, blend, cull and emission-mode combination,
     * created on first use by pipeline and kept until shutdown.
     */
    private static final Map<PipelineKey, RenderPipeline> PIPELINES = new HashMap<>();
    /**
     * Per-frame copy of the world color and depth target, held through snapshotLease and stamped
     * with snapshotFrame; ensureSnapshot fills it and releaseSnapshot returns it.
     */
    private static TextureTarget snapshot;
    private static WorldFrameTargetPool.Lease<TextureTarget> snapshotLease;
    private static long snapshotFrame = -1L;
    /**
     * Route decisions for the current plannedFrame, keyed by object identity: the same command
     * instance gets one compile and one route decision per frame, however many paths ask, while an
     * equal but distinct command is planned separately.
     */
    private static final Map<WorldDrawCommand.Mesh, PlannedDraw> PLANS = new IdentityHashMap<>();
    private static long plannedFrame = -1L;
    /**
     * Compiled programs already added to the telemetry this frame, compared by identity.
     */
    private static final Set<WorldVfxCompiler.Compiled> SEEN =
            Collections.newSetFromMap(new IdentityHashMap<>());
    /**
     * Telemetry totals accumulated by recordCompiled and the render paths since beginFrame, and
     * read by publish.
     */
    private static int authoredNodes;
    private static int loweredOperations;
    private static int degradedNodes;
    private static long compilationNanos;
    private static long submissionNanos;
    /**
     * Coverage program compiled at most once per frame on the first glow-mask use; beginFrame and
     * resourceReload reset it.
     */
    private static WorldVfxCompiler.Compiled coverageProgram;

    private WorldVfxBackend() {}

    /** Clears pass-local reports and releases inputs from the previous frame. */
    static void beginFrame(long frameId) {
        // Starts the compiler's frame before any plan can be built, then drops plans from another
        // frame; plannedDraw repeats the same check for callers that arrive without beginFrame.
        COMPILATIONS.beginFrame(frameId);
        if (plannedFrame != frameId) {
            PLANS.clear();
            plannedFrame = frameId;
        }
        // Leases from the previous frame go back first, both the advanced backend's targets and
        // the scene snapshot, so a new snapshot is copied from this frame's world on first use.
        WorldAdvancedBackend.releaseTargets();
        releaseSnapshot();
        snapshot = null;
        snapshotFrame = -1L;
        // Pools and caches then advance to the new frame; the buffer and instance caches receive
        // the frame id.
        TARGETS.beginFrame();
        BUFFERS.beginFrame(frameId);
        INSTANCES.beginFrame(frameId);
        MESHES.beginFrame();
        SEEN.clear();
        // Resetting the counters here means publish reports only this frame's work.
        degradedNodes = loweredOperations = authoredNodes = 0;
        submissionNanos = compilationNanos = 0L;
        // Clearing the coverage program makes renderGlowMask compile it again through COMPILATIONS
        // for the new frame id.
        coverageProgram = null;
    }

    /** Renders the requested transparent/opaque phase without reading the live color target. */
    static void render(boolean translucentPhase) {
        // Timing covers the whole phase, including plan building and fallbacks, and is added to
        // submissionNanos at the end.
        long started = System.nanoTime();
        WorldRenderFrame frame = WorldEngine.currentFrame();
        // No work is done when no frame is active (id 0) or when the configured compatibility
        // lacks VFX graphs; in that second case plannedDraw routes every VFX mesh to the portable
        // path, and shouldSubmitPortableFallback reports true for them.
        if (frame.id() == 0L
                || !WorldEngine.configuredCompatibility().supports(WorldRenderCapability.VFX_GRAPHS))
            return;
        // Fetched once per phase; a null target is not checked here but inside the direct lambda,
        // so its failure goes through the route plan.
        RenderTarget main = WorldAdvancedBackend.validatedWorldTarget();
        List<WorldDrawCommand> commands = frame.commands();
        for (int index = 0; index < commands.size(); index++) {
            WorldDrawCommand command = commands.get(index);
            // Only mesh commands with a VFX material are handled; every other command is left to
            // other backends.
            if (!(command instanceof WorldDrawCommand.Mesh mesh)
                    || mesh.material().vfx() == null) continue;
            PlannedDraw plan = plannedDraw(mesh, frame.id());
            // Portable-routed meshes are submitted by their owner, and each direct mesh is drawn
            // only in the phase matching its planned translucency.
            if (plan.route().portable() || plan.translucent() != translucentPhase) continue;
            // Instancing is tried only in the opaque phase and only when the configuration
            // supports GPU instancing; translucent draws stay one per command.
            if (!translucentPhase && WorldEngine.configuredCompatibility()
                    .supports(WorldRenderCapability.GPU_INSTANCING)) {
                List<WorldDrawCommand.Mesh> batch = WorldVfxInstancing.adjacent(commands, index);
                // A batch is instanced only if it holds more than one mesh and every member has a
                // direct route; otherwise the current mesh is drawn alone below.
                if (batch.size() > 1 && batch.stream().allMatch(value ->
                        !plannedDraw(value, frame.id()).route().portable())) {
                    renderInstances(batch, frame, main);
                    // Skips the rest of the batch; with the loop's own increment, a batch of 3
                    // found at index 5 moves the next iteration to index 8.
                    index += batch.size() - 1;
                    continue;
                }
            }
            try {
                WorldVfxCompiler.Compiled compiled = plan.compiled();
                // A non-null result from execute is reported as this mesh having used its portable
                // fallback. The checks inside throw, so a missing target or snapshot surfaces
                // through execute like any other direct-draw failure.
                RuntimeException failure = plan.route().execute(() -> {
                    if (main == null)
                        throw new IllegalStateException("Validated world color/depth target is unavailable");
                    // Graphs with scene inputs need the frozen copy; a failed copy aborts the
                    // direct draw.
                    if (!compiled.sceneInputs().isEmpty() && !ensureSnapshot(main, frame.id()))
                        throw new IllegalStateException("Frozen VFX scene inputs are unavailable");
                    // Direct draws write straight into the world target in mode 0, the normal
                    // colored draw.
                    draw(mesh, frame, compiled, main, main, false);
                }, () -> WorldPortableBackend.drawFallback(mesh, frame));
                if (failure != null)
                    reportFallback(mesh, failure);
                // Counted even when the fallback ran, because the program was still compiled this
                // frame.
                recordCompiled(compiled);
            } catch (RuntimeException error) {
                // Exceptions escaping execute are reported as a failed portable recovery, and the
                // loop moves on to the next command.
                WorldEngine.reportBackendFailure("VFX portable recovery failed for "
                        + mesh.material().vfx().graph().id() + ": " + error.getMessage());
            }
        }
        // Accumulates rather than sets, so both phases and the mask paths add into one frame
        // total.
        submissionNanos += System.nanoTime() - started;
    }

    /**
     * Draws a batch of adjacent direct-routed meshes as one instanced draw, using the first mesh's
     * compiled program and material for all of them; render has already checked that every member
     * is direct.
     */
    private static void renderInstances(
            List<WorldDrawCommand.Mesh> commands, WorldRenderFrame frame, RenderTarget main) {
        WorldDrawCommand.Mesh first = commands.getFirst();
        WorldVfxCompiler.Compiled compiled = plannedDraw(first, frame.id()).compiled();
        // executeBatch receives every member's route; the fallback takes an index into commands,
        // letting the route plan redraw individual members through the portable backend. A failure
        // is reported once, under the first mesh's graph id.
        RuntimeException failure = WorldVfxRoutePlan.executeBatch(
                commands.stream().map(value -> plannedDraw(value, frame.id()).route()).toList(), () -> {
                    if (main == null)
                        throw new IllegalStateException("Validated instanced world color/depth target is unavailable");
                    if (!compiled.sceneInputs().isEmpty() && !ensureSnapshot(main, frame.id()))
                        throw new IllegalStateException("Frozen instanced VFX scene inputs are unavailable");
                    drawInstances(commands, frame, compiled, main);
                },
                index -> WorldPortableBackend.drawFallback(commands.get(index), frame));
        if (failure != null)
            reportFallback(first, failure);
        recordCompiled(compiled);
    }

    /** Publishes frame-local telemetry and VRAM into the runtime registry. */
    static void publish() {
        // The instance-cache size is pushed first, then the frame's counters, target and mesh
        // bytes, and mesh upload statistics under the engine's current frame id.
        WorldVfxRuntime.instanceCacheBytes(INSTANCES.bytes());
        WorldVfxRuntime.publish(WorldEngine.frameId(), authoredNodes, loweredOperations,
                degradedNodes, compilationNanos, TARGETS.bytes(), MESHES.bytes(), submissionNanos,
                MESHES.uploads(), MESHES.uploadedBytes());
    }

    static WorldFrameTargetPool.Lease<TextureTarget> acquireTransientTarget(int width, int height, boolean depth) {
        // Hands out a pooled target of the given size, with or without depth, from the same pool
        // the scene snapshot uses; callers release it by closing the lease, as releaseSnapshot
        // does.
        return TARGETS.acquire(width, height, depth);
    }

    /** Determines whether this mesh draw needs portable owner submission in the current frame. */
    static boolean shouldSubmitPortableFallback(WorldDrawCommand.Mesh mesh) {
        // Reads the same per-frame plan as render, so a mesh reported portable here is skipped by
        // the direct pass, and the reverse.
        return plannedDraw(mesh, WorldEngine.frameId()).route().portable();
    }

    private static PlannedDraw plannedDraw(WorldDrawCommand.Mesh mesh, long frameId) {
        // Plans are valid for one frame only; a new frame id empties the memo even if beginFrame
        // was not called.
        if (plannedFrame != frameId) {
            PLANS.clear();
            plannedFrame = frameId;
        }
        // The plan is built once per command instance per frame; errors inside are caught and
        // turned into portable plans, so computeIfAbsent always stores a value.
        return PLANS.computeIfAbsent(mesh, command -> {
            WorldVfxMaterial vfx = command.material().vfx();
            if (vfx == null || !WorldEngine.configuredCompatibility()
                    .supports(WorldRenderCapability.VFX_GRAPHS))
                return new PlannedDraw(null, WorldRenderOrder.translucent(
                        command.material(), command.effects()), new WorldVfxRoutePlan(true));
            try {
                // Front-face culling is rejected before compiling: the thrown exception is
                // reported below and the mesh becomes portable.
                if (command.material().cullMode() == WorldCullMode.FRONT)
                    throw new IllegalStateException("Front-face culling requires the portable route");
                // Compiles for this frame against the capability set the configuration supports.
                WorldVfxCompiler.Compiled compiled = COMPILATIONS.compile(
                        frameId, vfx.graph(), WorldEngine.configuredCompatibility().supportedCapabilities());
                return new PlannedDraw(compiled, WorldRenderOrder.translucent(
                        command.material(), command.effects()), new WorldVfxRoutePlan(false));
            } catch (RuntimeException error) {
                reportFallback(command, error);
                return new PlannedDraw(null, WorldRenderOrder.translucent(
                        command.material(), command.effects()), new WorldVfxRoutePlan(true));
            }
        });
    }

    private static void reportFallback(WorldDrawCommand.Mesh mesh, RuntimeException error) {
        // The message names the graph id and the exception class and message; callers pass only
        // meshes with a VFX material, since vfx() is dereferenced here.
        WorldEngine.reportBackendFailure("VFX graph " + mesh.material().vfx().graph().id()
                + " used its portable fallback: " + error.getClass().getSimpleName()
                + ": " + error.getMessage());
    }

    /** Reports whether this draw may produce non-zero emission for the mask. */
    static boolean hasEmission(WorldDrawCommand.Mesh mesh) {
        // Emission is possible only with a VFX material and bloom support.
        if (mesh.material().vfx() == null
                || !WorldEngine.configuredCompatibility().supports(WorldRenderCapability.BLOOM))
            return false;
        try {
            PlannedDraw plan = plannedDraw(mesh, WorldEngine.frameId());
            // Portable or failed direct routes produce no VFX emission from this backend.
            if (!plan.route().directSucceeded()) return false;
            WorldVfxCompiler.Compiled compiled = plan.compiled();
            // Looks up the instruction feeding the EMISSION output; any instruction that is not a
            // constant counts as possibly emitting.
            int output = compiled.outputs().get(WorldVfxGraph.Output.EMISSION);
            WorldVfxIrBuilder.Instruction instruction = compiled.instructions().get(output);
            if (instruction.opcode() != WorldVfxIrBuilder.OpCode.CONSTANT) return true;
            // A constant counts as zero only if every component is within 0.00001 of zero: (0, 0,
            // 0.000005) returns false, while (0, 0.2, 0) returns true.
            for (float component : instruction.literal().components())
                if (Math.abs(component) > 0.00001F) return true;
            return false;
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    /** Writes the same VFX graph into an enabled emission mask without cloning geometry. */
    static void renderEmissionMask(WorldDrawCommand.Mesh mesh, WorldRenderFrame frame,
            TextureTarget target, RenderTarget main) {
        long started = System.nanoTime();
        // Only a direct plan carries a compiled program; a portable mesh reaching here is an error
        // rather than a silent skip.
        WorldVfxCompiler.Compiled compiled = plannedDraw(mesh, frame.id()).compiled();
        if (compiled == null)
            throw new IllegalStateException("VFX emission has no validated frame plan");
        // Mode 1 draws into the caller's mask target, while main still supplies the viewport size
        // written to the draw block.
        draw(mesh, frame, compiled, target, main, true);
        submissionNanos += System.nanoTime() - started;
    }

    /** Draws only mask coverage for portable and VFX meshes through the universal pipeline. */
    static void renderGlowMask(WorldDrawCommand.Mesh mesh, WorldRenderFrame frame,
            TextureTarget target, RenderTarget main) {
        long started = System.nanoTime();
        // Starts as the original command and is replaced only on the coverage path.
        WorldDrawCommand.Mesh covered = mesh;
        // Meshes without a VFX material skip planning entirely and always take the coverage path.
        PlannedDraw plan = mesh.material().vfx() == null ? null
                : plannedDraw(mesh, frame.id());
        WorldVfxCompiler.Compiled compiled;
        if (plan != null && plan.route().directSucceeded()) {
            compiled = plan.compiled();
        } else {
            // Depth writes protect every covered pixel; neutral color and zero emission
            // leave the glow target black except where the submitted triangles drew.
            WorldMaterial material = portableCoverageMaterial(mesh.material());
            // Copies every field except the material, so transform, light, bounds and instance
            // data match the original draw.
            covered = new WorldDrawCommand.Mesh(mesh.mesh(), mesh.transform(), material,
                    mesh.effects(), mesh.packedLight(), mesh.bounds(), mesh.owner(),
                    mesh.pickId(), mesh.instanceHandle(), mesh.instanceColor(),
                    mesh.instanceEffect(), mesh.distanceSquared(), mesh.advancedDecal(),
                    mesh.softParticle());
            // The coverage graph is compiled on first use in a frame and shared by all later glow
            // masks in that frame.
            if (coverageProgram == null)
                coverageProgram = COMPILATIONS.compile(frame.id(), COVERAGE_MATERIAL.graph(),
                        WorldEngine.configuredCompatibility().supportedCapabilities());
            compiled = coverageProgram;
        }
        draw(covered, frame, compiled, target, main, 3);
        // Mode 3 writes depth only; mode 2 then draws coverage color against that depth.
        draw(covered, frame, compiled, target, main, 2);
        // recordCompiled counts the coverage program too, at most once per frame.
        recordCompiled(compiled);
        submissionNanos += System.nanoTime() - started;
    }

    static WorldMaterial portableCoverageMaterial(WorldMaterial material) {
        // Keeps the material's portable fallback settings and swaps in the coverage VFX material,
        // so the coverage draw takes its depth, blend and cull modes from that fallback.
        return material.portableFallback().toBuilder().vfx(COVERAGE_MATERIAL).build();
    }

    /**
     * Adds a program's authored node count, lowered instruction count, degraded nodes and compile
     * time to the frame totals.
     */
    private static void recordCompiled(WorldVfxCompiler.Compiled compiled) {
        // Each compiled program is counted once per frame, however many meshes use it.
        if (!SEEN.add(compiled)) return;
        authoredNodes += compiled.graph().nodes().size();
        loweredOperations += compiled.instructions().size();
        degradedNodes += compiled.degradedNodes();
        compilationNanos += compiled.compilationNanos();
    }

    /** Releases every backend-owned resource during shutdown. */
    static void shutdown() {
        // The snapshot lease is returned first; GPU-owned caches are cleared only on the render
        // thread, while the plain maps and counters are always reset.
        releaseSnapshot();
        if (RenderSystem.isOnRenderThread()) {
            MESHES.clear();
            TARGETS.clear();
            BUFFERS.clear();
            INSTANCES.clear();
        }
        // Forgetting the pipelines means later draws build and register new ones.
        PIPELINES.clear();
        snapshot = null;
        snapshotFrame = -1L;
        SEEN.clear();
        PLANS.clear();
        COMPILATIONS.clear();
        plannedFrame = -1L;
        submissionNanos = 0L;
    }

    /** Clears graphs and meshes derived from resource-pack or mod-data replacements. */
    static void resourceReload() {
        // Compilations and plans are dropped so each mesh is recompiled from the reloaded graphs
        // on its next plan; the coverage program goes with them.
        COMPILATIONS.clear();
        PLANS.clear();
        plannedFrame = -1L;
        coverageProgram = null;
        WorldMeshBvh.clearCache();
        // GPU caches are touched only on the render thread.
        if (RenderSystem.isOnRenderThread()) {
            MESHES.clear();
            BUFFERS.clear();
            INSTANCES.clear();
        }
    }

    private static boolean ensureSnapshot(RenderTarget main, long frame) {
        // Reuses the copy only if it was made this frame and its lease still holds the same
        // target; otherwise a fresh copy is taken.
        if (snapshotFrame == frame && snapshotLease != null && snapshotLease.target() == snapshot) return true;
        try {
            // Any earlier lease is returned before a new one of the world target's size, with
            // depth, is acquired.
            releaseSnapshot();
            snapshotLease = TARGETS.acquire(main.width, main.height, true);
            snapshot = snapshotLease.target();
            // Both color attachments must exist before the copy; a missing one fails the snapshot.
            if (main.getColorTexture() == null || snapshot.getColorTexture() == null)
                throw new IllegalStateException("VFX snapshot color attachment is unavailable");
            // Copies the full width and height at mip level 0 with zero offsets. The copy freezes
            // the scene as it was when the first scene-reading draw of the frame ran, so later
            // draws in that frame sample that state and not their own output.
            RenderSystem.getDevice().createCommandEncoder().copyTextureToTexture(
                    main.getColorTexture(), snapshot.getColorTexture(), 0, 0, 0, 0, 0,
                    main.width, main.height);
            // Each copy is counted in the runtime statistics after it succeeds.
            WorldVfxRuntime.colorCopy();
            snapshot.copyDepthFrom(main);
            WorldVfxRuntime.depthCopy();
            // Stamped only after both copies succeed, so a partial copy is never reused.
            snapshotFrame = frame;
            return true;
        } catch (RuntimeException error) {
            WorldEngine.reportBackendFailure("VFX scene snapshot failed closed: "
                    + error.getClass().getSimpleName() + ": " + error.getMessage());
            releaseSnapshot();
            return false;
        }
    }

    private static void releaseSnapshot() {
        // Closing the lease returns the target to its pool; all snapshot fields are reset so
        // ensureSnapshot takes a new copy next time.
        if (snapshotLease != null) snapshotLease.close();
        snapshotLease = null;
        snapshot = null;
        snapshotFrame = -1L;
    }

    private static void draw(WorldDrawCommand.Mesh command, WorldRenderFrame frame,
            WorldVfxCompiler.Compiled compiled, RenderTarget output, RenderTarget main,
            boolean emissionMask) {
        // Maps the flag to mode 1 for the emission mask or mode 0 for the normal draw.
        draw(command, frame, compiled, output, main, emissionMask ? 1 : 0);
    }

    private static void draw(WorldDrawCommand.Mesh command, WorldRenderFrame frame,
            WorldVfxCompiler.Compiled compiled, RenderTarget output, RenderTarget main,
            int emissionMode) {
        // Front culling is refused in modes 0 and 1; the glow coverage modes 2 and 3 accept it.
        if (command.material().cullMode() == WorldCullMode.FRONT && emissionMode < 2)
            throw new IllegalStateException("Front-face culling is not supported by the universal VFX pipeline");
        WorldPaint paint = command.material().paint();
        // Mesh geometry is fetched with the paint color forced to white, keeping gradient and
        // factors; the real paint color is written into the draw block by drawData instead. The
        // last argument marks front-culled geometry for the cache.
        var mesh = MESHES.get(command.mesh(), new WorldPaint(
                RenderColor.WHITE, paint.gradient(), paint.factors()),
                command.material().cullMode() == WorldCullMode.FRONT);
        // Program and parameter blocks come from BUFFERS per compiled program and per material;
        // the draw block is rebuilt on every call.
        GpuBuffer programBuffer = BUFFERS.program(compiled);
        GpuBuffer parameterBuffer = BUFFERS.material(command.material().vfx());
        GpuBufferSlice drawBuffer = BUFFERS.draw(drawData(command, frame, main, emissionMode));
        // The pipeline uses the material as adjusted by the draw's effects, together with the
        // emission mode.
        RenderPipeline renderPipeline = pipeline(WorldRenderOrder.effectiveMaterial(
                command.material(), command.effects()), emissionMode);
        GpuBufferSlice transforms = transforms(command, frame);
        TextureBindings textures = materialTextures(command.material().vfx(),
                command.material(), main);
        // Neither color nor depth is cleared when the pass opens, so the draw composites over
        // whatever output already holds.
        try (RenderPass pass = RenderSystem.getDevice().createCommandEncoder().createRenderPass(
                () -> "RenderLib world VFX", output.getColorTextureView(), OptionalInt.empty(),
                output.getDepthTextureView(), OptionalDouble.empty())) {
            pass.setPipeline(renderPipeline);
            RenderSystem.bindDefaultUniforms(pass);
            pass.setUniform("DynamicTransforms", transforms);
            pass.setUniform("VfxProgram", programBuffer);
            pass.setUniform("VfxParameters", parameterBuffer);
            pass.setUniform("VfxDraw", drawBuffer);
            // Non-instanced draws bind the neutral instance block and draw a single instance.
            pass.setUniform("VfxInstances", INSTANCES.neutral());
            textures.bind(pass);
            pass.setVertexBuffer(0, mesh.vertices());
            pass.setIndexBuffer(mesh.indices(), mesh.indexType());
            // Draws all indices of the cached mesh once, starting at index 0 with no base vertex
            // offset.
            pass.drawIndexed(0, 0, mesh.indexCount(), 1);
            WorldVfxRuntime.draw();
        }
    }

    private static void drawInstances(List<WorldDrawCommand.Mesh> commands, WorldRenderFrame frame,
            WorldVfxCompiler.Compiled compiled, RenderTarget main) {
        WorldDrawCommand.Mesh first = commands.getFirst();
        // The mesh is fetched with the paint chosen by WorldVfxInstancing.meshPaint from the first
        // command's paint.
        WorldVfxMeshCache.Entry mesh = MESHES.get(first.mesh(),
                WorldVfxInstancing.meshPaint(first.material().paint()));
        Vec3 origin = first.transform().translation();
        // Per-instance data is built relative to the first mesh's translation, which becomes the
        // shared origin written at byte 176 below.
        ByteBuffer data = WorldVfxInstancing.data(commands, origin);
        // A retained GPU buffer is reused when the instance cache returns one for this batch key;
        // null means the data is uploaded fresh through BUFFERS.
        GpuBuffer retained = INSTANCES.get(WorldVfxInstancing.retainedKey(commands), data);
        GpuBufferSlice instances;
        if (retained == null) {
            // The size is read before the upload, so the statistic reflects the bytes handed to
            // BUFFERS.
            int uploadedBytes = data.remaining();
            instances = BUFFERS.draw(data);
            WorldVfxRuntime.instanceUpload(uploadedBytes);
        } else {
            instances = retained.slice();
        }
        GpuBuffer program = BUFFERS.program(compiled);
        GpuBuffer parameters = BUFFERS.material(first.material().vfx());
        // The per-draw block is taken from the first command in mode 0.
        ByteBuffer draw = drawData(first, frame, main, 0);
        // Keep the camera-relative translation exact in the shader; folding it into
        // the dynamic transform would convert its large world-space component to f32.
        cameraRelativeWorldMatrix(WorldTransform.at(origin.x, origin.y, origin.z),
                frame.cameraPosition()).get(176, draw);
        // The absolute put at 176 replaced the per-command world matrix that drawData wrote with
        // one for the origin alone; after finish the block's limit is already 368, so that write
        // stays inside it.
        GpuBufferSlice drawBuffer = BUFFERS.draw(draw);
        // Only the model-view matrix goes into the dynamic transform; the origin matrix in the
        // draw block and the instance block supply the rest.
        GpuBufferSlice transforms = RenderSystem.getDynamicUniforms().writeTransform(
                new Matrix4f(RenderSystem.getModelViewMatrix()), new Vector4f(1.0F),
                new Vector3f(), new Matrix4f());
        TextureBindings textures = materialTextures(first.material().vfx(),
                first.material(), main);
        // Instanced batches always draw into the world target, unlike draw, which takes any
        // output.
        try (RenderPass pass = RenderSystem.getDevice().createCommandEncoder().createRenderPass(
                () -> "RenderLib instanced world VFX", main.getColorTextureView(), OptionalInt.empty(),
                main.getDepthTextureView(), OptionalDouble.empty())) {
            pass.setPipeline(pipeline(first.material(), 0));
            RenderSystem.bindDefaultUniforms(pass);
            pass.setUniform("DynamicTransforms", transforms);
            pass.setUniform("VfxProgram", program);
            pass.setUniform("VfxParameters", parameters);
            pass.setUniform("VfxDraw", drawBuffer);
            pass.setUniform("VfxInstances", instances);
            textures.bind(pass);
            pass.setVertexBuffer(0, mesh.vertices());
            pass.setIndexBuffer(mesh.indices(), mesh.indexType());
            // One indexed draw with an instance count equal to the batch size; both draw counters
            // are updated.
            pass.drawIndexed(0, 0, mesh.indexCount(), commands.size());
            WorldVfxRuntime.draw();
            WorldVfxRuntime.instancedDraw(commands.size());
        }
    }

    /**
     * Builds model-view × translation × rotation × scale for a single draw. For a translation x of
     * 30000000.25 and a camera x of 30000000.0, subtracting in double first gives 0.25, whereas
     * converting 30000000.25 to float on its own would round it to 30000000.0.
     */
    private static GpuBufferSlice transforms(WorldDrawCommand.Mesh command, WorldRenderFrame frame) {
        WorldTransform transform = command.transform();
        Vec3 relative = transform.translation().subtract(frame.cameraPosition());
        Matrix4f matrix = new Matrix4f(RenderSystem.getModelViewMatrix())
                // Float conversion happens only after subtracting the camera coordinate.
                .translate((float) relative.x, (float) relative.y, (float) relative.z)
                .rotate(transform.rotation())
                .scale((float) transform.scale().x, (float) transform.scale().y, (float) transform.scale().z);
        return RenderSystem.getDynamicUniforms().writeTransform(matrix, new Vector4f(1.0F), new Vector3f(), new Matrix4f());
    }

    /**
     * Returns the cached pipeline for this combination, building and registering it on first
     * request.
     */
    private static RenderPipeline pipeline(WorldMaterial material, int emissionMode) {
        // Modes: 0 is the normal colored draw, 1 the emission mask, 2 coverage color, 3 depth-only
        // coverage.
        PipelineKey key = new PipelineKey(material.depthMode(), material.blendMode(), material.cullMode(), emissionMode);
        return PIPELINES.computeIfAbsent(key, value -> {
            // The location encodes every key field as world_vfx_<depth>_<blend>_<cull>_mode<n>, so
            // distinct combinations register under distinct ids. The depth compare is
            // less-or-equal when the depth mode tests depth and always-pass otherwise. Depth is
            // written in mode 3, or in mode 0 when the material writes depth; modes 1 and 2 never
            // write it. Culling is on for any cull mode other than NONE.
            RenderPipeline.Builder builder = RenderPipeline.builder()
                    .withLocation(Renderlib.id("pipeline/world_vfx_" + value.depth.name().toLowerCase(java.util.Locale.ROOT)
                            + "_" + value.blend.name().toLowerCase(java.util.Locale.ROOT) + "_"
                            + value.cull.name().toLowerCase(java.util.Locale.ROOT) + "_mode" + value.emissionMode))
                    .withVertexShader(Renderlib.id("core/world_vfx"))
                    .withFragmentShader(Renderlib.id("core/world_vfx"))
                    .withUniform("DynamicTransforms", UniformType.UNIFORM_BUFFER)
                    .withUniform("Projection", UniformType.UNIFORM_BUFFER)
                    .withUniform("VfxProgram", UniformType.UNIFORM_BUFFER)
                    .withUniform("VfxParameters", UniformType.UNIFORM_BUFFER)
                    .withUniform("VfxDraw", UniformType.UNIFORM_BUFFER)
                    .withUniform("VfxInstances", UniformType.UNIFORM_BUFFER)
                    .withSampler("BaseSampler")
                    .withSampler("VfxTexture0").withSampler("VfxTexture1")
                    .withSampler("VfxTexture2").withSampler("VfxTexture3")
                    .withSampler("SceneColorSampler").withSampler("SceneDepthSampler")
                    .withCull(value.cull != WorldCullMode.NONE).withDepthStencilState(new DepthStencilState(
                            value.depth.testsDepth() ? CompareOp.LESS_THAN_OR_EQUAL : CompareOp.ALWAYS_PASS,
                            value.emissionMode == 3
                                    || (value.emissionMode == 0 && value.depth.writesDepth())))
                    .withVertexFormat(DefaultVertexFormat.POSITION_TEX_COLOR_NORMAL, VertexFormat.Mode.TRIANGLES);
            // Blending applies only to mode 0; mask modes 1 to 3 and opaque materials get no blend
            // function.
            BlendFunction blend = value.emissionMode != 0 ? null : switch (value.blend) {
                case OPAQUE -> null;
                case ALPHA -> BlendFunction.TRANSLUCENT;
                case ADDITIVE -> BlendFunction.ADDITIVE;
                case PREMULTIPLIED -> BlendFunction.TRANSLUCENT_PREMULTIPLIED_ALPHA;
            };
            if (blend != null) builder.withColorTargetState(new ColorTargetState(blend));
            // Mode 3 sets a color target state whose write mask is 0, so no color is written and
            // only depth is kept.
            if (value.emissionMode == 3)
                builder.withColorTargetState(new ColorTargetState(Optional.empty(), 0));
            // Registration happens once per key because the result is stored in PIPELINES.
            return RenderPipelines.register(builder.build());
        });
    }

    private static TextureBindings materialTextures(WorldVfxMaterial vfx,
            WorldMaterial material, RenderTarget main) {
        // Every texture slot that the material or graph leaves null binds the missing texture, so
        // all seven samplers the pipeline declares are always bound.
        Identifier missing = MissingTextureAtlasSprite.getLocation();
        // Without a snapshot, scene color and depth samplers fall back to the missing texture.
        GpuTextureView neutral = Minecraft.getInstance().getTextureManager()
                .getTexture(missing).getTextureView();
        // The scene samplers use whatever snapshot exists at call time, which may come from an
        // earlier draw this frame even if this graph has no scene inputs.
        GpuTextureView color = snapshot == null ? neutral : snapshot.getColorTextureView();
        GpuTextureView depth = snapshot == null ? neutral : snapshot.getDepthTextureView();
        return new TextureBindings(
                bound("BaseSampler", material.texture() == null ? missing : material.texture()),
                bound("VfxTexture0", vfx.texture(0) == null ? missing : vfx.texture(0)),
                bound("VfxTexture1", vfx.texture(1) == null ? missing : vfx.texture(1)),
                bound("VfxTexture2", vfx.texture(2) == null ? missing : vfx.texture(2)),
                bound("VfxTexture3", vfx.texture(3) == null ? missing : vfx.texture(3)),
                new BoundTexture("SceneColorSampler", color,
                        RenderSystem.getSamplerCache().getClampToEdge(FilterMode.LINEAR)),
                new BoundTexture("SceneDepthSampler", depth,
                        RenderSystem.getSamplerCache().getClampToEdge(FilterMode.NEAREST)));
    }

    private static BoundTexture bound(String name, Identifier id) {
        // Resolves the identifier through the texture manager and binds that texture's own view
        // and sampler.
        AbstractTexture texture = Minecraft.getInstance().getTextureManager().getTexture(id);
        return new BoundTexture(name, texture.getTextureView(), texture.getSampler());
    }

    /**
     * A sampler name paired with the view and sampler bound to it.
     */
    private record BoundTexture(String name, GpuTextureView view, GpuSampler sampler) {}
    /**
     * The seven sampler bindings for one draw, bound in declaration order under the names the
     * pipeline declares.
     */
    private record TextureBindings(BoundTexture base, BoundTexture texture0,
            BoundTexture texture1, BoundTexture texture2, BoundTexture texture3,
            BoundTexture sceneColor,
            BoundTexture sceneDepth) {
        private void bind(RenderPass pass) {
            bind(pass, base); bind(pass, texture0); bind(pass, texture1); bind(pass, texture2);
            bind(pass, texture3);
            bind(pass, sceneColor); bind(pass, sceneDepth);
        }
        private static void bind(RenderPass pass, BoundTexture texture) {
            pass.bindTexture(texture.name(), texture.view(), texture.sampler());
        }
    }
    /**
     * Packs a compiled program into the fixed-size VfxProgram block. The header holds the
     * instruction count, vertex operation count, weighted cost, degraded nodes and the registers
     * of four outputs. Instruction i then uses bytes 32 + 16i (opcode ordinal and up to three
     * input registers, -1 when absent), 2080 + 16i (type ordinal with stage bits shifted left by
     * 8, then each input's type ordinal or -1) and 4128 + 16i (four floats).
     */
    static ByteBuffer programData(WorldVfxCompiler.Compiled compiled) {
        ByteBuffer data = buffer(PROGRAM_BYTES);
        int[] reachable = stageReachability(compiled);
        data.putInt(compiled.instructions().size()).putInt(compiled.vertexOperations())
                .putInt(compiled.weightedCost()).putInt(compiled.degradedNodes());
        data.putInt(compiled.outputs().get(WorldVfxGraph.Output.POSITION_OFFSET))
                .putInt(compiled.outputs().get(WorldVfxGraph.Output.COLOR))
                .putInt(compiled.outputs().get(WorldVfxGraph.Output.ALPHA))
                .putInt(compiled.outputs().get(WorldVfxGraph.Output.EMISSION));
        // Parameter indices follow the graph's parameter map iteration order, the same order
        // parameterData uses to fill slots, so a PARAMETER instruction's index selects its slot
        // when both see the same graph.
        Map<String, Integer> parameters = new HashMap<>();
        int parameterIndex = 0;
        for (String name : compiled.graph().parameters().keySet()) parameters.put(name, parameterIndex++);
        for (int index = 0; index < compiled.instructions().size(); index++) {
            WorldVfxIrBuilder.Instruction instruction = compiled.instructions().get(index);
            int[] inputs = instruction.inputs();
            int ops = 32 + index * 16;
            int types = 2080 + index * 16;
            int values = 4128 + index * 16;
            data.putInt(ops, instruction.opcode().ordinal());
            data.putInt(ops + 4, inputs.length > 0 ? inputs[0] : -1);
            data.putInt(ops + 8, inputs.length > 1 ? inputs[1] : -1);
            data.putInt(ops + 12, inputs.length > 2 ? inputs[2] : -1);
            // Example: stage bits 3 (used by both stages) on a type with ordinal 2 store 2 | (3 <<
            // 8) = 770.
            data.putInt(types, instruction.type().ordinal() | (reachable[index] << 8));
            for (int i = 0; i < 3; i++)
                data.putInt(types + 4 + i * 4, i < inputs.length ? typeOf(compiled, inputs[i]).ordinal() : -1);
            float[] literal = instruction.literal() == null ? new float[0] : instruction.literal().components();
            // The first float holds the parameter index for PARAMETER, the engine-input ordinal
            // for ENGINE_INPUT, and otherwise the literal's first component or 0; the remaining
            // three floats carry literal components 1 to 3, zero-filled.
            float symbol = switch (instruction.opcode()) {
                case PARAMETER -> parameters.get(instruction.symbol());
                case ENGINE_INPUT -> WorldVfxEngineInput.valueOf(instruction.symbol()).ordinal();
                default -> literal.length > 0 ? literal[0] : 0.0F;
            };
            data.putFloat(values, symbol);
            for (int i = 1; i < 4; i++) {
                data.putFloat(values + i * 4, i < literal.length ? literal[i] : 0.0F);
            }
        }
        // The instruction fields were written with absolute puts, which leave the position at 32
        // after the header; moving it to the end makes finish expose the whole 6176 bytes, with
        // unused slots left at the zeros of a new direct buffer.
        data.position(PROGRAM_BYTES);
        return finish(data);
    }

    static int[] stageReachability(WorldVfxCompiler.Compiled compiled) {
        // Marks, for each register, which shader stages consume it, starting from the outputs.
        int[] flags = new int[compiled.instructions().size()];
        // Bit 1 marks vertex-stage use, bit 2 fragment-stage use; both propagate back through inputs.
        compiled.outputs().forEach((output, register) -> flags[register] |=
                output == WorldVfxGraph.Output.POSITION_OFFSET ? 1 : 2);
        // One backward sweep is complete only because each instruction's inputs refer to lower
        // registers. Example: register 2 feeds POSITION_OFFSET and reads 0, and register 1 feeds
        // COLOR and reads 0; the sweep sets flags[0] to 1 at index 2 and then to 1 | 2 = 3 at
        // index 1.
        for (int index = flags.length - 1; index >= 0; index--)
            for (int input : compiled.instructions().get(index).inputs()) flags[input] |= flags[index];
        return flags;
    }

    private static WorldVfxValueType typeOf(WorldVfxCompiler.Compiled compiled, int register) {
        // Value type of the instruction that produces the given register.
        return compiled.instructions().get(register).type();
    }

    static ByteBuffer parameterData(WorldVfxMaterial material) {
        // Each graph parameter, in map order, takes four floats from the material's binding or,
        // without one, from the parameter's default, with missing components written as 0; a
        // scalar binding of 0.5 becomes (0.5, 0, 0, 0).
        ByteBuffer data = buffer(MAX_PARAMETERS * 4 * Float.BYTES);
        for (WorldVfxParameter parameter : material.graph().parameters().values()) {
            WorldVfxValue value = material.bindings().get(parameter.name());
            if (value == null) value = parameter.defaultValue();
            float[] values = value.components();
            for (int i = 0; i < 4; i++) data.putFloat(i < values.length ? values[i] : 0.0F);
        }
        // Slots past the last parameter stay zero; moving the position to 1024 makes finish upload
        // the full block.
        data.position(MAX_PARAMETERS * 4 * Float.BYTES);
        return finish(data);
    }

    static ByteBuffer drawData(WorldDrawCommand.Mesh command, WorldRenderFrame frame, RenderTarget main) {
        // Mode 0 draw block for callers outside this class; the returned buffer is the shared
        // per-thread one.
        return drawData(command, frame, main, 0);
    }

    /**
     * Row order of the VfxDraw block: camera and game time; real time, target size and a
     * has-texture flag; paint color; instance color; opacity, camera distance, packed light and
     * instance effect; UV scroll and scanlines; dissolve and pulse; pulse speed, fade and effect
     * flags; dissolve edge color; mode, glow strength and premultiplied flag; glow color; then
     * three matrices.
     */
    private static ByteBuffer drawData(WorldDrawCommand.Mesh command, WorldRenderFrame frame,
            RenderTarget main, int emissionMode) {
        ByteBuffer data = DRAW_DATA.get();
        // Clearing resets position and limit, so the reused thread-local buffer is filled from
        // byte 0.
        data.clear();
        RenderColor color = command.material().paint().color();
        // Camera coordinates are narrowed to float here; the draw's own matrices avoid this by
        // subtracting the camera first.
        put(data, (float) frame.cameraPosition().x, (float) frame.cameraPosition().y,
                (float) frame.cameraPosition().z, (float) frame.gameSeconds());
        // Real time beyond float range is written as 0 rather than as infinity.
        put(data, frame.realSeconds() > Float.MAX_VALUE ? 0.0F : (float) frame.realSeconds(),
                main.width, main.height, command.material().texture() == null ? 0.0F : 1.0F);
        put(data, color.red() / 255.0F, color.green() / 255.0F, color.blue() / 255.0F,
                color.alpha() / 255.0F);
        RenderColor instance = command.instanceColor();
        put(data, instance.red() / 255.0F, instance.green() / 255.0F, instance.blue() / 255.0F,
                instance.alpha() / 255.0F);
        // The squared distance is turned back into a plain distance: a squared distance of 100
        // writes 10.
        put(data, command.material().opacity(), (float) Math.sqrt(command.distanceSquared()),
                command.packedLight(), command.instanceEffect());
        WorldEffectStack.Effect uv = command.effects().first(WorldEffectStack.Type.UV_SCROLL);
        WorldEffectStack.Effect scan = command.effects().first(WorldEffectStack.Type.SCANLINES);
        put(data, uv == null ? 0.0F : uv.amount(), uv == null ? 0.0F : uv.secondary(),
                scan == null ? 0.0F : scan.amount(), scan == null ? 0.0F : scan.speed());
        WorldEffectStack.Effect dissolve = command.effects().first(WorldEffectStack.Type.DISSOLVE);
        WorldEffectStack.Effect pulse = command.effects().first(WorldEffectStack.Type.PULSE);
        // An absent pulse writes 1.0 for amount and secondary, while other absent effects write 0.
        put(data, dissolve == null ? 0.0F : dissolve.amount(),
                dissolve == null ? 0.0F : dissolve.secondary(),
                pulse == null ? 1.0F : pulse.amount(), pulse == null ? 1.0F : pulse.secondary());
        WorldEffectStack.Effect fade = command.effects().first(WorldEffectStack.Type.FADE);
        // Bit flags record which effects are present: UV 1, scanlines 2, dissolve 4, pulse 8, fade
        // 16. With only UV scroll and dissolve, flags is 1 | 4 = 5, stored as the float 5.0.
        int flags = (uv == null ? 0 : 1) | (scan == null ? 0 : 2)
                | (dissolve == null ? 0 : 4) | (pulse == null ? 0 : 8) | (fade == null ? 0 : 16);
        put(data, pulse == null ? 0.0F : pulse.speed(),
                fade == null ? 0.0F : fade.amount(), fade == null ? 0.0F : fade.secondary(), flags);
        RenderColor edge = dissolve == null ? RenderColor.WHITE : dissolve.color();
        put(data, edge.red() / 255.0F, edge.green() / 255.0F, edge.blue() / 255.0F, edge.alpha() / 255.0F);
        WorldEffectStack.Effect glow = command.effects().first(WorldEffectStack.Type.GLOW);
        // Glow strength is capped at 1, and the premultiplied flag is 1.0 only for the
        // PREMULTIPLIED blend mode.
        put(data, emissionMode, glow == null ? 0.0F : Math.min(1.0F, glow.secondary()),
                command.material().blendMode() == WorldBlendMode.PREMULTIPLIED ? 1.0F : 0.0F, 0.0F);
        RenderColor emission = glow == null ? RenderColor.TRANSPARENT : glow.color();
        put(data, emission.red() / 255.0F, emission.green() / 255.0F, emission.blue() / 255.0F,
                emission.alpha() / 255.0F);
        // The matrices start at byte 176: camera-relative world, normal, and the mesh's local
        // coordinate matrix.
        putMatrix(data, cameraRelativeWorldMatrix(command.transform(), frame.cameraPosition()));
        putMatrix(data, normalWorldMatrix(command.transform()));
        putMatrix(data, command.mesh().localCoordinateMatrix());
        return finish(data);
    }

    static Matrix4f cameraRelativeWorldMatrix(WorldTransform transform, Vec3 camera) {
        // Same translation, rotation and scale as transforms but without the model-view matrix,
        // with the camera subtracted in double before narrowing to float.
        Vec3 relative = transform.translation().subtract(camera);
        return new Matrix4f().translate((float) relative.x, (float) relative.y, (float) relative.z)
                .rotate(transform.rotation())
                .scale((float) transform.scale().x, (float) transform.scale().y, (float) transform.scale().z);
    }

    static Matrix4f normalWorldMatrix(WorldTransform transform) {
        // Rotation followed by each axis's inverseScale; translation is left out because normals
        // are directions.
        return new Matrix4f().rotate(transform.rotation()).scale(
                (float) WorldTransform.inverseScale(transform.scale().x),
                (float) WorldTransform.inverseScale(transform.scale().y),
                (float) WorldTransform.inverseScale(transform.scale().z));
    }

    private static void putMatrix(ByteBuffer data, Matrix4f matrix) {
        // Matrix4f.get with an index writes 16 floats in column-major order without moving the
        // buffer's position, so the position is advanced by 64 here.
        int start = data.position();
        matrix.get(start, data);
        data.position(start + 64);
    }

    private static ByteBuffer buffer(int bytes) {
        // Blocks use native byte order and start zero-filled.
        return ByteBuffer.allocateDirect(bytes).order(ByteOrder.nativeOrder());
    }

    /**
     * Flips so the block runs from byte 0 to the last written position, ready for upload.
     */
    private static ByteBuffer finish(ByteBuffer value) { value.flip(); return value; }
    /**
     * Writes one four-float row at the current position.
     */
    private static void put(ByteBuffer value, float x, float y, float z, float w) {
        value.putFloat(x).putFloat(y).putFloat(z).putFloat(w);
    }

    /**
     * Materials with the same depth, blend and cull modes and the same emission mode share one
     * pipeline.
     */
    private record PipelineKey(WorldDepthMode depth, WorldBlendMode blend, WorldCullMode cull, int emissionMode) {}
    /**
     * Per-frame route decision for one mesh command: its compiled program (null on the portable
     * route), whether it belongs to the translucent phase, and the route plan.
     */
    private record PlannedDraw(WorldVfxCompiler.Compiled compiled,
            boolean translucent, WorldVfxRoutePlan route) {}
}
