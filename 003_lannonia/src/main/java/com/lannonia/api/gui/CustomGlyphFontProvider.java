/*
 * Builds glyph sources that answer each code point from the custom font set when the raw TTF
 * provider has a glyph for it, and from the fallback provider's source otherwise. Random glyphs
 * and the effect glyph are always taken from the custom font set.
 */
package com.lannonia.api.gui;

import com.mojang.blaze3d.font.GlyphProvider;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GlyphSource;
import net.minecraft.client.gui.font.FontSet;
import net.minecraft.client.gui.font.glyphs.BakedGlyph;
import net.minecraft.client.gui.font.glyphs.EffectGlyph;
import net.minecraft.network.chat.FontDescription;
import net.minecraft.util.RandomSource;

/**
 * Glyph provider of a raw TTF font: code points the TTF holds come from its own font set, every
 * other code point from the fallback font's provider.
 */
final class CustomGlyphFontProvider implements Font.Provider {
    private final Font.Provider fallback;
    private final GlyphProvider provider;
    private final GlyphSource customGlyphs;
    private final FontSet fontSet;

    CustomGlyphFontProvider(Font.Provider fallback, GlyphProvider provider, GlyphSource customGlyphs, FontSet fontSet) {
        this.fallback = fallback;
        this.provider = provider;
        this.customGlyphs = customGlyphs;
        this.fontSet = fontSet;
    }

    @Override
    public GlyphSource glyphs(FontDescription description) {
        // Fetched once per glyphs call, so every lookup on the returned source reuses this one
        // fallback source for the description.
        GlyphSource fallbackGlyphs = fallback.glyphs(description);
        return new GlyphSource() {
            @Override
            public BakedGlyph getGlyph(int codePoint) {
                // The raw provider is only asked whether a glyph exists; the glyph returned is the
                // baked one from customGlyphs.
                return provider.getGlyph(codePoint) != null
                        ? customGlyphs.getGlyph(codePoint) : fallbackGlyphs.getGlyph(codePoint);
            }

            @Override
            public BakedGlyph getRandomGlyph(RandomSource random, int width) {
                // Never consults the fallback, so a random glyph always comes from the custom
                // font.
                return customGlyphs.getRandomGlyph(random, width);
            }
        };
    }

    @Override
    public EffectGlyph effect() {
        // The white glyph of the custom font set.
        return fontSet.whiteGlyph();
    }
}
