/*
 * Builds flat-coloured quads for a box border with per-side widths and colours and elliptical
 * corner radii. supports accepts only borders with no image whose visible sides are solid, groove,
 * ridge, inset or outset. tessellate scales radii and widths by the absolute geometry scale,
 * normalizes the radii to the box, caps each width at half the box extent, and shades each side's
 * colour. It then emits four straight edges and four corner arcs, and the number of arc segments
 * grows with the device scale. Transparent or empty pieces are dropped, and the result is an
 * unmodifiable list.
 */
package com.lannonia.api.gui;

import com.lannonia.api.RenderColor;
import com.lannonia.api.gui.paint.GuiBorder;
import com.lannonia.api.gui.paint.GuiBorderSide;
import com.lannonia.api.gui.paint.GuiBorderStyle;
import com.lannonia.api.gui.paint.GuiCornerRadii;

import java.util.ArrayList;
import java.util.List;

final class GuiBorderGeometry {
    private GuiBorderGeometry() {}

    /**
     * Sides of zero width pass whatever their style.
     */
    static boolean supports(GuiBorder border) {
        return border.image() == null
                && solidLike(border.top()) && solidLike(border.right())
                && solidLike(border.bottom()) && solidLike(border.left());
    }

    static List<RoundedGuiRenderer.ColorQuad> tessellate(
            GuiBox box, GuiBorder border, float opacity, float geometryScale, float deviceScale) {
        // The absolute value keeps a negative scale from negating radii and widths.
        float effectScale = Math.abs(geometryScale);
        GuiCornerRadii authored = border.radii();
        GuiCornerRadii radii = new GuiCornerRadii(
                authored.topLeftX() * effectScale, authored.topLeftY() * effectScale,
                authored.topRightX() * effectScale, authored.topRightY() * effectScale,
                authored.bottomRightX() * effectScale, authored.bottomRightY() * effectScale,
                authored.bottomLeftX() * effectScale, authored.bottomLeftY() * effectScale)
                .normalized(box.width, box.height);
        // Each width is capped at half the box extent across it: a top width of 10 on a box 12
        // high becomes 6.
        float topWidth = clampWidth(border.top().width() * effectScale, box.height);
        float rightWidth = clampWidth(border.right().width() * effectScale, box.width);
        float bottomWidth = clampWidth(border.bottom().width() * effectScale, box.height);
        float leftWidth = clampWidth(border.left().width() * effectScale, box.width);
        // A side of zero width gets colour 0, whose zero alpha makes addQuad and addCorner skip
        // it.
        int topColor = color(border.top(), Side.TOP, opacity);
        int rightColor = color(border.right(), Side.RIGHT, opacity);
        int bottomColor = color(border.bottom(), Side.BOTTOM, opacity);
        int leftColor = color(border.left(), Side.LEFT, opacity);
        List<RoundedGuiRenderer.ColorQuad> quads = new ArrayList<>();

        // Straight edges stop where the corner radii begin. Where a side is wider than a corner's
        // radius, the inner end is mitred to the inner corner, so two edges meet on a diagonal
        // instead of overlapping.
        addQuad(quads, box.x + radii.topLeftX(), box.y,
                box.x + Math.max(radii.topLeftX(), leftWidth), box.y + topWidth,
                box.right() - Math.max(radii.topRightX(), rightWidth), box.y + topWidth,
                box.right() - radii.topRightX(), box.y, topColor);
        addQuad(quads, box.right() - rightWidth, box.y + Math.max(radii.topRightY(), topWidth),
                box.right() - rightWidth, box.bottom() - Math.max(radii.bottomRightY(), bottomWidth),
                box.right(), box.bottom() - radii.bottomRightY(),
                box.right(), box.y + radii.topRightY(), rightColor);
        addQuad(quads, box.x + Math.max(radii.bottomLeftX(), leftWidth), box.bottom() - bottomWidth,
                box.x + radii.bottomLeftX(), box.bottom(),
                box.right() - radii.bottomRightX(), box.bottom(),
                box.right() - Math.max(radii.bottomRightX(), rightWidth), box.bottom() - bottomWidth, bottomColor);
        addQuad(quads, box.x, box.y + radii.topLeftY(),
                box.x, box.bottom() - radii.bottomLeftY(),
                box.x + leftWidth, box.bottom() - Math.max(radii.bottomLeftY(), bottomWidth),
                box.x + leftWidth, box.y + Math.max(radii.topLeftY(), topWidth), leftColor);

        // Each corner sweeps a quarter ellipse in screen coordinates, where y grows downward. At
        // the top left the sweep runs from angle pi, on the left side, to 1.5 pi, at the top, so
        // the first half of the arc takes the left colour and the second half the top colour.
        addCorner(quads, box.x + radii.topLeftX(), box.y + radii.topLeftY(),
                radii.topLeftX(), radii.topLeftY(), leftWidth, topWidth,
                (float) Math.PI, (float) (Math.PI * 1.5D), leftColor, topColor, deviceScale);
        addCorner(quads, box.right() - radii.topRightX(), box.y + radii.topRightY(),
                radii.topRightX(), radii.topRightY(), rightWidth, topWidth,
                (float) (Math.PI * 1.5D), (float) (Math.PI * 2.0D),
                topColor, rightColor, deviceScale);
        addCorner(quads, box.right() - radii.bottomRightX(), box.bottom() - radii.bottomRightY(),
                radii.bottomRightX(), radii.bottomRightY(), rightWidth, bottomWidth,
                0.0F, (float) (Math.PI * 0.5D), rightColor, bottomColor, deviceScale);
        addCorner(quads, box.x + radii.bottomLeftX(), box.bottom() - radii.bottomLeftY(),
                radii.bottomLeftX(), radii.bottomLeftY(), leftWidth, bottomWidth,
                (float) (Math.PI * 0.5D), (float) Math.PI,
                bottomColor, leftColor, deviceScale);
        return List.copyOf(quads);
    }

    private static void addCorner(
            List<RoundedGuiRenderer.ColorQuad> quads,
            float centerX, float centerY, float radiusX, float radiusY,
            float horizontalSideWidth, float verticalSideWidth,
            float startAngle, float endAngle,
            int firstColor, int secondColor, float deviceScale) {
        // A corner with a zero radius adds no arc; the mitred straight edges meet there instead.
        if (radiusX <= 0.0F || radiusY <= 0.0F) return;
        // The inner radius is the outer radius minus the adjacent side width. A width above the
        // radius also moves the inner centre in by the difference, to the inner corner where the
        // mitred edges end.
        float innerRadiusX = Math.max(0.0F, radiusX - horizontalSideWidth);
        float innerRadiusY = Math.max(0.0F, radiusY - verticalSideWidth);
        float middle = (startAngle + endAngle) * 0.5F;
        // The cosine and sine of the mid angle give the corner's outward direction. For the top
        // left with radius 4 and left width 10, the inner radius is 0 and the inner centre moves 6
        // to the right, to box.x plus 10.
        float innerCenterX = centerX - Math.signum((float) Math.cos(middle))
                * Math.max(0.0F, horizontalSideWidth - radiusX);
        float innerCenterY = centerY - Math.signum((float) Math.sin(middle))
                * Math.max(0.0F, verticalSideWidth - radiusY);
        // Approximates the quarter-arc length from the larger radius.
        double arcLength = Math.PI * 0.5D * Math.max(radiusX, radiusY);
        // About one segment per 1.5 device pixels, within 6 to 64. A radius of 8 at device scale 2
        // gives an arc of 12.57, times 2 over 1.5 is 16.76, which rounds up to 17.
        int segments = Math.max(6, Math.min(64, (int) Math.ceil(
                arcLength * Math.max(0.01F, deviceScale) / 1.5D)));
        // The count is made even, so the colour change falls exactly at the middle of the arc; 17
        // becomes 18.
        if ((segments & 1) == 1) segments++;

        for (int index = 0; index < segments; index++) {
            float t0 = (float) index / segments;
            float t1 = (float) (index + 1) / segments;
            float angle0 = startAngle + (endAngle - startAngle) * t0;
            float angle1 = startAngle + (endAngle - startAngle) * t1;
            int color = index < segments / 2 ? firstColor : secondColor;
            // Segments whose colour has zero alpha are skipped.
            if (color >>> 24 == 0) continue;
            RoundedGuiRenderer.ColorVertex outer0 = vertex(
                    centerX + (float) Math.cos(angle0) * radiusX,
                    centerY + (float) Math.sin(angle0) * radiusY, color);
            RoundedGuiRenderer.ColorVertex outer1 = vertex(
                    centerX + (float) Math.cos(angle1) * radiusX,
                    centerY + (float) Math.sin(angle1) * radiusY, color);
            RoundedGuiRenderer.ColorVertex inner1 = vertex(
                    innerCenterX + (float) Math.cos(angle1) * innerRadiusX,
                    innerCenterY + (float) Math.sin(angle1) * innerRadiusY, color);
            RoundedGuiRenderer.ColorVertex inner0 = vertex(
                    innerCenterX + (float) Math.cos(angle0) * innerRadiusX,
                    innerCenterY + (float) Math.sin(angle0) * innerRadiusY, color);
            // Vertices run outer0, inner0, inner1, outer1 around each ring segment.
            quads.add(new RoundedGuiRenderer.ColorQuad(outer0, inner0, inner1, outer1));
        }
    }

    private static void addQuad(
            List<RoundedGuiRenderer.ColorQuad> quads, float x0, float y0, float x1, float y1,
            float x2, float y2, float x3, float y3, int color) {
        // Empty, inverted or fully transparent quads add nothing. Every edge lists its corners in
        // the same turning order, so a quad with area has a negative shoelace sum here.
        float twiceArea = (x0 * y1 - x1 * y0) + (x1 * y2 - x2 * y1) + (x2 * y3 - x3 * y2) + (x3 * y0 - x0 * y3);
        // For a 100-wide box with top width 2, no radii and side widths of 2, the top edge corners
        // (0,0), (2,2), (98,2) and (100,0) sum to -392, twice the trapezoid's area of 196, so the
        // quad is kept.
        if (twiceArea >= 0.0F || color >>> 24 == 0) return;
        quads.add(new RoundedGuiRenderer.ColorQuad(
                vertex(x0, y0, color), vertex(x1, y1, color),
                vertex(x2, y2, color), vertex(x3, y3, color)));
    }

    private static RoundedGuiRenderer.ColorVertex vertex(float x, float y, int color) {
        return new RoundedGuiRenderer.ColorVertex(x, y, color);
    }

    private static boolean solidLike(GuiBorderSide side) {
        return side.width() <= 0.0F || switch (side.style()) {
            case SOLID, GROOVE, RIDGE, INSET, OUTSET -> true;
            default -> false;
        };
    }

    /**
     * The shaded styles lighten or darken the RGB channels and keep alpha; the result is then
     * scaled by opacity.
     */
    private static int color(GuiBorderSide side, Side edge, float opacity) {
        if (side.width() <= 0.0F) return 0;
        RenderColor color = side.color();
        // Groove and inset lighten the bottom and right sides; ridge and outset lighten the top
        // and left sides.
        boolean lighten = switch (side.style()) {
            case GROOVE, INSET -> edge == Side.BOTTOM || edge == Side.RIGHT;
            case RIDGE, OUTSET -> edge == Side.TOP || edge == Side.LEFT;
            default -> false;
        };
        if (side.style() == GuiBorderStyle.GROOVE || side.style() == GuiBorderStyle.RIDGE
                || side.style() == GuiBorderStyle.INSET || side.style() == GuiBorderStyle.OUTSET) {
            // A red of 200 becomes 250 when lightened and 144 when darkened.
            float factor = lighten ? 1.25F : 0.72F;
            color = RenderColor.argb(color.alpha(), Math.round(color.red() * factor),
                    Math.round(color.green() * factor), Math.round(color.blue() * factor));
        }
        return GuiEffectMath.withOpacity(color, opacity);
    }

    private static float clampWidth(float width, float extent) {
        // A negative extent is treated as 0, which gives a width of 0.
        return Math.max(0.0F, Math.min(width, Math.max(0.0F, extent) * 0.5F));
    }

    private enum Side { TOP, RIGHT, BOTTOM, LEFT }
}
