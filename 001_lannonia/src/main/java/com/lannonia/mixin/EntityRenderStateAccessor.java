/*
 * Exposes a setter for the outline color stored on entity render states, writing the field
 * directly.
 */
package com.lannonia.mixin;

import net.minecraft.client.renderer.entity.state.EntityRenderState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(EntityRenderState.class)
public interface EntityRenderStateAccessor {
    @Accessor("outlineColor")
    void renderlib$setOutlineColor(int outlineColor);
}
