// Stand-in for Minecraft's entity render dispatcher (the host's part, not render-lib's): extracts an entity's render state.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.world.entity.Entity;

public class EntityRenderDispatcher {
    public EntityRenderState extractEntity(Entity entity, float partialTick) {
        EntityRenderState state = new EntityRenderState();
        // Eyes sit at 85% of an entity's height.
        state.boundingBoxHeight = entity.getEyeHeight() / 0.85F;
        return state;
    }
}
