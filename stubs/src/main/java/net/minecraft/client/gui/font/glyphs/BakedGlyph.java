// Stand-in for Minecraft's baked glyph (the host's part, not render-lib's): a glyph placed in a font atlas (no pixels here).
package net.minecraft.client.gui.font.glyphs;

public interface BakedGlyph {
}
