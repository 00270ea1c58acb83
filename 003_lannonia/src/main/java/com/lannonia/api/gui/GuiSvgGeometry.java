/*
 * Geometry helpers for SVG. One maps a viewBox and preserveAspectRatio onto a target size as an
 * AWT affine transform; the other turns a text run into an outline shape using AWT glyph layout,
 * with weight, slant and text-anchor handling.
 */
package com.lannonia.api.gui;

import java.awt.Font;
import java.awt.Shape;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.geom.AffineTransform;

final class GuiSvgGeometry {
    /**
     * Identity transform with antialiasing and fractional metrics enabled, shared by every text
     * layout.
     */
    private static final FontRenderContext FONTS = new FontRenderContext(new AffineTransform(), true, true);

    private GuiSvgGeometry() {
    }

    /**
     * Returns identity for a blank viewBox, a count other than four numbers, a non-positive size
     * or unparsable numbers. Example: "0 0 100 50" into 200x200 with meet gives sx=2, sy=4, scale
     * 2, translate (0, (200-100)*0.5=50); with slice, scale 4, translate ((200-400)*0.5=-100, 0).
     */
    static AffineTransform viewport(
            String viewBox,
            String preserveAspectRatio,
            float width,
            float height) {
        AffineTransform transform = new AffineTransform();
        if (viewBox.isBlank()) {
            return transform;
        }
        try {
            String[] values = viewBox.trim().split("[\\s,]+");
            if (values.length != 4) {
                return transform;
            }
            float minX = Float.parseFloat(values[0]);
            float minY = Float.parseFloat(values[1]);
            float viewWidth = Float.parseFloat(values[2]);
            float viewHeight = Float.parseFloat(values[3]);
            if (viewWidth <= 0f || viewHeight <= 0f) {
                return transform;
            }
            float sx = width / viewWidth;
            float sy = height / viewHeight;
            String alignment = preserveAspectRatio.isBlank() ? "xMidYMid meet" : preserveAspectRatio;
            // "none" keeps the separate x and y scales and stretches non-uniformly. Alignment
            // keywords are matched by substring, and each axis defaults to mid.
            if (!alignment.startsWith("none")) {
                float scale = alignment.contains("slice") ? Math.max(sx, sy) : Math.min(sx, sy);
                float ax = alignment.contains("xMin") ? 0f : alignment.contains("xMax") ? 1f : .5f;
                float ay = alignment.contains("YMin") ? 0f : alignment.contains("YMax") ? 1f : .5f;
                transform.translate((width - viewWidth * scale) * ax, (height - viewHeight * scale) * ay);
                sx = scale;
                sy = scale;
            }
            // Points are shifted by -min first, then scaled, then given the alignment offset,
            // because AffineTransform applies the last appended operation first.
            transform.scale(sx, sy);
            transform.translate(-minX, -minY);
            return transform;
        } catch (NumberFormatException ignored) {
            return new AffineTransform();
        }
    }

    static Shape text(
            String text,
            String family,
            float size,
            String weight,
            String slant,
            String anchor,
            float x,
            float baseline) {
        // Bold when the weight is "bold" or numeric and at least 600; other keywords parse as 400,
        // giving plain. The font is created at size 1 and then derived, so fractional sizes are
        // kept.
        int flags = "bold".equals(weight) || numericWeight(weight) >= 600 ? Font.BOLD : Font.PLAIN;
        if ("italic".equals(slant) || "oblique".equals(slant)) {
            flags |= Font.ITALIC;
        }
        Font font = new Font(family.isBlank() ? "SansSerif" : family, flags, 1).deriveFont(size);
        char[] chars = text.toCharArray();
        GlyphVector glyphs = font.layoutGlyphVector(FONTS, chars, 0, chars.length, Font.LAYOUT_LEFT_TO_RIGHT);
        // The glyph position at index `getNumGlyphs()` is the end of the run's advance, which
        // gives its total width.
        float width = (float) glyphs.getGlyphPosition(glyphs.getNumGlyphs()).getX();
        // "middle" centres the run on x, "end" ends it at x, and anything else starts it at x.
        float offset = "middle".equals(anchor) ? -width / 2f : "end".equals(anchor) ? -width : 0f;
        return glyphs.getOutline(x + offset, baseline);
    }

    /**
     * Unparsable weights, such as keywords, count as 400.
     */
    private static int numericWeight(String weight) {
        try {
            return Integer.parseInt(weight);
        } catch (NumberFormatException ignored) {
            return 400;
        }
    }
}
