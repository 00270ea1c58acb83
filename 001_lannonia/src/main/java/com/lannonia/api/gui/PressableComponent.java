/*
 * Gives button-like components a replaceable onPress action, fired by a primary-button click that
 * is pressed and released inside the border or by Enter, keypad Enter or Space. The press only
 * arms the component; activation happens on release and only if the pointer is still inside.
 * selfTyped returns this as the subclass type so chained setters keep the concrete type.
 */
package com.lannonia.api.gui;

import java.util.Objects;

/** Reusable click and keyboard activation behavior for button-like screen components. */
public abstract class PressableComponent<T extends PressableComponent<T>> extends ContainerComponent {
    private Runnable onPress = () -> {
    };
    /**
     * Set when a click is accepted and cleared on every release, so a release without a press
     * before it never activates.
     */
    private boolean pressedByMouse;

    protected PressableComponent() {
        transitionAll(0.18, GuiEasing.EASE_OUT);
    }

    /**
     * Sets the activation action, replacing any previous one.
     *
     * @param onPress activation callback
     * @return this component
     */
    public T onPress(Runnable onPress) {
        this.onPress = Objects.requireNonNull(onPress, "onPress");
        return selfTyped();
    }

    @Override
    protected boolean isFocusable() {
        return true;
    }

    @Override
    protected boolean handlesMouseClick(float mouseX, float mouseY, int button) {
        // Only button 0 (the primary button) inside the border box counts as a click.
        return button == 0 && containsBorderPoint(mouseX, mouseY);
    }

    @Override
    protected boolean onMouseClicked(GuiRenderContext context, float mouseX, float mouseY, int button) {
        pressedByMouse = true;
        return true;
    }

    @Override
    protected boolean onMouseReleased(GuiRenderContext context, float mouseX, float mouseY, int button) {
        // Releasing outside the border cancels the press without running the action.
        boolean activate = pressedByMouse
                && button == 0
                && containsBorderPoint(mouseX, mouseY);
        pressedByMouse = false;
        if (activate) {
            activate();
        }
        // The primary-button release is reported as handled even when it did not activate.
        return button == 0;
    }

    @Override
    protected boolean onKeyPressed(GuiRenderContext context, int keyCode, int scanCode, int modifiers) {
        // GLFW key codes: enter, keypad enter, space
        if (keyCode == 257 || keyCode == 335 || keyCode == 32) {
            activate();
            return true;
        }
        return false;
    }

    /** Invokes the current activation listener. */
    protected void activate() {
        onPress.run();
    }

    @SuppressWarnings("unchecked")
    protected final T selfTyped() {
        return (T) this;
    }
}
