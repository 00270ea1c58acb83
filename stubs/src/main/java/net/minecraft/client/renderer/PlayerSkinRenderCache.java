// Stand-in for Minecraft's player skin render cache (the host's part, not render-lib's): the skin to draw for a profile; with no
// skin service here every profile gets the default skin.
package net.minecraft.client.renderer;

import net.minecraft.resources.Identifier;
import net.minecraft.world.item.component.ResolvableProfile;

public class PlayerSkinRenderCache {
    private static final RenderInfo DEFAULT = new RenderInfo(new PlayerSkin(
            new SkinTexture(Identifier.withDefaultNamespace("textures/entity/player/wide/steve.png"))));

    public RenderInfo getOrDefault(ResolvableProfile profile) {
        return DEFAULT;
    }

    public record RenderInfo(PlayerSkin playerSkin) {
    }

    public record PlayerSkin(SkinTexture body) {
    }

    public record SkinTexture(Identifier texturePath) {
    }
}
