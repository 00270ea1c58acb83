/*
 * Holds a glyph's ink box, ligature caret offsets and underline placement, plus proportional
 * estimates built only from font size and advance.
 */
package com.lannonia.api.gui;

import java.util.List;

record GuiGlyphMetrics(GuiRect inkBounds, List<Float> ligatureCarets,
                       float underlineOffset, float underlineThickness) {
    GuiGlyphMetrics {
        ligatureCarets = List.copyOf(ligatureCarets);
    }

    /**
     * Size 16 and advance 8 give a rect of (0, -12.8, 8, 16), an underline offset of 1.6 and a
     * thickness of 1; the thickness never drops below 0.5.
     */
    static GuiGlyphMetrics approximate(float fontSize, float advance) {
        return new GuiGlyphMetrics(new GuiRect(0, -fontSize * 0.80F, advance, fontSize), List.of(),
                fontSize * 0.10F, Math.max(0.5F, fontSize / 16.0F));
    }

    /** Like {@link #approximate(float, float)}, but whitespace gets empty ink bounds. */
    static GuiGlyphMetrics approximate(int codePoint, float fontSize, float advance) {
        GuiGlyphMetrics metrics = approximate(fontSize, advance);
        return Character.isWhitespace(codePoint) ? new GuiGlyphMetrics(
                new GuiRect(0, 0, 0, 0), List.of(), metrics.underlineOffset,
                metrics.underlineThickness) : metrics;
    }
}
