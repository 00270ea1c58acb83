/*
 * Gives library code the GUI graphics extractor's render state and lets it split that state with
 * boundaries. An effect boundary opens a new stratum and marks it through the RenderState cast. A
 * layer boundary puts a single boundary element between two new strata, so it has a stratum to
 * itself.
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
    public GuiRenderState renderlib$renderState() {
        return guiRenderState;
    }

    @Override
    public boolean renderlib$markEffectBoundary() {
        guiRenderState.nextStratum();
        // The mark must follow nextStratum so that it lands on the stratum just opened, not on the
        // one holding earlier elements.
        return ((RenderState) guiRenderState).renderlib$markCurrentStratumAfterEffect();
    }

    @Override
    public void renderlib$markLayerBoundary(GuiLayerBoundary boundary) {
        guiRenderState.nextStratum();
        // Surrounding the element with two nextStratum calls means no element added before or
        // after the boundary shares its stratum.
        guiRenderState.addGuiElement(new GuiLayerBoundaryRenderState(boundary));
        guiRenderState.nextStratum();
    }
}
