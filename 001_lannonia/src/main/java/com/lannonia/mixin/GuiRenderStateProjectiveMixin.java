/*
 * Routes every GUI element and glyph added to GuiRenderState through
 * GuiProjectiveRenderState.wrap, replacing the argument before the vanilla method body sees it.
 */
package com.lannonia.mixin;

import com.lannonia.api.gui.GuiProjectiveRenderState;

import net.minecraft.client.renderer.state.gui.GuiElementRenderState;
import net.minecraft.client.renderer.state.gui.GuiRenderState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

@Mixin(GuiRenderState.class)
abstract class GuiRenderStateProjectiveMixin {
   /**
    * This also wraps the layer marker added by GuiGraphicsExtractorEffectBoundaryMixin, since that
    * marker goes through addGuiElement.
    */
   @ModifyVariable(method = "addGuiElement", at = @At("HEAD"), argsOnly = true)
   private GuiElementRenderState renderlib$projectGuiElement(GuiElementRenderState state) {
      return GuiProjectiveRenderState.wrap(state);
   }

   @ModifyVariable(method = "addGlyphToCurrentLayer", at = @At("HEAD"), argsOnly = true)
   private GuiElementRenderState renderlib$projectGuiGlyph(GuiElementRenderState state) {
      return GuiProjectiveRenderState.wrap(state);
   }
}
