/*
 * Hosts toast notifications on a HUD layer. show and clear go to a toast controller that owns the
 * 1920x1080 root, and tick advances the tree. render refreshes the screen-space mapping, updates
 * the toasts with the design size, lays the root over the whole design area and draws it.
 */
package com.lannonia.api.gui;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.gui.GuiGraphicsExtractor;

public final class HudToastRuntime {
    private final ContainerComponent root = new ContainerComponent()
            .id("hud-toast-root")
            .layout(ContainerLayout.STACK)
            .size(1920.0f, 1080.0f);
    private final HudScreenSpace screenSpace = new HudScreenSpace();
    private final GuiOverlayController overlays = new GuiOverlayController(new ContainerComponent());
    private final GuiToastController toasts = new GuiToastController(root);
    /**
     * Clock origin: the times passed to the toasts are seconds since this runtime was created.
     */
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

    public void render(GuiGraphicsExtractor graphics,
                       int guiWidth,
                       int guiHeight,
                       DeltaTracker deltaTracker) {
        screenSpace.update(guiWidth, guiHeight);
        double timeSeconds = animationTimeSeconds();
        toasts.update(timeSeconds, screenSpace.designWidth(), screenSpace.designHeight());
        GuiRenderContext context = new GuiRenderContext(
                graphics,
                screenSpace,
                timeSeconds,
                overlays,
                0.0f,
                0.0f);
        root.prepareFrameTree(timeSeconds);
        root.layoutAbsolute(context, new GuiBox(0.0f, 0.0f, screenSpace.designWidth(), screenSpace.designHeight()));
        // Effects are compiled and submitted only when there is a graphics target; layout and
        // renderTree still run either way.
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
        return (System.nanoTime() - startNanoTime) / 1_000_000_000.0d;
    }
}
