/*
 * Holds the result of shaping one text: source string, metrics, positioned glyphs and caret stops,
 * and answers editing queries against them. Each offset-based query clamps the offset to a
 * grapheme boundary through GuiUnicodeBoundaries. It then picks the caret stop nearest in source
 * distance, using affinity to break ties. Hit testing maps y to a line through the metric lines
 * and x to the closest stop on that line. Visual and vertical movement re-sort stops by x, and
 * selection rectangles are delegated to GuiTextCaretGeometry with the glyph list.
 */
package com.lannonia.api.gui;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

/** Immutable shaped text with source-offset selection and caret geometry. */
public final class GuiTextLayout {
    /**
     * Offsets taken by the public queries are UTF-16 indices into this string, clamped against it
     * before use.
     */
    private final String sourceText;
    private final GuiTextMetrics metrics;
    private final List<PositionedGlyph> glyphs;
    /**
     * Sorted by source offset, then line index; nearestSourceCaret keeps the earliest stop on a
     * distance tie, so this order decides which stop wins.
     */
    private final List<Caret> carets;
    private final long resourceGeneration;
    private final boolean nativeShaped;
    /**
     * Null when the six-argument constructor is used; clipBounds() then reports empty.
     */
    private final GuiRect clipBounds;

    GuiTextLayout(
            String sourceText,
            GuiTextMetrics metrics,
            List<PositionedGlyph> glyphs,
            List<Caret> carets,
            long resourceGeneration,
            boolean nativeShaped) {
        // Delegates with no clip bounds.
        this(sourceText, metrics, glyphs, carets, resourceGeneration, nativeShaped, null);
    }

    GuiTextLayout(
            String sourceText,
            GuiTextMetrics metrics,
            List<PositionedGlyph> glyphs,
            List<Caret> carets,
            long resourceGeneration,
            boolean nativeShaped,
            GuiRect clipBounds) {
        this.sourceText = Objects.requireNonNull(sourceText, "sourceText");
        this.metrics = Objects.requireNonNull(metrics, "metrics");
        // List.copyOf freezes the glyphs and throws NullPointerException for a null list or null
        // element.
        this.glyphs = List.copyOf(glyphs);
        // Sorting happens on a mutable copy, so the caller's list keeps its order; the result is
        // then frozen.
        var visibleCarets = new ArrayList<>(carets);
        visibleCarets.sort(Comparator.comparingInt(Caret::sourceOffset).thenComparingInt(Caret::lineIndex));
        this.carets = List.copyOf(visibleCarets);
        this.resourceGeneration = resourceGeneration;
        this.nativeShaped = nativeShaped;
        this.clipBounds = clipBounds;
    }

    public String sourceText() { return sourceText; }

    public GuiTextMetrics metrics() { return metrics; }

    public long resourceGeneration() { return resourceGeneration; }

    /** True when the layout was produced by native shaping. */
    public boolean nativeShaped() { return nativeShaped; }

    /** False when the text engine is unavailable or a glyph uses a Minecraft-only font family. */
    public boolean renderable() {
        // Both conditions must hold; with the engine available, a layout with no glyphs counts as
        // renderable.
        return GuiTextEngine.available() && glyphs.stream()
                .noneMatch(g -> g.style().family() == GuiFontFamily.minecraftOnly());
    }

    /** Optional clip bounds attached to this layout. */
    public Optional<GuiRect> clipBounds() { return Optional.ofNullable(clipBounds); }

    /**
     * Uses LEADING affinity for the tie-break between equally near stops.
     */
    public GuiRect caretRect(int utf16Offset) {
        return caretRect(utf16Offset, GuiTextAffinity.LEADING);
    }

    public GuiRect caretRect(int utf16Offset, GuiTextAffinity affinity) {
        // With no caret stops the fallback rect sits at the origin, one unit wide and at least one
        // tall, e.g. metrics height 0 gives a 1 by 1 rect.
        int boundary = GuiUnicodeBoundaries.clampGrapheme(sourceText, utf16Offset, false);
        Caret caret = nearestSourceCaret(boundary, Objects.requireNonNull(affinity, "affinity"));
        return caret == null
                ? new GuiRect(0, 0, 1, Math.max(1, metrics.height()))
                : caret.rect();
    }

    public GuiTextHit hitTest(float x, float y) {
        if (carets.isEmpty()) return new GuiTextHit(0, false, false, 0);
        int line = lineAt(y);
        Caret best = null;
        float distance = Float.POSITIVE_INFINITY;
        for (Caret caret : carets) {
            // Only stops on the line chosen from y compete; the strictly smaller distance wins, so
            // the first stop in source order keeps an x tie.
            if (caret.lineIndex != line) continue;
            float next = Math.abs(x - caret.x);
            if (next < distance) {
                distance = next;
                best = caret;
            }
        }
        // If no stop lies on the resolved line, the first stop, the one with the lowest source
        // offset, is used.
        if (best == null) best = carets.getFirst();
        boolean trailing = best.affinity == GuiTextAffinity.TRAILING;
        // Containment uses the ink bounds with inclusive edges; null ink bounds always give false.
        boolean inside = metrics.inkBounds() != null
                && x >= metrics.inkBounds().x() && x <= metrics.inkBounds().right()
                && y >= metrics.inkBounds().y() && y <= metrics.inkBounds().bottom();
        return new GuiTextHit(best.sourceOffset, trailing, inside, best.lineIndex);
    }

    public List<GuiRect> selectionRects(int startUtf16, int endUtf16) {
        // Taking min and max first makes argument order irrelevant: (7, 3) selects the same range
        // as (3, 7).
        int start = GuiUnicodeBoundaries.clampGrapheme(sourceText, Math.min(startUtf16, endUtf16), false);
        int end = GuiUnicodeBoundaries.clampGrapheme(sourceText, Math.max(startUtf16, endUtf16), true);
        // A range that clamps to zero length, or a layout without stops, yields no rectangles.
        if (start == end || carets.isEmpty()) return List.of();
        return GuiTextCaretGeometry.selection(sourceText, metrics, glyphs, start, end);
    }

    /**
     * Returns the source offset of the visually adjacent stop on the same line only; at a line
     * edge the current offset comes back unchanged.
     */
    public int moveVisual(int utf16Offset, boolean right) {
        int boundary = GuiUnicodeBoundaries.clampGrapheme(sourceText, utf16Offset, right);
        Caret current = nearestSourceCaret(boundary);
        if (current == null) return 0;
        var sameLine = new ArrayList<Caret>();
        for (Caret caret : carets) {
            if (caret.lineIndex != current.lineIndex) continue;
            sameLine.add(caret);
        }
        // Sorting by x gives on-screen order, independent of source order.
        sameLine.sort(Comparator.comparingDouble(Caret::x));
        int visualIndex = sameLine.indexOf(current);
        if (visualIndex < 0) return current.sourceOffset;
        // Candidates with the current offset or an x within 0.001 are skipped as the same
        // position, e.g. stops at x 10.0 and 10.0005 count as one.
        for (int step = right ? 1 : -1,
                next = visualIndex + step; next >= 0 && next < sameLine.size();
                next += step) {
            if (sameLine.get(next).sourceOffset != current.sourceOffset
                    && Math.abs(sameLine.get(next).x - current.x) > 0.001f)
                return sameLine.get(next).sourceOffset;
        }
        return current.sourceOffset;
    }

    /**
     * Unlike the int overload, this one crosses lines and keeps affinity: past the rightmost stop
     * of a line it lands on the leftmost stop of the next line. The hit is never marked inside.
     */
    public GuiTextHit moveVisual(int utf16Offset, GuiTextAffinity affinity, boolean right) {
        int boundary = GuiUnicodeBoundaries.clampGrapheme(sourceText, utf16Offset, right);
        Caret current = nearestSourceCaret(boundary, Objects.requireNonNull(affinity, "affinity"));
        if (current == null) return new GuiTextHit(0, false, false, 0);
        // Walk all carets in line-then-x order, skipping positions at the same x on the same line.
        var ordered = new ArrayList<>(carets);
        ordered.sort(Comparator.comparingInt(Caret::lineIndex).thenComparingDouble(Caret::x));
        int visualIndex = ordered.indexOf(current);
        for (int next = visualIndex + (right ? 1 : -1);
                next >= 0 && next < ordered.size(); next += right ? 1 : -1) {
            Caret candidate = ordered.get(next);
            // A stop on another line is accepted at once; on the same line it only needs an x more
            // than 0.001 away, whatever its source offset.
            if (candidate.lineIndex != current.lineIndex
                    || Math.abs(candidate.x - current.x) > 0.001f)
                return new GuiTextHit(candidate.sourceOffset,
                        candidate.affinity == GuiTextAffinity.TRAILING,
                        false, candidate.lineIndex);
        }
        return new GuiTextHit(current.sourceOffset,
                current.affinity == GuiTextAffinity.TRAILING,
                false, current.lineIndex);
    }

    /**
     * Picks the stop on the line above or below with the closest x; from the first line moving up,
     * or the last moving down, no stop matches and the current offset is returned.
     */
    public int moveVertical(int utf16Offset, boolean down) {
        int boundary = GuiUnicodeBoundaries.clampGrapheme(sourceText, utf16Offset, down);
        Caret current = nearestSourceCaret(boundary);
        if (current == null) return 0;
        int targetLine = current.lineIndex + (down ? 1 : -1);
        Caret best = null;
        float distance = Float.POSITIVE_INFINITY;
        for (Caret caret : carets) {
            if (caret.lineIndex != targetLine) continue;
            float next = Math.abs(caret.x - current.x);
            if (next < distance) {
                distance = next;
                best = caret;
            }
        }
        return best == null ? current.sourceOffset : best.sourceOffset;
    }

    List<PositionedGlyph> glyphs() { return glyphs; }

    private Caret nearestSourceCaret(int offset) {
        return nearestSourceCaret(offset, GuiTextAffinity.LEADING);
    }

    /**
     * Nearest stop by source distance; on a tie a later stop replaces the kept one only if it has
     * the requested affinity and the kept one does not. Example: stops at 3 (LEADING) and 5
     * (TRAILING), offset 4, TRAILING requested gives 5.
     */
    private Caret nearestSourceCaret(int offset, GuiTextAffinity affinity) {
        Caret best = null;
        int distance = Integer.MAX_VALUE;
        for (Caret caret : carets) {
            int currentDistance = Math.abs(caret.sourceOffset - offset);
            if (currentDistance < distance
                    || (currentDistance == distance && caret.affinity == affinity
                    && best != null && best.affinity != affinity)) {
                distance = currentDistance;
                best = caret;
            }
        }
        return best;
    }

    /**
     * First line whose bottom edge lies below y; y above every line gives 0 and y below every line
     * gives the last index. Example: lines at y 0 and 10, height 10 each: y 15 gives 1, y 25 gives
     * 1. No lines gives 0.
     */
    private int lineAt(float y) {
        if (metrics.lines().isEmpty()) return 0;
        for (int i = 0; i < metrics.lines().size(); i++) {
            var line = metrics.lines().get(i);
            if (y < line.y() + line.height()) return i;
        }
        return metrics.lines().size() - 1;
    }

    /**
     * One shaped glyph with its placement, its source range from sourceCluster to sourceEnd, its
     * line, and the spans used to paint it.
     */
    record PositionedGlyph(
            GuiFontFace face,
            int glyphId,
            int sourceCluster,
            float x,
            float y,
            float xOffset,
            float yOffset,
            float xAdvance,
            float fontSize,
            GuiTextStyle style,
            int lineIndex,
            boolean unsafeToBreak,
            int sourceEnd,
            boolean rtl,
            GuiGlyphMetrics metrics,
            String fallbackText,
            List<GuiTextGlyphPaints.Span> paintSpans) {
        /**
         * paintSpans must be non-null; an empty list becomes one span from 0 to xAdvance in the
         * glyph's style, so each glyph has at least one span.
         */
        PositionedGlyph {
            paintSpans = paintSpans.isEmpty()
                    ? List.of(new GuiTextGlyphPaints.Span(0, xAdvance, style))
                    : List.copyOf(paintSpans);
        }

        PositionedGlyph(
                GuiFontFace face,
                int glyphId,
                int sourceCluster,
                float x,
                float y,
                float xOffset,
                float yOffset,
                float xAdvance,
                float fontSize,
                GuiTextStyle style,
                int lineIndex,
                boolean unsafeToBreak,
                int sourceEnd,
                boolean rtl,
                GuiGlyphMetrics metrics,
                String fallbackText) {
            // Delegates with no paint spans, which the compact constructor turns into the default
            // single span.
            this(face, glyphId, sourceCluster, x, y, xOffset, yOffset, xAdvance, fontSize, style, lineIndex, unsafeToBreak, sourceEnd, rtl, metrics, fallbackText, List.of());
        }

        PositionedGlyph(
                GuiFontFace face,
                int glyphId,
                int sourceCluster,
                float x,
                float y,
                float xOffset,
                float yOffset,
                float xAdvance,
                float fontSize,
                GuiTextStyle style,
                int lineIndex,
                boolean unsafeToBreak,
        int sourceEnd,
        boolean rtl,
        GuiGlyphMetrics metrics) {
            // Delegates with an empty fallback text.
            this(face, glyphId, sourceCluster, x, y, xOffset, yOffset, xAdvance, fontSize, style, lineIndex, unsafeToBreak, sourceEnd, rtl, metrics, "");
        }

        PositionedGlyph(
                GuiFontFace face,
                int glyphId,
                int sourceCluster,
                float x,
                float y,
                float xOffset,
                float yOffset,
                float xAdvance,
                float fontSize,
                GuiTextStyle style,
                int lineIndex,
                boolean unsafeToBreak) {
            // sourceEnd comes from treating glyphId as a code point: Character.charCount gives 1
            // below 0x10000 and 2 above, so cluster 4 ends at 5 or 6. Direction defaults to
            // left-to-right and metrics are approximated from size and advance.
            this(face, glyphId, sourceCluster, x, y, xOffset, yOffset, xAdvance, fontSize, style, lineIndex, unsafeToBreak, sourceCluster + Character.charCount(glyphId), false, GuiGlyphMetrics.approximate(fontSize, xAdvance));
        }

        /**
         * Copies the glyph to a new position, advance and line, resizing the paint spans to the
         * new advance.
         */
        PositionedGlyph at(float nextX, float nextY, float nextAdvance, int nextLine) {
            return new PositionedGlyph(face, glyphId, sourceCluster, nextX, nextY,
                    xOffset, yOffset, nextAdvance, fontSize, style, nextLine,
                    unsafeToBreak, sourceEnd, rtl, metrics, fallbackText,
                    GuiTextGlyphPaints.resize(paintSpans, nextAdvance));
        }
    }

    /**
     * One caret stop: the source offset it stands for, its top-left position, height and line.
     */
    record Caret(int sourceOffset, float x, float y, float height, int lineIndex,
                 GuiTextAffinity affinity) {
        Caret(int sourceOffset, float x, float y, float height, int lineIndex) {
            // Defaults the affinity to LEADING.
            this(sourceOffset, x, y, height, lineIndex, GuiTextAffinity.LEADING);
        }

        GuiRect rect() {
            // One unit wide, with the height raised to at least one.
            return new GuiRect(x, y, 1, Math.max(1, height));
        }
    }
}
