/*
 * Computes the min-content width of rich text, the widest segment that cannot be broken further.
 * Both entry points normalize text through GuiTextEngineText.create and share the private minimum,
 * which walks newline-separated paragraphs, finds break opportunities, trims trailing whitespace
 * and asks a SpanMeasure callback for each segment's width, adding a hyphen where a segment ends
 * in a soft hyphen. The render-context path rebuilds styled pieces and lays them out; the legacy
 * path maps segment bounds back to source offsets and slices the original Component.
 */
package com.lannonia.api.gui;

import java.util.List;
import java.util.Optional;
import java.util.function.ToDoubleFunction;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;

final class GuiTextIntrinsicMeasure {
	private GuiTextIntrinsicMeasure() {
	}

	static float minimum(GuiRenderContext context, GuiRichText rich) {
		GuiTextEngineText normalized = GuiTextEngineText.create(rich, context.fontPolicy);
		return minimum(normalized, (start, end, soft) -> {
			GuiRichText.Builder piece = GuiRichText.builder();
			for (GuiTextEngineText.EngineSpan span : normalized.spans) {
				int segmentStart = Math.max(start, span.start());
				int segmentEnd = Math.min(end, span.end());
				if (segmentStart < segmentEnd) {
					// intrinsicStyle keeps the already transformed piece from being transformed
					// again and stops wrapping, indent or line limits from changing the measured
					// width.
					piece.append(normalized.text.substring(segmentStart, segmentEnd), intrinsicStyle(span.style()));
				}
			}
			if (soft) {
				// The added hyphen takes the style of the segment's last char.
				piece.append("-", intrinsicStyle(normalized.styleAt(Math.max(start, end - 1))));
			}
			GuiRichText text = piece.build();
			return context.layoutText(text, text.styleAt(0), 0.0f).metrics().width();
		});
	}

	static float minimumLegacy(Component source, GuiTextStyle base, ToDoubleFunction<Component> measure) {
		GuiTextEngineText normalized = GuiTextEngineText.create(GuiRichText.fromComponent(source, base), GuiFontPolicy.RESOURCE_ONLY);
		return minimum(normalized, (start, end, soft) -> {
			// Normalized offsets map back to source offsets because the slice is cut from the raw
			// component text.
			Component piece = componentSlice(source, normalized.sourceOffset(start), normalized.sourceOffset(end));
			if (soft) {
				piece = Component.empty().append(piece).append("-");
			}
			return (float) measure.applyAsDouble(piece);
		});
	}

	private static float minimum(GuiTextEngineText text, SpanMeasure measure) {
		float widest = 0.0f;
		for (int paragraphStart = 0; paragraphStart < text.text.length(); ) {
			int newline = text.text.indexOf('\n', paragraphStart);
			int paragraphEnd = newline < 0 ? text.text.length() : newline;
			GuiTextStyle style = text.styleAt(paragraphStart);
			// NOWRAP and PRE treat a whole paragraph as one segment.
			boolean preserve = style.whiteSpace() == GuiTextStyle.WhiteSpace.NOWRAP
				|| style.whiteSpace() == GuiTextStyle.WhiteSpace.PRE;
			List<Integer> opportunities = preserve
				? List.of(paragraphEnd)
				: GuiTextEngine.breakOpportunities(text.text, paragraphStart, paragraphEnd, style);
			int segmentStart = paragraphStart;
			for (int end : opportunities) {
				int measuredEnd = end;
				// Trailing whitespace is excluded from the width except under BREAK_SPACES.
				if (!preserve && style.whiteSpace() != GuiTextStyle.WhiteSpace.BREAK_SPACES) {
					while (measuredEnd > segmentStart && Character.isWhitespace(text.text.charAt(measuredEnd - 1))) {
						measuredEnd--;
					}
				}
				boolean soft = measuredEnd > segmentStart
					&& text.text.charAt(measuredEnd - 1) == '\u00ad'
					&& end < paragraphEnd;
				if (measuredEnd > segmentStart) {
					widest = Math.max(widest, measure.width(segmentStart, measuredEnd, soft));
				}
				segmentStart = end;
			}
			// Skips past the newline; a text ending in a newline ends the loop without an empty
			// paragraph.
			paragraphStart = paragraphEnd + 1;
		}
		return widest;
	}

	private static GuiTextStyle intrinsicStyle(GuiTextStyle style) {
		return style.toBuilder()
			.whiteSpace(GuiTextStyle.WhiteSpace.PRE)
			.textTransform(GuiTextStyle.TextTransform.NONE)
			.textIndent(0.0f)
			.maxLines(0)
			.build();
	}

	@FunctionalInterface
	private interface SpanMeasure {
		float width(int start, int end, boolean soft);
	}

	private static Component componentSlice(Component source, int start, int end) {
		MutableComponent result = Component.empty();
		int[] offset = {0};
		source.visit((style, content) -> {
			// offset[0] accumulates the lengths of parts already visited, turning the global range
			// into local bounds; parts "ab" and "cde" with range [1,4) give "b" and "cd".
			int localStart = Math.max(0, start - offset[0]);
			int localEnd = Math.min(content.length(), end - offset[0]);
			if (localStart < localEnd) {
				result.append(Component.literal(content.substring(localStart, localEnd)).setStyle(style));
			}
			offset[0] += content.length();
			// Returning empty keeps the visit going through every part.
			return Optional.empty();
		}, Style.EMPTY);
		return result;
	}
}
