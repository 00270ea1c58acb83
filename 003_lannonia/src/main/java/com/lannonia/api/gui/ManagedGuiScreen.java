/*
 * Hosts one GuiView inside a Minecraft screen and routes ticks, rendering and input through a
 * GuiRuntime built for that view. Input goes to the runtime first and reaches the vanilla handlers
 * only when the runtime does not consume it. Init takes a GUI scale from a shared
 * ManagedGuiScaleController, and removal gives it back, so the acquire and release calls bracket
 * the screen's lifetime. Init, each frame and each resize push the current GUI, framebuffer and
 * window sizes and the scale into the runtime, and build the view once it has an environment. A
 * close request asks the view first and goes back to the parent screen only if the view agrees.
 */
package com.lannonia.api.gui;

import com.mojang.blaze3d.platform.Window;

import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/**
 * Minecraft screen adapter for one managed internal GUI view.
 *
 * <p>Keyboard and mouse events are offered to the GUI runtime first and only fall back to
 * Minecraft's default screen handling when the runtime does not consume them.</p>
 */
public final class ManagedGuiScreen extends Screen {

    /**
     * Static, so every ManagedGuiScreen acquires and releases through this one controller.
     */
    private static final ManagedGuiScaleController GUI_SCALE_CONTROLLER = new ManagedGuiScaleController();

    private final GuiView view;
    private final Screen parentScreen;
    private final GuiRuntime runtime;

    /**
     * Set the first time requestClose switches screens, so later close requests do not call
     * setScreen again.
     */
    private boolean closing;
    /**
     * True between acquire and release, so a repeated init call does not acquire twice and removal
     * releases only what was acquired.
     */
    private boolean guiScaleOverrideActive;

    public ManagedGuiScreen(GuiView view, Screen parentScreen) {
        this(view, parentScreen, Minecraft.getInstance());
    }

    /**
     * The client may be null. The font is then null, and requestClose, the scale override and the
     * subtitle drawing all do nothing. The title is the view's simple class name.
     */
    ManagedGuiScreen(GuiView view, Screen parentScreen, Minecraft client) {
        super(client, client == null ? null : client.font,
                Component.literal(view.getClass().getSimpleName()));
        this.view = view;
        this.parentScreen = parentScreen;
        this.runtime = new GuiRuntime(view);
    }

    public boolean isFor(GuiView candidate) {
        return view == candidate;
    }

    public Optional<GuiEnvironment> environment() {
        return view.environment();
    }

    /**
     * Returns the view's answer without switching screens, so the caller decides what happens
     * next.
     */
    public boolean requestReplacement() {
        return view.requestClose();
    }

    public void requestClose() {
        if (minecraft == null || closing) {
            return;
        }

        closing = true;
        minecraft.setScreen(parentScreen);
    }

    @Override
    protected void init() {
        // Takes the scale override before the first viewport sync.
        applyLowestGuiScale();
        synchronizeViewport();
    }

    @Override
    public void tick() {
        super.tick();
        view.tick();
        runtime.tick();
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY,
            float partialTick) {
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        // Syncs on every frame, so the runtime has the current sizes before it renders.
        synchronizeViewport();
        runtime.render(graphics, mouseX, mouseY);
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY,
            float partialTick) {
        // Do not draw Minecraft's panorama or menu background; only deferred subtitles are drawn.

        if (minecraft != null) {
            minecraft.gui.extractDeferredSubtitles();
        }
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // The short-circuit OR calls the vanilla handler only when the runtime returns false. The
        // input methods below follow the same rule.
        return runtime.mouseClicked(event, doubleClick) || super.mouseClicked(event, doubleClick);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        return runtime.mouseReleased(event) || super.mouseReleased(event);
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY) {
        return runtime.mouseDragged(event, dragX, dragY)
                || super.mouseDragged(event, dragX, dragY);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double horizontalAmount,
            double verticalAmount) {
        return runtime.mouseScrolled(mouseX, mouseY, horizontalAmount, verticalAmount)
                || super.mouseScrolled(mouseX, mouseY, horizontalAmount, verticalAmount);
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        return runtime.keyPressed(event) || super.keyPressed(event);
    }

    @Override
    public boolean charTyped(CharacterEvent event) {
        return runtime.charTyped(event) || super.charTyped(event);
    }

    @Override
    public void onClose() {
        // The view can veto closing; only a true answer leads on to requestClose.
        if (view.requestClose()) {
            requestClose();
        }
    }

    @Override
    public void removed() {
        // Gives back the scale override first, then clears runtime focus, then tells the view it
        // is closed.
        releaseGuiScaleOverride();
        runtime.clearFocus();
        view.onClose();
    }

    @Override
    public void resize(int width, int height) {
        super.resize(width, height);
        synchronizeViewport();
    }

    @Override
    public boolean isPauseScreen() {
        // Returning false keeps the game running while this screen is open.
        return false;
    }

    private void synchronizeViewport() {
        if (minecraft == null || minecraft.getWindow() == null) {
            // Without a client or window, only the GUI width and height reach the runtime.
            runtime.resize(width, height);
            return;
        }

        Window window = minecraft.getWindow();
        synchronizeViewport(
                width,
                height,
                window.getWidth(),
                window.getHeight(),
                window.getScreenWidth(),
                window.getScreenHeight(),
                window.getGuiScale());
    }

    /**
     * ensureBuilt is called on every sync while the view has an environment, and never before it
     * has one.
     */
    void synchronizeViewport(int guiWidth, int guiHeight, int framebufferWidth,
            int framebufferHeight, int windowWidth, int windowHeight, double guiScale) {
        runtime.resize(guiWidth, guiHeight, framebufferWidth, framebufferHeight,
                windowWidth, windowHeight, guiScale);
        if (view.environment().isPresent()) {
            view.ensureBuilt();
        }
    }

    private void applyLowestGuiScale() {
        if (minecraft == null || guiScaleOverrideActive) {
            return;
        }

        int currentGuiScale = minecraft.options.guiScale().get();
        // The controller gets the current scale and returns the scale to apply; a null result
        // leaves the option unchanged.
        Integer forcedGuiScale = GUI_SCALE_CONTROLLER.acquire(currentGuiScale);
        guiScaleOverrideActive = true;
        applyGuiScale(forcedGuiScale);
    }

    private void releaseGuiScaleOverride() {
        if (minecraft == null || !guiScaleOverrideActive) {
            return;
        }

        int currentGuiScale = minecraft.options.guiScale().get();
        // release returns the scale to restore, with null again meaning no change. The flag is
        // cleared only after that value is applied.
        Integer restoredGuiScale = GUI_SCALE_CONTROLLER.release(currentGuiScale);
        applyGuiScale(restoredGuiScale);
        guiScaleOverrideActive = false;
    }

    private void applyGuiScale(Integer guiScale) {
        if (minecraft != null && guiScale != null) {
            minecraft.options.guiScale().set(guiScale);
        }
    }
}
