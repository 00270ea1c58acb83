// Stand-in for Minecraft's glyph source (the host's part, not render-lib's): hands out baked glyphs by code point.
package net.minecraft.client.gui;

import net.minecraft.client.gui.font.glyphs.BakedGlyph;
import net.minecraft.util.RandomSource;

public interface GlyphSource {
    BakedGlyph getGlyph(int codePoint);

    /** A glyph of the given width, picked at random (obfuscated text). */
    BakedGlyph getRandomGlyph(RandomSource random, int width);
}
