/*
 * Tests whether a point lies inside a clip shape laid over a caller-supplied reference rectangle,
 * and gives a bounding rectangle that callers can use to reject points early. contains first
 * rejects points outside the rectangle, then a pattern switch over the five sealed shapes hands
 * off to one private test per shape. Inset reuses its own conservativeBounds as its exact area,
 * and Polygon and Path share the same even-odd crossing loop, with onSegment counting points on an
 * edge as inside. Record constructors reject non-finite values and clamp sizes at zero, so the
 * tests can assume finite, non-negative sizes.
 */
package com.lannonia.api.gui.effects;

import com.lannonia.api.gui.GuiRect;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

/**
 * A {@code clip-path} shape. Circle, ellipse and polygon coordinates are
 * fractions of the reference box, while inset amounts and path data are
 * absolute offsets from it. {@link #contains(GuiRect, float, float)} is the
 * shape test and {@link #conservativeBounds(GuiRect)} is a cheap early reject.
 */
public sealed interface GuiClipPath permits
        GuiClipPath.Inset, GuiClipPath.Circle, GuiClipPath.Ellipse, GuiClipPath.Polygon, GuiClipPath.Path {

    enum ReferenceBox { BORDER_BOX, PADDING_BOX, CONTENT_BOX }

    /**
     * The shapes store this but no geometry here reads it, so the rectangle passed to contains and
     * conservativeBounds must already be the box it names.
     */
    ReferenceBox referenceBox();
    GuiRect conservativeBounds(GuiRect boxes);

    /**
     * The outer box check runs first, so every shape test below can assume the point already lies
     * within boxes.
     */
    default boolean contains(GuiRect boxes, float x, float y) {
        Objects.requireNonNull(boxes, "reference");
        if (!boxes.contains(x, y)) return false;
        return switch (this) {
            case Inset value -> containsInset(value, boxes, x, y);
            case Circle value -> containsCircle(value, boxes, x, y);
            case Ellipse value -> containsEllipse(value, boxes, x, y);
            case Polygon value -> containsPolygon(value, boxes, x, y);
            case Path value -> containsPath(value, boxes, x, y);
        };
    }

    /** True only for an inset without a corner radius. */
    default boolean portableExact() { return this instanceof Inset inset && inset.radius() == 0f; }
    /** False for a path clip whose data cannot be flattened into points. */
    default boolean inputExact() {
        // When flattening fails, containsPath rejects every point and Path.conservativeBounds
        // falls back to the whole box.
        return !(this instanceof Path path) || GuiMotionPath.flattenedPoints(path.data()).isPresent();
    }

    record Point(float x, float y) {
        /**
         * Only finiteness is checked, so vertices outside 0..1 are allowed; conservativeBounds
         * trims the result back to the box.
         */
        public Point {
            finite(x, y);
        }
    }

    record Inset(float top, float right, float bottom, float left, float radius, ReferenceBox referenceBox) implements GuiClipPath {
        public Inset {
            // Negative insets and radii are clamped to zero rather than rejected; NaN and
            // infinities still throw.
            top = nonNegative(top); right = nonNegative(right); bottom = nonNegative(bottom);
            left = nonNegative(left); radius = nonNegative(radius);
            referenceBox = Objects.requireNonNull(referenceBox, "referenceBox");
        }
        @Override public GuiRect conservativeBounds(GuiRect box) {
            Objects.requireNonNull(box, "reference");
            // One scale is shared by both axes, so oversized insets shrink in proportion: on a 100
            // by 100 box with left 90, right 60, top 10 and bottom 10, the horizontal scale is 100
            // / 150 = 2/3, giving l 60, r 40, t and b about 6.67 and a width of 0.
            float scale = Math.min(commonScale(box.width(), left + right), commonScale(box.height(), top + bottom));
            float l = left * scale, r = right * scale, t = top * scale, b = bottom * scale;
            // Rounding after scaling can leave a tiny negative span, so widths and heights are
            // floored at zero.
            return new GuiRect(box.x() + l, box.y() + t, Math.max(0f, box.width() - l - r), Math.max(0f, box.height() - t - b));
        }
    }

    record Circle(float radius, float centerX, float centerY, ReferenceBox referenceBox) implements GuiClipPath {
        public Circle {
            radius = nonNegative(radius); finite(centerX, centerY);
            referenceBox = Objects.requireNonNull(referenceBox, "referenceBox");
        }
        @Override public GuiRect conservativeBounds(GuiRect box) {
            // The radius is a fraction of the smaller side: a 200 by 100 box with radius 0.5 gives
            // 50 units.
            float r = Math.min(box.width(), box.height()) * radius;
            float x = box.x() + box.width() * centerX, y = box.y() + box.height() * centerY;
            return intersect(box, new GuiRect(x - r, y - r, r * 2, r * 2));
        }
    }

    record Ellipse(float radiusX, float radiusY, float centerX, float centerY, ReferenceBox referenceBox) implements GuiClipPath {
        public Ellipse {
            radiusX = nonNegative(radiusX); radiusY = nonNegative(radiusY); finite(centerX, centerY);
            referenceBox = Objects.requireNonNull(referenceBox, "referenceBox");
        }
        @Override public GuiRect conservativeBounds(GuiRect box) {
            // Each radius scales with its own axis, so 0.5 and 0.5 fill the whole box for any
            // aspect ratio.
            float rx = box.width() * radiusX, ry = box.height() * radiusY;
            float x = box.x() + box.width() * centerX - rx;
            float y = box.y() + box.height() * centerY - ry;
            return intersect(box, new GuiRect(x, y, rx * 2, ry * 2));
        }
    }

    record Polygon(List<Point> points, ReferenceBox referenceBox) implements GuiClipPath {
        public Polygon {
            // List.copyOf makes the points immutable and throws on any null entry; the size check
            // counts the copied list.
            points = List.copyOf(Objects.requireNonNull(points, "points"));
            if (points.size() < 3) throw new IllegalArgumentException("A polygon clip requires at least three points");
            referenceBox = Objects.requireNonNull(referenceBox, "referenceBox");
        }
        @Override public GuiRect conservativeBounds(GuiRect box) {
            float minX = Float.POSITIVE_INFINITY, minY = Float.POSITIVE_INFINITY;
            float maxX = Float.NEGATIVE_INFINITY, maxY = Float.NEGATIVE_INFINITY;
            for (Point point : points) {
                float x = box.x() + box.width() * point.x();
                float y = box.y() + box.height() * point.y();
                minX = Math.min(minX, x); minY = Math.min(minY, y);
                maxX = Math.max(maxX, x); maxY = Math.max(maxY, y);
            }
            return intersect(box, new GuiRect(minX, minY, maxX - minX, maxY - minY));
        }
    }

    record Path(String data, ReferenceBox referenceBox) implements GuiClipPath {
        public Path {
            // Data is stored trimmed, so whitespace-only input fails the blank check below.
            data = Objects.requireNonNull(data, "data").trim();
            if (data.isEmpty()) throw new IllegalArgumentException("Clip path data must not be blank");
            referenceBox = Objects.requireNonNull(referenceBox, "referenceBox");
        }
        @Override public GuiRect conservativeBounds(GuiRect box) {
            Optional<List<GuiTransform.Point>> points = GuiMotionPath.flattenedPoints(data);
            // Unflattenable data yields the whole box, the widest bound available, while
            // containsPath rejects every point.
            if (points.isEmpty()) return box;
            float minX = Float.POSITIVE_INFINITY, minY = Float.POSITIVE_INFINITY;
            float maxX = Float.NEGATIVE_INFINITY, maxY = Float.NEGATIVE_INFINITY;
            for (GuiTransform.Point point : points.orElseThrow()) {
                // Path points are absolute offsets from the box origin and are not scaled by its
                // size, unlike polygon points.
                minX = Math.min(minX, box.x() + point.x()); minY = Math.min(minY, box.y() + point.y());
                maxX = Math.max(maxX, box.x() + point.x()); maxY = Math.max(maxY, box.y() + point.y());
            }
            return intersect(box, new GuiRect(minX, minY, maxX - minX, maxY - minY));
        }
    }

    static Inset inset(float value) { return inset(value, value, value, value, 0f); }
    static Inset inset(float top, float right, float bottom, float left, float radius) {
        return new Inset(top, right, bottom, left, radius, ReferenceBox.BORDER_BOX);
    }
    static Circle circle(float radius, float centerX, float centerY) {
        return new Circle(radius, centerX, centerY, ReferenceBox.BORDER_BOX);
    }
    static Ellipse ellipse(float radiusX, float radiusY, float centerX, float centerY) {
        return new Ellipse(radiusX, radiusY, centerX, centerY, ReferenceBox.BORDER_BOX);
    }

    /**
     * Disjoint rectangles give a zero-size rectangle at the larger origin instead of a negative
     * width or height.
     */
    private static GuiRect intersect(GuiRect first, GuiRect second) {
        float x = Math.max(first.x(), second.x()), y = Math.max(first.y(), second.y());
        float right = Math.min(first.x() + first.width(), second.x() + second.width());
        float bottom = Math.min(first.y() + first.height(), second.y() + second.height());
        return new GuiRect(x, y, Math.max(0f, right - x), Math.max(0f, bottom - y));
    }

    private static float commonScale(float available, float requested) {
        // Returns 1 when the insets fit, and also for a zero request, so there is never a division
        // by zero; otherwise the factor shrinks the request to exactly the available size.
        return requested <= available || requested <= 0f ? 1f : available / requested;
    }

    private static boolean containsInset(Inset clip, GuiRect box, float x, float y) {
        GuiRect area = clip.conservativeBounds(box);
        if (!area.contains(x, y)) return false;
        // The radius is capped at half the smaller side of the inset area, matching how a rounded
        // rectangle cannot bulge past its centre.
        float radius = Math.min(clip.radius(), Math.min(area.width(), area.height()) * 0.5f);
        if (radius <= 0f) return true;
        // Clamping the point into the rectangle shrunk by the radius finds the nearest corner-arc
        // centre: with area 0,0,100,50 and radius 10, point (2,2) maps to (10,10), so 8²+8² = 128
        // > 100 is outside, while (50,2) maps to (50,10) and passes.
        float cx = Math.max(area.x() + radius, Math.min(x, area.x() + area.width() - radius));
        float cy = Math.max(area.y() + radius, Math.min(y, area.y() + area.height() - radius));
        float dx = x - cx, dy = y - cy;
        return dx * dx + dy * dy <= radius * radius;
    }

    private static boolean containsCircle(Circle clip, GuiRect box, float x, float y) {
        float radius = Math.min(box.width(), box.height()) * clip.radius();
        float cx = box.x() + box.width() * clip.centerX(), cy = box.y() + box.height() * clip.centerY();
        float dx = x - cx, dy = y - cy;
        // With a zero radius only the exact centre passes this test.
        return dx * dx + dy * dy <= radius * radius;
    }

    private static boolean containsEllipse(Ellipse clip, GuiRect box, float x, float y) {
        float rx = box.width() * clip.radiusX(), ry = box.height() * clip.radiusY();
        // A zero radius on either axis would divide by zero below, so it rejects every point.
        if (rx <= 0f || ry <= 0f) return false;
        float cx = box.x() + box.width() * clip.centerX(), cy = box.y() + box.height() * clip.centerY();
        float dx = (x - cx) / rx, dy = (y - cy) / ry;
        return dx * dx + dy * dy <= 1f;
    }

    private static boolean containsPolygon(Polygon clip, GuiRect box, float x, float y) {
        boolean inside = false;
        List<Point> points = clip.points();
        // j trails i, so the first edge joins the last vertex to the first, closing the polygon
        // without repeating a vertex.
        for (int i = 0, j = points.size() - 1; i < points.size(); j = i++) {
            Point a = points.get(i), b = points.get(j);
            float ax = box.x() + box.width() * a.x(), ay = box.y() + box.height() * a.y();
            float bx = box.x() + box.width() * b.x(), by = box.y() + box.height() * b.y();
            // Boundary points are accepted outright, since the parity count alone may go either
            // way for a point lying exactly on an edge.
            if (onSegment(bx, by, ax, ay, x, y)) return true;
            // The division only runs when the edge straddles the horizontal line through y, which
            // makes ay differ from by, so it cannot divide by zero.
            boolean crosses = ay > y != by > y && x < (bx - ax) * (y - ay) / (by - ay) + ax;
            if (crosses) inside = !inside;
        }
        return inside;
    }

    private static boolean containsPath(Path clip, GuiRect box, float x, float y) {
        Optional<List<GuiTransform.Point>> flattened = GuiMotionPath.flattenedPoints(clip.data());
        // Same crossing test as containsPolygon, but over flattened path points that are offset
        // from the box origin without scaling.
        if (flattened.isEmpty()) return false;
        List<GuiTransform.Point> points = flattened.orElseThrow();
        boolean inside = false;
        for (int i = 0, j = points.size() - 1; i < points.size(); j = i++) {
            GuiTransform.Point a = points.get(i), b = points.get(j);
            float ax = box.x() + a.x(), ay = box.y() + a.y(), bx = box.x() + b.x(), by = box.y() + b.y();
            if (onSegment(bx, by, ax, ay, x, y)) return true;
            boolean crosses = ay > y != by > y && x < (bx - ax) * (y - ay) / (by - ay) + ax;
            if (crosses) inside = !inside;
        }
        return inside;
    }

    private static boolean onSegment(float ax, float ay, float bx, float by, float x, float y) {
        // The cross product is zero for collinear points; the tolerance is in absolute units
        // squared, not normalised by the edge length, so long edges accept slightly less
        // perpendicular slack than short ones.
        float cross = (x - ax) * (by - ay) - (y - ay) * (bx - ax);
        if (Math.abs(cross) > 1.0e-4f) return false;
        // Collinearity alone would match the whole infinite line, so the point must also fall
        // within the edge's bounding box, widened by the same tolerance.
        return x >= Math.min(ax, bx) - 1.0e-4f && x <= Math.max(ax, bx) + 1.0e-4f
                && y >= Math.min(ay, by) - 1.0e-4f && y <= Math.max(ay, by) + 1.0e-4f;
    }

    private static float nonNegative(float value) {
        if (!Float.isFinite(value)) throw new IllegalArgumentException("Clip values must be finite");
        return Math.max(0f, value);
    }

    private static void finite(float... values) {
        for (float value : values) if (!Float.isFinite(value)) throw new IllegalArgumentException("Clip values must be finite");
    }
}
