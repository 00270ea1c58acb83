// Stand-in for Minecraft's missing-texture sprite (the host's part, not render-lib's): the id of the placeholder texture.
package net.minecraft.client.renderer.texture;

import net.minecraft.resources.Identifier;

public final class MissingTextureAtlasSprite {
    private static final Identifier MISSING = Identifier.withDefaultNamespace("missingno");

    private MissingTextureAtlasSprite() {
    }

    public static Identifier getLocation() {
        return MISSING;
    }
}
