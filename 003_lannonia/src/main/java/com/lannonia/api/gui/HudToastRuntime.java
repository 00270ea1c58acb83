/*
 * Renders toasts on the HUD outside any screen. It owns a stack root sized 1920×1080 that
 * GuiToastController fills, plus a separate overlay controller on a detached container. The
 * animation clock starts at construction. tick() and render() return at once while no toast is
 * managed. render() sizes the screen space, advances the toast controller, and checks the count
 * again, because the update can retire every toast. It then prepares, lays out and renders the
 * tree at the design size.
 */
package com.lannonia.api.gui;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.gui.GuiGraphicsExtractor;

/**
 * HUD-only toast manager.
 */
public final class HudToastRuntime {
    private final ContainerComponent root;
    private final HudScreenSpace screenSpace;
    private final GuiOverlayController overlays;
    private final GuiToastController toasts;
    private final long startNanoTime;

    public HudToastRuntime() {
        // The casts are needed because id() and layout() return a type that is not typed as
        // ContainerComponent.
        root = (ContainerComponent) ((ContainerComponent) new ContainerComponent()
                .id("hud-toast-root"))
                .layout(ContainerLayout.STACK)
                .size(1920.0F, 1080.0F);
        screenSpace = new HudScreenSpace();
        overlays = new GuiOverlayController(new ContainerComponent());
        toasts = new GuiToastController(root);
        startNanoTime = System.nanoTime();
    }

    public ToastHandle show(ToastComponent toast) {
        return toasts.show(toast);
    }

    public void clear() {
        toasts.clear();
    }

    public void tick() {
        if (toasts.managedToastCount() == 0) {
            return;
        }
        root.tickTree();
    }

    public void render(GuiGraphicsExtractor graphics, int guiWidth, int guiHeight, DeltaTracker deltaTracker) {
        if (toasts.managedToastCount() == 0) {
            return;
        }
        // The screen space must be updated before its design size feeds the toast update and the
        // root layout.
        screenSpace.update(guiWidth, guiHeight);
        double timeSeconds = animationTimeSeconds();
        toasts.update(timeSeconds, screenSpace.designWidth(), screenSpace.designHeight());
        if (toasts.managedToastCount() == 0) {
            return;
        }
        GuiRenderContext context = new GuiRenderContext(graphics, screenSpace, timeSeconds, overlays, 0.0F, 0.0F);
        root.prepareFrameTree(timeSeconds);
        root.layoutAbsolute(context, new GuiBox(0.0F, 0.0F, screenSpace.designWidth(), screenSpace.designHeight()));
        // The compositor program is submitted only with a real graphics target, but the tree still
        // renders when graphics is null.
        if (graphics != null) {
            GuiEffectBackend.submit(GuiCompositor.compile(screenSpace, root));
        }
        root.renderTree(context);
    }

    public int managedToastCount() {
        return toasts.managedToastCount();
    }

    public int visibleToastCount() {
        return toasts.visibleToastCount();
    }

    /**
     * Seconds since this runtime was created, used as the shared timeline for toast animation and
     * frame preparation.
     */
    private double animationTimeSeconds() {
        return GuiAnimationTime.elapsedSeconds(startNanoTime);
    }
}
