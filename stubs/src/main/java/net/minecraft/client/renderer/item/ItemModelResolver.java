// Stand-in for Minecraft's item model resolver (the host's part, not render-lib's): resolves a stack to its item model id.
package net.minecraft.client.renderer.item;

import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ItemModelResolver {
    public ItemModelResolver(ModelManager modelManager) {
    }

    public void updateForTopItem(ItemStackRenderState output, ItemStack stack, ItemDisplayContext displayContext, Level level,
            Entity owner, int seed) {
        output.setModel(stack.isEmpty() ? null : stack.getItem() + " " + displayContext);
    }
}
