/*
 * Stamps outline data onto each entity render state right after the dispatcher extracts it,
 * handing the entity and its state to the shared outline handler.
 */
package com.lannonia.mixin;

import com.lannonia.api.RenderLibWorld;

import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** After MC builds the entity render state, stamp its outline colour. */
@Mixin(EntityRenderDispatcher.class)
abstract class EntityRenderDispatcherMixin {

    /**
     * Runs at RETURN, so the state is fully built and extraction cannot overwrite the outline
     * afterwards.
     */
    @Inject(method = "extractEntity", at = @At("RETURN"))
    private void renderlib$applyOutline(Entity entity, float tickDelta,
                                        CallbackInfoReturnable<EntityRenderState> cir) {
        EntityRenderState state = cir.getReturnValue();
        // Null states are skipped, so the handler never receives one.
        if (state != null) {
            RenderLibWorld.outlines().applyOutline(entity, state);
        }
    }
}
