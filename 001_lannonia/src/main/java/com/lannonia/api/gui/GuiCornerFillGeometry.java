/*
 * Breaks a filled rounded rectangle into flat-colored quads for RoundedGuiRenderer. Up to seven
 * axis-aligned rectangles cover the straight parts, and each corner becomes a fan of thin wedges.
 * tessellate normalizes the authored radii against the box and bakes opacity into one ARGB color.
 * It then hands every piece to addRect or addCorner, which both append to one shared list and skip
 * pieces with no area. The returned list is unmodifiable, and it is empty for a fully transparent
 * color or a box with no width or height.
 */
package com.lannonia.api.gui;

import com.lannonia.api.RenderColor;
import com.lannonia.api.gui.paint.GuiCornerRadii;

import java.util.ArrayList;
import java.util.List;

final class GuiCornerFillGeometry {
    private GuiCornerFillGeometry() {
    }

    static List<RoundedGuiRenderer.ColorQuad> tessellate(GuiBox box, GuiCornerRadii authored, RenderColor color,
                                                         float opacity, float deviceScale) {
        // Radii are normalized first so every offset below stays inside the box; all later math
        // reads radii, never the authored values.
        GuiCornerRadii radii = authored.normalized(box.width, box.height);
        int argb = GuiEffectMath.withOpacity(color, opacity);
        // Zero alpha after applying opacity means nothing would be visible, so no geometry is
        // produced at all.
        if (argb >>> 24 == 0 || box.width <= 0.0f || box.height <= 0.0f) {
            return List.of();
        }
        // Each band is as deep as its deeper corner, unless diagonally opposite corners together
        // are deeper than the box; then each band stops where the other band's deeper corner
        // begins. The side strips that follow fill the gap under the shallower corner's arc.
        float topDepth = Math.max(radii.topLeftY(), radii.topRightY());
        float bottomDepth = Math.max(radii.bottomLeftY(), radii.bottomRightY());
        // Example: a 40-high box with top and bottom depths of 30 gets an overlap of 20, leaving
        // bands of 10 each; with depths of 10 and 10 the overlap is 0 and both bands stay whole.
        float overlap = Math.max(0.0f, topDepth + bottomDepth - box.height);
        topDepth -= overlap;
        bottomDepth -= overlap;
        boolean topLeftDeeper = radii.topLeftY() > radii.topRightY();
        // The middle rectangle is inset only when the bands were shortened. It steps past the
        // top-left and bottom-right corners when top-left is deeper, and past the bottom-left and
        // top-right otherwise; ties take the second choice.
        float middleLeft = overlap <= 0.0f ? 0.0f : topLeftDeeper ? radii.topLeftX() : radii.bottomLeftX();
        float middleRight = overlap <= 0.0f ? 0.0f : topLeftDeeper ? radii.bottomRightX() : radii.topRightX();
        List<RoundedGuiRenderer.ColorQuad> quads = new ArrayList<>();

        // The middle rectangle spans the width between the two bands, inset past the two deep
        // corners when they reach into it; addRect drops it when the bands meet.
        addRect(quads, box.x + middleLeft, box.y + topDepth, box.right() - middleRight,
                box.bottom() - bottomDepth, argb);
        addRect(quads, box.x + radii.topLeftX(), box.y, box.right() - radii.topRightX(),
                box.y + topDepth, argb);
        // Strip under the top-left arc, used when that corner is the shallower one; when it is the
        // deeper one the span inverts and addRect drops it. The other three strips follow the same
        // rule.
        addRect(quads, box.x, box.y + radii.topLeftY(), box.x + radii.topLeftX(),
                box.y + topDepth, argb);
        addRect(quads, box.right() - radii.topRightX(), box.y + radii.topRightY(),
                box.right(), box.y + topDepth, argb);
        addRect(quads, box.x + radii.bottomLeftX(), box.bottom() - bottomDepth,
                box.right() - radii.bottomRightX(), box.bottom(), argb);
        addRect(quads, box.x, box.bottom() - bottomDepth, box.x + radii.bottomLeftX(),
                box.bottom() - radii.bottomLeftY(), argb);
        addRect(quads, box.right() - radii.bottomRightX(), box.bottom() - bottomDepth,
                box.right(), box.bottom() - radii.bottomRightY(), argb);

        // Angles assume y grows downward, so PI to 1.5 PI sweeps up and to the left of the
        // top-left center; each corner takes the quarter that points out of the box.
        addCorner(quads, box.x + radii.topLeftX(), box.y + radii.topLeftY(),
                radii.topLeftX(), radii.topLeftY(), (float) Math.PI, (float) (Math.PI * 1.5), argb, deviceScale);
        addCorner(quads, box.right() - radii.topRightX(), box.y + radii.topRightY(),
                radii.topRightX(), radii.topRightY(), (float) (Math.PI * 1.5), (float) (Math.PI * 2.0),
                argb, deviceScale);
        addCorner(quads, box.right() - radii.bottomRightX(), box.bottom() - radii.bottomRightY(),
                radii.bottomRightX(), radii.bottomRightY(), 0.0f, (float) (Math.PI * 0.5), argb, deviceScale);
        addCorner(quads, box.x + radii.bottomLeftX(), box.bottom() - radii.bottomLeftY(),
                radii.bottomLeftX(), radii.bottomLeftY(), (float) (Math.PI * 0.5), (float) Math.PI,
                argb, deviceScale);
        return List.copyOf(quads);
    }

    private static void addCorner(List<RoundedGuiRenderer.ColorQuad> quads, float centerX, float centerY,
                                  float radiusX, float radiusY, float startAngle, float endAngle,
                                  int color, float deviceScale) {
        if (radiusX <= 0.0f || radiusY <= 0.0f) {
            return;
        }
        // The segment count follows the on-screen arc length and is clamped to 6..64. Radius 10 at
        // scale 1 gives ceil(15.71 / 1.5) = 11 segments, and radius 2 gives 3, which is raised to
        // 6. A non-positive scale counts as 0.01 and so gets the minimum.
        int segments = Math.max(6, Math.min(64, (int) Math.ceil((Math.PI * 0.5)
                * Math.max(radiusX, radiusY) * Math.max(0.01f, deviceScale) / 1.5)));
        RoundedGuiRenderer.ColorVertex center = vertex(centerX, centerY, color);
        for (int index = 0; index < segments; index++) {
            float angle0 = startAngle + (endAngle - startAngle) * index / segments;
            float angle1 = startAngle + (endAngle - startAngle) * (index + 1) / segments;
            RoundedGuiRenderer.ColorVertex outer0 = vertex(
                    centerX + (float) Math.cos(angle0) * radiusX,
                    centerY + (float) Math.sin(angle0) * radiusY,
                    color);
            RoundedGuiRenderer.ColorVertex outer1 = vertex(
                    centerX + (float) Math.cos(angle1) * radiusX,
                    centerY + (float) Math.sin(angle1) * radiusY,
                    color);
            // Each wedge is a triangle sent as a quad with the center repeated. Listing outer1
            // before outer0 gives it the same on-screen turning direction as the quads from
            // addRect.
            quads.add(new RoundedGuiRenderer.ColorQuad(center, outer1, outer0, center));
        }
    }

    private static void addRect(List<RoundedGuiRenderer.ColorQuad> quads, float x0, float y0,
                                float x1, float y1, int color) {
        // Zero-width, zero-height and inverted rectangles are dropped, which lets tessellate pass
        // spans that collapse or flip without checking them first.
        if (x1 <= x0 || y1 <= y0) {
            return;
        }
        quads.add(new RoundedGuiRenderer.ColorQuad(
                vertex(x0, y0, color), vertex(x0, y1, color),
                vertex(x1, y1, color), vertex(x1, y0, color)));
    }

    private static RoundedGuiRenderer.ColorVertex vertex(float x, float y, int color) {
        return new RoundedGuiRenderer.ColorVertex(x, y, color);
    }
}
