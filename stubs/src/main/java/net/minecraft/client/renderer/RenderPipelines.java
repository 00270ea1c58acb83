// Stand-in for Minecraft's render pipelines (the host's part, not render-lib's): the vanilla pipelines and snippets the mod
// names; registering a pipeline records it.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.pipeline.BlendFunction;
import com.mojang.blaze3d.pipeline.ColorTargetState;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.shaders.UniformType;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.main.FrameLog;
import net.minecraft.resources.Identifier;

/**
 * Holds only a handful of the game's snippets and pipelines. Unlike the game's, none of these
 * constants passes through register, so the log shows only pipelines that the mod registers
 * itself.
 */
public final class RenderPipelines {
    public static final RenderPipeline.Snippet MATRICES_PROJECTION_SNIPPET = RenderPipeline.builder()
            .withUniform("DynamicTransforms", UniformType.UNIFORM_BUFFER)
            .withUniform("Projection", UniformType.UNIFORM_BUFFER)
            .buildSnippet();
    public static final RenderPipeline.Snippet GUI_SNIPPET = RenderPipeline.builder(MATRICES_PROJECTION_SNIPPET)
            .withVertexShader(Identifier.withDefaultNamespace("core/gui"))
            .withFragmentShader(Identifier.withDefaultNamespace("core/gui"))
            .withColorTargetState(new ColorTargetState(BlendFunction.TRANSLUCENT))
            .withVertexFormat(DefaultVertexFormat.POSITION_COLOR, VertexFormat.Mode.QUADS)
            .buildSnippet();
    public static final RenderPipeline.Snippet ENTITY_SNIPPET = RenderPipeline.builder(MATRICES_PROJECTION_SNIPPET)
            .withVertexShader(Identifier.withDefaultNamespace("core/entity"))
            .withFragmentShader(Identifier.withDefaultNamespace("core/entity"))
            .withSampler("Sampler0")
            .withSampler("Sampler2")
            .withVertexFormat(DefaultVertexFormat.ENTITY, VertexFormat.Mode.QUADS)
            .buildSnippet();
    public static final RenderPipeline.Snippet ENTITY_EMISSIVE_SNIPPET = RenderPipeline.builder(MATRICES_PROJECTION_SNIPPET)
            .withVertexShader(Identifier.withDefaultNamespace("core/entity"))
            .withFragmentShader(Identifier.withDefaultNamespace("core/entity"))
            .withSampler("Sampler0")
            .withShaderDefine("EMISSIVE")
            .withVertexFormat(DefaultVertexFormat.ENTITY, VertexFormat.Mode.QUADS)
            .buildSnippet();
    public static final RenderPipeline.Snippet DEBUG_FILLED_SNIPPET = RenderPipeline.builder(MATRICES_PROJECTION_SNIPPET)
            .withVertexShader(Identifier.withDefaultNamespace("core/position_color"))
            .withFragmentShader(Identifier.withDefaultNamespace("core/position_color"))
            .withColorTargetState(new ColorTargetState(BlendFunction.TRANSLUCENT))
            .withVertexFormat(DefaultVertexFormat.POSITION_COLOR, VertexFormat.Mode.TRIANGLE_STRIP)
            .buildSnippet();
    public static final RenderPipeline.Snippet POST_PROCESSING_SNIPPET = RenderPipeline.builder()
            .withVertexFormat(DefaultVertexFormat.EMPTY, VertexFormat.Mode.TRIANGLES)
            .buildSnippet();

    public static final RenderPipeline GUI = RenderPipeline.builder(GUI_SNIPPET)
            .withLocation(Identifier.withDefaultNamespace("pipeline/gui")).build();
    public static final RenderPipeline GUI_TEXTURED = RenderPipeline.builder(MATRICES_PROJECTION_SNIPPET)
            .withLocation(Identifier.withDefaultNamespace("pipeline/gui_textured"))
            .withVertexShader(Identifier.withDefaultNamespace("core/position_tex_color"))
            .withFragmentShader(Identifier.withDefaultNamespace("core/position_tex_color"))
            .withSampler("Sampler0")
            .withColorTargetState(new ColorTargetState(BlendFunction.TRANSLUCENT))
            .withVertexFormat(DefaultVertexFormat.POSITION_TEX_COLOR, VertexFormat.Mode.QUADS)
            .build();
    public static final RenderPipeline ENTITY_TRANSLUCENT = RenderPipeline.builder(ENTITY_SNIPPET)
            .withLocation(Identifier.withDefaultNamespace("pipeline/entity_translucent"))
            .withSampler("Sampler1")
            .withColorTargetState(new ColorTargetState(BlendFunction.TRANSLUCENT))
            .withCull(false)
            .build();
    public static final RenderPipeline SUNRISE_SUNSET = RenderPipeline.builder(MATRICES_PROJECTION_SNIPPET)
            .withLocation(Identifier.withDefaultNamespace("pipeline/sunrise_sunset"))
            .withVertexShader(Identifier.withDefaultNamespace("core/position_color"))
            .withFragmentShader(Identifier.withDefaultNamespace("core/position_color"))
            .withColorTargetState(new ColorTargetState(BlendFunction.TRANSLUCENT))
            .withVertexFormat(DefaultVertexFormat.POSITION_COLOR, VertexFormat.Mode.TRIANGLE_FAN)
            .build();
    public static final RenderPipeline BEACON_BEAM_OPAQUE = RenderPipeline.builder(MATRICES_PROJECTION_SNIPPET)
            .withLocation(Identifier.withDefaultNamespace("pipeline/beacon_beam_opaque"))
            .withVertexShader(Identifier.withDefaultNamespace("core/rendertype_beacon_beam"))
            .withFragmentShader(Identifier.withDefaultNamespace("core/rendertype_beacon_beam"))
            .withSampler("Sampler0")
            .withVertexFormat(DefaultVertexFormat.POSITION_TEX_COLOR_NORMAL, VertexFormat.Mode.QUADS)
            .build();
    public static final RenderPipeline BEACON_BEAM_TRANSLUCENT = RenderPipeline.builder(MATRICES_PROJECTION_SNIPPET)
            .withLocation(Identifier.withDefaultNamespace("pipeline/beacon_beam_translucent"))
            .withVertexShader(Identifier.withDefaultNamespace("core/rendertype_beacon_beam"))
            .withFragmentShader(Identifier.withDefaultNamespace("core/rendertype_beacon_beam"))
            .withSampler("Sampler0")
            .withColorTargetState(new ColorTargetState(BlendFunction.TRANSLUCENT))
            .withVertexFormat(DefaultVertexFormat.POSITION_TEX_COLOR_NORMAL, VertexFormat.Mode.QUADS)
            .build();

    private RenderPipelines() {
    }

    /**
     * The game's method adds the pipeline to its table of known pipelines. This one only records
     * its location and shaders in the frame log and hands the same object back.
     */
    public static RenderPipeline register(RenderPipeline pipeline) {
        FrameLog.record("render", "pipeline " + pipeline.getLocation() + " (" + pipeline.getVertexShader() + ", "
                + pipeline.getFragmentShader() + ")");
        return pipeline;
    }
}
