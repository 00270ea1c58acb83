// Stand-in for Minecraft's atlas manager (the host's part, not render-lib's): owns the sprite atlases; here nothing is stitched.
package net.minecraft.client.resources.model.sprite;

import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;

public class AtlasManager implements ResourceManagerReloadListener, AutoCloseable {
    public AtlasManager(TextureManager textureManager, int mipLevels) {
    }

    @Override
    public void onResourceManagerReload(ResourceManager manager) {
    }

    @Override
    public void close() {
    }
}
