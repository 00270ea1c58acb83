package com.lannonia.mixin;

import com.lannonia.api.RenderLibWorld;

import net.minecraft.class_10017;
import net.minecraft.class_1297;
import net.minecraft.class_898;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** After MC builds the entity render state, stamp its outline colour. */
@Mixin(class_898.class)
abstract class EntityRenderDispatcherMixin {

    /**
     * Injecting at return gives access to the finished render state through the callback, once per
     * return point.
     */
    @Inject(method = "method_72977", at = @At("RETURN"))
    private void renderlib$applyOutline(class_1297 entity, float tickDelta,
                                        CallbackInfoReturnable<class_10017> cir) {
        class_10017 state = cir.getReturnValue();
        // Null results pass through without an outline being stamped.
        if (state != null) {
            RenderLibWorld.outlines().applyOutline(entity, state);
        }
    }
}
