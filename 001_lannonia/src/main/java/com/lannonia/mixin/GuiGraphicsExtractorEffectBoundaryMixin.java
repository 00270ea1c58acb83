/*
 * Makes GuiGraphicsExtractor implement GuiEffectBoundaryBridge, so GUI code can insert boundaries
 * into the shared GuiRenderState strata. Effect boundaries start a stratum and have the
 * render-state mixin record it. Layer boundaries add a marker element between two stratum changes.
 */
package com.lannonia.mixin;

import com.lannonia.api.gui.internal.GuiEffectBoundaryBridge;
import com.lannonia.api.gui.internal.GuiLayerBoundary;
import com.lannonia.api.gui.internal.GuiLayerBoundaryRenderState;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.state.gui.GuiRenderState;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

@Mixin(GuiGraphicsExtractor.class)
abstract class GuiGraphicsExtractorEffectBoundaryMixin implements GuiEffectBoundaryBridge {
   @Shadow
   @Final
   private GuiRenderState guiRenderState;

   @Override
   public boolean renderlib$markEffectBoundary() {
      // The new stratum must exist before the mark, since the recorded index is that of the last
      // stratum; the result is false when a mark was already set.
      this.guiRenderState.nextStratum();
      return ((GuiEffectBoundaryBridge.RenderState)this.guiRenderState).renderlib$markCurrentStratumAfterEffect();
   }

   @Override
   public void renderlib$markLayerBoundary(GuiLayerBoundary boundary) {
      // Calling nextStratum on both sides keeps the marker out of the strata holding the elements
      // before and after it.
      this.guiRenderState.nextStratum();
      this.guiRenderState.addGuiElement(new GuiLayerBoundaryRenderState(boundary));
      this.guiRenderState.nextStratum();
   }
}
