// Stand-in for Minecraft's model manager (the host's part, not render-lib's): the baked models; here only the entity model set.
package net.minecraft.client.resources.model;

import net.minecraft.client.color.block.BlockColors;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.renderer.PlayerSkinRenderCache;
import net.minecraft.client.resources.model.sprite.AtlasManager;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;

public class ModelManager implements ResourceManagerReloadListener {
    private final EntityModelSet entityModels = new EntityModelSet();

    public ModelManager(BlockColors blockColors, AtlasManager atlasManager, PlayerSkinRenderCache playerSkinRenderCache) {
    }

    public EntityModelSet entityModels() {
        return entityModels;
    }

    @Override
    public void onResourceManagerReload(ResourceManager manager) {
    }
}
