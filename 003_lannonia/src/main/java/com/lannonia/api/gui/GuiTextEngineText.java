/*
 * Builds a display string from rich text by applying each span's text transform and then
 * collapsing or expanding whitespace under the first span's white-space mode, while recording for
 * each output char the source offset it came from. create concatenates the transformed parts and
 * their offsets and hands them to normalizeWhitespace, which builds the instance; literal builds
 * one whose offsets all point at a single source position. styleAt, sourceOffset and
 * transformedOffsetForSource then read the span list and the offset map for callers mapping carets
 * and styles.
 */
package com.lannonia.api.gui;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

final class GuiTextEngineText {
	final String text;
	/**
	 * Holds text.length() + 1 entries: one per char plus a final entry for the source end, so an
	 * offset equal to the text length still maps.
	 */
	final int[] sourceMap;
	final List<EngineSpan> spans;
	final GuiTextStyle baseStyle;
	final GuiFontPolicy fontPolicy;

	GuiTextEngineText(String text, int[] sourceMap, List<EngineSpan> spans, GuiTextStyle baseStyle, GuiFontPolicy fontPolicy) {
		this.text = text;
		this.sourceMap = sourceMap;
		this.spans = spans;
		this.baseStyle = baseStyle;
		this.fontPolicy = fontPolicy;
	}

	static GuiTextEngineText create(GuiRichText rich, GuiFontPolicy fontPolicy) {
		// The base style's whiteSpace decides whitespace handling for the whole text, not per
		// span.
		GuiTextStyle base = rich.spans().isEmpty() ? GuiTextStyle.DEFAULT : rich.spans().getFirst().style();
		StringBuilder transformed = new StringBuilder();
		List<Integer> offsets = new ArrayList<>();
		List<EngineSpan> engineSpans = new ArrayList<>();
		for (GuiRichText.Span span : rich.spans()) {
			String part = rich.text().substring(span.start(), span.end());
			GuiTextTransformMap map = GuiTextTransformMap.apply(part, span.style().textTransform(), span.style().locale());
			int start = transformed.length();
			transformed.append(map.text());
			for (int index = 0; index < map.text().length(); index++) {
				// Each transformed char maps back to the span start plus the offset the transform
				// map reports, so chars a transform adds share a source position.
				offsets.add(span.start() + map.sourceOffset(index));
			}
			// Spans that transform to nothing are dropped so no empty span reaches the binary
			// search in styleAt.
			if (!map.text().isEmpty()) {
				engineSpans.add(new EngineSpan(start, transformed.length(), span.style()));
			}
		}
		offsets.add(rich.text().length());
		return normalizeWhitespace(transformed.toString(), offsets, engineSpans, base, fontPolicy);
	}

	static GuiTextEngineText literal(String text, GuiTextStyle style, int sourceOffset, GuiFontPolicy fontPolicy) {
		int[] offsets = new int[text.length() + 1];
		Arrays.fill(offsets, sourceOffset);
		return new GuiTextEngineText(text, offsets, text.isEmpty() ? List.of() : List.of(new EngineSpan(0, text.length(), style)), style, fontPolicy);
	}

	GuiTextStyle styleAt(int offset) {
		if (spans.isEmpty()) {
			return baseStyle;
		}
		// Clamps to the last char, so for "abc" offset 5 reads the style at index 2.
		int bounded = Math.max(0, Math.min(offset, Math.max(0, text.length() - 1)));
		return styleAt(spans, bounded, baseStyle);
	}

	int sourceOffset(int transformedOffset) {
		return sourceMap[Math.max(0, Math.min(transformedOffset, sourceMap.length - 1))];
	}

	/**
	 * Lower-bound binary search for the first transformed index whose source offset is at least
	 * sourceOffset, which needs a nondecreasing map; with map [0,1,1,3,4] and source 2 it returns
	 * 3.
	 */
	int transformedOffsetForSource(int sourceOffset) {
		int low = 0;
		int high = sourceMap.length;
		while (low < high) {
			int middle = (low + high) >>> 1;
			if (sourceMap[middle] < sourceOffset) {
				low = middle + 1;
			} else {
				high = middle;
			}
		}
		return Math.min(text.length(), low);
	}

	static GuiTextEngineText normalizeWhitespace(String input, List<Integer> sourceOffsets, List<EngineSpan> spans, GuiTextStyle base, GuiFontPolicy fontPolicy) {
		GuiTextStyle.WhiteSpace mode = base.whiteSpace();
		// Preserving modes keep space runs and expand tabs; PRE_LINE also keeps line breaks but
		// still collapses spaces.
		boolean preserve = mode == GuiTextStyle.WhiteSpace.PRE
			|| mode == GuiTextStyle.WhiteSpace.PRE_WRAP
			|| mode == GuiTextStyle.WhiteSpace.BREAK_SPACES;
		boolean keepLines = preserve || mode == GuiTextStyle.WhiteSpace.PRE_LINE;
		StringBuilder output = new StringBuilder(input.length());
		List<Integer> outputOffsets = new ArrayList<>(input.length() + 1);
		List<EngineSpan> outputSpans = new ArrayList<>();
		boolean previousSpace = false;
		for (int index = 0; index < input.length(); ) {
			int codePoint = input.codePointAt(index);
			int charCount = Character.charCount(codePoint);
			// Span indices refer to the input string, so the style is looked up before any output
			// is written.
			GuiTextStyle style = styleAt(spans, index, base);
			String replacement;
			if (codePoint == '\t') {
				replacement = preserve ? " ".repeat(style.tabSize()) : " ";
			} else if (codePoint == '\r' || codePoint == '\n') {
				replacement = keepLines ? "\n" : " ";
				// CRLF becomes one replacement: charCount grows so the \n is consumed with the \r.
				if (codePoint == '\r' && index + 1 < input.length() && input.charAt(index + 1) == '\n') {
					charCount++;
				}
			} else if (Character.isWhitespace(codePoint) && !preserve) {
				replacement = " ";
			} else {
				replacement = new String(Character.toChars(codePoint));
			}
			// Only single spaces in non-preserving modes collapse, so "a \t b" becomes "a b".
			boolean space = replacement.equals(" ") && !preserve;
			if (!space || !previousSpace) {
				int outputStart = output.length();
				output.append(replacement);
				for (int replacementIndex = 0; replacementIndex < replacement.length(); replacementIndex++) {
					// Every char of a multi-char replacement, such as an expanded tab, maps to the
					// source offset of the input char it came from.
					outputOffsets.add(sourceOffsets.get(index));
				}
				if (!replacement.isEmpty()) {
					appendSpan(outputSpans, outputStart, output.length(), style);
				}
			}
			previousSpace = space;
			if (replacement.equals("\n")) {
				// A kept line break resets collapsing, so a space right after it is written.
				previousSpace = false;
			}
			index += charCount;
		}
		outputOffsets.add(sourceOffsets.getLast());
		return new GuiTextEngineText(output.toString(), outputOffsets.stream().mapToInt(Integer::intValue).toArray(), List.copyOf(outputSpans), base, fontPolicy);
	}

	/**
	 * Binary search over sorted, non-overlapping spans; an offset falling in a gap returns the
	 * fallback.
	 */
	static GuiTextStyle styleAt(List<EngineSpan> spans, int offset, GuiTextStyle fallback) {
		int low = 0;
		int high = spans.size() - 1;
		while (low <= high) {
			int middle = (low + high) >>> 1;
			EngineSpan span = spans.get(middle);
			if (offset < span.start) {
				high = middle - 1;
			} else if (offset >= span.end) {
				low = middle + 1;
			} else {
				return span.style;
			}
		}
		return fallback;
	}

	/**
	 * Extends the last span when it touches the new range with an equal style, so [0,3) and [3,5)
	 * become [0,5).
	 */
	static void appendSpan(List<EngineSpan> spans, int start, int end, GuiTextStyle style) {
		if (!spans.isEmpty()) {
			EngineSpan last = spans.getLast();
			if (last.end == start && last.style.equals(style)) {
				spans.set(spans.size() - 1, new EngineSpan(last.start, end, style));
				return;
			}
		}
		spans.add(new EngineSpan(start, end, style));
	}

	record EngineSpan(int start, int end, GuiTextStyle style) {
	}
}
