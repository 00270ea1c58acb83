/*
 * Hosts a GuiView in a Minecraft screen and drives a GuiRuntime that it resizes, ticks, renders
 * and feeds input to. While open, it forces the GUI scale through a controller shared by every
 * instance, acquired in init and released in removed. Closing first asks the view through
 * requestClose and then returns to the parent screen; the view's onClose runs when Minecraft
 * removes the screen.
 */
package com.lannonia.api.gui;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/**
 * Minecraft screen host for a Render {@link GuiView}.
 */
public final class ManagedGuiScreen extends Screen {
    /**
     * Static, so nested or successive managed screens share one depth count and one saved scale.
     */
    private static final ManagedGuiScaleController GUI_SCALE_CONTROLLER = new ManagedGuiScaleController();

    private final GuiView view;
    private final Screen parentScreen;
    private final GuiRuntime runtime;
    /**
     * Set once the parent screen has been requested, so later close calls do not call setScreen
     * again.
     */
    private boolean closing;
    /**
     * Records whether this instance holds an acquire on the shared controller, so a second init
     * cannot acquire twice and removed releases only what was acquired.
     */
    private boolean guiScaleOverrideActive;

    /**
     * Hosts a view in a regular Minecraft screen.
     *
     * @param view hosted view state
     * @param parentScreen parent Minecraft screen
     */
    public ManagedGuiScreen(GuiView view, Screen parentScreen) {
        super(Component.literal(view.getClass().getSimpleName()));
        this.view = view;
        this.parentScreen = parentScreen;
        this.runtime = new GuiRuntime(view);
    }

    /**
     * Checks whether this screen hosts a specific view object.
     *
     * @param candidate view
     * @return true when this screen owns it
     */
    public boolean isFor(GuiView candidate) {
        return view == candidate;
    }

    /**
     * Asks the hosted view whether replacement may proceed.
     *
     * @return true when close/switch may proceed
     */
    public boolean requestReplacement() {
        // Only consults the view; unlike onClose it does not switch screens.
        return view.requestClose();
    }

    /**
     * Closes back to the parent Minecraft screen.
     */
    public void requestClose() {
        if (minecraft == null || closing) {
            return;
        }
        closing = true;
        minecraft.setScreen(parentScreen);
    }

    @Override
    protected void init() {
        // The scale override is requested before the runtime is sized from width and height.
        applyLowestGuiScale();
        runtime.resize(width, height);
    }

    @Override
    public void tick() {
        super.tick();
        view.tick();
        runtime.tick();
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        // Superclass content is extracted first, so the runtime's output is drawn over it.
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        runtime.render(graphics, mouseX, mouseY);
    }

    /**
     * Does not call the superclass, so no default screen background is extracted; only deferred
     * subtitles are.
     */
    @Override
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        if (minecraft != null) {
            minecraft.gui.extractDeferredSubtitles();
        }
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // Each input handler offers the event to the runtime first and falls back to the default
        // Screen handling only when the runtime does not consume it.
        return runtime.mouseClicked(event, doubleClick) || super.mouseClicked(event, doubleClick);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        return runtime.mouseReleased(event) || super.mouseReleased(event);
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY) {
        return runtime.mouseDragged(event, dragX, dragY) || super.mouseDragged(event, dragX, dragY);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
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
        // A view that refuses to close keeps the screen open.
        if (view.requestClose()) {
            requestClose();
        }
    }

    @Override
    public void removed() {
        // The scale is restored before the view's onClose runs.
        releaseGuiScaleOverride();
        runtime.clearFocus();
        view.onClose();
    }

    @Override
    public void resize(int width, int height) {
        super.resize(width, height);
        runtime.resize(width, height);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    private void applyLowestGuiScale() {
        if (minecraft == null || guiScaleOverrideActive) {
            return;
        }
        int currentGuiScale = minecraft.options.guiScale().get();
        // Null means no change: either another managed screen already holds the override or the
        // scale is already 1.
        Integer forcedGuiScale = GUI_SCALE_CONTROLLER.acquire(currentGuiScale);
        guiScaleOverrideActive = true;
        applyGuiScale(forcedGuiScale);
    }

    private void releaseGuiScaleOverride() {
        if (minecraft == null || !guiScaleOverrideActive) {
            return;
        }
        int currentGuiScale = minecraft.options.guiScale().get();
        // Null unless this screen was the last holder and the current scale differs from the saved
        // one.
        Integer restoredGuiScale = GUI_SCALE_CONTROLLER.release(currentGuiScale);
        applyGuiScale(restoredGuiScale);
        guiScaleOverrideActive = false;
    }

    private void applyGuiScale(Integer guiScale) {
        if (minecraft == null || guiScale == null) {
            return;
        }
        minecraft.options.guiScale().set(guiScale);
    }
}
