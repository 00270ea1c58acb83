/*
 * Splits one shaped glyph's advance into per-grapheme horizontal slices carrying each slice's
 * style, so a cluster or ligature covering differently styled characters can be painted in pieces.
 * cluster gets grapheme boundaries, places each edge through distance, mirrors for right-to-left,
 * then sorts and merges equal-style neighbours; resize stretches the last slice to a width, and
 * clip crops a quad to a horizontal window with matching texture coordinates.
 */
package com.lannonia.api.gui;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

final class GuiTextGlyphPaints {
	private GuiTextGlyphPaints() {
	}

	/**
	 * Two styles may share a shaped run only when their shaping key, antialiasing and both
	 * spacings match.
	 */
	static boolean compatible(GuiTextStyle first, GuiTextStyle next) {
		return GuiTextShapingKey.of(first).equals(GuiTextShapingKey.of(next))
			&& first.antialiasing() == next.antialiasing()
			&& first.letterSpacing() == next.letterSpacing()
			&& first.wordSpacing() == next.wordSpacing();
	}

	static List<Span> cluster(GuiTextEngineText text, int start, int end, float advance, GuiGlyphMetrics metrics, boolean rightToLeft) {
		List<Integer> boundaries = GuiUnicodeBoundaries.graphemeBoundaries(text.text.substring(start, end), Locale.ROOT);
		int pieces = boundaries.size() - 1;
		List<Span> spans = new ArrayList<>(pieces);
		for (int index = 0; index < pieces; index++) {
			float logicalStart = distance(index, pieces, advance, metrics);
			float logicalEnd = distance(index + 1, pieces, advance, metrics);
			// Right-to-left mirrors each slice: with advance 10, logical [0,4) is drawn at [6,10).
			float drawStart = rightToLeft ? advance - logicalEnd : logicalStart;
			float drawEnd = rightToLeft ? advance - logicalStart : logicalEnd;
			spans.add(new Span(drawStart, drawEnd, text.styleAt(start + boundaries.get(index))));
		}
		// Sorting by drawn start puts mirrored slices in visual order so merging joins only
		// visually adjacent pieces.
		spans.sort(Comparator.comparingDouble(Span::start));
		List<Span> merged = new ArrayList<>(spans.size());
		for (Span span : spans) {
			if (!merged.isEmpty() && merged.getLast().style().equals(span.style())) {
				Span previous = merged.removeLast();
				merged.add(new Span(previous.start(), span.end(), span.style()));
			} else {
				merged.add(span);
			}
		}
		return List.copyOf(merged);
	}

	private static float distance(int edge, int pieces, float advance, GuiGlyphMetrics metrics) {
		// Ligature carets are used only for interior edges and only when there is exactly one per
		// interior edge; otherwise edges split evenly, so advance 12 with 3 pieces puts edge 1 at
		// 4.
		if (edge <= 0 || edge >= pieces || metrics.ligatureCarets().size() != pieces - 1) {
			return pieces == 0 ? 0.0f : advance * edge / pieces;
		}
		// A caret is clamped into [0, advance] so slices never leave the glyph.
		return Math.max(0.0f, Math.min(advance, metrics.ligatureCarets().get(edge - 1)));
	}

	static List<Span> resize(List<Span> spans, float width) {
		// Returns the same list untouched when it already ends at the width.
		if (spans.isEmpty() || spans.getLast().end() == width) {
			return spans;
		}
		List<Span> resized = new ArrayList<>(spans);
		Span last = resized.getLast();
		resized.set(resized.size() - 1, new Span(last.start(), width, last.style()));
		return List.copyOf(resized);
	}

	static Clip clip(float x0, float x1, float u0, float u1, float left, float right) {
		float start = Math.max(x0, left);
		float end = Math.min(x1, right);
		// An empty overlap or a zero-width quad yields null.
		if (end <= start || x1 <= x0) {
			return null;
		}
		// Texture coordinates interpolate linearly: x 0..10 with u 0..1 clipped to [2,5] gives u
		// 0.2..0.5.
		float rate = (u1 - u0) / (x1 - x0);
		return new Clip(start, end, u0 + (start - x0) * rate, u0 + (end - x0) * rate);
	}

	record Span(float start, float end, GuiTextStyle style) {
	}

	record Clip(float x0, float x1, float u0, float u1) {
	}
}
