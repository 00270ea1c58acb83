/*
 * Records which stratum comes first after an effect by writing GuiRenderState's own
 * firstStratumAfterBlur field, exposed through GuiEffectBoundaryBridge.RenderState.
 */
package com.lannonia.mixin;

import com.lannonia.api.gui.internal.GuiEffectBoundaryBridge;

import java.util.List;

import net.minecraft.client.renderer.state.gui.GuiRenderState;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

@Mixin(GuiRenderState.class)
abstract class GuiRenderStateEffectBoundaryMixin implements GuiEffectBoundaryBridge.RenderState {
   @Shadow
   private int firstStratumAfterBlur;
   @Shadow
   @Final
   private List<?> strata;

   @Override
   public boolean renderlib$markCurrentStratumAfterEffect() {
      // Integer.MAX_VALUE means not yet set; any other value is kept, so only the first mark takes
      // effect.
      if (this.firstStratumAfterBlur != Integer.MAX_VALUE) {
         return false;
      } else {
         // The last stratum's index, e.g. 2 when strata holds three entries.
         this.firstStratumAfterBlur = this.strata.size() - 1;
         return true;
      }
   }
}
