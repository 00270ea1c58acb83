// Stand-in for Minecraft's font set (the host's part, not render-lib's): holds the glyph providers of one font; glyphs are
// placeholders (no atlas pixels).
package net.minecraft.client.gui.font;

import com.mojang.blaze3d.font.GlyphProvider;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import net.minecraft.client.gui.GlyphSource;
import net.minecraft.client.gui.font.glyphs.BakedGlyph;
import net.minecraft.client.gui.font.glyphs.EffectGlyph;
import net.minecraft.client.main.FrameLog;
import net.minecraft.util.RandomSource;

public class FontSet implements AutoCloseable {
    private static final BakedGlyph GLYPH = new BakedGlyph() {
    };
    private static final EffectGlyph WHITE = new EffectGlyph() {
    };

    private final GlyphStitcher stitcher;
    private final List<GlyphProvider> providers = new ArrayList<>();

    public FontSet(GlyphStitcher stitcher) {
        this.stitcher = stitcher;
    }

    /** Replaces the providers with those whose filter lets {@code options} through. */
    public void reload(List<GlyphProvider.Conditional> candidates, Set<FontOption> options) {
        providers.clear();
        for (GlyphProvider.Conditional candidate : candidates) {
            if (candidate.filter().apply(options)) {
                providers.add(candidate.provider());
            }
        }
        FrameLog.record("font", "font set " + stitcher.texturePrefix() + " with " + providers.size() + " provider(s)");
    }

    /** Glyphs of this set; {@code nonFishyOnly} would skip glyphs that look alike. */
    public GlyphSource source(boolean nonFishyOnly) {
        return new GlyphSource() {
            @Override
            public BakedGlyph getGlyph(int codePoint) {
                return GLYPH;
            }

            @Override
            public BakedGlyph getRandomGlyph(RandomSource random, int width) {
                return GLYPH;
            }
        };
    }

    public EffectGlyph whiteGlyph() {
        return WHITE;
    }

    @Override
    public void close() {
        providers.clear();
    }
}
