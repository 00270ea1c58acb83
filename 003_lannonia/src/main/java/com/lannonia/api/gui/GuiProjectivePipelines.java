/*
 * Maps GUI render pipelines to variants whose vertex format carries an extra ProjectiveW element
 * and whose vertex shader is a projective one. Results are cached by pipeline identity. This
 * library's own listed shaders are reused as is, and a few vanilla shaders are swapped for named
 * replacements. Any other shader, or a format that already uses the element, falls back to the
 * original pipeline and is recorded for fallbacks(). The cache and the fallback set are guarded by
 * the class lock.
 */
package com.lannonia.api.gui;

import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.blaze3d.vertex.VertexFormatElement;
import com.lannonia.Renderlib;

import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.resources.Identifier;

/// Cached vanilla-shader replacements that add per-vertex projective W to an interpolated UV.
final class GuiProjectivePipelines {
    /**
     * Identity-keyed; a fallback maps a pipeline to itself so later calls return early.
     */
    private static final Map<RenderPipeline, RenderPipeline> PIPELINES = new IdentityHashMap<>();
    private static final Set<String> FALLBACKS = new LinkedHashSet<>();
    private static final Set<String> OWN_SHADERS = Set.of(
            "core/gui_rounded", "core/gui_gradient", "core/gui_browser_text");
    private static final Map<String, String> VANILLA_SHADERS = Map.of(
            "core/gui", "core/gui_projective_color",
            "core/position_tex_color", "core/gui_projective_texture",
            "core/rendertype_text", "core/gui_projective_text",
            "core/rendertype_text_intensity", "core/gui_projective_text");

    private GuiProjectivePipelines() {}

    static synchronized RenderPipeline resolve(RenderPipeline pipeline) {
        RenderPipeline cached = PIPELINES.get(pipeline);
        if (cached != null) return cached;
        Identifier vertexShader = pipeline.getVertexShader();
        Identifier projectiveShader = vertexShader.getNamespace().equals("render-lib")
                && OWN_SHADERS.contains(vertexShader.getPath()) ? vertexShader
                : vertexShader.getNamespace().equals("minecraft") && VANILLA_SHADERS.containsKey(vertexShader.getPath())
                    ? Renderlib.id(VANILLA_SHADERS.get(vertexShader.getPath())) : null;
        // ProjectiveW reuses the LINE_WIDTH element type, so a format already holding it cannot
        // take another.
        if (projectiveShader == null || pipeline.getVertexFormat().contains(VertexFormatElement.LINE_WIDTH)) {
            String reason = "Perspective UV interpolation -> planar fallback for " + pipeline.getLocation();
            // The reason names the pipeline location, so each location warns once and appears
            // once, in insertion order, in fallbacks().
            if (FALLBACKS.add(reason)) Renderlib.LOGGER.warn("RenderLib GUI compositor fallback: {}", reason);
            PIPELINES.put(pipeline, pipeline);
            return pipeline;
        }
        VertexFormat format = withProjectiveW(pipeline.getVertexFormat());
        // Copies every setting of the original except the vertex shader and vertex format.
        RenderPipeline.Snippet projective = new RenderPipeline.Snippet(
                Optional.of(projectiveShader), Optional.of(pipeline.getFragmentShader()),
                Optional.of(pipeline.getShaderDefines()), Optional.of(pipeline.getSamplers()),
                Optional.of(pipeline.getUniforms()), Optional.of(pipeline.getColorTargetState()),
                Optional.ofNullable(pipeline.getDepthStencilState()), Optional.of(pipeline.getPolygonMode()),
                Optional.of(pipeline.isCull()), Optional.of(format), Optional.of(pipeline.getVertexFormatMode()));
        RenderPipeline result = RenderPipelines.register(RenderPipeline.builder(projective)
                .withLocation(Renderlib.id("pipeline/projective/"
                        + pipeline.getLocation().getNamespace() + "/" + pipeline.getLocation().getPath()))
                .withShaderDefine("RENDERLIB_PROJECTIVE")
                .build());
        PIPELINES.put(pipeline, result);
        return result;
    }

    static VertexFormat withProjectiveW(VertexFormat format) {
        VertexFormat.Builder builder = VertexFormat.builder();
        int expectedOffset = 0;
        for (VertexFormatElement element : format.getElements()) {
            // Keeps each element at its original offset by inserting padding for gaps: an element
            // at offset 16 after one ending at 12 gets 4 bytes first.
            int padding = format.getOffset(element) - expectedOffset;
            if (padding > 0) builder.padding(padding);
            builder.add(format.getElementName(element), element);
            expectedOffset = format.getOffset(element) + element.byteSize();
        }
        // Trailing padding preserves the original vertex size before ProjectiveW is appended at
        // the end.
        if (format.getVertexSize() > expectedOffset) builder.padding(format.getVertexSize() - expectedOffset);
        return builder.add("ProjectiveW", VertexFormatElement.LINE_WIDTH).build();
    }

    static synchronized List<String> fallbacks() {
        // Snapshot taken under the lock, so callers never see the set change.
        return List.copyOf(FALLBACKS);
    }
}
