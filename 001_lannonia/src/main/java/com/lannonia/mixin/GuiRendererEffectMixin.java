/*
 * Brackets each GuiRenderer.render call, calling GuiEffectBackend.beginGuiPass at its start and
 * endGuiPass at its end, so the effect backend can keep state for one GUI render.
 */
package com.lannonia.mixin;

import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.lannonia.api.gui.GuiEffectBackend;

import net.minecraft.client.gui.render.GuiRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(GuiRenderer.class)
abstract class GuiRendererEffectMixin {
   @Inject(method = "render", at = @At("HEAD"))
   private void renderlib$beginEffects(GpuBufferSlice projection, CallbackInfo callback) {
      GuiEffectBackend.beginGuiPass();
   }

   /**
    * TAIL runs just before render returns, after its own drawing has been issued.
    */
   @Inject(method = "render", at = @At("TAIL"))
   private void renderlib$finishEffects(GpuBufferSlice projection, CallbackInfo callback) {
      GuiEffectBackend.endGuiPass();
   }
}
