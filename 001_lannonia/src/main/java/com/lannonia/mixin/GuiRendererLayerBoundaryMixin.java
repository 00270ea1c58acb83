/*
 * Splits GuiRenderer's draw ranges at layer-marker draws so GuiEffectBackend can run work between
 * the parts. A range without a marker draw is left to the vanilla method. Otherwise the vanilla
 * call is cancelled, and each part between markers is replayed in its own render pass through
 * GuiRendererDrawAccessor. GuiEffectBackend.renderLayerBoundary runs between consecutive parts,
 * and the marker draws themselves are never drawn.
 */
package com.lannonia.mixin;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.systems.RenderPass;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.lannonia.api.gui.GuiEffectBackend;
import com.lannonia.api.gui.internal.GuiLayerBoundaryRenderState;

import java.util.List;
import java.util.OptionalDouble;
import java.util.OptionalInt;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.gui.render.GuiRenderer;
import net.minecraft.client.gui.render.TextureSetup;
import net.minecraft.client.renderer.state.WindowRenderState;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(GuiRenderer.class)
abstract class GuiRendererLayerBoundaryMixin {
   @Shadow
   @Final
   private List<?> draws;

   /**
    * Covers draws from startIndex inclusive to endIndex exclusive. The same index buffer, fog and
    * transform uniforms are reused for every part, so each replayed pass sees the inputs the
    * vanilla pass would have used.
    */
   @Inject(method = "executeDrawRange", at = @At("HEAD"), cancellable = true)
   private void renderlib$executeLayerRanges(
      Supplier<String> label,
      RenderTarget mainRenderTarget,
      GpuBufferSlice fogBuffer,
      GpuBufferSlice dynamicTransforms,
      GpuBuffer indexBuffer,
      VertexFormat.IndexType indexType,
      int startIndex,
      int endIndex,
      CallbackInfo callback
   ) {
      // A first scan checks for any marker before cancelling, so ranges without one keep the
      // vanilla path untouched.
      boolean containsBoundary = false;

      for (int index = startIndex; index < endIndex; ++index) {
         if (draw(index).renderlib$pipeline() == GuiLayerBoundaryRenderState.boundaryPipeline()) {
            containsBoundary = true;
            break;
         }
      }
      if (!containsBoundary) {
         return;
      }

      // From here on, every draw in the range must be issued by this method, because the vanilla
      // body will not run.
      callback.cancel();
      int segmentStart = startIndex;
      // Example: range 0 to 5 with a marker at 2 draws 0 and 1, calls renderLayerBoundary, then
      // draws 3 and 4; the marker draw 2 is skipped.
      for (int index = startIndex; index < endIndex; ++index) {
         if (draw(index).renderlib$pipeline() == GuiLayerBoundaryRenderState.boundaryPipeline()) {
            this.executeSegment(label, mainRenderTarget, fogBuffer, dynamicTransforms, indexBuffer, indexType, segmentStart, index);
            GuiEffectBackend.renderLayerBoundary();
            // Moving the start past the marker drops the marker draw from the next part.
            segmentStart = index + 1;
         }
      }
      // Draws after the last marker, or nothing when the marker is the final draw.
      this.executeSegment(label, mainRenderTarget, fogBuffer, dynamicTransforms, indexBuffer, indexType, segmentStart, endIndex);
   }

   /**
    * Opens one render pass over draws from start inclusive to end exclusive and closes it when the
    * try block ends, before the next boundary work runs.
    */
   private void executeSegment(
      Supplier<String> label,
      RenderTarget target,
      GpuBufferSlice fog,
      GpuBufferSlice transforms,
      GpuBuffer indexBuffer,
      VertexFormat.IndexType indexType,
      int start,
      int end
   ) {
      // Empty parts come from a marker at the range start or two adjacent markers; they open no
      // pass.
      if (start >= end) {
         return;
      }

      // Empty optionals leave the color and depth contents unchanged, and depth is attached only
      // when the target uses it.
      try (RenderPass pass = RenderSystem.getDevice().createCommandEncoder().createRenderPass(
         label,
         target.getColorTextureView(),
         OptionalInt.empty(),
         target.useDepth ? target.getDepthTextureView() : null,
         OptionalDouble.empty()
      )) {
         // Default uniforms, fog and transforms are bound for each new pass, because they are set
         // per pass, not per draw.
         RenderSystem.bindDefaultUniforms(pass);
         pass.setUniform("Fog", fog);
         pass.setUniform("DynamicTransforms", transforms);
         for (int index = start; index < end; ++index) {
            executeDraw(draw(index), pass, indexBuffer, indexType);
         }
      }
   }

   /**
    * Issues one recorded draw: pipeline, vertex buffer, scissor, up to three textures, then an
    * indexed draw from the draw's base vertex.
    */
   private static void executeDraw(GuiRendererDrawAccessor draw, RenderPass pass, GpuBuffer indexBuffer, VertexFormat.IndexType indexType) {
      pass.setPipeline(draw.renderlib$pipeline());
      pass.setVertexBuffer(0, draw.renderlib$vertexBuffer());
      ScreenRectangle scissor = draw.renderlib$scissorArea();
      // A null scissor area turns scissoring off, so a scissor left by the previous draw in this
      // pass does not carry over.
      if (scissor == null) {
         pass.disableScissor();
      } else {
         // The scissor area is in GUI units with y measured from the top, and it is scaled to
         // pixels with y flipped. Example: scale 2, window height 480, area with left 5, bottom
         // 50, width 30 and height 40 gives x 10, y 380, width 60, height 80.
         WindowRenderState window = Minecraft.getInstance().gameRenderer.getGameRenderState().windowRenderState;
         int scale = window.guiScale;
         pass.enableScissor(
            scissor.left() * scale,
            window.height - scissor.bottom() * scale,
            Math.max(0, scissor.width() * scale),
            Math.max(0, scissor.height() * scale)
         );
      }

      // Only the non-null texture slots are bound, each under its fixed sampler name.
      TextureSetup textures = draw.renderlib$textureSetup();
      if (textures.texure0() != null) {
         pass.bindTexture("Sampler0", textures.texure0(), textures.sampler0());
      }
      if (textures.texure1() != null) {
         pass.bindTexture("Sampler1", textures.texure1(), textures.sampler1());
      }
      if (textures.texure2() != null) {
         pass.bindTexture("Sampler2", textures.texure2(), textures.sampler2());
      }
      pass.setIndexBuffer(indexBuffer, indexType);
      // Each draw starts at index 0 of the shared index buffer, with its vertex offset given by
      // the base vertex, and draws a single instance.
      pass.drawIndexed(draw.renderlib$baseVertex(), 0, draw.renderlib$indexCount(), 1);
   }

   /**
    * Casts a raw entry of the shadowed draws list to the accessor interface that the Draw mixin
    * adds.
    */
   private GuiRendererDrawAccessor draw(int index) {
      return (GuiRendererDrawAccessor)this.draws.get(index);
   }
}
