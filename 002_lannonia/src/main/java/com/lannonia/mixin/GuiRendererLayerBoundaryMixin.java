/*
 * Splits the renderer's draw ranges at layer boundary markers. The HEAD hook on executeDrawRange
 * builds a GuiDrawRangePlan, treating any draw whose pipeline is the boundary pipeline as a
 * marker. With no markers, vanilla runs the range unchanged. Otherwise vanilla is cancelled, each
 * planned sub-range is executed through GuiRendererInvoker, and
 * GuiEffectBackend.renderLayerBoundary runs after every step flagged boundaryAfter. A flag on the
 * instance keeps those re-entrant calls from being planned again.
 */
package com.lannonia.mixin;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.lannonia.api.gui.GuiEffectBackend;
import com.lannonia.api.gui.internal.GuiDrawRangePlan;
import com.lannonia.api.gui.internal.GuiLayerBoundaryRenderState;

import java.util.List;
import java.util.function.Supplier;

import net.minecraft.client.gui.render.GuiRenderer;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(GuiRenderer.class)
abstract class GuiRendererLayerBoundaryMixin {
    /**
     * The plan's indices are looked up in this list to read each draw's pipeline.
     */
    @Shadow
    @Final
    private List<?> draws;

    /**
     * True only while executeSegment is inside its own call to executeDrawRange.
     */
    @Unique
    private boolean renderlib$executingVanillaSegment;

    @Inject(method = "executeDrawRange", at = @At("HEAD"), cancellable = true)
    private void renderlib$executeLayerRanges(
            Supplier<String> debugGroupNameProvider,
            RenderTarget mainRenderTarget,
            GpuBufferSlice fogBuffer,
            GpuBufferSlice dynamicTransforms,
            GpuBuffer indexBuffer,
            VertexFormat.IndexType indexType,
            int startIndex,
            int endIndex,
            CallbackInfo callbackInfo
    ) {
        // Re-entrant calls from executeSegment fall through to vanilla here; without this check,
        // every sub-range would be planned again and split recursively.
        if (renderlib$executingVanillaSegment) {
            return;
        }
        var plan = GuiDrawRangePlan.create(
                startIndex,
                endIndex,
                index -> draw(index).renderlib$pipeline() == GuiLayerBoundaryRenderState.boundaryPipeline()
        );
        if (!plan.hasBoundaries()) {
            return;
        }
        // Cancelling first stops vanilla from also drawing the whole range after the steps have
        // drawn it piece by piece.
        callbackInfo.cancel();
        for (GuiDrawRangePlan.Step step : plan.steps()) {
            executeSegment(
                    debugGroupNameProvider,
                    mainRenderTarget,
                    fogBuffer,
                    dynamicTransforms,
                    indexBuffer,
                    indexType,
                    step.start(),
                    step.end()
            );
            if (step.boundaryAfter()) {
                // This runs after the segment's draws have been executed, so the boundary falls
                // between the draws before and after the marker.
                GuiEffectBackend.renderLayerBoundary();
            }
        }
    }

    private void executeSegment(
            Supplier<String> debugGroupNameProvider,
            RenderTarget mainRenderTarget,
            GpuBufferSlice fogBuffer,
            GpuBufferSlice dynamicTransforms,
            GpuBuffer indexBuffer,
            VertexFormat.IndexType indexType,
            int startIndex,
            int endIndex
    ) {
        // Steps whose start is not below their end draw nothing, so the vanilla call is skipped
        // for them.
        if (startIndex >= endIndex) {
            return;
        }
        renderlib$executingVanillaSegment = true;
        try {
            ((GuiRendererInvoker) this).renderlib$executeDrawRange(
                    debugGroupNameProvider,
                    mainRenderTarget,
                    fogBuffer,
                    dynamicTransforms,
                    indexBuffer,
                    indexType,
                    startIndex,
                    endIndex
            );
        } finally {
            // Resetting the flag in finally means a throwing draw does not leave later
            // executeDrawRange calls stuck on the vanilla path.
            renderlib$executingVanillaSegment = false;
        }
    }

    private GuiRendererDrawAccessor draw(int index) {
        // List elements are untyped here; the cast works because the accessor is applied to
        // GuiRenderer$Draw.
        return (GuiRendererDrawAccessor) draws.get(index);
    }
}
