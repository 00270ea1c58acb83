// Stand-in for Minecraft's glyph stitcher (the host's part, not render-lib's): names the atlas texture a font set's glyphs would go to.
package net.minecraft.client.gui.font;

import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.Identifier;

public class GlyphStitcher {
    private final Identifier texturePrefix;

    public GlyphStitcher(TextureManager textureManager, Identifier texturePrefix) {
        this.texturePrefix = texturePrefix;
    }

    Identifier texturePrefix() {
        return texturePrefix;
    }
}
