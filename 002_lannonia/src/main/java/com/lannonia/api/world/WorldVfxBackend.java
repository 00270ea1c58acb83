/*
 * Renders meshes whose materials carry compiled VFX graphs into the world target, and decides when
 * such meshes must use their portable fallback instead. Each frame, beginFrame resets per-frame
 * state, and render runs once per phase; render compiles each VFX mesh's graph, sorts it into the
 * opaque or translucent phase, takes a scene color/depth snapshot if the graph reads the scene,
 * and issues a single draw. A draw uploads a program block, a parameter block and a per-draw
 * block, then binds a cached pipeline, transforms and textures. Graphs that fail are recorded with
 * their frame id so that shouldSubmitPortableFallback can route them to the fallback. publish
 * reports the counters gathered during the frame.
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
import java.util.Map;
import java.util.OptionalDouble;
import java.util.OptionalInt;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.client.renderer.texture.MissingTextureAtlasSprite;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;

final class WorldVfxBackend {
	/**
	 * Each parameter takes one 16-byte slot of four floats, so the parameter block is 64 * 16 =
	 * 1024 bytes.
	 */
	private static final int MAX_PARAMETERS = 64;
	/**
	 * A 32-byte header followed by three 2048-byte blocks (opcodes, types, values), each holding
	 * 16 bytes per instruction: 32 + 3 * 2048 = 6176. Each block therefore has room for 128
	 * instructions.
	 */
	private static final int PROGRAM_BYTES = 6176;
	/**
	 * Ten four-float slots of 16 bytes each: 10 * 16 = 160.
	 */
	private static final int DRAW_BYTES = 160;
	// One direct buffer per thread, reused for every VfxDraw upload.
	private static final ThreadLocal<ByteBuffer> DRAW_DATA =
			ThreadLocal.withInitial(() -> ByteBuffer.allocateDirect(DRAW_BYTES).order(ByteOrder.nativeOrder()));
	private static final WorldVfxMeshCache MESHES = new WorldVfxMeshCache();
	private static final WorldVfxTargetPool TARGETS = new WorldVfxTargetPool();
	private static final WorldVfxBufferCache BUFFERS = new WorldVfxBufferCache();
	/**
	 * Keyed by depth, blend, cull and emission-mask state; entries are built once and are never
	 * evicted here, not even by resourceReload.
	 */
	private static final Map<PipelineKey, RenderPipeline> PIPELINES = new HashMap<>();
	/**
	 * Copy of the main target's color and depth for the current frame, shared by every
	 * scene-reading draw in that frame; snapshotFrame records which frame it belongs to.
	 */
	private static TextureTarget snapshot;
	private static long snapshotFrame = -1L;
	/**
	 * Maps a graph to the frame in which it last failed. Weak keys let a graph that is no longer
	 * referenced drop out, and the synchronized wrapper covers access from several threads.
	 */
	private static final Map<WorldVfxGraph, Long> FAILED_GRAPHS =
			Collections.synchronizedMap(new WeakHashMap<>());
	/**
	 * Identity set of compiled programs already counted this frame, so a program drawn many times
	 * adds to the statistics only once.
	 */
	private static final Set<WorldVfxCompiler.Compiled> SEEN =
			Collections.newSetFromMap(new IdentityHashMap<>());
	private static int authoredNodes;
	private static int loweredOperations;
	private static int degradedNodes;
	private static long compilationNanos;
	private static long submissionNanos;

	private WorldVfxBackend() {
	}

	/**
	 * Must run before render in each frame: it releases pooled targets and buffers and drops the
	 * previous snapshot, so that ensureSnapshot copies the scene afresh. It also zeroes every
	 * per-frame counter that publish reads, apart from compilation totals coming from other
	 * frames.
	 */
	static void beginFrame(long frameId) {
		TARGETS.beginFrame();
		BUFFERS.beginFrame(frameId);
		snapshot = null;
		snapshotFrame = -1L;
		SEEN.clear();
		degradedNodes = 0;
		loweredOperations = 0;
		authoredNodes = 0;
		submissionNanos = 0L;
		compilationNanos = 0L;
	}

	/**
	 * Called once for each phase. A mesh is drawn only in the phase that matches isTranslucent, so
	 * every VFX mesh is drawn at most once per frame across the two calls. A frame id of 0 or a
	 * missing VFX_GRAPHS capability skips all work.
	 */
	static void render(boolean translucentPhase) {
		long started = System.nanoTime();
		WorldRenderFrame frame = WorldEngine.currentFrame();
		if (frame.id() == 0L
				|| !WorldEngine.configuredCompatibility().supports(WorldRenderCapability.VFX_GRAPHS)) return;
		RenderTarget main = WorldAdvancedBackend.validatedWorldTarget();
		if (main == null) return;
		for (WorldDrawCommand command : frame.commands()) {
			if (!(command instanceof WorldDrawCommand.Mesh mesh) || mesh.material().vfx() == null) continue;
			try {
				WorldVfxCompiler.Compiled compiled = WorldVfxRuntime.compile(mesh.material().vfx().graph(),
						WorldEngine.configuredCompatibility().supportedCapabilities());
				boolean translucent = isTranslucent(mesh, compiled);
				if (translucent != translucentPhase) continue;
				// Graphs that sample the scene need the snapshot; when it cannot be made, the
				// graph is marked as failed for this frame so the fallback path takes over.
				if (!compiled.sceneInputs().isEmpty() && !ensureSnapshot(main, frame.id())) {
					FAILED_GRAPHS.put(compiled.graph(), frame.id());
					continue;
				}
				draw(mesh, frame, compiled, main, main, false);
				// The statistics grow only the first time this compiled program is seen in the
				// frame.
				if (SEEN.add(compiled)) {
					authoredNodes += compiled.graph().nodes().size();
					loweredOperations += compiled.instructions().size();
					degradedNodes += compiled.degradedNodes();
					compilationNanos += compiled.compilationNanos();
				}
			} catch (RuntimeException error) {
				FAILED_GRAPHS.put(mesh.material().vfx().graph(), frame.id());
				WorldEngine.reportBackendFailure("VFX graph " + mesh.material().vfx().graph().id()
						+ " used its portable fallback: " + error.getClass().getSimpleName() + ": " + error.getMessage());
			}
		}
		// Counts the whole pass, compilation lookups and the snapshot copy included, not only GPU
		// submission.
		submissionNanos += System.nanoTime() - started;
	}

	static void publish() {
		WorldVfxRuntime.publish(WorldEngine.frameId(), authoredNodes, loweredOperations,
				degradedNodes, compilationNanos, TARGETS.bytes(), MESHES.bytes(), submissionNanos);
	}

	static TextureTarget acquireTransientTarget(int width, int height, boolean depth) {
		return TARGETS.acquire(width, height, depth);
	}

	/**
	 * Returns true when the fallback must be drawn. A failure recorded in frame N forces the
	 * fallback in frames N and N+1; for example, a failure at frame 100 is retried by compiling
	 * again at frame 102. A compile error here is reported and also forces the fallback, but is
	 * not added to FAILED_GRAPHS.
	 */
	static boolean shouldSubmitPortableFallback(WorldDrawCommand.Mesh mesh) {
		WorldVfxMaterial vfx = mesh.material().vfx();
		if (vfx == null
				|| !WorldEngine.configuredCompatibility().supports(WorldRenderCapability.VFX_GRAPHS)) return true;
		Long failedFrame = FAILED_GRAPHS.get(vfx.graph());
		if (failedFrame != null && WorldEngine.frameId() <= failedFrame + 1L) return true;
		try {
			WorldVfxRuntime.compile(vfx.graph(),
					WorldEngine.configuredCompatibility().supportedCapabilities());
			return false;
		} catch (RuntimeException error) {
			WorldEngine.reportBackendFailure("VFX graph " + vfx.graph().id()
					+ " used its portable fallback: " + error.getClass().getSimpleName() + ": " + error.getMessage());
			return true;
		}
	}

	/**
	 * Emission counts as present unless the emission output is a constant whose components all
	 * have a magnitude of at most 0.00001. Without BLOOM support, or on any compile error, the
	 * answer is false.
	 */
	static boolean hasEmission(WorldDrawCommand.Mesh mesh) {
		if (mesh.material().vfx() == null
				|| !WorldEngine.configuredCompatibility().supports(WorldRenderCapability.BLOOM)) return false;
		try {
			WorldVfxCompiler.Compiled compiled = WorldVfxRuntime.compile(mesh.material().vfx().graph(),
					WorldEngine.configuredCompatibility().supportedCapabilities());
			int output = compiled.outputs().get(WorldVfxGraph.Output.EMISSION);
			WorldVfxIrBuilder.Instruction instruction = compiled.instructions().get(output);
			if (instruction.opcode() != WorldVfxIrBuilder.OpCode.CONSTANT) return true;
			for (float component : instruction.literal().components()) {
				if (Math.abs(component) > 0.00001F) return true;
			}
			return false;
		} catch (RuntimeException ignored) {
			return false;
		}
	}

	/**
	 * Unlike render, this does not catch failures, so a compile error or the front-cull rejection
	 * reaches the caller. The mask variant of the pipeline writes no depth and does no blending.
	 */
	static void renderEmissionMask(WorldDrawCommand.Mesh mesh, WorldRenderFrame frame, TextureTarget target,
			RenderTarget main) {
		WorldVfxCompiler.Compiled compiled = WorldVfxRuntime.compile(mesh.material().vfx().graph(),
				WorldEngine.configuredCompatibility().supportedCapabilities());
		draw(mesh, frame, compiled, target, main, true);
	}

	/**
	 * GPU-backed caches are freed only on the render thread; the remaining state is reset on any
	 * thread.
	 */
	static void shutdown() {
		if (RenderSystem.isOnRenderThread()) {
			MESHES.clear();
			TARGETS.clear();
			BUFFERS.clear();
		}
		PIPELINES.clear();
		snapshot = null;
		snapshotFrame = -1L;
		SEEN.clear();
		FAILED_GRAPHS.clear();
		submissionNanos = 0L;
	}

	/**
	 * Only meshes and uploaded buffers are dropped; pipelines, targets and failure records survive
	 * a reload.
	 */
	static void resourceReload() {
		if (RenderSystem.isOnRenderThread()) {
			MESHES.clear();
			BUFFERS.clear();
		}
	}

	/**
	 * Any scene-reading graph is treated as translucent, so it draws in the later phase after the
	 * scene it samples has been rendered.
	 */
	private static boolean isTranslucent(WorldDrawCommand.Mesh mesh, WorldVfxCompiler.Compiled compiled) {
		return mesh.material().translucent()
				|| mesh.material().depthMode() == WorldDepthMode.SEE_THROUGH
				|| !compiled.sceneInputs().isEmpty()
				|| mesh.effects().has(WorldEffectStack.Type.DISSOLVE)
				|| mesh.effects().has(WorldEffectStack.Type.FADE)
				|| mesh.effects().has(WorldEffectStack.Type.SCANLINES);
	}

	private static boolean ensureSnapshot(RenderTarget main, long frame) {
		// The snapshot is taken at most once per frame, and later scene-reading draws in the same
		// frame reuse it.
		if (snapshotFrame == frame && snapshot != null) return true;
		try {
			// The target comes from the per-frame pool and is requested with depth, because depth
			// is copied too.
			snapshot = TARGETS.acquire(main.width, main.height, true);
			if (main.getColorTexture() == null || snapshot.getColorTexture() == null) return false;
			RenderSystem.getDevice().createCommandEncoder().copyTextureToTexture(
					main.getColorTexture(), snapshot.getColorTexture(), 0, 0, 0, 0, 0, main.width, main.height);
			WorldVfxRuntime.colorCopy();
			snapshot.copyDepthFrom(main);
			WorldVfxRuntime.depthCopy();
			snapshotFrame = frame;
			return true;
		} catch (RuntimeException error) {
			WorldEngine.reportBackendFailure("VFX scene snapshot failed closed: "
					+ error.getClass().getSimpleName() + ": " + error.getMessage());
			snapshot = null;
			snapshotFrame = -1L;
			return false;
		}
	}

	private static void draw(WorldDrawCommand.Mesh command, WorldRenderFrame frame,
			WorldVfxCompiler.Compiled compiled, RenderTarget output, RenderTarget main,
			boolean emissionMask) {
		// Front culling is rejected before any GPU resources are taken.
		if (command.material().cullMode() == WorldCullMode.FRONT) {
			throw new IllegalStateException(
					"Front-face culling is not supported by the universal VFX pipeline");
		}
		WorldVfxMeshCache.Entry mesh = MESHES.get(command.mesh());
		GpuBuffer programBuffer = BUFFERS.program(compiled);
		GpuBuffer parameterBuffer = BUFFERS.material(command.material().vfx());
		// drawData returns the thread's shared buffer, so it must be uploaded here before the next
		// drawData call on this thread overwrites it.
		GpuBufferSlice drawBuffer = BUFFERS.draw(drawData(command, frame, main, emissionMask));
		RenderPipeline renderPipeline = pipeline(command.material(), emissionMask);
		GpuBufferSlice transforms = transforms(command, frame);
		TextureBindings textures = materialTextures(command.material().vfx(), command.material(), main);
		// The pass has no clear color and no clear depth, so it draws on top of what the output
		// target already holds.
		try (RenderPass pass = RenderSystem.getDevice().createCommandEncoder().createRenderPass(
				() -> "RenderLib world VFX", output.getColorTextureView(), OptionalInt.empty(),
				output.getDepthTextureView(), OptionalDouble.empty())) {
			pass.setPipeline(renderPipeline);
			RenderSystem.bindDefaultUniforms(pass);
			pass.setUniform("DynamicTransforms", transforms);
			pass.setUniform("VfxProgram", programBuffer);
			pass.setUniform("VfxParameters", parameterBuffer);
			pass.setUniform("VfxDraw", drawBuffer);
			textures.bind(pass);
			pass.setVertexBuffer(0, mesh.vertices());
			pass.draw(0, mesh.vertexCount());
			WorldVfxRuntime.draw();
		}
	}

	private static GpuBufferSlice transforms(WorldDrawCommand.Mesh command, WorldRenderFrame frame) {
		WorldTransform transform = command.transform();
		// Subtracting the camera position before narrowing to float keeps the translation small,
		// so less precision is lost when it is cast.
		Vec3 relative = transform.translation().subtract(frame.cameraPosition());
		// The model-view matrix is composed with translate, then rotate, then scale, so vertices
		// are scaled first and translated last.
		Matrix4f matrix = new Matrix4f(RenderSystem.getModelViewMatrix()).translate(
				(float) relative.x, (float) relative.y, (float) relative.z)
				.rotate(transform.rotation())
				.scale((float) transform.scale().x, (float) transform.scale().y, (float) transform.scale().z);
		return RenderSystem.getDynamicUniforms().writeTransform(matrix, new Vector4f(1.0F),
				new Vector3f(), new Matrix4f());
	}

	private static RenderPipeline pipeline(WorldMaterial material, boolean emissionMask) {
		PipelineKey key = new PipelineKey(material.depthMode(), material.blendMode(), material.cullMode(),
				emissionMask);
		// The location name encodes every key field, for example a world_vfx_ prefix followed by
		// depth, blend and cull names and an _emission suffix for mask pipelines.
		return PIPELINES.computeIfAbsent(key, pipelineKey -> {
			RenderPipeline.Builder builder = RenderPipeline.builder()
					.withLocation(Renderlib.id("pipeline/world_vfx_" + pipelineKey.depth().name().toLowerCase(java.util.Locale.ROOT)
							+ "_" + pipelineKey.blend().name().toLowerCase(java.util.Locale.ROOT) + "_"
							+ pipelineKey.cull().name().toLowerCase(java.util.Locale.ROOT)
							+ (pipelineKey.emissionMask() ? "_emission" : "")))
					.withVertexShader(Renderlib.id("core/world_vfx")).withFragmentShader(Renderlib.id("core/world_vfx"))
					.withUniform("DynamicTransforms", UniformType.UNIFORM_BUFFER)
					.withUniform("Projection", UniformType.UNIFORM_BUFFER)
					.withUniform("VfxProgram", UniformType.UNIFORM_BUFFER)
					.withUniform("VfxParameters", UniformType.UNIFORM_BUFFER)
					.withUniform("VfxDraw", UniformType.UNIFORM_BUFFER)
					.withSampler("BaseSampler").withSampler("VfxTexture0").withSampler("VfxTexture1")
					.withSampler("VfxTexture2").withSampler("VfxTexture3")
					.withSampler("SceneColorSampler").withSampler("SceneDepthSampler")
					.withCull(pipelineKey.cull() != WorldCullMode.NONE)
					.withDepthStencilState(new DepthStencilState(
							pipelineKey.depth().testsDepth() ? CompareOp.LESS_THAN_OR_EQUAL : CompareOp.ALWAYS_PASS,
							pipelineKey.emissionMask() ? false : pipelineKey.depth().writesDepth()))
					.withVertexFormat(DefaultVertexFormat.POSITION_TEX_COLOR_NORMAL,
							VertexFormat.Mode.TRIANGLES);
			// Mask pipelines and OPAQUE materials get no blend function, so they overwrite the
			// color target.
			BlendFunction blend = pipelineKey.emissionMask() ? null : switch (pipelineKey.blend()) {
				case OPAQUE -> null;
				case ALPHA -> BlendFunction.TRANSLUCENT;
				case ADDITIVE -> BlendFunction.ADDITIVE;
				case PREMULTIPLIED -> BlendFunction.TRANSLUCENT_PREMULTIPLIED_ALPHA;
			};
			if (blend != null) builder.withColorTargetState(new ColorTargetState(blend));
			return RenderPipelines.register(builder.build());
		});
	}

	private static TextureBindings materialTextures(WorldVfxMaterial vfx, WorldMaterial material, RenderTarget main) {
		Identifier missing = MissingTextureAtlasSprite.getLocation();
		// The scene samplers read the snapshot when one exists this frame, and otherwise read the
		// main target directly.
		GpuTextureView color = snapshot == null ? main.getColorTextureView() : snapshot.getColorTextureView();
		GpuTextureView depth = snapshot == null ? main.getDepthTextureView() : snapshot.getDepthTextureView();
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

	/**
	 * Null texture ids are replaced by the missing-texture location before this call, so the
	 * lookup always gets an id.
	 */
	private static BoundTexture bound(String name, Identifier id) {
		AbstractTexture texture = Minecraft.getInstance().getTextureManager().getTexture(id);
		return new BoundTexture(name, texture.getTextureView(), texture.getSampler());
	}

	/**
	 * Writes the program block: eight header ints (instruction count, vertex operation count,
	 * weighted cost, degraded node count, then the register indexes of the position offset, color,
	 * alpha and emission outputs), followed by three per-instruction blocks written at absolute
	 * offsets.
	 */
	static ByteBuffer programData(WorldVfxCompiler.Compiled compiled) {
		ByteBuffer data = buffer(PROGRAM_BYTES);
		data.putInt(compiled.instructions().size()).putInt(compiled.vertexOperations())
				.putInt(compiled.weightedCost()).putInt(compiled.degradedNodes());
		data.putInt(compiled.outputs().get(WorldVfxGraph.Output.POSITION_OFFSET))
				.putInt(compiled.outputs().get(WorldVfxGraph.Output.COLOR))
				.putInt(compiled.outputs().get(WorldVfxGraph.Output.ALPHA))
				.putInt(compiled.outputs().get(WorldVfxGraph.Output.EMISSION));
		Map<String, Integer> parameters = new java.util.HashMap<>();
		int parameterIndex = 0;
		// Parameters are numbered in the map's iteration order; parameterData fills its slots by
		// walking the same map's values, so the indexes line up when both walk the same graph's
		// map.
		for (String name : compiled.graph().parameters().keySet()) parameters.put(name, parameterIndex++);
		for (int index = 0; index < compiled.instructions().size(); index++) {
			WorldVfxIrBuilder.Instruction instruction = compiled.instructions().get(index);
			int[] inputs = instruction.inputs();
			// After the 32-byte header: opcode, type and value blocks, 16 bytes per instruction each.
			int ops = 32 + index * 16;
			int types = 2080 + index * 16;
			int values = 4128 + index * 16;
			// The opcode ordinal and up to three input registers are stored, with -1 for each
			// missing input.
			data.putInt(ops, instruction.opcode().ordinal())
					.putInt(ops + 4, inputs.length > 0 ? inputs[0] : -1)
					.putInt(ops + 8, inputs.length > 1 ? inputs[1] : -1)
					.putInt(ops + 12, inputs.length > 2 ? inputs[2] : -1);
			data.putInt(types, instruction.type().ordinal());
			// Stores the result type and then the type of each input register, looked up from the
			// instruction that produced it, or -1.
			for (int i = 0; i < 3; i++) {
				data.putInt(types + 4 + i * 4, i < inputs.length
						? typeOf(compiled, inputs[i]).ordinal() : -1);
			}
			float[] literal = instruction.literal() == null ? new float[0] : instruction.literal().components();
			// The first value float is a parameter slot index for PARAMETER and an engine-input
			// ordinal for ENGINE_INPUT, both stored as floats; for any other opcode it is the
			// first literal component or 0.
			data.putFloat(values, switch (instruction.opcode()) {
				case PARAMETER -> parameters.get(instruction.symbol());
				case ENGINE_INPUT -> WorldVfxEngineInput.valueOf(instruction.symbol()).ordinal();
				default -> literal.length > 0 ? literal[0] : 0.0F;
			});
			for (int i = 1; i < 4; i++) data.putFloat(values + i * 4, i < literal.length ? literal[i] : 0.0F);
		}
		// Absolute puts leave the position at 32, so it is moved to the end here; otherwise the
		// flip in finish would set the limit to the header size.
		data.position(PROGRAM_BYTES);
		return finish(data);
	}

	private static WorldVfxValueType typeOf(WorldVfxCompiler.Compiled compiled, int register) {
		return compiled.instructions().get(register).type();
	}

	/**
	 * Each parameter uses the material's binding if present, and otherwise its default value.
	 * Missing components are padded with 0, except that a three-component value gets w = 1; for
	 * example, (0.2, 0.4, 0.6) becomes (0.2, 0.4, 0.6, 1).
	 */
	static ByteBuffer parameterData(WorldVfxMaterial material) {
		ByteBuffer data = buffer(MAX_PARAMETERS * 16);
		for (WorldVfxParameter parameter : material.graph().parameters().values()) {
			WorldVfxValue value = material.bindings().get(parameter.name());
			if (value == null) value = parameter.defaultValue();
			float[] values = value.components();
			for (int i = 0; i < 4; i++) {
				data.putFloat(i < values.length ? values[i] : (i == 3 && values.length == 3 ? 1 : 0));
			}
		}
		// Moving the position to the full size makes every upload 1024 bytes, however many
		// parameters are written.
		data.position(MAX_PARAMETERS * 16);
		return finish(data);
	}

	static ByteBuffer drawData(WorldDrawCommand.Mesh command, WorldRenderFrame frame, RenderTarget main) {
		return drawData(command, frame, main, false);
	}

	private static ByteBuffer drawData(WorldDrawCommand.Mesh command, WorldRenderFrame frame, RenderTarget main,
			boolean emissionMask) {
		// Ten slots of four floats each fill the 160-byte block.
		ByteBuffer data = DRAW_DATA.get();
		data.clear();
		RenderColor color = command.material().paint().color();
		put(data, (float) frame.cameraPosition().x, (float) frame.cameraPosition().y,
				(float) frame.cameraPosition().z, (float) frame.gameSeconds());
		// A real-time value beyond the float range is sent as 0; the fourth float flags whether a
		// base texture is set.
		put(data, frame.realSeconds() > Float.MAX_VALUE ? 0.0F : (float) frame.realSeconds(),
				main.width, main.height, command.material().texture() == null ? 0.0F : 1.0F);
		// Colors are normalized from 0..255; for example, a red value of 128 becomes about 0.502.
		put(data, color.red() / 255.0F, color.green() / 255.0F, color.blue() / 255.0F,
				color.alpha() / 255.0F);
		RenderColor instance = command.instanceColor();
		put(data, instance.red() / 255.0F, instance.green() / 255.0F, instance.blue() / 255.0F,
				instance.alpha() / 255.0F);
		// Distance is the square root of the squared distance, so 25 is sent as 5.
		put(data, command.material().opacity(), (float) Math.sqrt(command.distanceSquared()),
				command.packedLight(), command.instanceEffect());
		WorldEffectStack.Effect uv = command.effects().first(WorldEffectStack.Type.UV_SCROLL);
		WorldEffectStack.Effect scan = command.effects().first(WorldEffectStack.Type.SCANLINES);
		put(data, uv == null ? 0.0F : uv.amount(), uv == null ? 0.0F : uv.secondary(),
				scan == null ? 0.0F : scan.amount(), scan == null ? 0.0F : scan.speed());
		WorldEffectStack.Effect dissolve = command.effects().first(WorldEffectStack.Type.DISSOLVE);
		WorldEffectStack.Effect pulse = command.effects().first(WorldEffectStack.Type.PULSE);
		// With no pulse effect, pulse amount and secondary default to 1 rather than 0.
		put(data, dissolve == null ? 0.0F : dissolve.amount(),
				dissolve == null ? 0.0F : dissolve.secondary(),
				pulse == null ? 1.0F : pulse.amount(), pulse == null ? 1.0F : pulse.secondary());
		WorldEffectStack.Effect fade = command.effects().first(WorldEffectStack.Type.FADE);
		// One bit for each present effect: UV scroll 1, scanlines 2, dissolve 4, pulse 8, fade 16.
		// With UV scroll and dissolve present the flags are 5, sent as the float 5.0.
		int flags = (uv == null ? 0 : 1) | (scan == null ? 0 : 2)
				| (dissolve == null ? 0 : 4) | (pulse == null ? 0 : 8)
				| (fade == null ? 0 : 16);
		put(data, pulse == null ? 0.0F : pulse.speed(), fade == null ? 0.0F : fade.amount(),
				fade == null ? 0.0F : fade.secondary(), flags);
		// Without dissolve, the edge color defaults to white.
		RenderColor edge = dissolve == null ? RenderColor.WHITE : dissolve.color();
		put(data, edge.red() / 255.0F, edge.green() / 255.0F, edge.blue() / 255.0F,
				edge.alpha() / 255.0F);
		// The last slot carries only the emission-mask flag, and its other three floats are
		// padding.
		put(data, emissionMask ? 1.0F : 0.0F, 0.0F, 0.0F, 0.0F);
		return finish(data);
	}

	/**
	 * Allocates a new direct buffer in native byte order on each call, unlike drawData, which
	 * reuses the thread's buffer.
	 */
	private static ByteBuffer buffer(int bytes) {
		return ByteBuffer.allocateDirect(bytes).order(ByteOrder.nativeOrder());
	}

	/**
	 * Flipping sets the limit to the bytes written and rewinds the position so the buffer is ready
	 * for upload.
	 */
	private static ByteBuffer finish(ByteBuffer value) {
		value.flip();
		return value;
	}

	private static void put(ByteBuffer value, float x, float y, float z, float w) {
		value.putFloat(x).putFloat(y).putFloat(z).putFloat(w);
	}

	private record PipelineKey(WorldDepthMode depth, WorldBlendMode blend, WorldCullMode cull,
			boolean emissionMask) {
	}

	private record BoundTexture(String name, GpuTextureView view, GpuSampler sampler) {
	}

	private record TextureBindings(BoundTexture base, BoundTexture texture0, BoundTexture texture1,
			BoundTexture texture2, BoundTexture texture3, BoundTexture sceneColor,
			BoundTexture sceneDepth) {
		/**
		 * Binds all seven samplers under the same names the pipeline declares, so every declared
		 * sampler is bound before the draw.
		 */
		private void bind(RenderPass pass) {
			bind(pass, base);
			bind(pass, texture0);
			bind(pass, texture1);
			bind(pass, texture2);
			bind(pass, texture3);
			bind(pass, sceneColor);
			bind(pass, sceneDepth);
		}

		private static void bind(RenderPass pass, BoundTexture texture) {
			pass.bindTexture(texture.name(), texture.view(), texture.sampler());
		}
	}
}
