/*
 * Reads the fields of GuiRenderer's nested Draw class by name, so GuiRendererLayerBoundaryMixin
 * can replay each recorded draw inside render passes it opens itself.
 */
package com.lannonia.mixin;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.gui.render.TextureSetup;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(targets = "net.minecraft.client.gui.render.GuiRenderer$Draw")
interface GuiRendererDrawAccessor {
   @Accessor("vertexBuffer")
   GpuBuffer renderlib$vertexBuffer();

   @Accessor("baseVertex")
   int renderlib$baseVertex();

   @Accessor("mode")
   VertexFormat.Mode renderlib$mode();

   @Accessor("indexCount")
   int renderlib$indexCount();

   /**
    * Compared by identity against GuiLayerBoundaryRenderState.boundaryPipeline() to find where a
    * draw range splits.
    */
   @Accessor("pipeline")
   RenderPipeline renderlib$pipeline();

   @Accessor("textureSetup")
   TextureSetup renderlib$textureSetup();

   /**
    * A null value is treated by the replay as drawing without a scissor.
    */
   @Accessor("scissorArea")
   ScreenRectangle renderlib$scissorArea();
}
