// Stand-in for Minecraft's glyph provider (the host's part, not render-lib's): a source of glyphs for a font set.
package com.mojang.blaze3d.font;

import net.minecraft.client.gui.font.FontOption;

public interface GlyphProvider extends AutoCloseable {
    /** The glyph for a code point, or null when the provider has none. */
    default UnbakedGlyph getGlyph(int codePoint) {
        return null;
    }

    @Override
    default void close() {
    }

    /** A provider used only while its filter passes. */
    record Conditional(GlyphProvider provider, FontOption.Filter filter) {
    }
}
