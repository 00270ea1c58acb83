package com.lannonia.api.gui;

import com.lannonia.api.gui.effects.GuiClipPath;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Box-sized primitive that renders its border box clipped to a shape.
 *
 * <p>Authored polygon points use the border-box unit coordinate space accepted
 * by {@link GuiClipPath.Polygon}.</p>
 */
public final class ShapeComponent extends GuiComponent<ShapeComponent> {
    /** Corner orientation for {@link #elbow(float, ElbowCorner)}. */
    public enum ElbowCorner {
        TOP_LEFT,
        TOP_RIGHT,
        BOTTOM_RIGHT,
        BOTTOM_LEFT
    }

    /**
     * Assigns the clip geometry of the shape's fill.
     *
     * @param shape clip geometry to apply
     * @return this component
     */
    public ShapeComponent shape(GuiClipPath shape) {
        // A null shape throws NullPointerException with the message "shape".
        return clipPath(Objects.requireNonNull(shape, "shape"));
    }

    /** Sets arbitrary authored full-box unit-space polygon vertices. */
    public ShapeComponent polygon(List<GuiClipPath.Point> points) {
        return shape(new GuiClipPath.Polygon(Objects.requireNonNull(points, "points"),
                GuiClipPath.ReferenceBox.BORDER_BOX));
    }

    /** Applies authored SVG path data in the full border-box unit coordinate space. */
    public ShapeComponent path(String data) {
        return shape(new GuiClipPath.Path(Objects.requireNonNull(data, "data"),
                GuiClipPath.ReferenceBox.BORDER_BOX));
    }

    /**
     * Sets a plus-shaped polygon whose arms have the given relative thickness
     * and are centered on the shape's border box.
     */
    public ShapeComponent plus(float armThickness) {
        // Both arms span the centred band from low to high. For example, thickness 0.5 gives low
        // 0.25 and high 0.75, producing a 12-vertex cross. A thickness of 1 fills the whole box.
        float thickness = normalizedThickness(armThickness);
        if (thickness == 1f) {
            return polygon(fullBox());
        }
        float low = (1f - thickness) * 0.5f;
        float high = 1f - low;
        return polygon(List.of(
                point(low, 0f), point(high, 0f), point(high, low),
                point(1f, low), point(1f, high), point(high, high),
                point(high, 1f), point(low, 1f), point(low, high),
                point(0f, high), point(0f, low), point(low, low)));
    }

    /** Sets an L-shaped elbow in one of the four box corners. */
    public ShapeComponent elbow(float thickness, ElbowCorner corner) {
        float value = normalizedThickness(thickness);
        ElbowCorner resolvedCorner = Objects.requireNonNull(corner, "corner");
        if (value == 1f) {
            return polygon(fullBox());
        }
        // This is the top-left template: a band of the given thickness along the top and left
        // edges. The other corners mirror x or y by replacing v with 1 - v.
        List<GuiClipPath.Point> topLeft = List.of(
                point(0f, 0f), point(1f, 0f), point(1f, value),
                point(value, value), point(value, 1f), point(0f, 1f));
        ArrayList<GuiClipPath.Point> oriented = new ArrayList<>(topLeft.size());
        for (GuiClipPath.Point point : topLeft) {
            float x = switch (resolvedCorner) {
                case TOP_LEFT, BOTTOM_LEFT -> point.x();
                case TOP_RIGHT, BOTTOM_RIGHT -> 1f - point.x();
            };
            float y = switch (resolvedCorner) {
                case TOP_LEFT, TOP_RIGHT -> point.y();
                case BOTTOM_RIGHT, BOTTOM_LEFT -> 1f - point.y();
            };
            oriented.add(point(x, y));
        }
        return polygon(oriented);
    }

    @Override
    protected void renderSelf(GuiRenderContext context) {
        // Paints the full box, which the clip path set through shape then trims.
        context.renderBox(borderBounds(), contentBounds(), resolvedStyle());
    }

    private static float normalizedThickness(float value) {
        // Rejects NaN, infinities, zero, negatives and values above 1, because thickness is a
        // fraction of the unit box.
        if (!Float.isFinite(value) || value <= 0f || value > 1f) {
            throw new IllegalArgumentException(
                    "Shape thickness must be finite and in (0, 1]");
        }
        return value;
    }

    private static List<GuiClipPath.Point> fullBox() {
        return List.of(
                point(0f, 0f), point(1f, 0f),
                point(1f, 1f), point(0f, 1f));
    }

    private static GuiClipPath.Point point(float x, float y) {
        return new GuiClipPath.Point(x, y);
    }
}
