/*
 * Draws laid-out GUI text through a custom render pipeline that samples glyph bitmaps from a
 * shared atlas and colour from a small gradient lookup texture. For each layout, render resolves
 * every glyph into the atlas. It then builds batches of quads in four groups: shadow layers,
 * decorations, stroke and fill. Each batch becomes a TextRunRenderState that is added to
 * Minecraft's GUI render state. The finished batches are cached per layout and replayed while the
 * render scale, device scale and opacity are unchanged and their atlas pages and gradient textures
 * are still alive. All shared state (atlas, caches, lazily built pipeline and white lookup) is
 * guarded by the class monitor, and the end of each client tick is used as a safe point to release
 * retired resources.
 */
package com.lannonia.api.gui;

import com.mojang.blaze3d.pipeline.BlendFunction;
import com.mojang.blaze3d.pipeline.ColorTargetState;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.shaders.UniformType;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.FilterMode;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.blaze3d.vertex.VertexFormatElement;
import com.lannonia.Renderlib;
import com.lannonia.api.RenderColor;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.gui.render.TextureSetup;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.state.gui.GuiElementRenderState;
import net.minecraft.client.renderer.state.gui.GuiRenderState;
import net.minecraft.client.renderer.texture.DynamicTexture;

import org.joml.Matrix3x2fStack;

final class GuiTextRenderer {
    /**
     * Found once by reflection. It is the first declared field of GuiGraphicsExtractor whose type
     * is a GuiRenderState. If none exists it stays null, and every render returns false.
     */
    private static final Field GUI_RENDER_STATE_FIELD = findGuiRenderStateField();
    /**
     * Per-vertex layout for the pipeline. UV0 is the atlas coordinate, UV1 holds the encoded
     * position inside the run's paint bounds, and UV2 carries the packed metadata and gradient
     * progress written by TextRunRenderState.add.
     */
    private static final VertexFormat TEXT_VERTEX_FORMAT = VertexFormat.builder()
            .add("Position", VertexFormatElement.POSITION)
            .add("Color", VertexFormatElement.COLOR)
            .add("UV0", VertexFormatElement.UV0)
            .add("UV1", VertexFormatElement.UV1)
            .add("UV2", VertexFormatElement.UV2)
            .build();
    /**
     * Gradient textures keyed by paint and geometry. Each acquire is charged gradientWidth * 8,
     * which is the byte size of a width-by-2 image at four bytes per pixel.
     */
    private static final GuiTextGradientCache<GradientLookupKey, GradientTexture> GRADIENTS = new GuiTextGradientCache<>(128,
            8_388_608L);
    /**
     * Weak keys let a layout's cached batches disappear once nothing else holds that layout. Every
     * access happens under the class monitor, because WeakHashMap is not thread safe.
     */
    private static final Map<GuiTextLayout, CachedSubmission> SUBMISSIONS = new WeakHashMap<>();
    private static final GuiTextPaint WHITE_PAINT = GuiTextPaint.solid(RenderColor.WHITE);

    /**
     * Shared lookup for solid paints. It is created lazily and kept out of GRADIENTS, so isLive
     * treats it as always present until closeGradients nulls it.
     */
    private static GradientTexture whiteLookup;
    /**
     * Replaced by invalidate. Cached submissions whose pages belong to an older atlas then fail
     * isLive.
     */
    private static GuiGlyphAtlas atlas = new GuiGlyphAtlas(GuiTextEngine.telemetry());
    private static RenderPipeline pipeline;
    private static boolean bootstrapped;
    /**
     * Makes sure a pipeline or reflection failure is logged once. A successful render resets it,
     * so a later failure is reported again.
     */
    private static boolean unavailableLogged;

    private GuiTextRenderer() {
    }

    /**
     * Idempotent. The tick listener must be registered only once, which the bootstrapped flag
     * guarantees even under concurrent calls.
     */
    static synchronized void bootstrap() {
        if (bootstrapped) {
            return;
        }
        bootstrapped = true;
        pipeline();
        ClientTickEvents.END_CLIENT_TICK.register(client -> safeBoundary());
    }

    /**
     * Returns true after submitting text, and false without submitting anything when the input is
     * unusable, the pipeline or GUI state can't be obtained, or a glyph can't be placed in the
     * atlas. Quads are built relative to origin (0, 0), and the origin travels with each
     * submission instead. This is why origin and scissor may change between frames without
     * rebuilding.
     */
    static boolean render(
            GuiGraphicsExtractor graphics,
            ScreenRectangle scissor,
            GuiTextLayout layout,
            float originX,
            float originY,
            float coordinateScale,
            float deviceScale,
            float opacity,
            boolean lcdUnsafe
    ) {
        // Zero or negative opacity, a non-renderable layout and an empty glyph list all end here,
        // before any bootstrap or atlas work.
        if (graphics == null || layout == null || !layout.renderable() || layout.glyphs().isEmpty() || opacity <= 0f) {
            return false;
        }
        bootstrap();
        GuiRenderState guiState = guiRenderState(graphics);
        RenderPipeline resolvedPipeline = pipeline();
        if (guiState == null || resolvedPipeline == null) {
            return false;
        }
        // The layout's own clip is given in layout units. It is scaled and offset into GUI space,
        // widened outward with floor on the position and ceil on the size, and passed through the
        // current pose. For example, originX 10, clip x 2.5 and scale 2 give floor(15) = 15, and a
        // width of 3.3 becomes ceil(6.6) = 7.
        var authoredClip = layout.clipBounds().orElse(null);
        if (authoredClip != null) {
            ScreenRectangle clip = new ScreenRectangle(
                    (int) Math.floor(originX + authoredClip.x() * coordinateScale),
                    (int) Math.floor(originY + authoredClip.y() * coordinateScale),
                    (int) Math.ceil(authoredClip.width() * coordinateScale),
                    (int) Math.ceil(authoredClip.height() * coordinateScale)
            ).transformMaxBounds(graphics.pose());
            // With no incoming scissor the layout clip is used alone; otherwise only the overlap
            // of the two is drawn.
            scissor = scissor == null ? clip : GuiRenderTextContext.intersectScissors(scissor, clip);
        }
        // Telemetry only. Each requested LCD run is counted, and while lcdEligible is false the
        // same count is also recorded as a fallback.
        long lcdRequests = requestedLcdRuns(layout);
        boolean lcdEligible = false;
        if (lcdRequests > 0L) {
            GuiTextEngine.telemetry().lcdRequestedRuns.add(lcdRequests);
            if (!lcdEligible) {
                GuiTextEngine.telemetry().lcdFallbackRuns.add(lcdRequests);
            }
        }
        // The cache key deliberately leaves out the origin, because the cached quads don't depend
        // on it.
        RenderKey renderKey = new RenderKey(coordinateScale, deviceScale, opacity);
        synchronized (GuiTextRenderer.class) {
            CachedSubmission cached = SUBMISSIONS.get(layout);
            // A hit needs matching scales and opacity and every page and gradient still alive.
            // Otherwise the layout is rebuilt below and its entry overwritten.
            if (cached != null && cached.key.equals(renderKey) && cached.isLive(atlas)) {
                for (TextRunRenderState state : cached.states) {
                    // Fresh submissions wrap the cached states with this call's pose, origin and
                    // scissor.
                    guiState.addGlyphToCurrentLayer(new GuiTextLocalSubmission(state, graphics.pose(), originX, originY, scissor));
                }
                for (GuiGlyphAtlas.Page page : cached.pages) {
                    // Pages are pinned again on each use, just as on the build path.
                    atlas.pin(page);
                }
                GuiTextEngine.telemetry().renderStateCount.add(cached.states.size());
                GuiMinecraftTextFallback.render(
                        graphics,
                        layout,
                        originX,
                        originY,
                        coordinateScale,
                        opacity,
                        scissor
                );
                return true;
            }
        }

        // Insertion order follows the layout, and the passes below iterate in this order. Only
        // adjacent glyphs with equal run keys can share a batch. A glyph equal to an earlier key
        // replaces that entry's value but keeps its position.
        LinkedHashMap<GuiTextLayout.PositionedGlyph, GuiGlyphAtlas.GlyphEntry> entries = new LinkedHashMap<>();
        synchronized (GuiTextRenderer.class) {
            for (GuiTextLayout.PositionedGlyph glyph : layout.glyphs()) {
                // Glyphs without a face get no atlas entry, so none of the passes draws them.
                if (glyph.face() == null) {
                    continue;
                }
                GuiGlyphAtlas.GlyphEntry entry = atlas.resolve(glyph, deviceScale);
                if (entry == null) {
                    // A single unresolvable glyph aborts the whole render before anything is
                    // submitted. Entries already resolved stay in the atlas.
                    return false;
                }
                entries.put(glyph, entry);
            }
            // Uploading once after all glyphs are resolved batches the texture writes for this
            // layout.
            atlas.uploadDirty();
        }

        ArrayList<RunBuilder> runs = new ArrayList<>();
        // One shadow pass runs per shadow index up to the largest shadow list of any span. Spans
        // with fewer shadows yield no style at the higher indices and are skipped.
        int maxShadows = layout.glyphs().stream()
                .flatMap(glyph -> glyph.paintSpans().stream())
                .mapToInt(span -> span.style().shadows().size())
                .max()
                .orElse(0);
        // Runs are submitted in list order: every shadow layer first, then decorations, then
        // stroke, then fill.
        for (int shadowIndex = 0; shadowIndex < maxShadows; shadowIndex++) {
            appendGlyphPass(
                    runs,
                    entries,
                    layout,
                    0f,
                    0f,
                    coordinateScale,
                    deviceScale,
                    opacity,
                    Pass.SHADOW,
                    shadowIndex,
                    false
            );
        }
        appendDecorations(
                runs,
                entries,
                layout,
                0f,
                0f,
                coordinateScale,
                deviceScale,
                opacity
        );
        appendGlyphPass(
                runs,
                entries,
                layout,
                0f,
                0f,
                coordinateScale,
                deviceScale,
                opacity,
                Pass.STROKE,
                0,
                false
        );
        appendGlyphPass(
                runs,
                entries,
                layout,
                0f,
                0f,
                coordinateScale,
                deviceScale,
                opacity,
                Pass.FILL,
                0,
                lcdEligible
        );

        // Runs that ended up with no quads, for example when every span was transparent, are
        // dropped here. No state, submission or pin is produced for them.
        ArrayList<TextRunRenderState> states = new ArrayList<>(runs.size());
        ArrayList<GuiGlyphAtlas.Page> usedPages = new ArrayList<>();
        for (RunBuilder builder : runs) {
            if (builder.quads.isEmpty()) {
                continue;
            }
            // States are built without a scissor; the scissor is given to the submission wrapper
            // instead, so cached states remain reusable.
            TextRunRenderState state = builder.build(resolvedPipeline, null);
            states.add(state);
            guiState.addGlyphToCurrentLayer(new GuiTextLocalSubmission(
                    state,
                    graphics.pose(),
                    originX,
                    originY,
                    scissor
            ));
            GuiTextEngine.telemetry().renderStateCount.increment();
            synchronized (GuiTextRenderer.class) {
                atlas.pin(builder.page);
                // A page used by several runs is pinned each time but recorded once in the cache
                // entry.
                if (!usedPages.contains(builder.page)) {
                    usedPages.add(builder.page);
                }
            }
        }
        synchronized (GuiTextRenderer.class) {
            // Immutable copies stop later edits of these working lists from reaching the cached
            // entry.
            SUBMISSIONS.put(layout, new CachedSubmission(
                    renderKey,
                    List.copyOf(states),
                    List.copyOf(usedPages)
            ));
        }
        unavailableLogged = false;
        GuiMinecraftTextFallback.render(graphics, layout, originX, originY, coordinateScale, opacity, scissor);
        return true;
    }

    /**
     * Fills the atlas ahead of time without submitting anything, so a later render of the same
     * glyphs at this device scale can find them resolved.
     */
    static void prewarm(GuiTextLayout layout, float deviceScale) {
        if (layout == null || !layout.renderable()) {
            return;
        }
        bootstrap();
        synchronized (GuiTextRenderer.class) {
            for (GuiTextLayout.PositionedGlyph glyph : layout.glyphs()) {
                atlas.resolve(glyph, deviceScale);
            }
            atlas.uploadDirty();
        }
    }

    /**
     * Discards all glyph and gradient resources and starts a new atlas. Clearing SUBMISSIONS
     * matters, because cached states reference textures that are now closed.
     */
    static synchronized void invalidate() {
        atlas.close();
        atlas = new GuiGlyphAtlas(GuiTextEngine.telemetry());
        SUBMISSIONS.clear();
        closeGradients();
    }

    /**
     * Narrower than invalidate. Only atlas data for this source is dropped, along with any cached
     * layout that has at least one glyph whose face comes from it.
     */
    static synchronized void invalidateSource(GuiFontSource source) {
        atlas.invalidateSource(source);
        SUBMISSIONS.entrySet().removeIf(entry -> entry.getKey().glyphs().stream()
                .anyMatch(glyph -> glyph.face() != null && glyph.face().source().equals(source)));
    }

    static synchronized void close() {
        atlas.close();
        SUBMISSIONS.clear();
        closeGradients();
    }

    /**
     * Runs at the end of every client tick, registered in bootstrap, under the class monitor so it
     * can't interleave with a render's atlas work.
     */
    private static synchronized void safeBoundary() {
        atlas.safeBoundary();
        GRADIENTS.safeBoundary();
    }

    /**
     * Appends one pass's quads in layout order. Consecutive glyph spans with an equal RunKey go
     * into the same builder, and any change starts a new run. So A, B, A produces three runs even
     * though the first and third keys are equal.
     */
    private static void appendGlyphPass(
            List<RunBuilder> runs,
            Map<GuiTextLayout.PositionedGlyph, GuiGlyphAtlas.GlyphEntry> entries,
            GuiTextLayout layout,
            float originX,
            float originY,
            float coordinateScale,
            float deviceScale,
            float opacity,
            Pass pass,
            int layer,
            boolean lcdEligible
    ) {
        RunBuilder current = null;
        for (Map.Entry<GuiTextLayout.PositionedGlyph, GuiGlyphAtlas.GlyphEntry> resolved : entries.entrySet()) {
            GuiTextLayout.PositionedGlyph glyph = resolved.getKey();
            GuiGlyphAtlas.GlyphEntry entry = resolved.getValue();
            // Atlas pixels per font unit for this glyph. Because it is passed to passStyle as
            // deviceScale, stroke width, blur and spread are measured in bitmap pixels.
            float rasterScale = GuiGlyphAtlas.pixelBucket(glyph.fontSize() * deviceScale) / glyph.fontSize();
            // A glyph can be split across several paint spans. Each span draws only its horizontal
            // slice of the same bitmap.
            for (int spanIndex = 0; spanIndex < glyph.paintSpans().size(); spanIndex++) {
                GuiTextGlyphPaints.Span span = glyph.paintSpans().get(spanIndex);
                PassStyle passStyle = passStyle(
                        span.style(),
                        pass,
                        layer,
                        opacity,
                        coordinateScale,
                        rasterScale
                );
                // A null style means this pass has nothing to draw for the span: no stroke, no
                // shadow at this layer, or a fully transparent colour.
                if (passStyle == null) {
                    continue;
                }
                int renderMode = renderMode(pass, span.style().antialiasing(), lcdEligible);
                RunKey key = new RunKey(
                        entry.page(),
                        passStyle.paint,
                        renderMode,
                        passStyle.parameterA,
                        passStyle.parameterB
                );
                if (current == null || !current.key.equals(key)) {
                    current = new RunBuilder(
                            key,
                            entry.page(),
                            passStyle.paint,
                            paintBounds(layout, originX, originY, coordinateScale),
                            coordinateScale
                    );
                    runs.add(current);
                }
                // Converts atlas pixels into GUI units. With font size 12, coordinate scale 1 and
                // device scale 2, if pixelBucket(24) returns 24 the scale is 0.5, so a 20-pixel
                // bitmap spans 10 units.
                float bucketScale = glyphQuadScale(glyph.fontSize(), coordinateScale, deviceScale);
                float x0 = originX + (glyph.x() + glyph.xOffset()) * coordinateScale
                        + entry.bearingX() * bucketScale
                        + passStyle.offsetX;
                // Bearing top is measured upward from the baseline while screen y grows downward,
                // which is why it is subtracted.
                float y0 = originY + (glyph.y() + glyph.yOffset()) * coordinateScale
                        - entry.bearingTop() * bucketScale
                        + passStyle.offsetY;
                float x1 = x0 + entry.width() * bucketScale;
                float y1 = y0 + entry.height() * bucketScale;
                // The first span is open on the left and the last is open on the right. This keeps
                // ink that extends past the advance (side bearings, shadow offsets) from being
                // cut. Inner span borders sit at the span offsets from glyph.x.
                float left = spanIndex == 0
                        ? Float.NEGATIVE_INFINITY
                        : originX + (glyph.x() + span.start()) * coordinateScale + passStyle.offsetX;
                float right = spanIndex + 1 == glyph.paintSpans().size()
                        ? Float.POSITIVE_INFINITY
                        : originX + (glyph.x() + span.end()) * coordinateScale + passStyle.offsetX;
                // The clip cuts the quad to [left, right] and adjusts u to match. A null result
                // means the slice is empty, and no quad is added.
                GuiTextGlyphPaints.Clip clip = GuiTextGlyphPaints.clip(x0, x1, entry.u0(), entry.u1(), left, right);
                if (clip != null) {
                    current.quads.add(Quad.glyph(
                            clip.x0(),
                            y0,
                            clip.x1(),
                            y1,
                            clip.u0(),
                            entry.v0(),
                            clip.u1(),
                            entry.v1(),
                            passStyle.color,
                            metadata(renderMode, passStyle.parameterA, passStyle.parameterB),
                            entry.effectRange()
                    ));
                }
            }
        }
    }

    /**
     * Resolves the paint, colour, offset and shader parameters for one span in one pass. Parameter
     * A is stroke width or shadow blur, parameter B is shadow spread, and both are in bitmap
     * pixels clamped to 0..63.
     */
    private static PassStyle passStyle(
            GuiTextStyle style,
            Pass pass,
            int layer,
            float opacity,
            float coordinateScale,
            float deviceScale
    ) {
        return switch (pass) {
            case FILL -> paintStyle(style.paint(), opacity, 0, 0, 0, 0);
            // A missing stroke or a width of zero or less produces nothing, so most text never
            // reaches the stroke run.
            case STROKE -> style.stroke() == null || style.stroke().width() <= 0f ? null : paintStyle(
                    style.stroke().paint(),
                    opacity,
                    0,
                    0,
                    clamp6(style.stroke().width() * deviceScale),
                    0
            );
            case SHADOW -> {
                if (layer >= style.shadows().size()) {
                    yield null;
                }
                GuiTextShadow shadow = style.shadows().get(layer);
                yield paintStyle(
                        shadow.paint(),
                        opacity,
                        shadow.offsetX() * coordinateScale,
                        shadow.offsetY() * coordinateScale,
                        clamp6(shadow.blur() * deviceScale),
                        clamp6(shadow.spread() * deviceScale)
                );
            }
            // Decorations are produced by appendDecorations, not by a glyph pass.
            case DECORATION -> null;
        };
    }

    private static PassStyle paintStyle(
            GuiTextPaint paint,
            float opacity,
            float offsetX,
            float offsetY,
            int parameterA,
            int parameterB
    ) {
        // Solid paints carry their colour in the vertex. Gradient paints use white scaled by
        // opacity, and their colours come from the gradient texture bound for the run.
        int color = paint.isSolid()
                ? withOpacity(paint.solidColor().argb(), opacity)
                : withOpacity(RenderColor.WHITE.argb(), opacity);
        // Alpha that rounds to zero after opacity, such as a fully transparent colour, drops the
        // span from the pass instead of emitting invisible quads.
        if (color >>> 24 == 0) {
            return null;
        }
        return new PassStyle(paint, color, offsetX, offsetY, parameterA, parameterB);
    }

    /**
     * Adds underline, overline and line-through quads for every span that has decorations. The
     * quads share a FILL-mode run with the glyph's atlas page, so they bind the same textures as
     * that glyph.
     */
    private static void appendDecorations(
            List<RunBuilder> runs,
            Map<GuiTextLayout.PositionedGlyph, GuiGlyphAtlas.GlyphEntry> entries,
            GuiTextLayout layout,
            float originX,
            float originY,
            float coordinateScale,
            float deviceScale,
            float opacity
    ) {
        RunBuilder current = null;
        for (Map.Entry<GuiTextLayout.PositionedGlyph, GuiGlyphAtlas.GlyphEntry> resolved : entries.entrySet()) {
            GuiTextLayout.PositionedGlyph glyph = resolved.getKey();
            for (GuiTextGlyphPaints.Span span : glyph.paintSpans()) {
                if (span.style().decorations().isEmpty()) {
                    continue;
                }
                for (GuiTextDecoration decoration : span.style().decorations()) {
                    PassStyle style = paintStyle(decoration.paint(), opacity, 0, 0, 0, 0);
                    if (style == null) {
                        continue;
                    }
                    GuiGlyphAtlas.GlyphEntry entry = resolved.getValue();
                    RunKey key = new RunKey(entry.page(), style.paint, Pass.FILL.code, 0, 0);
                    if (current == null || !current.key.equals(key)) {
                        current = new RunBuilder(
                                key,
                                entry.page(),
                                style.paint,
                                paintBounds(layout, originX, originY, coordinateScale),
                                coordinateScale
                        );
                        runs.add(current);
                    }
                    // NaN means no thickness was set, so the font's underline thickness is used.
                    // In both cases the result is at least 0.5 GUI units.
                    float thickness = Float.isNaN(decoration.thickness())
                            ? Math.max(0.5f, glyph.metrics().underlineThickness() * coordinateScale)
                            : Math.max(0.5f, decoration.thickness() * coordinateScale);
                    float glyphX0 = originX + (glyph.x() + span.start()) * coordinateScale;
                    float glyphX1 = originX + (glyph.x() + span.end()) * coordinateScale;
                    float bucketScale = glyphQuadScale(glyph.fontSize(), coordinateScale, deviceScale);
                    // The line's start x anchors dash and wave patterns. Adjacent glyphs on one
                    // line therefore continue the same pattern rather than restarting it at each
                    // glyph.
                    float phase = originX + layout.metrics().lines().get(glyph.lineIndex()).x() * coordinateScale;
                    for (GuiTextDecoration.Line line : decoration.lines()) {
                        // Positions derive from glyph.y without yOffset. Underline sits at the
                        // font's underline offset, overline at 0.78 and line-through at 0.30 of
                        // the font size above the baseline. A positive decoration offset moves
                        // each of them down.
                        float lineY = switch (line) {
                            case UNDERLINE -> originY + glyph.y() * coordinateScale
                                    + (glyph.metrics().underlineOffset() + decoration.offset()) * coordinateScale;
                            case OVERLINE -> originY + glyph.y() * coordinateScale
                                    - (glyph.fontSize() * 0.78F - decoration.offset()) * coordinateScale;
                            case LINE_THROUGH -> originY + glyph.y() * coordinateScale
                                    - (glyph.fontSize() * 0.30F - decoration.offset()) * coordinateScale;
                        };
                        float centerY = lineY;
                        int progress = 0;
                        float cursor = glyphX0;
                        // Skip-ink breaks the line wherever the glyph bitmap has ink inside the
                        // band the line covers, leaving a gap on each side. With thickness 1 the
                        // gap is 0.75; with ink from 3 to 5 and a span from 0 to 10, it draws
                        // 0..2.25, then 5.75..10.
                        if (decoration.skipInk()) {
                            float gap = Math.max(0.5F, thickness * 0.75F);
                            float baseline = originY + (glyph.y() + glyph.yOffset()) * coordinateScale;
                            // Double and wavy lines reach about 1.5 thicknesses from the centre,
                            // so a wider band (two thicknesses) is checked for ink than for single
                            // lines.
                            float extent = decoration.style() == GuiTextDecoration.Style.DOUBLE
                                    || decoration.style() == GuiTextDecoration.Style.WAVY
                                    ? thickness * 2F
                                    : thickness * 0.5F;
                            // The band is converted into bitmap units relative to the glyph's
                            // baseline, because ink intervals are looked up in atlas-pixel space.
                            for (GuiGlyphAtlas.InkInterval ink : GuiGlyphAtlas.inkIntervals(
                                    entry,
                                    (centerY - extent - baseline) / bucketScale,
                                    (centerY + extent - baseline) / bucketScale
                            )) {
                                float inkX0 = originX + (glyph.x() + glyph.xOffset()) * coordinateScale
                                        + ink.start() * bucketScale;
                                float inkX1 = originX + (glyph.x() + glyph.xOffset()) * coordinateScale
                                        + ink.end() * bucketScale;
                                appendDecorationQuads(
                                        current.quads,
                                        decoration.style(),
                                        cursor,
                                        Math.min(glyphX1, inkX0 - gap),
                                        centerY,
                                        thickness,
                                        style.color,
                                        progress,
                                        phase
                                );
                                // Math.max keeps the cursor from moving backward when ink
                                // intervals overlap or arrive out of order.
                                cursor = Math.max(cursor, inkX1 + gap);
                            }
                        }
                        // Draws whatever remains after the last ink interval, or the whole span
                        // when skip-ink is off.
                        appendDecorationQuads(
                                current.quads,
                                decoration.style(),
                                cursor,
                                glyphX1,
                                centerY,
                                thickness,
                                style.color,
                                progress,
                                phase
                        );
                    }
                }
            }
        }
    }

    /**
     * Emits the quads for one decoration segment from x0 to x1. Every quad uses the fixed sample
     * point from Quad.white, so colour comes only from the vertex colour.
     */
    private static void appendDecorationQuads(
            List<Quad> target,
            GuiTextDecoration.Style style,
            float x0,
            float x1,
            float centerY,
            float thickness,
            int color,
            int gradientProgress,
            float phaseOrigin
    ) {
        // Segments emptied by skip-ink gaps, or reversed by them, end here.
        if (x1 <= x0) {
            return;
        }
        switch (style) {
            case SOLID -> target.add(Quad.white(
                    x0,
                    centerY - thickness * 0.5F,
                    x1,
                    centerY + thickness * 0.5F,
                    color,
                    gradientProgress
            ));
            // Two bands, each one thickness tall, with a gap of one thickness between them.
            // Together they cover 1.5 thicknesses above and below the centre.
            case DOUBLE -> {
                target.add(Quad.white(
                        x0,
                        centerY - thickness * 1.5F,
                        x1,
                        centerY - thickness * 0.5F,
                        color,
                        gradientProgress
                ));
                target.add(Quad.white(
                        x0,
                        centerY + thickness * 0.5F,
                        x1,
                        centerY + thickness * 1.5F,
                        color,
                        gradientProgress
                ));
            }
            case DOTTED, DASHED -> {
                // Dots are one thickness long and dashes three, each followed by a gap of one
                // thickness.
                float unit = style == GuiTextDecoration.Style.DOTTED ? thickness : thickness * 3F;
                float gap = thickness;
                // The pattern grid is anchored at phaseOrigin, so split segments stay aligned.
                // With phase 0, thickness 1 and dashed (period 4), x0 = 10 gives first = 8. The
                // dash 8..11 is clipped to 10..11, and the next dash is 12..15.
                float first = phaseOrigin + (float) Math.floor((x0 - phaseOrigin) / (unit + gap)) * (unit + gap);
                for (float x = first; x < x1; x += unit + gap) {
                    // Pieces of the grid that end before x0 are skipped; the pieces that straddle
                    // x0 or x1 are clipped.
                    if (x + unit <= x0) {
                        continue;
                    }
                    target.add(Quad.white(
                            Math.max(x0, x),
                            centerY - thickness * 0.5F,
                            Math.min(x1, x + unit),
                            centerY + thickness * 0.5F,
                            color,
                            gradientProgress
                    ));
                }
            }
            case WAVY -> {
                // The amplitude equals the thickness. At thickness 1 the period is 4 and each step
                // is 0.5, giving eight boxes per wavelength. Both minimums keep very thin lines
                // from producing tiny steps or periods.
                float segment = Math.max(0.5F, thickness * 0.5F);
                float period = Math.max(2F, thickness * 4F);
                float previousX = x0;
                // The sine phase is measured from phaseOrigin, like the dash grid, so the wave
                // continues across glyphs.
                float previousY = centerY + (float) Math.sin((x0 - phaseOrigin) * Math.PI * 2D / period) * thickness;
                // The loop runs until the line end is reached, and the last step is clamped to
                // x1. Each box spans both sine samples plus half a thickness,
                // so steep parts of the wave stay covered.
                for (float x = x0 + segment; previousX < x1; x += segment) {
                    float nextX = Math.min(x1, x);
                    float nextY = centerY + (float) Math.sin((nextX - phaseOrigin) * Math.PI * 2D / period) * thickness;
                    target.add(Quad.white(
                            previousX,
                            Math.min(previousY, nextY) - thickness * 0.5F,
                            nextX,
                            Math.max(previousY, nextY) + thickness * 0.5F,
                            color,
                            gradientProgress
                    ));
                    previousX = nextX;
                    previousY = nextY;
                }
            }
        }
    }

    /**
     * Every run maps its gradient onto the whole layout's ink box, so a gradient continues across
     * runs and glyphs. The minimum size avoids dividing by zero when positions are normalised in
     * TextRunRenderState.add.
     */
    private static GuiRect paintBounds(GuiTextLayout layout, float x, float y, float scale) {
        GuiRect bounds = layout.metrics().inkBounds();
        return new GuiRect(
                x + bounds.x() * scale,
                y + bounds.y() * scale,
                Math.max(0.0001f, bounds.width() * scale),
                Math.max(0.0001f, bounds.height() * scale)
        );
    }

    private static int metadata(Pass pass, int parameterA, int parameterB) {
        return metadata(pass.code, parameterA, parameterB);
    }

    // Packs the render mode and two 6-bit parameters into one vertex attribute.
    private static int metadata(int renderMode, int parameterA, int parameterB) {
        return (renderMode << 13)
                | (Math.max(0, Math.min(63, parameterA)) << 6)
                | Math.max(0, Math.min(63, parameterB));
    }

    /**
     * Only the fill pass of LCD_RGB or LCD_BGR text, and only when eligible, switches to modes 3
     * or 4. Every other case uses the pass code: 0 for fill and decorations, 1 for stroke, 2 for
     * shadow.
     */
    private static int renderMode(Pass pass, GuiTextAntialiasing antialiasing, boolean lcdEligible) {
        if (pass == Pass.FILL && lcdEligible) {
            return switch (antialiasing) {
                case LCD_RGB -> 3;
                case LCD_BGR -> 4;
                default -> pass.code;
            };
        }
        return pass.code;
    }

    /**
     * Requires full opacity, a positive coordinate scale, a whole-number device scale within
     * 0.0001, and a pose with no rotation or shear (both off-diagonal terms near zero).
     */
    static boolean lcdEligible(
            GuiGraphicsExtractor graphics,
            float coordinateScale,
            float deviceScale,
            float opacity
    ) {
        if (graphics == null
                || opacity < 0.999f
                || coordinateScale <= 0f
                || Math.abs(deviceScale - Math.round(deviceScale)) > 0.0001f) {
            return false;
        }
        Matrix3x2fStack pose = graphics.pose();
        return Math.abs(pose.m01()) <= 0.0001f && Math.abs(pose.m10()) <= 0.0001f;
    }

    /**
     * Counts the stretches of consecutive LCD glyphs, and a switch between RGB and BGR starts a
     * new stretch. For example, RGB, RGB, grey, RGB, BGR counts 3.
     */
    private static long requestedLcdRuns(GuiTextLayout layout) {
        long runs = 0L;
        GuiTextAntialiasing previous = null;
        for (GuiTextLayout.PositionedGlyph glyph : layout.glyphs()) {
            GuiTextAntialiasing current = glyph.style().antialiasing();
            boolean lcd = current == GuiTextAntialiasing.LCD_RGB || current == GuiTextAntialiasing.LCD_BGR;
            if (lcd && current != previous) {
                runs++;
            }
            previous = current;
        }
        return runs;
    }

    private static boolean lcdPaintOpaque(GuiTextLayout layout) {
        for (GuiTextLayout.PositionedGlyph glyph : layout.glyphs()) {
            GuiTextAntialiasing mode = glyph.style().antialiasing();
            if (mode != GuiTextAntialiasing.LCD_RGB && mode != GuiTextAntialiasing.LCD_BGR) {
                continue;
            }
            for (GuiTextGlyphPaints.Span span : glyph.paintSpans()) {
                GuiTextPaint paint = span.style().paint();
                if (!paint.isSolid() || paint.solidColor().alpha() != 255) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Rounds and clamps a value to fit the 6-bit metadata fields: 7.6 gives 8, 100 gives 63 and -2
     * gives 0.
     */
    private static int clamp6(float value) {
        return Math.max(0, Math.min(63, Math.round(value)));
    }

    /**
     * Non-finite inputs fall back to 1, a negative coordinate scale is made positive and the GUI
     * scale is at least 1. For example, -0.5 and 3 give 1.5, while a coordinate scale of 0 gives
     * the floor of 0.01.
     */
    static float deviceScale(float coordinateScale, float guiScale) {
        float safeCoordinateScale = Float.isFinite(coordinateScale) ? Math.abs(coordinateScale) : 1.0F;
        float safeGuiScale = Float.isFinite(guiScale) ? Math.max(1.0F, guiScale) : 1.0F;
        return Math.max(0.01F, safeCoordinateScale * safeGuiScale);
    }

    static float glyphQuadScale(float fontSize, float coordinateScale, float deviceScale) {
        return fontSize * coordinateScale / GuiGlyphAtlas.pixelBucket(fontSize * deviceScale);
    }

    /**
     * Scales only the alpha byte; RGB is kept as is, and opacity is clamped to 0..1. For example,
     * alpha 204 at opacity 0.5 becomes 102.
     */
    private static int withOpacity(int color, float opacity) {
        int alpha = (color >>> 24) & 0xFF;
        int resolved = Math.max(0, Math.min(255, Math.round(alpha * Math.max(0f, Math.min(1f, opacity)))));
        return (resolved << 24) | (color & 0xFF_FF_FF);
    }

    /**
     * Solid paints all share the white lookup. Gradients are cached by paint and geometry, and
     * RunBuilder.build treats a null result as a gradient fallback.
     */
    private static synchronized GradientTexture gradientTexture(GuiTextPaint paint, GuiTextGradientGeometry geometry) {
        if (paint.isSolid()) {
            return whiteLookup();
        }
        GradientLookupKey key = new GradientLookupKey(paint, geometry);
        return GRADIENTS.acquire(
                key,
                gradientWidth(paint) * 8L,
                () -> new GradientTexture(paint, geometry)
        );
    }

    private static synchronized GradientTexture whiteLookup() {
        if (whiteLookup == null) {
            whiteLookup = new GradientTexture(WHITE_PAINT, new GuiTextGradientGeometry(1F, 1F));
        }
        return whiteLookup;
    }

    /**
     * Sets the lookup texture width in samples: 16 for solid paint, otherwise 64 per resolution
     * step with a minimum of 256. Resolution 8 gives 512, and resolution 2 gives 256.
     */
    private static int gradientWidth(GuiTextPaint paint) {
        return paint.isSolid() ? 16 : Math.max(256, paint.gradient().resolution() * 64);
    }

    /**
     * Nulling whiteLookup makes cached states that used the old lookup fail isLive, so they are
     * rebuilt.
     */
    private static synchronized void closeGradients() {
        GRADIENTS.close();
        if (whiteLookup != null) {
            whiteLookup.close();
            whiteLookup = null;
        }
    }

    /**
     * Record equality means a layout drawn again with an equal paint and an equal geometry reuses
     * the cached texture.
     */
    private record GradientLookupKey(GuiTextPaint paint, GuiTextGradientGeometry geometry) {
    }

    /**
     * Registered lazily and kept once it succeeds. On failure it returns null, so render returns
     * false, and the next call tries again. Sampler0 receives the atlas page and Sampler1 the
     * gradient texture, in the order passed to TextureSetup.doubleTexture in RunBuilder.build.
     */
    private static RenderPipeline pipeline() {
        if (pipeline != null) {
            return pipeline;
        }
        try {
            pipeline = RenderPipelines.register(RenderPipeline.builder()
                    .withUniform("DynamicTransforms", UniformType.UNIFORM_BUFFER)
                    .withUniform("Projection", UniformType.UNIFORM_BUFFER)
                    .withLocation(Renderlib.id("pipeline/gui_browser_text"))
                    .withVertexShader(Renderlib.id("core/gui_browser_text"))
                    .withFragmentShader(Renderlib.id("core/gui_browser_text"))
                    .withSampler("Sampler0")
                    .withSampler("Sampler1")
                    .withColorTargetState(new ColorTargetState(BlendFunction.TRANSLUCENT))
                    .withVertexFormat(TEXT_VERTEX_FORMAT, VertexFormat.Mode.QUADS)
                    .build());
            return pipeline;
        } catch (RuntimeException error) {
            if (!unavailableLogged) {
                unavailableLogged = true;
                Renderlib.LOGGER.error("Failed to register the browser text render pipeline; using Minecraft text", error);
            }
            return null;
        }
    }

    /**
     * setAccessible is applied once here, so each later get is a plain field read.
     */
    private static Field findGuiRenderStateField() {
        for (Field field : GuiGraphicsExtractor.class.getDeclaredFields()) {
            if (GuiRenderState.class.isAssignableFrom(field.getType())) {
                field.setAccessible(true);
                return field;
            }
        }
        return null;
    }

    private static GuiRenderState guiRenderState(GuiGraphicsExtractor graphics) {
        if (GUI_RENDER_STATE_FIELD == null) {
            return null;
        }
        try {
            return (GuiRenderState) GUI_RENDER_STATE_FIELD.get(graphics);
        } catch (IllegalAccessException error) {
            if (!unavailableLogged) {
                unavailableLogged = true;
                Renderlib.LOGGER.error("Could not access the extracted GUI render state; using Minecraft text", error);
            }
            return null;
        }
    }

    /**
     * DECORATION shares code 0 with FILL, so decoration quads use the plain fill render mode.
     */
    private enum Pass {
        FILL(0),
        STROKE(1),
        SHADOW(2),
        DECORATION(0);

        private final int code;

        Pass(int code) {
            this.code = code;
        }
    }

    private record PassStyle(
            GuiTextPaint paint,
            int color,
            float offsetX,
            float offsetY,
            int parameterA,
            int parameterB
    ) {
    }

    /**
     * A run needs a single atlas page and a single paint, because each becomes one bound texture.
     * Mode and parameters are included as well, so any change in them starts a new run.
     */
    private record RunKey(
            GuiGlyphAtlas.Page page,
            GuiTextPaint paint,
            int renderMode,
            int parameterA,
            int parameterB
    ) {
    }

    private record RenderKey(float coordinateScale, float deviceScale, float opacity) {
    }

    private record CachedSubmission(
            RenderKey key,
            List<TextRunRenderState> states,
            List<GuiGlyphAtlas.Page> pages
    ) {
        /**
         * Returns false as soon as a page has left the atlas or a gradient texture is gone. A
         * state that used the gradient fallback always counts as stale, so its layout is rebuilt
         * on each render and the real gradient can be retried.
         */
        private boolean isLive(GuiGlyphAtlas atlas) {
            for (GuiGlyphAtlas.Page page : pages) {
                if (!atlas.contains(page)) {
                    return false;
                }
            }
            for (TextRunRenderState state : states) {
                if (state.gradientFallback
                        || state.gradient != GuiTextRenderer.whiteLookup && !GuiTextRenderer.GRADIENTS.contains(state.gradient)) {
                    return false;
                }
            }
            return true;
        }
    }

    /**
     * Collects the quads for one run and holds what build needs to bind its textures.
     */
    private static final class RunBuilder {
        private final RunKey key;
        private final GuiGlyphAtlas.Page page;
        private final GuiTextPaint paint;
        private final GuiRect paintBounds;
        private final GuiTextGradientGeometry geometry;
        private final List<Quad> quads = new ArrayList<>();

        private RunBuilder(
                RunKey key,
                GuiGlyphAtlas.Page page,
                GuiTextPaint paint,
                GuiRect paintBounds,
                float scale
        ) {
            this.key = key;
            this.page = page;
            this.paint = paint;
            this.paintBounds = paintBounds;
            // The geometry is the paint box converted back to layout units. A 200-unit-wide box at
            // scale 2 gives a geometry width of 100, so equal layouts at different scales can
            // share one gradient texture.
            this.geometry = new GuiTextGradientGeometry(
                    paintBounds.width() / scale,
                    paintBounds.height() / scale
            );
        }

        private TextRunRenderState build(RenderPipeline pipeline, ScreenRectangle scissor) {
            GradientTexture gradient = GuiTextRenderer.gradientTexture(paint, geometry);
            boolean fallback = gradient == null;
            List<Quad> resolvedQuads = quads;
            // With no gradient texture, the run is drawn through the white lookup and every quad
            // is tinted by the first gradient stop's colour.
            if (fallback) {
                gradient = GuiTextRenderer.whiteLookup();
                int fallbackColor = paint.gradient().stops().getFirst().color().argb();
                resolvedQuads = quads.stream().map(quad -> quad.tint(fallbackColor)).toList();
            }
            TextureSetup textures = TextureSetup.doubleTexture(
                    page.textureView(),
                    page.sampler(),
                    gradient.getTextureView(),
                    gradient.getSampler()
            );
            return new TextRunRenderState(
                    pipeline,
                    textures,
                    List.copyOf(resolvedQuads),
                    scissor,
                    gradient,
                    fallback,
                    paintBounds
            );
        }
    }

    /**
     * One axis-aligned rectangle with its UV rectangle, colour, packed metadata and gradient
     * progress.
     */
    private record Quad(
            float x0,
            float y0,
            float x1,
            float y1,
            float u0,
            float v0,
            float u1,
            float v1,
            int color,
            int metadata,
            int progress
    ) {
        private static Quad glyph(
                float x0,
                float y0,
                float x1,
                float y1,
                float u0,
                float v0,
                float u1,
                float v1,
                int color,
                int metadata,
                int progress
        ) {
            return new Quad(x0, y0, x1, y1, u0, v0, u1, v1, color, metadata, progress);
        }

        private static Quad white(float x0, float y0, float x1, float y1, int color, int progress) {
            // Gives all four corners the same UV, so every fragment samples one fixed point near
            // the page's top-left corner.
            float pixel = 0.5f / 1024.0f;
            return new Quad(
                    x0,
                    y0,
                    x1,
                    y1,
                    pixel,
                    pixel,
                    pixel,
                    pixel,
                    color,
                    GuiTextRenderer.metadata(Pass.FILL, 0, 0),
                    progress
            );
        }

        /**
         * Multiplies each channel with rounding as (a * b + 127) / 255. For example, 255 and 128
         * give 128, while 128 and 128 give 64.
         */
        private Quad tint(int tint) {
            int alpha = (((color >>> 24) * (tint >>> 24)) + 127) / 255;
            int red = ((((color >>> 16) & 0xFF) * ((tint >>> 16) & 0xFF)) + 127) / 255;
            int green = ((((color >>> 8) & 0xFF) * ((tint >>> 8) & 0xFF)) + 127) / 255;
            int blue = (((color & 0xFF) * (tint & 0xFF)) + 127) / 255;
            return new Quad(
                    x0,
                    y0,
                    x1,
                    y1,
                    u0,
                    v0,
                    u1,
                    v1,
                    (alpha << 24) | (red << 16) | (green << 8) | blue,
                    metadata,
                    progress
            );
        }
    }

    /**
     * One batch submitted to the GUI render state. Its bounds are the whole-pixel box around all
     * its quads.
     */
    private static final class TextRunRenderState implements GuiElementRenderState {
        private final RenderPipeline pipeline;
        private final TextureSetup textureSetup;
        private final List<Quad> quads;
        private final ScreenRectangle scissor;
        private final ScreenRectangle bounds;
        private final GradientTexture gradient;
        private final boolean gradientFallback;
        private final GuiRect paintBounds;

        private TextRunRenderState(
                RenderPipeline pipeline,
                TextureSetup textureSetup,
                List<Quad> quads,
                ScreenRectangle scissor,
                GradientTexture gradient,
                boolean gradientFallback,
                GuiRect paintBounds
        ) {
            this.pipeline = pipeline;
            this.textureSetup = textureSetup;
            this.quads = quads;
            this.scissor = scissor;
            this.gradient = gradient;
            this.gradientFallback = gradientFallback;
            this.paintBounds = paintBounds;
            float minX = Float.POSITIVE_INFINITY;
            float minY = Float.POSITIVE_INFINITY;
            float maxX = Float.NEGATIVE_INFINITY;
            float maxY = Float.NEGATIVE_INFINITY;
            for (Quad quad : quads) {
                minX = Math.min(minX, quad.x0);
                minY = Math.min(minY, quad.y0);
                maxX = Math.max(maxX, quad.x1);
                maxY = Math.max(maxY, quad.y1);
            }
            // Minimums are floored and maximums are ceiled, so the box encloses every fractional
            // edge. Quads spanning x from 1.2 to 5.7 give x 1 and width 5. render only builds
            // states from runs that have quads.
            ScreenRectangle raw = new ScreenRectangle(
                    (int) Math.floor(minX),
                    (int) Math.floor(minY),
                    Math.max(0, (int) Math.ceil(maxX) - (int) Math.floor(minX)),
                    Math.max(0, (int) Math.ceil(maxY) - (int) Math.floor(minY))
            );
            this.bounds = raw;
        }

        @Override
        public void buildVertices(VertexConsumer consumer) {
            // Emits the corners in the order top-left, bottom-left, bottom-right, top-right, one
            // group of four per quad as the pipeline's QUADS mode expects.
            for (Quad quad : quads) {
                add(consumer, quad.x0, quad.y0, quad.u0, quad.v0, quad);
                add(consumer, quad.x0, quad.y1, quad.u0, quad.v1, quad);
                add(consumer, quad.x1, quad.y1, quad.u1, quad.v1, quad);
                add(consumer, quad.x1, quad.y0, quad.u1, quad.v0, quad);
            }
        }

        private void add(VertexConsumer consumer, float x, float y, float u, float v, Quad quad) {
            consumer.addVertex(x, y, 0.0F)
                    .setColor(quad.color)
                    .setUv(u, v)
                    .setUv1(
                            GuiTextGradientGeometry.encodeCoordinate((x - paintBounds.x()) / paintBounds.width()),
                            GuiTextGradientGeometry.encodeCoordinate((y - paintBounds.y()) / paintBounds.height())
                    )
                    .setUv2(quad.metadata, quad.progress);
        }

        @Override
        public RenderPipeline pipeline() {
            return pipeline;
        }

        @Override
        public TextureSetup textureSetup() {
            return textureSetup;
        }

        @Override
        public ScreenRectangle scissorArea() {
            return scissor;
        }

        @Override
        public ScreenRectangle bounds() {
            return bounds;
        }
    }

    private static final class GradientTexture extends DynamicTexture {
        private GradientTexture(GuiTextPaint paint, GuiTextGradientGeometry geometry) {
            super(() -> "RenderLib text gradient", createImage(paint, geometry));
            // Clamp-to-edge keeps sampling at either end of the lookup from wrapping onto the
            // opposite colour.
            this.sampler = RenderSystem.getSamplerCache().getClampToEdge(FilterMode.LINEAR);
        }

        /**
         * Row 0 holds the sampled colours, and row 1 holds parameters as raw float bits.
         */
        private static NativeImage createImage(GuiTextPaint paint, GuiTextGradientGeometry geometry) {
            int width = GuiTextRenderer.gradientWidth(paint);
            NativeImage image = new NativeImage(width, 2, false);
            if (paint.isSolid()) {
                for (int x = 0; x < width; x++) {
                    // Solid paint fills row 0 with opaque white and writes -1 into the first slot
                    // of row 1.
                    image.setPixel(x, 0, 0xFFFF_FFFF);
                }
                image.setPixel(0, 1, Float.floatToRawIntBits(-1F));
                return image;
            }
            GuiGradient gradient = paint.toGuiGradient();
            float reference = geometry.referenceLength(paint.gradient());
            float[] range = geometry.stopRange(paint.gradient());
            // A repeating gradient needs a non-empty stop range. The repeat flag is then cleared
            // on the gradient, so colorAt samples a single period without wrapping it.
            boolean repeating = gradient.repeating() && range[1] > range[0];
            gradient.repeating(false);
            for (int x = 0; x < width; x++) {
                // Samples run evenly from 0 to 1 across the width. With width 256 and a repeat
                // range of [0.2, 0.6], x = 255 maps to 0.6.
                float progress = (float) x / (width - 1);
                if (repeating) {
                    progress = range[0] + progress * (range[1] - range[0]);
                }
                image.setPixel(x, 0, gradient.colorAt(progress, reference).argb());
            }
            // The second row carries the gradient parameters as raw float bits.
            float[] header = new float[] {
                    gradient.type().ordinal(),
                    gradient.angleDegrees(),
                    gradient.centerX(),
                    gradient.centerY(),
                    gradient.radius(),
                    geometry.width(),
                    geometry.height(),
                    reference,
                    repeating ? 1F : 0F,
                    range[0],
                    range[1]
            };
            for (int x = 0; x < header.length; x++) {
                image.setPixel(x, 1, Float.floatToRawIntBits(header[x]));
            }
            return image;
        }
    }
}
