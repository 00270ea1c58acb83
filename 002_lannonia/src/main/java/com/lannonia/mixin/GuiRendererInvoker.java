/*
 * Lets mixin code call the renderer's executeDrawRange directly with unchanged arguments, so a
 * range of draws can be run in pieces.
 */
package com.lannonia.mixin;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.function.Supplier;

import net.minecraft.client.gui.render.GuiRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(GuiRenderer.class)
interface GuiRendererInvoker {
    /**
     * GuiRendererLayerBoundaryMixin's HEAD injection also intercepts calls made through this
     * invoker, so that mixin guards them with a flag.
     */
    @Invoker("executeDrawRange")
    void renderlib$executeDrawRange(
            Supplier<String> debugGroupNameProvider,
            RenderTarget mainRenderTarget,
            GpuBufferSlice fogBuffer,
            GpuBufferSlice dynamicTransforms,
            GpuBuffer indexBuffer,
            VertexFormat.IndexType indexType,
            int startIndex,
            int endIndex
    );
}
