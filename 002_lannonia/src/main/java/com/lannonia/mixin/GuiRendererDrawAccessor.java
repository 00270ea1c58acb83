/*
 * Exposes the pipeline field of the renderer's nested Draw type, which is read when scanning draws
 * for boundary markers.
 */
package com.lannonia.mixin;

import com.mojang.blaze3d.pipeline.RenderPipeline;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(targets = "net.minecraft.client.gui.render.GuiRenderer$Draw")
interface GuiRendererDrawAccessor {
    @Accessor("pipeline")
    RenderPipeline renderlib$pipeline();
}
