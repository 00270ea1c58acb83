/*
 * Forwards Screen lifecycle, rendering and key events to ScreenInjectionRuntime, passing the
 * screen itself. Init and resize hooks run after the vanilla body, the tick hook runs before it,
 * and the removal hook runs after it. Render extraction can be fully replaced at its start or
 * overlaid at its end, and the runtime can also consume key presses.
 */
package com.lannonia.mixin;

import com.lannonia.api.gui.ScreenInjectionRuntime;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Screen.class)
abstract class ScreenMixin {
    @Inject(method = "init", at = @At("TAIL"))
    private void renderlib$onInit(CallbackInfo ci) {
        ScreenInjectionRuntime.onScreenInit((Screen)(Object)this);
    }

    @Inject(method = "tick", at = @At("HEAD"))
    private void renderlib$onTick(CallbackInfo ci) {
        ScreenInjectionRuntime.onScreenTick((Screen)(Object)this);
    }

    @Inject(method = "resize", at = @At("TAIL"))
    private void renderlib$onResize(int width, int height, CallbackInfo ci) {
        ScreenInjectionRuntime.onScreenResize((Screen)(Object)this);
    }

    @Inject(method = "removed", at = @At("TAIL"))
    private void renderlib$onRemoved(CallbackInfo ci) {
        ScreenInjectionRuntime.onScreenRemoved((Screen)(Object)this);
    }

    /**
     * When the runtime reports that it drew a replacement, the vanilla extraction is cancelled.
     * Cancelling at HEAD also means the RETURN overlay hook below does not run for that frame.
     */
    @Inject(method = "extractRenderStateWithTooltipAndSubtitles", at = @At("HEAD"), cancellable = true)
    private void renderlib$renderReplacement(
        GuiGraphicsExtractor context,
        int mouseX,
        int mouseY,
        float deltaTicks,
        CallbackInfo ci
    ) {
        if (ScreenInjectionRuntime.renderReplacement((Screen)(Object)this, context, mouseX, mouseY)) {
            ci.cancel();
        }
    }

    /**
     * Runs after the vanilla extraction, so the overlay is extracted on top of the screen's own
     * content and tooltips.
     */
    @Inject(method = "extractRenderStateWithTooltipAndSubtitles", at = @At("RETURN"))
    private void renderlib$renderOverlay(
        GuiGraphicsExtractor context,
        int mouseX,
        int mouseY,
        float deltaTicks,
        CallbackInfo ci
    ) {
        ScreenInjectionRuntime.renderOverlay((Screen)(Object)this, context, mouseX, mouseY);
    }

    /**
     * Returning true marks the key as handled and skips the screen's own key handling; otherwise
     * the vanilla method runs as usual.
     */
    @Inject(method = "keyPressed", at = @At("HEAD"), cancellable = true)
    private void renderlib$keyPressed(
        KeyEvent event,
        CallbackInfoReturnable<Boolean> cir
    ) {
        if (ScreenInjectionRuntime.keyPressed((Screen)(Object)this, event)) {
            cir.setReturnValue(true);
        }
    }
}
