/*
 * Draws shaped GUI text as custom render states on the extracted GUI render state, with its own
 * glyph atlas, gradient textures and shader pipeline. render resolves every glyph of a layout in
 * the atlas and uploads dirty pages. It then groups quads into runs in draw order: shadow layers,
 * decorations, stroke, then fill. Each run becomes a TextRunRenderState wrapped with the current
 * pose. The finished states are cached per layout so an identical call can resubmit them. The
 * atlas, the caches and the lazily built pipeline are static state guarded by the class lock, and
 * the atlas gets a safeBoundary call at the end of every client tick.
 */
package com.lannonia.api.gui;

import com.mojang.blaze3d.pipeline.BlendFunction;
import com.mojang.blaze3d.pipeline.ColorTargetState;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.shaders.UniformType;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.FilterMode;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.lannonia.Renderlib;
import com.lannonia.api.RenderColor;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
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

/**
 * Renderer-owned text GUI elements for a GuiGraphicsExtractor.
 */
final class GuiTextRenderer {
	/**
	 * Found once by reflection; when it is null every render call returns false and callers fall
	 * back.
	 */
	private static final Field GUI_RENDER_STATE_FIELD = findGuiRenderStateField();
	/**
	 * One gradient texture per distinct paint, all solid paints sharing the WHITE_PAINT entry;
	 * entries live until closeGradients runs from invalidate or close.
	 */
	private static final Map<GuiTextPaint, GradientTexture> GRADIENTS = new HashMap<>();
	/**
	 * Weak keys let a layout's cached states be dropped once nothing else holds the layout.
	 */
	private static final Map<GuiTextLayout, CachedSubmission> SUBMISSIONS = new WeakHashMap<>();
	private static final GuiTextPaint WHITE_PAINT = GuiTextPaint.solid(RenderColor.WHITE);
	private static GuiGlyphAtlas atlas = new GuiGlyphAtlas(GuiTextEngine.telemetry());
	private static RenderPipeline pipeline;
	private static boolean bootstrapped;
	/**
	 * Shared by both failure paths so a problem is logged once; a successful render clears it so a
	 * later failure is logged again.
	 */
	private static boolean unavailableLogged;

	private GuiTextRenderer() {
	}

	/**
	 * Idempotent: the first call builds the pipeline and registers the tick listener, and later
	 * calls return at once, so render and prewarm can call it freely.
	 */
	static synchronized void bootstrap() {
		if (bootstrapped) {
			return;
		}

		bootstrapped = true;
		pipeline();
		ClientTickEvents.END_CLIENT_TICK.register(client -> safeBoundary());
	}

	static boolean render(GuiGraphicsExtractor graphics, ScreenRectangle scissor, GuiTextLayout layout,
						  float originX, float originY, float coordinateScale, float deviceScale, float opacity,
						  boolean lcdUnsafe) {
		// A false return tells the caller this path drew nothing; non-native-shaped, empty or
		// invisible layouts are never handled here.
		if (graphics == null || layout == null || !layout.nativeShaped() || layout.glyphs().isEmpty() || opacity <= 0.0F) {
			return false;
		}

		bootstrap();
		GuiRenderState guiState = guiRenderState(graphics);
		RenderPipeline resolvedPipeline = pipeline();
		if (guiState == null || resolvedPipeline == null) {
			return false;
		}

		// LCD runs are counted for telemetry even when LCD cannot be used; every requested run is
		// then also recorded as a fallback.
		long lcdRequests = requestedLcdRuns(layout);
		boolean lcdEligible = !lcdUnsafe && lcdPaintOpaque(layout) && lcdEligible(graphics, coordinateScale, deviceScale, opacity);
		if (lcdRequests > 0L) {
			GuiTextEngine.telemetry().lcdRequestedRuns.add(lcdRequests);
			if (!lcdEligible) {
				GuiTextEngine.telemetry().lcdFallbackRuns.add(lcdRequests);
			}
		}

		// Built before the cache lookup so the same key is stored with the new submission at the
		// end.
		RenderKey renderKey = new RenderKey(originX, originY, coordinateScale, deviceScale, opacity, scissor, lcdEligible);
		synchronized (GuiTextRenderer.class) {
			CachedSubmission cached = SUBMISSIONS.get(layout);
			// A cached submission is reused only if the origin, scales, opacity, scissor and LCD
			// eligibility are all equal and every page it drew from is still in the current atlas. The pose is not
			// part of the key; each state is wrapped with the current pose instead.
			if (cached != null && cached.key.equals(renderKey) && cached.isLive(atlas)) {
				for (TextRunRenderState state : cached.states) {
					guiState.addGlyphToCurrentLayer(GuiTransformedRenderState.wrap(state, graphics.pose()));
				}
				// Pages are pinned again on every reuse, matching what a fresh build does for each
				// page it uses.
				for (GuiGlyphAtlas.Page page : cached.pages) {
					atlas.pin(page);
				}
				GuiTextEngine.telemetry().renderStateCount.add(cached.states.size());
				return true;
			}
		}

		// Insertion order keeps glyph order, which the run builders rely on to merge neighbouring
		// glyphs into one run.
		LinkedHashMap<GuiTextLayout.PositionedGlyph, GuiGlyphAtlas.GlyphEntry> entries = new LinkedHashMap<>();
		synchronized (GuiTextRenderer.class) {
			for (GuiTextLayout.PositionedGlyph glyph : layout.glyphs()) {
				GuiGlyphAtlas.GlyphEntry entry = atlas.resolve(glyph, deviceScale);
				// One glyph missing from the atlas aborts the whole layout, though glyphs resolved
				// before it stay in the atlas.
				if (entry == null) {
					return false;
				}
				entries.put(glyph, entry);
			}
			atlas.uploadDirty();
		}

		ArrayList<RunBuilder> runs = new ArrayList<>();
		// Shadow passes run once per layer index up to the largest shadow count of any glyph;
		// glyphs with fewer shadows yield no style for the higher layers and are skipped.
		int maxShadows = layout.glyphs().stream().mapToInt(glyph -> glyph.style().shadows().size()).max().orElse(0);
		for (int shadowIndex = 0; shadowIndex < maxShadows; shadowIndex++) {
			appendGlyphPass(runs, entries, layout, originX, originY, coordinateScale, deviceScale, opacity,
					Pass.SHADOW, shadowIndex, false);
		}
		// Runs are added to the layer in list order, so shadows sit beneath decorations,
		// decorations beneath strokes and strokes beneath fills.
		appendDecorations(runs, entries, layout, originX, originY, coordinateScale, deviceScale, opacity);
		appendGlyphPass(runs, entries, layout, originX, originY, coordinateScale, deviceScale, opacity,
				Pass.STROKE, 0, false);
		appendGlyphPass(runs, entries, layout, originX, originY, coordinateScale, deviceScale, opacity,
				Pass.FILL, 0, lcdEligible);

		ArrayList<TextRunRenderState> states = new ArrayList<>(runs.size());
		ArrayList<GuiGlyphAtlas.Page> usedPages = new ArrayList<>();
		for (RunBuilder builder : runs) {
			// Passes with nothing to draw leave empty builders behind; skipping them also
			// guarantees every state has at least one quad for its bounds.
			if (builder.quads.isEmpty()) {
				continue;
			}
			TextRunRenderState state = builder.build(resolvedPipeline, scissor);
			states.add(state);
			guiState.addGlyphToCurrentLayer(GuiTransformedRenderState.wrap(state, graphics.pose()));
			GuiTextEngine.telemetry().renderStateCount.increment();

			synchronized (GuiTextRenderer.class) {
				atlas.pin(builder.page);
				// A page can back many runs; the list keeps each page once for the cache's
				// liveness check.
				if (!usedPages.contains(builder.page)) {
					usedPages.add(builder.page);
				}
			}
		}
		synchronized (GuiTextRenderer.class) {
			SUBMISSIONS.put(layout, new CachedSubmission(renderKey, List.copyOf(states), List.copyOf(usedPages)));
		}
		unavailableLogged = false;
		return true;
	}

	/**
	 * Fills the atlas for a layout without drawing, so a later render finds entries already
	 * resolved and uploaded; unresolvable glyphs are ignored here.
	 */
	static void prewarm(GuiTextLayout layout, float deviceScale) {
		if (layout == null || !layout.nativeShaped()) {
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
	 * Drops every cached submission along with the old atlas, because their states point at the
	 * closed atlas pages and gradient textures.
	 */
	static synchronized void invalidate() {
		atlas.close();
		atlas = new GuiGlyphAtlas(GuiTextEngine.telemetry());
		SUBMISSIONS.clear();
		closeGradients();
	}

	/**
	 * Only layouts with at least one glyph from the given source lose their cached states;
	 * gradient textures are kept.
	 */
	static synchronized void invalidateSource(GuiFontSource source) {
		atlas.invalidateSource(source);
		SUBMISSIONS.entrySet()
			.removeIf(entry -> entry.getKey().glyphs().stream()
				.anyMatch(glyph -> glyph.face() != null && glyph.face().source().equals(source)));
	}

	static synchronized void close() {
		atlas.close();
		SUBMISSIONS.clear();
		closeGradients();
	}

	private static synchronized void safeBoundary() {
		atlas.safeBoundary();
	}

	/**
	 * Walks glyphs in layout order and starts a new run whenever page, paint, render mode or
	 * either shader parameter changes, so glyphs alternating between two pages produce many short
	 * runs.
	 */
	private static void appendGlyphPass(List<RunBuilder> runs,
										Map<GuiTextLayout.PositionedGlyph, GuiGlyphAtlas.GlyphEntry> entries,
										GuiTextLayout layout, float originX, float originY,
										float coordinateScale, float deviceScale, float opacity, Pass pass, int layer,
										boolean lcdEligible) {
		RunBuilder current = null;
		for (Map.Entry<GuiTextLayout.PositionedGlyph, GuiGlyphAtlas.GlyphEntry> resolved : entries.entrySet()) {
			GuiTextLayout.PositionedGlyph glyph = resolved.getKey();
			GuiGlyphAtlas.GlyphEntry entry = resolved.getValue();
			PassStyle passStyle = passStyle(glyph.style(), pass, layer, opacity, coordinateScale, deviceScale);
			if (passStyle == null) {
				continue;
			}

			// LCD render modes apply only to the fill pass; stroke and shadow keep their pass
			// code.
			int renderMode = renderMode(pass, glyph.style().antialiasing(), lcdEligible);
			RunKey key = new RunKey(entry.page(), passStyle.paint, renderMode, passStyle.parameterA, passStyle.parameterB);
			if (current == null || !current.key.equals(key)) {
				current = new RunBuilder(key, entry.page(), passStyle.paint);
				runs.add(current);
			}

			// Converts atlas bitmap pixels to GUI units: glyph position and advance scale by
			// coordinateScale, while bearings and bitmap size scale by bucketScale.
			float bucketScale = glyphQuadScale(glyph.fontSize(), coordinateScale, deviceScale);
			float x0 = originX + (glyph.x() + glyph.xOffset()) * coordinateScale + entry.bearingX() * bucketScale + passStyle.offsetX;
			// Bearing top is subtracted because y grows downward and the bitmap top sits above the
			// baseline.
			float y0 = originY + (glyph.y() + glyph.yOffset()) * coordinateScale - entry.bearingTop() * bucketScale + passStyle.offsetY;
			float x1 = x0 + entry.width() * bucketScale;
			float y1 = y0 + entry.height() * bucketScale;
			current.quads.add(Quad.glyph(x0, y0, x1, y1, entry.u0(), entry.v0(), entry.u1(), entry.v1(),
				passStyle.color, metadata(renderMode, passStyle.parameterA, passStyle.parameterB),
				gradientProgress(passStyle.paint, layout.metrics().inkBounds(), glyph.x(), glyph.y())));
		}
	}

	/**
	 * Returns null to skip a glyph in a pass: no stroke or zero width, no shadow at this layer,
	 * the decoration pass, or a colour whose alpha becomes zero.
	 */
	private static PassStyle passStyle(GuiTextStyle style, Pass pass, int layer, float opacity, float coordinateScale,
									   float deviceScale) {
		return switch (pass) {
			case FILL -> paintStyle(style.paint(), opacity, 0.0F, 0.0F, 0, 0);
			case STROKE -> style.stroke() == null || style.stroke().width() <= 0.0F
				? null
				: paintStyle(style.stroke().paint(), opacity, 0.0F, 0.0F, clamp6(style.stroke().width() * deviceScale), 0);
			case SHADOW -> {
				if (layer >= style.shadows().size()) {
					yield null;
				}
				GuiTextShadow shadow = style.shadows().get(layer);
				// Shadow offsets move the quad in GUI units, while blur and spread go to the
				// shader in device pixels as the two 6-bit parameters.
				yield paintStyle(shadow.paint(), opacity, shadow.offsetX() * coordinateScale,
					shadow.offsetY() * coordinateScale, clamp6(shadow.blur() * deviceScale), clamp6(shadow.spread() * deviceScale));
			}
			case DECORATION -> null;
		};
	}

	private static PassStyle paintStyle(GuiTextPaint paint, float opacity, float offsetX, float offsetY, int parameterA,
										int parameterB) {
		// Gradient paints draw with a white vertex colour carrying only the opacity, leaving the
		// colour to the gradient texture; solid paints multiply their own alpha.
		int color = paint.isSolid() ? withOpacity(paint.solidColor().argb(), opacity) : withOpacity(RenderColor.WHITE.argb(), opacity);
		if ((color >>> 24) == 0) {
			return null;
		}
		return new PassStyle(paint, color, offsetX, offsetY, parameterA, parameterB);
	}

	/**
	 * Decoration quads join runs keyed by the glyph's page with render mode 0 and no parameters,
	 * so they sample a fixed point of the page texture and take their colour from vertex colour
	 * and gradient.
	 */
	private static void appendDecorations(List<RunBuilder> runs,
										  Map<GuiTextLayout.PositionedGlyph, GuiGlyphAtlas.GlyphEntry> entries,
										  GuiTextLayout layout,
										  float originX, float originY, float coordinateScale, float deviceScale,
										  float opacity) {
		RunBuilder current = null;
		for (Map.Entry<GuiTextLayout.PositionedGlyph, GuiGlyphAtlas.GlyphEntry> resolved : entries.entrySet()) {
			GuiTextLayout.PositionedGlyph glyph = resolved.getKey();
			if (glyph.style().decorations().isEmpty()) {
				continue;
			}
			for (GuiTextDecoration decoration : glyph.style().decorations()) {
				PassStyle style = paintStyle(decoration.paint(), opacity, 0.0F, 0.0F, 0, 0);
				if (style == null) {
					continue;
				}
				GuiGlyphAtlas.GlyphEntry entry = resolved.getValue();
				RunKey key = new RunKey(entry.page(), style.paint, Pass.FILL.code, 0, 0);
				if (current == null || !current.key.equals(key)) {
					current = new RunBuilder(key, entry.page(), style.paint);
					runs.add(current);
				}

				// NaN thickness means automatic: one sixteenth of the scaled font size, at least
				// 1, so 16 gives 1 and 32 gives 2; an explicit thickness is scaled and kept at
				// least 0.5.
				float thickness = Float.isNaN(decoration.thickness())
					? Math.max(1.0F, glyph.fontSize() * coordinateScale / 16.0F)
					: Math.max(0.5F, decoration.thickness() * coordinateScale);
				float glyphX0 = originX + glyph.x() * coordinateScale;
				float glyphX1 = glyphX0 + glyph.xAdvance() * coordinateScale;
				float bucketScale = glyphQuadScale(glyph.fontSize(), coordinateScale, deviceScale);
				// Ink extent comes from the atlas entry and is used only to cut skip-ink gaps; the
				// line itself spans the glyph's advance.
				float inkX0 = originX + glyph.x() * coordinateScale + entry.inkLeft() * bucketScale;
				float inkX1 = originX + glyph.x() * coordinateScale + entry.inkRight() * bucketScale;
				for (GuiTextDecoration.Line line : decoration.lines()) {
					// Heights are fractions of font size from the glyph baseline: underline 0.1
					// below, overline 0.78 above, line-through 0.30 above; a positive offset moves
					// each line down.
					float centerY = switch (line) {
						case UNDERLINE -> originY + glyph.y() * coordinateScale
							+ (glyph.fontSize() * 0.1F + decoration.offset()) * coordinateScale;
						case OVERLINE -> originY + glyph.y() * coordinateScale
							- (glyph.fontSize() * 0.78F - decoration.offset()) * coordinateScale;
						case LINE_THROUGH -> originY + glyph.y() * coordinateScale
							- (glyph.fontSize() * 0.30F - decoration.offset()) * coordinateScale;
					};
					int progress = gradientProgress(style.paint, layout.metrics().inkBounds(), glyph.x(), glyph.y());
					// Skip-ink splits the line into a piece left and a piece right of the ink,
					// leaving a gap of max(0.5, 0.75 * thickness); a piece that becomes empty is
					// dropped by appendDecorationQuads.
					if (decoration.skipInk() && inkX1 > inkX0) {
						float gap = Math.max(0.5F, thickness * 0.75F);
						appendDecorationQuads(current.quads, decoration.style(), glyphX0, Math.min(glyphX1, inkX0 - gap),
							centerY, thickness, style.color, progress);
						appendDecorationQuads(current.quads, decoration.style(), Math.max(glyphX0, inkX1 + gap), glyphX1,
							centerY, thickness, style.color, progress);
					} else {
						appendDecorationQuads(current.quads, decoration.style(), glyphX0, glyphX1, centerY, thickness,
							style.color, progress);
					}
				}
			}
		}
	}

	/**
	 * Emits solid rectangles of the given style between x0 and x1; empty or reversed ranges add
	 * nothing.
	 */
	private static void appendDecorationQuads(List<Quad> target, GuiTextDecoration.Style style, float x0, float x1,
											  float centerY, float thickness, int color, int gradientProgress) {
		if (x1 <= x0) {
			return;
		}
		switch (style) {
			case SOLID -> target.add(Quad.white(x0, centerY - thickness * 0.5F, x1,
				centerY + thickness * 0.5F, color, gradientProgress));
			case DOUBLE -> {
				// Double lines are two bands of full thickness with a gap of one thickness,
				// centred on centerY.
				target.add(Quad.white(x0, centerY - thickness * 1.5F, x1, centerY - thickness * 0.5F, color, gradientProgress));
				target.add(Quad.white(x0, centerY + thickness * 0.5F, x1, centerY + thickness * 1.5F, color, gradientProgress));
			}
			case DOTTED, DASHED -> {
				// Dots are square-ish pieces one thickness long, dashes three thicknesses, both
				// separated by one thickness; thickness 1 from 0 to 10 gives dashes 0-3, 4-7 and
				// 8-10.
				float unit = style == GuiTextDecoration.Style.DOTTED ? thickness : thickness * 3.0F;
				float gap = thickness;
				for (float x = x0; x < x1; x += unit + gap) {
					target.add(Quad.white(x, centerY - thickness * 0.5F, Math.min(x1, x + unit),
						centerY + thickness * 0.5F, color, gradientProgress));
				}
			}
			case WAVY -> {
				// Each wave step is a box spanning the previous and next peak heights plus half a
				// thickness on each side; peaks alternate between thickness above and below the
				// centre line.
				float segment = Math.max(1.0F, thickness * 2.0F);
				float previousX = x0;
				float previousY = centerY;
				// The loop runs until the wave reaches x1, so the final partial segment is clipped at x1.
				for (float x = x0 + segment; previousX < x1; x += segment) {
					float nextX = Math.min(x1, x);
					float nextY = centerY + ((((int) ((x - x0) / segment) & 1) == 0) ? -thickness : thickness);
					target.add(Quad.white(previousX, Math.min(previousY, nextY) - thickness * 0.5F, nextX,
						Math.max(previousY, nextY) + thickness * 0.5F, color, gradientProgress));
					previousX = nextX;
					previousY = nextY;
				}
			}
		}
	}

	/**
	 * Returns the gradient position as 0..32767 for the shader; solid paints and empty bounds get
	 * 16384, the same value a progress of 0.5 rounds to.
	 */
	private static int gradientProgress(GuiTextPaint paint, GuiRect bounds, float x, float y) {
		if (paint.isSolid() || paint.gradient() == null || bounds == null || bounds.width() <= 0.0F || bounds.height() <= 0.0F) {
			return 16_384;
		}

		GuiTextPaint.Gradient gradient = paint.gradient();
		float progress;
		if (gradient.type() == GuiGradient.Type.LINEAR) {
			double radians = Math.toRadians(GuiEffectMath.normalizeAngle(gradient.angleDegrees()));
			float dx = (float) Math.cos(radians);
			float dy = (float) Math.sin(radians);
			float localX = x - bounds.centerX();
			float localY = y - (bounds.y() + bounds.height() * 0.5F);
			// Half the extent of the bounds along the gradient direction, so for angle 0 a glyph
			// at the left edge maps to 0 and one at the right edge to 1.
			float halfRange = (Math.abs(dx) * bounds.width() + Math.abs(dy) * bounds.height()) * 0.5F;
			progress = halfRange <= 0.0001F ? 0.5F : ((localX * dx + localY * dy) / halfRange) * 0.5F + 0.5F;
		} else {
			float centerX = bounds.x() + bounds.width() * gradient.centerX();
			float centerY = bounds.y() + bounds.height() * gradient.centerY();
			float deltaX = x - centerX;
			float deltaY = y - centerY;
			if (gradient.type() == GuiGradient.Type.CONIC) {
				// Conic progress is the angle around the centre, shifted by 90 degrees and the
				// gradient angle, as a fraction of a full turn.
				progress = GuiEffectMath.normalizeAngle((float) Math.toDegrees(Math.atan2(deltaY, deltaX)) + 90.0F - gradient.angleDegrees()) / 360.0F;
			} else {
				// Radial progress is the distance from the centre over the farthest-corner
				// distance times the gradient radius.
				float farthest = (float) Math.hypot(
					Math.max(centerX - bounds.x(), bounds.right() - centerX),
					Math.max(centerY - bounds.y(), bounds.bottom() - centerY));
				progress = farthest <= 0.0001F ? 0.0F : (float) Math.hypot(deltaX, deltaY) / (farthest * gradient.radius());
			}
		}

		if (gradient.repeating()) {
			// Repeating gradients keep only the fractional part, so 1.25 becomes 0.25 and -0.25
			// becomes 0.75; others clamp to 0..1.
			progress -= (float) Math.floor(progress);
		} else {
			progress = Math.max(0.0F, Math.min(1.0F, progress));
		}
		return Math.max(0, Math.min(32_767, Math.round(progress * 32_767.0F)));
	}

	private static int metadata(Pass pass, int parameterA, int parameterB) {
		return metadata(pass.code, parameterA, parameterB);
	}

	/**
	 * Packs render mode above bit 13 and two 6-bit parameters below it; mode 1 with A 2 and B 0
	 * gives 8192 + 128 = 8320.
	 */
	private static int metadata(int renderMode, int parameterA, int parameterB) {
		return (renderMode << 13)
			| (Math.max(0, Math.min(63, parameterA)) << 6)
			| Math.max(0, Math.min(63, parameterB));
	}

	private static int renderMode(Pass pass, GuiTextAntialiasing antialiasing, boolean lcdEligible) {
		if (pass != Pass.FILL || !lcdEligible) {
			return pass.code;
		}
		return switch (antialiasing) {
			case LCD_RGB -> 3;
			case LCD_BGR -> 4;
			default -> pass.code;
		};
	}

	/**
	 * LCD output needs full opacity, a positive coordinate scale, an integer device scale and a
	 * pose without rotation or skew, since the off-diagonal terms must be near zero.
	 */
	static boolean lcdEligible(GuiGraphicsExtractor graphics, float coordinateScale, float deviceScale, float opacity) {
		if (graphics == null || opacity < 0.999F || coordinateScale <= 0.0F) {
			return false;
		}
		if (Math.abs(deviceScale - Math.round(deviceScale)) > 0.0001F) {
			return false;
		}
		Matrix3x2fStack pose = graphics.pose();
		return Math.abs(pose.m01()) <= 0.0001F && Math.abs(pose.m10()) <= 0.0001F;
	}

	/**
	 * Counts each place an LCD glyph follows a glyph with another mode: LCD_RGB, LCD_RGB, a
	 * non-LCD glyph, LCD_RGB counts 2, and LCD_RGB then LCD_BGR also counts 2.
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

	/**
	 * LCD is refused for the whole layout if any LCD glyph has a gradient fill or a solid fill
	 * that is not fully opaque; a layout with no LCD glyphs passes.
	 */
	private static boolean lcdPaintOpaque(GuiTextLayout layout) {
		for (GuiTextLayout.PositionedGlyph glyph : layout.glyphs()) {
			GuiTextAntialiasing mode = glyph.style().antialiasing();
			if (mode != GuiTextAntialiasing.LCD_RGB && mode != GuiTextAntialiasing.LCD_BGR) {
				continue;
			}
			GuiTextPaint paint = glyph.style().paint();
			if (!paint.isSolid() || paint.solidColor().alpha() != 255) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Rounds and clamps to the 6 bits each shader parameter has in the metadata.
	 */
	private static int clamp6(float value) {
		return Math.max(0, Math.min(63, Math.round(value)));
	}

	/**
	 * Non-finite scales fall back to 1, GUI scale is kept at least 1 and the result at least 0.01;
	 * coordinate scale 0.5 with GUI scale 3 gives 1.5.
	 */
	static float deviceScale(float coordinateScale, float guiScale) {
		float safeCoordinateScale = Float.isFinite(coordinateScale) ? Math.abs(coordinateScale) : 1.0F;
		float safeGuiScale = Float.isFinite(guiScale) ? Math.max(1.0F, guiScale) : 1.0F;
		return Math.max(0.01F, safeCoordinateScale * safeGuiScale);
	}

	static float glyphQuadScale(float fontSize, float coordinateScale, float deviceScale) {
		return fontSize * coordinateScale / GuiGlyphAtlas.pixelBucket(fontSize * deviceScale);
	}

	private static int withOpacity(int color, float opacity) {
		int alpha = (color >>> 24) & 0xFF;
		// Scales only the alpha byte; alpha 255 at opacity 0.5 becomes round(127.5) = 128, and
		// opacity outside 0..1 is clamped first.
		int resolved = Math.max(0, Math.min(255, Math.round(alpha * Math.max(0.0F, Math.min(1.0F, opacity)))));
		return (resolved << 24) | (color & 0x00FF_FFFF);
	}

	private static synchronized GradientTexture gradientTexture(GuiTextPaint paint) {
		// Maps every solid paint onto WHITE_PAINT so they share one 1x1 texture; other paints get
		// a texture per equal paint.
		return GRADIENTS.computeIfAbsent(paint.isSolid() ? WHITE_PAINT : paint, GradientTexture::new);
	}

	private static synchronized void closeGradients() {
		for (GradientTexture texture : GRADIENTS.values()) {
			texture.close();
		}
		GRADIENTS.clear();
	}

	/**
	 * Registered lazily; after a failure the field stays null, so the next call tries to register
	 * again.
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
				.withVertexFormat(DefaultVertexFormat.POSITION_COLOR_TEX_LIGHTMAP, VertexFormat.Mode.QUADS)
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

	private static Field findGuiRenderStateField() {
		// Takes the first declared field whose type is a GuiRenderState, made accessible for the
		// reads in guiRenderState.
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
	 * Codes are the render mode written to the metadata; DECORATION shares code 0 with FILL.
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

	private record PassStyle(GuiTextPaint paint, int color, float offsetX, float offsetY, int parameterA,
							 int parameterB) {
	}

	/**
	 * Runs merge only while all these fields are equal, since each run binds one page and one
	 * gradient texture and writes one metadata value.
	 */
	private record RunKey(GuiGlyphAtlas.Page page, GuiTextPaint paint, int renderMode, int parameterA,
						  int parameterB) {
	}

	/**
	 * Compared by record equality, so any change in position, scale, opacity, scissor or LCD
	 * eligibility rebuilds the states.
	 */
	private record RenderKey(float x, float y, float coordinateScale, float deviceScale, float opacity,
							 ScreenRectangle scissor, boolean lcdEligible) {
	}

	private record CachedSubmission(RenderKey key, List<TextRunRenderState> states,
									List<GuiGlyphAtlas.Page> pages) {
		/**
		 * A page missing from the atlas means its texture may be gone, so such a cached submission
		 * cannot be reused.
		 */
		private boolean isLive(GuiGlyphAtlas atlas) {
			for (GuiGlyphAtlas.Page page : pages) {
				if (!atlas.contains(page)) {
					return false;
				}
			}
			return true;
		}
	}

	private static final class RunBuilder {
		private final RunKey key;
		private final GuiGlyphAtlas.Page page;
		private final GuiTextPaint paint;
		private final List<Quad> quads = new ArrayList<>();

		private RunBuilder(RunKey key, GuiGlyphAtlas.Page page, GuiTextPaint paint) {
			this.key = key;
			this.page = page;
			this.paint = paint;
		}

		/**
		 * Binds the atlas page as the first texture and the paint's gradient texture as the
		 * second, and copies the quads so later changes to the builder do not reach the state.
		 */
		private TextRunRenderState build(RenderPipeline pipeline, ScreenRectangle scissor) {
			GradientTexture gradient = gradientTexture(paint);
			TextureSetup textures = TextureSetup.doubleTexture(page.textureView(), page.sampler(),
				gradient.getTextureView(), gradient.getSampler());
			return new TextRunRenderState(pipeline, textures, List.copyOf(quads), scissor);
		}
	}

	private record Quad(float x0, float y0, float x1, float y1, float u0, float v0, float u1, float v1,
						int color, int metadata, int progress) {
		private static Quad glyph(float x0, float y0, float x1, float y1, float u0, float v0, float u1, float v1,
								  int color, int metadata, int progress) {
			return new Quad(x0, y0, x1, y1, u0, v0, u1, v1, color, metadata, progress);
		}

		/**
		 * All four UVs point at the same spot 1/2048 from the page corner, so the whole quad
		 * samples one value; colour comes from vertex colour and gradient.
		 */
		private static Quad white(float x0, float y0, float x1, float y1, int color, int progress) {
			float pixel = 1.0F / 2048.0F;
			return new Quad(x0, y0, x1, y1, pixel, pixel, pixel, pixel, color,
				GuiTextRenderer.metadata(Pass.FILL, 0, 0), progress);
		}
	}

	private static final class TextRunRenderState implements GuiElementRenderState {
		private final RenderPipeline pipeline;
		private final TextureSetup textureSetup;
		private final List<Quad> quads;
		private final ScreenRectangle scissor;
		private final ScreenRectangle bounds;

		private TextRunRenderState(RenderPipeline pipeline, TextureSetup textureSetup, List<Quad> quads,
								   ScreenRectangle scissor) {
			this.pipeline = pipeline;
			this.textureSetup = textureSetup;
			this.quads = quads;
			this.scissor = scissor;
			float minX = Float.POSITIVE_INFINITY;
			float minY = Float.POSITIVE_INFINITY;
			float maxX = Float.NEGATIVE_INFINITY;
			float maxY = Float.NEGATIVE_INFINITY;
			// Bounds enclose every quad after rounding outward; a quad from 1.2 to 3.7 gives x 1
			// and width 3.
			for (Quad quad : quads) {
				minX = Math.min(minX, quad.x0);
				minY = Math.min(minY, quad.y0);
				maxX = Math.max(maxX, quad.x1);
				maxY = Math.max(maxY, quad.y1);
			}
			ScreenRectangle raw = new ScreenRectangle((int) Math.floor(minX), (int) Math.floor(minY),
				Math.max(0, (int) Math.ceil(maxX) - (int) Math.floor(minX)),
				Math.max(0, (int) Math.ceil(maxY) - (int) Math.floor(minY)));
			bounds = raw;
		}

		@Override
		public void buildVertices(VertexConsumer consumer) {
			for (Quad quad : quads) {
				// Corners go top-left, bottom-left, bottom-right, top-right for the QUADS vertex
				// mode.
				add(consumer, quad.x0, quad.y0, quad.u0, quad.v0, quad);
				add(consumer, quad.x0, quad.y1, quad.u0, quad.v1, quad);
				add(consumer, quad.x1, quad.y1, quad.u1, quad.v1, quad);
				add(consumer, quad.x1, quad.y0, quad.u1, quad.v0, quad);
			}
		}

		private static void add(VertexConsumer consumer, float x, float y, float u, float v, Quad quad) {
			// The lightmap slot of the vertex format carries the packed metadata and gradient
			// progress to the shader.
			consumer.addVertex(x, y, 0.0F).setColor(quad.color).setUv(u, v).setUv2(quad.metadata, quad.progress);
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
		private GradientTexture(GuiTextPaint paint) {
			super(() -> "RenderLib text gradient", createImage(paint));
			// Clamp-to-edge keeps progress 0 and 1 on the end colours instead of wrapping.
			this.sampler = RenderSystem.getSamplerCache().getClampToEdge(FilterMode.LINEAR);
		}

		private static NativeImage createImage(GuiTextPaint paint) {
			// Solid paints need one white pixel; gradients get 64 texels per unit of resolution,
			// at least 256, so resolution 8 gives 512.
			int width = paint.isSolid() ? 1 : Math.max(256, paint.gradient().resolution() * 64);
			NativeImage image = new NativeImage(width, 1, false);
			if (paint.isSolid()) {
				image.setPixel(0, 0, 0xFFFFFFFF);
				return image;
			}

			GuiGradient gradient = paint.toGuiGradient();
			for (int x = 0; x < width; x++) {
				// Dividing by width - 1 puts the first texel at gradient position 0 and the last
				// at 1.
				image.setPixel(x, 0, gradient.colorAt(x / (float) (width - 1)).argb());
			}
			return image;
		}
	}
}
