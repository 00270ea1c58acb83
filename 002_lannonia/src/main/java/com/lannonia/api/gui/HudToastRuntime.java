/*
 * Owns a stack root sized to the 1920x1080 design space that shows toasts, and drives it each
 * frame. Every render call rescales to the current GUI size, moves toast animations forward using
 * seconds since construction, lays out the root over the design area, submits compiled effects
 * when graphics are present, and draws. tick() moves the component tree forward, and show() and
 * clear() go to the toast controller.
 */
package com.lannonia.api.gui;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.gui.GuiGraphicsExtractor;

public final class HudToastRuntime {
    private final ContainerComponent root = new ContainerComponent()
            .id("hud-toast-root")
            .layout(ContainerLayout.STACK)
            .size(1920.0F, 1080.0F);
    private final HudScreenSpace screenSpace = new HudScreenSpace();
    private final GuiOverlayController overlays = new GuiOverlayController(new ContainerComponent());
    private final GuiToastController toasts = new GuiToastController(root);
    private final long startNanoTime = System.nanoTime();

    public ToastHandle show(ToastComponent toast) {
        return toasts.show(toast);
    }

    public void clear() {
        toasts.clear();
    }

    public void tick() {
        root.tickTree();
    }

    /**
     * The order matters: the screen space is updated first because the toast update and layout
     * read its design size, and layout runs before the tree is drawn.
     */
    public void render(GuiGraphicsExtractor graphics, int guiWidth, int guiHeight, DeltaTracker deltaTracker) {
        screenSpace.update(guiWidth, guiHeight);
        double timeSeconds = animationTimeSeconds();
        toasts.update(timeSeconds, screenSpace.designWidth(), screenSpace.designHeight());
        GuiRenderContext context = new GuiRenderContext(graphics, screenSpace, timeSeconds, overlays, 0.0F, 0.0F);
        root.prepareFrameTree(timeSeconds);
        root.layoutAbsolute(context, new GuiBox(0.0F, 0.0F, screenSpace.designWidth(), screenSpace.designHeight()));
        // With null graphics the layout and renderTree calls still run; only the effect submission
        // is skipped.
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

    private double animationTimeSeconds() {
        return GuiAnimationTime.elapsedSeconds(startNanoTime);
    }
}
