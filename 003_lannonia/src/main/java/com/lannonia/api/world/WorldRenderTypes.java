/*
 * Builds and caches the render types used to draw world geometry. There are three kinds:
 * flat-colored geometry keyed by depth, blend and cull modes; textured geometry keyed additionally
 * by texture and lighting; and additive silhouettes keyed by depth mode. Each builder assembles a
 * RenderPipeline from the mode enums, registers it with RenderPipelines, and wraps it in a
 * RenderSetup whose options follow the same modes. When the Iris mod is loaded, each new pipeline
 * is handed to IrisInteropAdapter to reuse a base pipeline's program, and a failed mapping is
 * reported to WorldEngine rather than thrown. Textured pipelines are shared across textures
 * through a second map keyed only by TexturedState.
 */
package com.lannonia.api.world;

import com.mojang.blaze3d.pipeline.BlendFunction;
import com.mojang.blaze3d.pipeline.ColorTargetState;
import com.mojang.blaze3d.pipeline.DepthStencilState;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.platform.CompareOp;
import com.mojang.blaze3d.shaders.UniformType;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.lannonia.Renderlib;
import com.lannonia.api.world.compat.IrisInteropAdapter;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.rendertype.RenderSetup;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.resources.Identifier;

final class WorldRenderTypes {
    /**
     * One untextured render type per distinct depth/blend/cull combination;
     * ConcurrentHashMap.computeIfAbsent builds and registers each pipeline once per key even with
     * concurrent callers.
     */
    private static final Map<Key, RenderType> TYPES = new ConcurrentHashMap<>();
    private static final Map<WorldDepthMode, RenderType> SILHOUETTES = new ConcurrentHashMap<>();
    private static final WorldTextureSetupCache<TexturedKey, RenderType> TEXTURED =
            new WorldTextureSetupCache<>(512);
    /**
     * Registered textured pipelines keyed by state alone, so RenderPipelines.register runs once
     * per state no matter how many textures use that state.
     */
    private static final Map<TexturedState, RenderPipeline> TEXTURED_PIPELINES = new ConcurrentHashMap<>();

    private WorldRenderTypes() {
    }

    /**
     * Returns the cached untextured type for the material's modes; the material's texture and
     * lighting play no part here.
     */
    static RenderType geometry(WorldMaterial material) {
        return TYPES.computeIfAbsent(
                new Key(material.depthMode(), material.blendMode(), material.cullMode()),
                WorldRenderTypes::create
        );
    }

    static RenderType textured(WorldMaterial material) {
        TexturedKey key = new TexturedKey(
                material.texture(),
                new TexturedState(
                        material.depthMode(),
                        material.blendMode(),
                        material.cullMode(),
                        material.lighting()
                )
        );
        // On a cache miss, builds the render type for this texture and state pair; the pipeline
        // itself comes from TEXTURED_PIPELINES, so textures with the same state differ only in the
        // Sampler0 binding.
        return TEXTURED.get(key, value -> {
            // Only UNLIT lighting with Iris loaded takes the overlay path; this flag shapes both
            // the pipeline (Sampler1 instead of NO_OVERLAY) and the setup (useOverlay) below, and
            // the two must agree.
            boolean irisUnlit = requiresIrisUnlitOverlay(
                    value.state().lighting(),
                    FabricLoader.getInstance().isModLoaded("iris")
            );
            RenderPipeline pipeline = TEXTURED_PIPELINES.computeIfAbsent(value.state(), state -> {
                RenderPipeline built = buildTexturedPipeline(state, irisUnlit);
                if (irisUnlit) {
                    // Unlit pipelines under Iris are mapped onto the unlit entity program; if the
                    // adapter returns false the failure is reported and the pipeline is still
                    // registered.
                    if (!IrisInteropAdapter.copyUnlitEntityPipeline(built)) {
                        WorldEngine.reportBackendFailure(
                                "Iris unlit entity program mapping was unavailable"
                        );
                    }
                } else {
                    // Every other textured state borrows the entity-translucent program as its
                    // Iris base.
                    registerIrisFallback(built, RenderPipelines.ENTITY_TRANSLUCENT);
                }
                return RenderPipelines.register(built);
            });
            RenderSetup.RenderSetupBuilder setup = RenderSetup.builder(pipeline)
                    .withTexture("Sampler0", value.texture())
                    .bufferSize(1536);
            // Only WORLD lighting binds the lightmap, matching the ENTITY_SNIPPET base that
            // buildTexturedPipeline picks for that lighting.
            if (value.state().lighting() == WorldLighting.WORLD) {
                setup.useLightmap();
            }
            // The overlay binding backs the Sampler1 that the pipeline declares when irisUnlit is
            // true.
            if (irisUnlit) {
                setup.useOverlay();
            }
            // Every blended mode (ALPHA, ADDITIVE, PREMULTIPLIED) sorts on upload; only OPAQUE
            // skips sorting.
            if (value.state().blend() != WorldBlendMode.OPAQUE) {
                setup.sortOnUpload();
            }
            // The name embeds the state's record string but not the texture, so types for
            // different textures with the same state share a name.
            return RenderType.create(
                    "renderlib_world_textured_" + value.state(),
                    setup.createRenderSetup()
            );
        });
    }

    static WorldTextureCacheStats textureCacheStats() {
        return TEXTURED.stats();
    }

    /**
     * Empties only the per-texture render types; registered pipelines in TEXTURED_PIPELINES and
     * the untextured and silhouette maps are kept.
     */
    static void clearTextureCache() {
        TEXTURED.clear();
    }

    /**
     * Builds the non-Iris variant, which compiles with NO_OVERLAY and declares no Sampler1.
     */
    static RenderPipeline buildTexturedPipeline(TexturedState state) {
        return buildTexturedPipeline(state, false);
    }

    /**
     * For example UNLIT with Iris loaded gives true, while WORLD lighting, or UNLIT without Iris,
     * gives false.
     */
    static boolean requiresIrisUnlitOverlay(WorldLighting lighting, boolean irisLoaded) {
        return irisLoaded && lighting == WorldLighting.UNLIT;
    }

    /**
     * WORLD lighting starts from the entity snippet and any other lighting from the emissive
     * entity snippet. The location joins all four enum names in lower case, so each state
     * combination gets its own pipeline id. Depth-testing modes compare LESS_THAN_OR_EQUAL and the
     * rest always pass, while depth writing follows writesDepth independently.
     */
    static RenderPipeline buildTexturedPipeline(TexturedState state, boolean irisUnlit) {
        RenderPipeline.Builder builder = RenderPipeline.builder(
                state.lighting() == WorldLighting.WORLD
                        ? RenderPipelines.ENTITY_SNIPPET
                        : RenderPipelines.ENTITY_EMISSIVE_SNIPPET
        )
                .withLocation(Renderlib.id(
                        "pipeline/world_textured_"
                                + state.depth().name().toLowerCase(java.util.Locale.ROOT) + "_"
                                + state.blend().name().toLowerCase(java.util.Locale.ROOT) + "_"
                                + state.cull().name().toLowerCase(java.util.Locale.ROOT) + "_"
                                + state.lighting().name().toLowerCase(java.util.Locale.ROOT)
                ))
                .withFragmentShader(Renderlib.id("core/world_textured"))
                .withCull(state.cull() != WorldCullMode.NONE)
                .withColorTargetState(new ColorTargetState(Optional.ofNullable(blend(state.blend())), 0xF))
                .withDepthStencilState(new DepthStencilState(
                        state.depth().testsDepth() ? CompareOp.LESS_THAN_OR_EQUAL : CompareOp.ALWAYS_PASS,
                        state.depth().writesDepth()
                ))
                .withVertexFormat(DefaultVertexFormat.ENTITY, VertexFormat.Mode.TRIANGLES);
        // The Iris overlay path declares Sampler1; otherwise the shader is compiled with
        // NO_OVERLAY instead.
        if (irisUnlit) {
            builder.withSampler("Sampler1");
        } else {
            builder.withShaderDefine("NO_OVERLAY");
        }
        if (state.lighting() == WorldLighting.UNLIT) {
            builder.withShaderDefine("NO_CARDINAL_LIGHTING");
        }
        // The PREMULTIPLIED define pairs with the premultiplied-alpha blend function that blend()
        // returns for this mode.
        if (state.blend() == WorldBlendMode.PREMULTIPLIED) {
            builder.withShaderDefine("PREMULTIPLIED");
        }
        return builder.build();
    }

    /**
     * One silhouette type per depth mode, built on first request.
     */
    static RenderType silhouette(WorldDepthMode depth) {
        return SILHOUETTES.computeIfAbsent(depth, WorldRenderTypes::createSilhouette);
    }

    /**
     * Silhouettes always enable culling, blend additively and never write depth, so overlapping
     * silhouettes are not rejected by each other's depth; only depth testing varies with the mode.
     */
    private static RenderType createSilhouette(WorldDepthMode depth) {
        RenderPipeline pipeline = RenderPipeline.builder()
                .withLocation(Renderlib.id("pipeline/world_silhouette_" + depth.name().toLowerCase(java.util.Locale.ROOT)))
                .withVertexShader(Renderlib.id("core/world_silhouette"))
                .withFragmentShader(Renderlib.id("core/world_silhouette"))
                .withUniform("DynamicTransforms", UniformType.UNIFORM_BUFFER)
                .withUniform("Projection", UniformType.UNIFORM_BUFFER)
                .withCull(true)
                .withColorTargetState(new ColorTargetState(BlendFunction.ADDITIVE))
                .withDepthStencilState(new DepthStencilState(
                        depth.testsDepth() ? CompareOp.LESS_THAN_OR_EQUAL : CompareOp.ALWAYS_PASS,
                        false
                ))
                .withVertexFormat(DefaultVertexFormat.POSITION_COLOR, VertexFormat.Mode.TRIANGLES)
                .build();
        // Silhouettes use the sunrise/sunset pipeline as their Iris base, like untextured
        // geometry.
        registerIrisFallback(pipeline);
        pipeline = RenderPipelines.register(pipeline);
        return RenderType.create(
                "renderlib_world_silhouette_" + depth,
                RenderSetup.builder(pipeline).sortOnUpload().bufferSize(1536).createRenderSetup()
        );
    }

    /**
     * Builds an untextured position-color pipeline. OPAQUE yields a null blend, so no color target
     * state is set and the setup skips sort-on-upload, while every other mode installs its blend
     * function and sorts.
     */
    private static RenderType create(Key key) {
        BlendFunction blend = blend(key.blend);
        RenderPipeline.Builder builder = RenderPipeline.builder(RenderPipelines.DEBUG_FILLED_SNIPPET)
                .withLocation(Renderlib.id("pipeline/world_"
                        + key.depth.name().toLowerCase(java.util.Locale.ROOT) + "_"
                        + key.blend.name().toLowerCase(java.util.Locale.ROOT) + "_"
                        + key.cull.name().toLowerCase(java.util.Locale.ROOT)))
                .withCull(key.cull != WorldCullMode.NONE)
                .withDepthStencilState(new DepthStencilState(
                        key.depth.testsDepth() ? CompareOp.LESS_THAN_OR_EQUAL : CompareOp.ALWAYS_PASS,
                        key.depth.writesDepth()
                ))
                .withVertexFormat(DefaultVertexFormat.POSITION_COLOR, VertexFormat.Mode.TRIANGLES);
        if (blend != null) {
            builder.withColorTargetState(new ColorTargetState(blend));
        }
        RenderPipeline pipeline = builder.build();
        registerIrisFallback(pipeline);
        pipeline = RenderPipelines.register(pipeline);
        RenderSetup.RenderSetupBuilder setup = RenderSetup.builder(pipeline).bufferSize(1536);
        if (blend != null) {
            setup.sortOnUpload();
        }
        // The name uses the enum constants in their default case, unlike the lower-case pipeline
        // location.
        return RenderType.create(
                "renderlib_world_" + key.depth + "_" + key.blend + "_" + key.cull,
                setup.createRenderSetup()
        );
    }

    private static void registerIrisFallback(RenderPipeline pipeline) {
        registerIrisFallback(pipeline, RenderPipelines.SUNRISE_SUNSET);
    }

    /**
     * Does nothing without Iris; with Iris, a false result from copyPipeline is only reported, so
     * callers still register the pipeline.
     */
    private static void registerIrisFallback(RenderPipeline pipeline, RenderPipeline base) {
        if (FabricLoader.getInstance().isModLoaded("iris")
                && !IrisInteropAdapter.copyPipeline(base, pipeline)) {
            WorldEngine.reportBackendFailure("Iris custom-pipeline program mapping was unavailable");
        }
    }

    /**
     * Maps each blend mode to a blend function; the null for OPAQUE means no blending, and callers
     * test for that null.
     */
    private static BlendFunction blend(WorldBlendMode mode) {
        return switch (mode) {
            case OPAQUE -> null;
            case ALPHA -> BlendFunction.TRANSLUCENT;
            case ADDITIVE -> BlendFunction.ADDITIVE;
            case PREMULTIPLIED -> BlendFunction.TRANSLUCENT_PREMULTIPLIED_ALPHA;
        };
    }

    /**
     * Key for shared textured pipelines; its record string also ends up in textured render type
     * names.
     */
    record TexturedState(
            WorldDepthMode depth,
            WorldBlendMode blend,
            WorldCullMode cull,
            WorldLighting lighting
    ) {
    }

    private record Key(WorldDepthMode depth, WorldBlendMode blend, WorldCullMode cull) {
    }

    /**
     * Cache key pairing a texture with its state; materials with equal texture and modes share one
     * render type.
     */
    private record TexturedKey(Identifier texture, TexturedState state) {
    }
}
