/*
 * Builds and caches the render types used for world geometry: one per combination of a material's
 * depth mode, blend mode and cull mode, plus one lazily built silhouette type. Each new type
 * builds a pipeline and lets the Iris hook copy a program mapping onto it when Iris is loaded. The
 * pipeline is then registered with the game's pipeline registry and wrapped in a render setup of
 * fixed buffer size.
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
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.rendertype.RenderSetup;
import net.minecraft.client.renderer.rendertype.RenderType;

/** Caches one render type per depth, blend and cull combination. */
final class WorldRenderTypes {
    /**
     * Keyed only by depth, blend and cull, so materials that differ in colour, opacity or lighting
     * share one render type.
     */
    private static final Map<Key, RenderType> TYPES = new ConcurrentHashMap<>();
    /**
     * Built once on the first silhouette() call and reused afterwards.
     */
    private static RenderType silhouette;

    private record Key(WorldDepthMode depth, WorldBlendMode blend, WorldCullMode cull) {}

    /**
     * computeIfAbsent on a ConcurrentHashMap runs create at most once per key, so each pipeline is
     * registered once even when callers race.
     */
    static RenderType geometry(WorldMaterial material) {
        return TYPES.computeIfAbsent(
                new Key(material.depthMode(), material.blendMode(), material.cullMode()),
                WorldRenderTypes::create
        );
    }

    /**
     * Synchronized so concurrent first calls cannot build and register the silhouette pipeline
     * twice.
     */
    static synchronized RenderType silhouette() {
        if (silhouette != null) {
            return silhouette;
        }

        // Additive, depth-tested pipeline that does not write depth.
        RenderPipeline pipeline = RenderPipeline.builder()
                .withLocation(Renderlib.id("pipeline/world_silhouette"))
                .withVertexShader(Renderlib.id("core/world_silhouette"))
                .withFragmentShader(Renderlib.id("core/world_silhouette"))
                .withUniform("DynamicTransforms", UniformType.UNIFORM_BUFFER)
                .withUniform("Projection", UniformType.UNIFORM_BUFFER)
                .withCull(true)
                .withColorTargetState(new ColorTargetState(BlendFunction.ADDITIVE))
                .withDepthStencilState(new DepthStencilState(CompareOp.LESS_THAN_OR_EQUAL, false))
                .withVertexFormat(DefaultVertexFormat.POSITION_COLOR, VertexFormat.Mode.TRIANGLES)
                .build();
        // The Iris mapping is applied to the built pipeline before registration, and the instance
        // returned by register replaces the local one.
        registerIrisFallback(pipeline);
        pipeline = RenderPipelines.register(pipeline);

        silhouette = RenderType.create(
                "renderlib_world_silhouette",
                RenderSetup.builder(pipeline).sortOnUpload().bufferSize(1536).createRenderSetup()
        );
        return silhouette;
    }

    private static RenderType create(Key key) {
        // OPAQUE maps to null, which leaves the colour target from the debug-filled snippet in
        // place.
        BlendFunction blend = switch (key.blend) {
            case OPAQUE -> null;
            case ALPHA -> BlendFunction.TRANSLUCENT;
            case PREMULTIPLIED -> BlendFunction.TRANSLUCENT_PREMULTIPLIED_ALPHA;
            case ADDITIVE -> BlendFunction.ADDITIVE;
        };

        // The location is built from the lower-cased enum names. SEE_THROUGH, ADDITIVE and NONE
        // give "pipeline/world_see_through_additive_none". Locale.ROOT keeps the lower-casing
        // independent of the default locale.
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
        // Only blended modes override the snippet's colour target state.
        if (blend != null) {
            builder.withColorTargetState(new ColorTargetState(blend));
        }
        RenderPipeline pipeline = builder.build();
        registerIrisFallback(pipeline);
        pipeline = RenderPipelines.register(pipeline);

        RenderSetup.RenderSetupBuilder setup = RenderSetup.builder(pipeline)
                .bufferSize(1536);
        if (blend != null) {
            // Blended types are sorted on upload.
            setup.sortOnUpload();
        }
        // The type name uses the enums' string forms directly, not lower-cased like the pipeline
        // location.
        return RenderType.create(
                "renderlib_world_" + key.depth + "_" + key.blend + "_" + key.cull,
                setup.createRenderSetup()
        );
    }

    /**
     * Reuses Iris' program mapping for this custom pipeline when Iris is loaded,
     * reporting a backend failure if the mapping could not be copied.
     */
    private static void registerIrisFallback(RenderPipeline pipeline) {
        // Runs only when the "iris" mod is loaded. A failed copy is reported to the engine, but
        // the pipeline is still registered by the caller.
        if (FabricLoader.getInstance().isModLoaded("iris")
                && !IrisInteropAdapter.copyPipeline(RenderPipelines.SUNRISE_SUNSET, pipeline)) {
            WorldEngine.reportBackendFailure("Iris custom-pipeline program mapping was unavailable");
        }
    }

    private WorldRenderTypes() {
    }
}
