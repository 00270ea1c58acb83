// Stand-in for Minecraft's unbaked glyph (the host's part, not render-lib's): a glyph a provider holds before it is stitched.
package com.mojang.blaze3d.font;

public interface UnbakedGlyph {
}
