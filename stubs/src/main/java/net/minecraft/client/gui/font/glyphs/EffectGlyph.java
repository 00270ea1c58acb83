// Stand-in for Minecraft's effect glyph (the host's part, not render-lib's): the white glyph underlines and strikes are drawn with.
package net.minecraft.client.gui.font.glyphs;

public interface EffectGlyph {
}
