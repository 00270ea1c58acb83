/*
 * Derives caret positions and selection rectangles from positioned glyphs. Glyphs are first
 * grouped into clusters that share a source range, line and direction. Each cluster is then split
 * at grapheme boundaries into edges, which pair a source offset with an x position. append turns
 * edges into carets for one line, and selection turns adjacent edge pairs into highlight
 * rectangles merged per row.
 */
package com.lannonia.api.gui;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class GuiTextCaretGeometry {
    private GuiTextCaretGeometry() {}

    static void append(List<GuiTextLayout.Caret> target, String source,
                       List<GuiTextLayout.PositionedGlyph> glyphs, int sourceStart, int sourceEnd,
                       float startX, float endX, float y, float height, int line) {
        // A line with no glyphs still gets a leading caret at its start and a trailing one at its
        // end.
        if (glyphs.isEmpty()) {
            target.add(new GuiTextLayout.Caret(sourceStart, startX, y, height, line));
            target.add(new GuiTextLayout.Caret(sourceEnd, endX, y, height, line,
                    GuiTextAffinity.TRAILING));
            return;
        }
        for (var cluster : clusters(glyphs)) {
            var edges = edges(source, cluster);
            for (int index = 0; index < edges.size(); index++) {
                var edge = edges.get(index);
                // The last edge of each cluster is marked trailing and the others leading. A caret
                // equal to one already in the list is not added again.
                var affinity = index == edges.size() - 1 ? GuiTextAffinity.TRAILING
                        : GuiTextAffinity.LEADING;
                var caret = new GuiTextLayout.Caret(edge.offset, edge.x, y, height, line, affinity);
                if (!target.contains(caret)) target.add(caret);
            }
        }
    }

    static List<GuiRect> selection(String source, GuiTextMetrics metrics,
                                   List<GuiTextLayout.PositionedGlyph> glyphs, int start, int end) {
        var rectangles = new ArrayList<GuiRect>();
        for (var cluster : clusters(glyphs)) {
            var edges = edges(source, cluster);
            var line = metrics.lines().get(cluster.key.line);
            for (int index = 0; index + 1 < edges.size(); index++) {
                var first = edges.get(index);
                var last = edges.get(index + 1);
                // An interval is selected when it overlaps the half-open range from start to end.
                // Each rectangle is at least 1 wide, so a zero-width interval stays visible.
                if (first.offset < end && last.offset > start) {
                    rectangles.add(new GuiRect(Math.min(first.x, last.x), line.y(),
                            Math.max(1.0F, Math.abs(last.x - first.x)), line.height()));
                }
            }
        }
        rectangles.sort(Comparator.comparingDouble(GuiRect::y)
                .thenComparingDouble(GuiRect::x));
        var merged = new ArrayList<GuiRect>();
        for (var rectangle : rectangles) {
            if (!merged.isEmpty()) {
                var previous = merged.getLast();
                // Rectangles on the same row merge when the next one starts at or within 0.01 of
                // the previous right edge. The sort by y then x makes this a single pass.
                if (previous.y() == rectangle.y() && previous.height() == rectangle.height()
                    && rectangle.x() <= previous.right() + 0.01F) {
                    merged.set(merged.size() - 1, new GuiRect(previous.x(), previous.y(),
                        Math.max(previous.right(), rectangle.right()) - previous.x(),
                        previous.height()));
                    continue;
                }
            }
            merged.add(rectangle);
        }
        return List.copyOf(merged);
    }

    private static List<Cluster> clusters(List<GuiTextLayout.PositionedGlyph> glyphs) {
        Map<Key, Cluster> clusters = new LinkedHashMap<>();
        for (var glyph : glyphs) {
            var key = new Key(glyph.sourceCluster(), glyph.sourceEnd(), glyph.lineIndex(),
                    glyph.rtl());
            // The insertion-ordered map keeps clusters in first-glyph order. Ligature carets come
            // from the first glyph, and the extent grows to cover every glyph's advance.
            var cluster = clusters.computeIfAbsent(key, ignored -> new Cluster(key, glyph.x(),
                    glyph.x() + glyph.xAdvance(), glyph.metrics().ligatureCarets()));
            cluster.left = Math.min(cluster.left, glyph.x());
            cluster.right = Math.max(cluster.right, glyph.x() + glyph.xAdvance());
        }
        return List.copyOf(clusters.values());
    }

    private static List<Edge> edges(String source, Cluster cluster) {
        int start = Math.max(0, Math.min(source.length(), cluster.key.start));
        // Clamping keeps substring within the source string even when glyph offsets exceed its
        // length.
        int end = Math.max(start, Math.min(source.length(), cluster.key.end));
        var boundaries = GuiUnicodeBoundaries.graphemeBoundaries(
                source.substring(start, end), Locale.ROOT);
        var edges = new ArrayList<Edge>(boundaries.size());
        float width = cluster.right - cluster.left;
        int intervals = boundaries.size() - 1;
        for (int index = 0; index < boundaries.size(); index++) {
            // Without ligature carets, edges are spaced evenly. A 20-wide cluster at x 100 with
            // three boundaries gets x 100, 110 and 120, or 120, 110 and 100 when right-to-left.
            float distance = intervals == 0 ? 0.0F : width * index / intervals;
            // Interior edges use the glyph metrics' ligature caret distances only when there is
            // exactly one per interior boundary. Each distance is clamped to the cluster width.
            if (index > 0 && index < intervals && cluster.carets.size() == intervals - 1) {
                distance = Math.max(0.0F, Math.min(width, cluster.carets.get(index - 1)));
            }
            float x = cluster.key.rtl ? cluster.right - distance : cluster.left + distance;
            edges.add(new Edge(start + boundaries.get(index), x));
        }
        return edges;
    }

    /**
     * Glyphs share a cluster only when source range, line index and direction all match.
     */
    private record Key(int start, int end, int line, boolean rtl) {}
    private record Edge(int offset, float x) {}
    private static final class Cluster {
        private final Key key;
        private final List<Float> carets;
        /**
         * left and right widen as later glyphs of the cluster are seen.
         */
        private float left;
        private float right;
        private Cluster(Key key, float left, float right, List<Float> carets) {
            this.key = key;
            this.left = left;
            this.right = right;
            this.carets = carets;
        }
    }
}
