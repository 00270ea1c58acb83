/*
 * Hooks the start of GameRenderer's blur processing and skips the vanilla blur whenever
 * GuiEffectBackend.renderBackdropBoundary() returns true.
 */
package com.lannonia.mixin;

import com.lannonia.api.gui.GuiEffectBackend;

import net.minecraft.client.renderer.GameRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(GameRenderer.class)
abstract class GameRendererEffectMixin {
   @Inject(method = "processBlurEffect", at = @At("HEAD"), cancellable = true)
   private void renderlib$renderRetainedBackdropEffects(CallbackInfo callback) {
      // A false result leaves the vanilla blur to run unchanged.
      if (GuiEffectBackend.renderBackdropBoundary()) {
         callback.cancel();
      }
   }
}
