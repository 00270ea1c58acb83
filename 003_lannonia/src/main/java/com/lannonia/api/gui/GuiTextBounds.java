/*
 * Computes three rectangles for laid-out text. The first is an optional clip rectangle from the
 * layout constraints, the second is the union of the glyphs' ink, and the third is that union
 * widened by strokes, shadows and decorations. effects starts from the result of ink. Both
 * accumulate through union, which treats a zero-sized rectangle as empty.
 */
package com.lannonia.api.gui;

import java.util.List;

final class GuiTextBounds {
    private GuiTextBounds() {
    }

    static GuiRect clip(GuiTextStyle style, GuiTextConstraints constraints, GuiTextMetrics metrics) {
        // Returns null, meaning no clip, when clipping is off or neither axis is bounded. Example:
        // maxWidth 200, unbounded height and text height 40 give 0,0,200,40.
        if (!style.clip() || (!Float.isFinite(constraints.maxWidth())
                && !Float.isFinite(constraints.maxHeight()))) {
            return null;
        }
        return new GuiRect(0, 0,
                Float.isFinite(constraints.maxWidth()) ? constraints.maxWidth() : metrics.width(),
                Float.isFinite(constraints.maxHeight()) ? constraints.maxHeight() : metrics.height()
        );
    }

    static GuiRect ink(List<GuiTextLayout.PositionedGlyph> glyphs) {
        GuiRect bounds = null;
        for (var glyph : glyphs) {
            var ink = glyph.metrics().inkBounds();
            // Glyphs with no visible ink, such as spaces, add nothing. If no glyph has ink, the
            // result is an all-zero rectangle.
            if (!(ink.width() > 0 && ink.height() > 0)) {
                continue;
            }
            bounds = union(bounds, new GuiRect(
                    glyph.x() + glyph.xOffset() + ink.x(),
                    glyph.y() + glyph.yOffset() + ink.y(),
                    ink.width(),
                    ink.height()
            ));
        }
        return bounds == null ? new GuiRect(0, 0, 0, 0) : bounds;
    }

    static GuiRect effects(List<GuiTextLayout.PositionedGlyph> glyphs, GuiRect ink) {
        GuiRect bounds = ink;
        for (var glyph : glyphs) {
            var local = glyph.metrics().inkBounds();
            var actual = new GuiRect(
                    glyph.x() + glyph.xOffset() + local.x(),
                    glyph.y() + glyph.yOffset() + local.y(),
                    local.width(), local.height()
            );
            for (var span : glyph.paintSpans()) {
                if (local.width() > 0 && local.height() > 0) {
                    if (span.style().stroke() != null) {
                        // A negative inset grows the ink box outward by the stroke width on every
                        // side.
                        bounds = union(bounds, actual.inset(-span.style().stroke().width()));
                    }
                    for (var shadow : span.style().shadows()) {
                        // Each shadow reaches three times its blur plus its spread. A negative
                        // total is clamped to no growth, and the shadow offset is applied
                        // afterwards.
                        float reach = Math.max(
                                0.0F,
                                shadow.blur() * 3.0F + shadow.spread()
                        );
                        var expanded = actual.inset(-reach);
                        bounds = union(bounds, new GuiRect(
                                expanded.x() + shadow.offsetX(),
                                expanded.y() + shadow.offsetY(),
                                expanded.width(),
                                expanded.height()
                        ));
                    }
                }
                // Decorations count even for glyphs without ink, so an underline under spaces
                // still widens the bounds.
                for (var decoration : span.style().decorations()) {
                    float thickness = Float.isNaN(decoration.thickness())
                            ? glyph.metrics().underlineThickness() : decoration.thickness();
                    // Example: thickness 1 gives reach 0.5 for a single line, a band 1 high, but
                    // reach 2 for double or wavy, a band 4 high.
                    float reach = decoration.style() == GuiTextDecoration.Style.DOUBLE
                            || decoration.style() == GuiTextDecoration.Style.WAVY
                            ? thickness * 2.0F : thickness * 0.5F;
                    for (var line : decoration.lines()) {
                        float baseline = glyph.y() + decoration.offset();
                        float center = baseline + switch (line) {
                            case UNDERLINE -> glyph.metrics().underlineOffset();
                            case OVERLINE -> -glyph.fontSize() * 0.78F;
                            case LINE_THROUGH -> -glyph.fontSize() * 0.30F;
                        };
                        // Span start and end are used as horizontal offsets from the glyph's x.
                        bounds = union(bounds, new GuiRect(
                                glyph.x() + span.start(),
                                center - reach,
                                span.end() - span.start(),
                                reach * 2.0F
                        ));
                    }
                }
            }
        }
        return bounds;
    }

    private static GuiRect union(GuiRect first, GuiRect second) {
        // A first rectangle with zero width and height, like the empty ink result, is replaced
        // rather than stretched toward the origin.
        if (first == null || (first.width() == 0 && first.height() == 0)) return second;
        float left = Math.min(first.x(), second.x());
        float top = Math.min(first.y(), second.y());
        return new GuiRect(
                left,
                top,
                Math.max(first.right(), second.right()) - left,
                Math.max(first.bottom(), second.bottom()) - top
        );
    }
}
