/*
 * Routes a screen's lifecycle, render and input calls through ScreenInjectionRuntime. The init,
 * resize and removed hooks notify the runtime only after the vanilla method has finished.
 * Rendering has two hooks: one at the head, where a replacement may cancel the vanilla body, and
 * one at the return, where an overlay is added. Each input hook asks the runtime first. A true
 * answer becomes the method's result and vanilla handling is skipped, while false leaves vanilla
 * to run as usual.
 */
package com.lannonia.mixin;

import com.lannonia.api.gui.ScreenInjectionRuntime;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Screen.class)
abstract class ScreenMixin {
    @Inject(method = "init", at = @At("TAIL"))
    private void renderlib$onInit(CallbackInfo callbackInfo) {
        // The double cast is needed because the mixin class is not a Screen subtype at compile
        // time, although at runtime this is the Screen instance.
        ScreenInjectionRuntime.onScreenInit((Screen) (Object) this);
    }

    @Inject(method = "resize", at = @At("TAIL"))
    private void renderlib$onResize(int width, int height, CallbackInfo callbackInfo) {
        // At TAIL, the runtime sees the screen after vanilla has finished resizing it.
        ScreenInjectionRuntime.onScreenResize((Screen) (Object) this);
    }

    @Inject(method = "removed", at = @At("TAIL"))
    private void renderlib$onRemoved(CallbackInfo callbackInfo) {
        // This is called once the vanilla removal logic has completed for this screen.
        ScreenInjectionRuntime.onScreenRemoved((Screen) (Object) this);
    }

    @Inject(method = "extractRenderStateWithTooltipAndSubtitles", at = @At("HEAD"), cancellable = true)
    private void renderlib$renderReplacement(
            GuiGraphicsExtractor graphics,
            int mouseX,
            int mouseY,
            float partialTick,
            CallbackInfo callbackInfo
    ) {
        // A true result means the runtime has produced the frame itself, so cancelling skips
        // vanilla's extraction for this call.
        if (ScreenInjectionRuntime.renderReplacement((Screen) (Object) this, graphics, mouseX, mouseY)) {
            callbackInfo.cancel();
        }
    }

    @Inject(method = "extractRenderStateWithTooltipAndSubtitles", at = @At("RETURN"))
    private void renderlib$renderOverlay(
            GuiGraphicsExtractor graphics,
            int mouseX,
            int mouseY,
            float partialTick,
            CallbackInfo callbackInfo
    ) {
        // Running at RETURN puts overlay elements after the screen's own. When the head hook
        // cancels, the method exits before reaching its original return, so this overlay is not
        // added.
        ScreenInjectionRuntime.renderOverlay((Screen) (Object) this, graphics, mouseX, mouseY);
    }

    @Inject(method = "keyPressed", at = @At("HEAD"), cancellable = true)
    private void renderlib$keyPressed(KeyEvent event, CallbackInfoReturnable<Boolean> callbackInfo) {
        // setReturnValue on a cancellable callback ends the method at once with true, so the
        // caller sees the key as consumed and vanilla never handles it.
        if (ScreenInjectionRuntime.keyPressed((Screen) (Object) this, event)) {
            callbackInfo.setReturnValue(true);
        }
    }

    @Inject(method = "mouseClicked", at = @At("HEAD"), cancellable = true)
    private void renderlib$mouseClicked(
            MouseButtonEvent event,
            boolean doubleClick,
            CallbackInfoReturnable<Boolean> callbackInfo
    ) {
        // Uses the same rule as keyPressed, with doubleClick passed through so the runtime can
        // tell double clicks apart.
        if (ScreenInjectionRuntime.mouseClicked((Screen) (Object) this, event, doubleClick)) {
            callbackInfo.setReturnValue(true);
        }
    }

    @Inject(method = "mouseReleased", at = @At("HEAD"), cancellable = true)
    private void renderlib$mouseReleased(
            MouseButtonEvent event,
            CallbackInfoReturnable<Boolean> callbackInfo
    ) {
        // A release consumed by the runtime never reaches vanilla, which matters for widgets that
        // track press and release pairs.
        if (ScreenInjectionRuntime.mouseReleased((Screen) (Object) this, event)) {
            callbackInfo.setReturnValue(true);
        }
    }

    @Inject(method = "mouseDragged", at = @At("HEAD"), cancellable = true)
    private void renderlib$mouseDragged(
            MouseButtonEvent event,
            double dragX,
            double dragY,
            CallbackInfoReturnable<Boolean> callbackInfo
    ) {
        // The drag deltas are passed through unchanged; true from the runtime replaces vanilla's
        // result.
        if (ScreenInjectionRuntime.mouseDragged((Screen) (Object) this, event, dragX, dragY)) {
            callbackInfo.setReturnValue(true);
        }
    }

    @Inject(method = "mouseScrolled", at = @At("HEAD"), cancellable = true)
    private void renderlib$mouseScrolled(
            double mouseX,
            double mouseY,
            double horizontal,
            double vertical,
            CallbackInfoReturnable<Boolean> callbackInfo
    ) {
        // Both scroll axes and the pointer position go to the runtime, so it can choose the target
        // before vanilla scrolls anything.
        if (ScreenInjectionRuntime.mouseScrolled((Screen) (Object) this, mouseX, mouseY, horizontal, vertical)) {
            callbackInfo.setReturnValue(true);
        }
    }

    @Inject(method = "charTyped", at = @At("HEAD"), cancellable = true)
    private void renderlib$charTyped(
            CharacterEvent event,
            CallbackInfoReturnable<Boolean> callbackInfo
    ) {
        // Typed characters follow the same rule: true means consumed and vanilla is skipped, while
        // false lets the screen handle the character.
        if (ScreenInjectionRuntime.charTyped((Screen) (Object) this, event)) {
            callbackInfo.setReturnValue(true);
        }
    }
}
