/*
 * Describes a grid of Coons patches stored row-major. Each patch has four corner colors and either
 * no edge controls or eight cubic Bezier control points. Patch.point maps a (u, v) parameter to a
 * position in unit-square space and bends the boundary when controls are present. The constructor
 * checks the patch count against the grid size, clamps the sampling quality, and copies patches
 * and control lists into immutable lists, so later edits to a caller's list have no effect.
 */
package com.lannonia.api.gui.paint;

import com.lannonia.api.RenderColor;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/// Bounded Coons-patch gradient. Four colors are required for every patch; edge controls are optional.
public final class GuiMeshGradient {
    private final int columns;
    private final int rows;
    private final List<Patch> patches;
    private final int quality;

    public record Point(float x, float y) {
        public Point {
            if (!Float.isFinite(x) || !Float.isFinite(y)) {
                throw new IllegalArgumentException("Mesh control coordinates must be finite");
            }
        }
    }

    public record Patch(
            RenderColor topLeft,
            RenderColor topRight,
            RenderColor bottomRight,
            RenderColor bottomLeft,
            List<Point> controls
    ) {
        public Patch {
            Objects.requireNonNull(topLeft, "topLeft");
            Objects.requireNonNull(topRight, "topRight");
            Objects.requireNonNull(bottomRight, "bottomRight");
            Objects.requireNonNull(bottomLeft, "bottomLeft");
            // A null list means a flat patch; List.copyOf throws NullPointerException on a null
            // element.
            controls = controls == null ? List.of() : List.copyOf(controls);
            // Controls are ordered top, right, bottom, left, two per edge, so any other count,
            // such as 4, throws.
            if (!controls.isEmpty() && controls.size() != 8) {
                throw new IllegalArgumentException("A mesh patch must declare zero or eight cubic edge controls");
            }
        }

        public static Patch colors(
                RenderColor topLeft,
                RenderColor topRight,
                RenderColor bottomRight,
                RenderColor bottomLeft
        ) {
            return new Patch(topLeft, topRight, bottomRight, bottomLeft, List.of());
        }

        /**
         * The two points given for each edge are its inner Bezier controls; the edge endpoints are
         * fixed unit-square corners supplied by point.
         */
        public static Patch controlled(
                RenderColor topLeft,
                RenderColor topRight,
                RenderColor bottomRight,
                RenderColor bottomLeft,
                Point topFirst,
                Point topSecond,
                Point rightFirst,
                Point rightSecond,
                Point bottomFirst,
                Point bottomSecond,
                Point leftFirst,
                Point leftSecond
        ) {
            return new Patch(
                    topLeft,
                    topRight,
                    bottomRight,
                    bottomLeft,
                    List.of(
                            topFirst,
                            topSecond,
                            rightFirst,
                            rightSecond,
                            bottomFirst,
                            bottomSecond,
                            leftFirst,
                            leftSecond
                    )
            );
        }

        public boolean curved() {
            return !controls.isEmpty();
        }

        /// Evaluates a Coons patch, optionally deforming the boundary through cubic Bezier curves.
        public Point point(float u, float v) {
            // Parameters outside 0..1 are clamped, so point(1.5, -1) equals point(1, 0).
            float clampedU = clamp(u);
            float clampedV = clamp(v);
            // Without controls the patch is the identity map: (0.25, 0.75) returns (0.25, 0.75).
            if (controls.isEmpty()) {
                return new Point(clampedU, clampedV);
            }
            // The top and bottom curves run by u and the left and right curves run by v, each in
            // the direction of increasing coordinate, so opposite edges line up for blending.
            Point top = cubic(new Point(0f, 0f), controls.get(0), controls.get(1), new Point(1f, 0f), clampedU);
            Point right = cubic(new Point(1f, 0f), controls.get(2), controls.get(3), new Point(1f, 1f), clampedV);
            Point bottom = cubic(new Point(0f, 1f), controls.get(4), controls.get(5), new Point(1f, 1f), clampedU);
            Point left = cubic(new Point(0f, 0f), controls.get(6), controls.get(7), new Point(0f, 1f), clampedV);
            // Coons blend: add the ruled blends of opposite boundary curves, then subtract the
            // bilinear blend of the corners (0,0), (1,0), (1,1), (0,1), which is just (u, v). At
            // u=1, v=0, boundaryX is top.x 1 plus right.x 1 = 2, and subtracting 1 gives 1, so the
            // corners stay fixed.
            float boundaryX = (1f - clampedV) * top.x + clampedV * bottom.x
                    + (1f - clampedU) * left.x + clampedU * right.x;
            float boundaryY = (1f - clampedV) * top.y + clampedV * bottom.y
                    + (1f - clampedU) * left.y + clampedU * right.y;
            float bilinearX = clampedU;
            float bilinearY = clampedV;
            return new Point(boundaryX - bilinearX, boundaryY - bilinearY);
        }

        private static Point cubic(Point start, Point a, Point b, Point end, float t) {
            float inverse = 1f - t;
            // Bernstein weights that sum to 1; at t = 0.5 they are 0.125, 0.375, 0.375, 0.125.
            float c0 = inverse * inverse * inverse;
            float c1 = 3f * inverse * inverse * t;
            float c2 = 3f * inverse * t * t;
            float c3 = t * t * t;
            return new Point(
                    start.x * c0 + a.x * c1 + b.x * c2 + end.x * c3,
                    start.y * c0 + a.y * c1 + b.y * c2 + end.y * c3
            );
        }

        private static float clamp(float value) {
            return Math.max(0f, Math.min(1f, value));
        }
    }

    public GuiMeshGradient(int columns, int rows, List<Patch> patches, int quality) {
        if (columns < 1 || rows < 1) {
            throw new IllegalArgumentException("Mesh dimensions must be positive");
        }
        // A null list throws here. The size check and the stored list both use this copy.
        List<Patch> copy = new ArrayList<>(Objects.requireNonNull(patches, "patches"));
        if (copy.size() != columns * rows) {
            throw new IllegalArgumentException("Mesh patch count must equal columns * rows");
        }
        this.columns = columns;
        this.rows = rows;
        this.patches = List.copyOf(copy);
        // Quality is clamped to 2..32: 0 becomes 2 and 100 becomes 32. single passes 8.
        this.quality = Math.max(2, Math.min(32, quality));
    }

    public static GuiMeshGradient single(Patch patch) {
        return new GuiMeshGradient(1, 1, List.of(patch), 8);
    }

    public int columns() { return columns; }
    public int rows() { return rows; }
    public List<Patch> patches() { return patches; }
    public int quality() { return quality; }

    public Patch patch(int column, int row) {
        if (column < 0 || column >= columns || row < 0 || row >= rows) {
            throw new IndexOutOfBoundsException(column + "," + row);
        }
        // Row-major index: with 3 columns, patch(2, 1) reads element 5.
        return patches.get(row * columns + column);
    }
}
