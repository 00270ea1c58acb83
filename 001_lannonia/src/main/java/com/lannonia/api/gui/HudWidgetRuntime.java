/*
 * Drives one HUD widget per frame. tick advances the widget and then its component tree. render
 * builds the widget if needed, maps the GUI size to design space and lets the widget update, then
 * lays its root over the full design area and draws it. The root's animation tree is reset once at
 * construction, and animation time counts from that moment.
 */
package com.lannonia.api.gui;

import com.lannonia.api.HudWidget;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.gui.GuiGraphicsExtractor;

public final class HudWidgetRuntime {
    private final HudWidget widget;
    private final HudScreenSpace screenSpace = new HudScreenSpace();
    private final long startNanoTime = System.nanoTime();
    private final GuiOverlayController overlays = new GuiOverlayController(new ContainerComponent());

    public HudWidgetRuntime(HudWidget widget) {
        this.widget = widget;
        widget.root().resetAnimationTree();
    }

    public void tick() {
        widget.tick();
        widget.root().tickTree();
    }

    public void render(GuiGraphicsExtractor graphics, DeltaTracker deltaTracker) {
        // This form does nothing without graphics, because it reads the GUI size from them. The
        // four-argument form still lays out and renders with null graphics and only skips effect
        // submission.
        if (graphics == null) {
            return;
        }
        render(graphics, graphics.guiWidth(), graphics.guiHeight(), deltaTracker);
    }

    public void render(GuiGraphicsExtractor graphics,
                       int guiWidth,
                       int guiHeight,
                       DeltaTracker deltaTracker) {
        // Ensures the widget is built before its root is resized, laid out and drawn.
        widget.ensureBuilt();
        screenSpace.update(guiWidth, guiHeight);
        widget.beforeRender(deltaTracker);
        double timeSeconds = animationTimeSeconds();
        GuiRenderContext context = new GuiRenderContext(
                graphics,
                screenSpace,
                timeSeconds,
                overlays,
                0.0f,
                0.0f);
        widget.root().prepareFrameTree(timeSeconds);
        layoutRoot(context);
        if (graphics != null) {
            GuiEffectBackend.submit(GuiCompositor.compile(screenSpace, widget.root()));
        }
        widget.root().renderTree(context);
    }

    public float designWidth() {
        return screenSpace.designWidth();
    }

    public float designHeight() {
        return screenSpace.designHeight();
    }

    private void layoutRoot(GuiRenderContext context) {
        widget.root().size(screenSpace.designWidth(), screenSpace.designHeight());
        widget.root().position(0.0f, 0.0f);
        widget.root().layoutAbsolute(
                context,
                new GuiBox(0.0f, 0.0f, screenSpace.designWidth(), screenSpace.designHeight()));
    }

    private double animationTimeSeconds() {
        return (System.nanoTime() - startNanoTime) / 1_000_000_000.0d;
    }
}
