package com.lannonia.api.gui;

import com.lannonia.api.RenderColor;
import com.lannonia.api.gui.paint.GuiCornerRadii;

import java.util.ArrayList;
import java.util.List;

/**
 * Solid-fill tessellation for rounded boxes with independent elliptical corner radii.
 *
 * <p>The radii are first passed through {@link GuiCornerRadii#normalized(float, float)}; the box is then
 * split into straight rectangles plus one fan of segments per non-zero corner.</p>
 */
final class GuiCornerFillGeometry {
    private GuiCornerFillGeometry() {
    }

    /**
     * Tessellates one solid rounded fill into quads with a uniform color.
     *
     * @param deviceScale design-to-framebuffer scale used to choose enough boundary segments
     * @return quads for the GUI geometry renderer, empty when nothing is visible
     */
    static List<RoundedGuiRendererGeometry.ColorQuad> tessellate(GuiBox box, GuiCornerRadii authored,
            RenderColor color, float opacity, float deviceScale) {
        // All geometry below uses the normalized radii, never the authored ones.
        GuiCornerRadii radii = authored.normalized(box.width, box.height);
        int argb = GuiEffectMath.withOpacity(color, opacity);
        // The top byte of the ARGB value is alpha. Fully transparent or empty boxes produce no
        // quads.
        if ((argb >>> 24) == 0 || box.width <= 0f || box.height <= 0f) {
            return List.of();
        }

        // Each band is as deep as the deeper of its two corners, unless diagonally opposite
        // corners together are deeper than the box; then each band stops where the other band's
        // deeper corner begins. The middle rectangle spans between the two bands, inset past the
        // two deep corners when they reach into it, and the filler rectangles cover the shallower
        // corner's side. For example, top radii of 10 and 20 give a depth of 20 and a 10-high
        // filler under the top-left corner.
        float topDepth = Math.max(radii.topLeftY(), radii.topRightY());
        float bottomDepth = Math.max(radii.bottomLeftY(), radii.bottomRightY());
        float overlap = Math.max(0f, topDepth + bottomDepth - box.height);
        topDepth -= overlap;
        bottomDepth -= overlap;
        boolean topLeftDeeper = radii.topLeftY() > radii.topRightY();
        float middleLeft = overlap <= 0f ? 0f : topLeftDeeper ? radii.topLeftX() : radii.bottomLeftX();
        float middleRight = overlap <= 0f ? 0f : topLeftDeeper ? radii.bottomRightX() : radii.topRightX();
        List<RoundedGuiRendererGeometry.ColorQuad> quads = new ArrayList<>();
        addRect(quads, box.x + middleLeft, box.y + topDepth, box.right() - middleRight,
                box.bottom() - bottomDepth, argb);
        addRect(quads, box.x + radii.topLeftX(), box.y,
                box.right() - radii.topRightX(), box.y + topDepth, argb);
        addRect(quads, box.x, box.y + radii.topLeftY(),
                box.x + radii.topLeftX(), box.y + topDepth, argb);
        addRect(quads, box.right() - radii.topRightX(), box.y + radii.topRightY(),
                box.right(), box.y + topDepth, argb);
        addRect(quads, box.x + radii.bottomLeftX(), box.bottom() - bottomDepth,
                box.right() - radii.bottomRightX(), box.bottom(), argb);
        addRect(quads, box.x, box.bottom() - bottomDepth,
                box.x + radii.bottomLeftX(), box.bottom() - radii.bottomLeftY(), argb);
        addRect(quads, box.right() - radii.bottomRightX(), box.bottom() - bottomDepth,
                box.right(), box.bottom() - radii.bottomRightY(), argb);

        // Angles assume y grows downward. For example, π to 1.5π sweeps from the left edge to the
        // top edge around the top-left center.
        addCorner(quads, box.x + radii.topLeftX(), box.y + radii.topLeftY(),
                radii.topLeftX(), radii.topLeftY(), (float) Math.PI, (float) Math.PI * 1.5f,
                argb, deviceScale);
        addCorner(quads, box.right() - radii.topRightX(), box.y + radii.topRightY(),
                radii.topRightX(), radii.topRightY(), (float) Math.PI * 1.5f,
                (float) Math.PI * 2f, argb, deviceScale);
        addCorner(quads, box.right() - radii.bottomRightX(), box.bottom() - radii.bottomRightY(),
                radii.bottomRightX(), radii.bottomRightY(), 0f, (float) Math.PI * 0.5f,
                argb, deviceScale);
        addCorner(quads, box.x + radii.bottomLeftX(), box.bottom() - radii.bottomLeftY(),
                radii.bottomLeftX(), radii.bottomLeftY(), (float) Math.PI * 0.5f,
                (float) Math.PI, argb, deviceScale);
        return List.copyOf(quads);
    }

    private static void addCorner(List<RoundedGuiRendererGeometry.ColorQuad> quads,
            float centerX, float centerY, float radiusX, float radiusY,
            float startAngle, float endAngle, int color, float deviceScale) {
        // Zero-radius corners add no fan; their area is already covered by the rectangles.
        if (radiusX <= 0f || radiusY <= 0f) {
            return;
        }
        // This approximates the quarter-arc length in framebuffer pixels using the larger radius,
        // aiming for about one segment per 1.5 px. With radius 10 and scale 2, that gives about
        // 31.4 px and 21 segments. The count is clamped to 6..64.
        double arcLength = Math.PI * 0.5d * Math.max(radiusX, radiusY)
                * Math.max(0.01f, deviceScale);
        int segments = Math.max(6, Math.min(64, (int) Math.ceil(arcLength / 1.5d)));
        RoundedGuiRendererGeometry.ColorVertex center = vertex(centerX, centerY, color);
        for (int index = 0; index < segments; index++) {
            // Neighbouring segments compute the shared angle with the same expression, so their
            // edges meet without cracks.
            float angle0 = startAngle + (endAngle - startAngle) * index / segments;
            float angle1 = startAngle + (endAngle - startAngle) * (index + 1) / segments;
            RoundedGuiRendererGeometry.ColorVertex outer0 = vertex(
                    centerX + (float) Math.cos(angle0) * radiusX,
                    centerY + (float) Math.sin(angle0) * radiusY, color);
            RoundedGuiRendererGeometry.ColorVertex outer1 = vertex(
                    centerX + (float) Math.cos(angle1) * radiusX,
                    centerY + (float) Math.sin(angle1) * radiusY, color);
            // Each fan triangle is sent as a quad whose fourth vertex repeats the center.
            quads.add(new RoundedGuiRendererGeometry.ColorQuad(center, outer1, outer0, center));
        }
    }

    private static void addRect(List<RoundedGuiRendererGeometry.ColorQuad> quads,
            float x0, float y0, float x1, float y1, int color) {
        // Empty or inverted rectangles are skipped, so zero-depth bands add nothing.
        if (x1 <= x0 || y1 <= y0) {
            return;
        }
        quads.add(new RoundedGuiRendererGeometry.ColorQuad(vertex(x0, y0, color),
                vertex(x0, y1, color), vertex(x1, y1, color), vertex(x1, y0, color)));
    }

    private static RoundedGuiRendererGeometry.ColorVertex vertex(float x, float y, int color) {
        return new RoundedGuiRendererGeometry.ColorVertex(x, y, color);
    }
}
