/*
 * Holds one shaped block of text and answers editor geometry queries over it: caret rectangles,
 * point hit tests, selection rectangles and caret movement, all in UTF-16 offsets into the source
 * text. Each query first snaps the offset to a grapheme boundary through GuiUnicodeBoundaries,
 * then maps it to the caret nearest in source offset. Carets carry a line index that is matched
 * against positions in the metrics' line list, which supplies each line's y and height. The
 * positioned glyphs are only stored and handed to package-internal readers.
 */
package com.lannonia.api.gui;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

/**
 * Shaped text with glyph geometry and source-text caret/hit mappings.
 */
public final class GuiTextLayout {
    private final String sourceText;
    private final GuiTextMetrics metrics;
    private final List<PositionedGlyph> glyphs;
    private final List<Caret> carets;
    private final long resourceGeneration;
    private final boolean nativeShaped;

    GuiTextLayout(
            String sourceText,
            GuiTextMetrics metrics,
            List<PositionedGlyph> glyphs,
            List<Caret> carets,
            long resourceGeneration,
            boolean nativeShaped
    ) {
        this.sourceText = Objects.requireNonNull(sourceText, "sourceText");
        this.metrics = Objects.requireNonNull(metrics, "metrics");
        // List.copyOf gives an unmodifiable copy and throws on a null list or null elements, so
        // later changes to the caller's lists cannot reach the layout.
        this.glyphs = List.copyOf(glyphs);
        ArrayList<Caret> sortedCarets = new ArrayList<>(carets);
        sortedCarets.sort(
                Comparator.comparingInt(Caret::sourceOffset)
                        .thenComparingInt(Caret::lineIndex)
        );
        this.carets = List.copyOf(sortedCarets);
        this.resourceGeneration = resourceGeneration;
        this.nativeShaped = nativeShaped;
    }

    public String sourceText() {
        return sourceText;
    }

    public GuiTextMetrics metrics() {
        return metrics;
    }

    public long resourceGeneration() {
        return resourceGeneration;
    }

    public boolean nativeShaped() {
        return nativeShaped;
    }

    /**
     * With no carets, a 1-unit-wide caret at the origin is returned, at least 1 unit tall even
     * when the metrics height is zero.
     */
    public GuiRect caretRect(int utf16Offset) {
        int clamped = GuiUnicodeBoundaries.clampGrapheme(sourceText, utf16Offset, false);
        Caret caret = nearestSourceCaret(clamped);
        return caret == null
                ? new GuiRect(0.0F, 0.0F, 1.0F, Math.max(1.0F, metrics.height()))
                : caret.rect();
    }

    /**
     * Finds the line under y, then the caret on that line closest in x. The ink test uses the
     * whole layout's ink bounds, not the hit glyph's.
     */
    public GuiTextHit hitTest(float x, float y) {
        if (carets.isEmpty()) {
            return new GuiTextHit(0, false, false, 0);
        }
        int lineIndex = lineAt(y);
        Caret best = null;
        float bestDistance = Float.POSITIVE_INFINITY;
        for (Caret caret : carets) {
            if (caret.lineIndex != lineIndex) {
                continue;
            }
            float distance = Math.abs(x - caret.x);
            if (distance < bestDistance) {
                bestDistance = distance;
                best = caret;
            }
        }
        // No caret lies on the chosen line, for example when the metrics have no lines and lineAt
        // answers 0 but carets use other indices; the first caret in source order is used.
        if (best == null) {
            best = carets.getFirst();
        }
        boolean trailingHalf = x > best.x;
        boolean insideInk = metrics.inkBounds() != null
                && x >= metrics.inkBounds().x()
                && x <= metrics.inkBounds().right()
                && y >= metrics.inkBounds().y()
                && y <= metrics.inkBounds().bottom();
        return new GuiTextHit(best.sourceOffset, trailingHalf, insideInk, best.lineIndex);
    }

    /**
     * Arguments may come in either order; start snaps one way and end the other. For each line,
     * carets inside [start, end] inclusive give one rectangle from the leftmost to the rightmost
     * x, at least 1 wide. Carets at x 10 and 40 give x 10, width 30. Lines without such carets add
     * nothing.
     */
    public List<GuiRect> selectionRects(int startUtf16, int endUtf16) {
        int start = GuiUnicodeBoundaries.clampGrapheme(sourceText, Math.min(startUtf16, endUtf16), false);
        int end = GuiUnicodeBoundaries.clampGrapheme(sourceText, Math.max(startUtf16, endUtf16), true);
        if (start == end || carets.isEmpty()) {
            return List.of();
        }
        ArrayList<GuiRect> result = new ArrayList<>();
        // Only indices present in metrics.lines() are visited, so carets with a larger line index
        // never produce a rectangle.
        for (int line = 0; line < metrics.lines().size(); line++) {
            Caret minCaret = null;
            Caret maxCaret = null;
            for (Caret caret : carets) {
                if (caret.lineIndex != line || caret.sourceOffset < start || caret.sourceOffset > end) {
                    continue;
                }
                if (minCaret == null || caret.x < minCaret.x) {
                    minCaret = caret;
                }
                if (maxCaret == null || caret.x > maxCaret.x) {
                    maxCaret = caret;
                }
            }
            if (minCaret != null && maxCaret != null) {
                GuiTextMetrics.Line metric = metrics.lines().get(line);
                result.add(new GuiRect(
                        minCaret.x,
                        metric.y(),
                        Math.max(1.0F, maxCaret.x - minCaret.x),
                        metric.height()
                ));
            }
        }
        return List.copyOf(result);
    }

    /**
     * Steps to the visual neighbour on the current caret's line, ordered by x, so movement follows
     * screen order rather than source order. It never crosses lines: at either end it returns the
     * edge caret's offset again.
     */
    public int moveVisual(int utf16Offset, boolean right) {
        int current = GuiUnicodeBoundaries.clampGrapheme(sourceText, utf16Offset, right);
        Caret currentCaret = nearestSourceCaret(current);
        if (currentCaret == null) {
            return 0;
        }
        ArrayList<Caret> line = new ArrayList<>();
        for (Caret caret : carets) {
            if (caret.lineIndex == currentCaret.lineIndex) {
                line.add(caret);
            }
        }
        // The sort is stable, so carets sharing an x keep their source-offset order.
        line.sort(Comparator.comparingDouble(Caret::x));
        int visualIndex = line.indexOf(currentCaret);
        if (visualIndex < 0) {
            return currentCaret.sourceOffset;
        }
        // Clamped to the line's ends; with carets at visual indices 0..2, moving right from index
        // 2 gives min(2, 3) = 2 and the caret stays put.
        int target = Math.max(0, Math.min(line.size() - 1, visualIndex + (right ? 1 : -1)));
        return line.get(target).sourceOffset;
    }

    /**
     * Moves to the caret on the adjacent line nearest in x. On the first or last line, where the
     * target line has no carets, the current caret's own offset is returned, which may differ from
     * the input offset.
     */
    public int moveVertical(int utf16Offset, boolean down) {
        int current = GuiUnicodeBoundaries.clampGrapheme(sourceText, utf16Offset, down);
        Caret currentCaret = nearestSourceCaret(current);
        if (currentCaret == null) {
            return 0;
        }
        int targetLine = currentCaret.lineIndex + (down ? 1 : -1);
        Caret best = null;
        float bestDistance = Float.POSITIVE_INFINITY;
        for (Caret caret : carets) {
            if (caret.lineIndex != targetLine) {
                continue;
            }
            float distance = Math.abs(caret.x - currentCaret.x);
            if (distance < bestDistance) {
                bestDistance = distance;
                best = caret;
            }
        }
        return best == null ? currentCaret.sourceOffset : best.sourceOffset;
    }

    List<PositionedGlyph> glyphs() {
        return glyphs;
    }

    /**
     * Returns null only when there are no carets. Ties keep the earlier caret in the sorted list.
     */
    private Caret nearestSourceCaret(int utf16Offset) {
        Caret best = null;
        int bestDistance = Integer.MAX_VALUE;
        for (Caret caret : carets) {
            int distance = Math.abs(caret.sourceOffset - utf16Offset);
            if (distance < bestDistance) {
                bestDistance = distance;
                best = caret;
            }
        }
        return best;
    }

    private int lineAt(float y) {
        if (metrics.lines().isEmpty()) {
            return 0;
        }
        for (int i = 0; i < metrics.lines().size(); i++) {
            GuiTextMetrics.Line line = metrics.lines().get(i);
            if (y < line.y() + line.height()) {
                return i;
            }
        }
        return metrics.lines().size() - 1;
    }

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
            boolean unsafeToBreak
    ) {}

    /**
     * One possible caret stop, with the source offset it stands for and its position and line.
     */
    record Caret(int sourceOffset, float x, float y, float height, int lineIndex) {
        GuiRect rect() {
            // The rectangle is 1 unit wide and at least 1 unit tall, so a zero-height line still
            // shows a caret.
            return new GuiRect(x, y, 1.0F, Math.max(1.0F, height));
        }
    }
}
