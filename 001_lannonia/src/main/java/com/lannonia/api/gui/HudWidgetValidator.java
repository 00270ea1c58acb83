/*
 * Rejects HUD widget component trees that contain interactive or overlay parts. validate walks the
 * tree depth-first, parent before children, and throws IllegalArgumentException at the first
 * component that fails a check. A null component or subtree is skipped.
 */
package com.lannonia.api.gui;

import com.lannonia.api.HudWidget;

public final class HudWidgetValidator {
    private HudWidgetValidator() {
    }

    public static void validate(HudWidget widget) {
        validate(widget.root());
    }

    public static void validateComponentTree(GuiComponent<?> component) {
        validate(component);
    }

    static void validate(GuiComponent<?> component) {
        if (component == null) {
            return;
        }
        rejectUnsupported(component);
        for (GuiComponent<?> child : component.children()) {
            validate(child);
        }
    }

    /**
     * Checks run in order and the first match decides the message, so a slider with a tooltip is
     * reported as a slider. IconButtonComponent extends PressableComponent, so it is rejected too.
     */
    private static void rejectUnsupported(GuiComponent<?> component) {
        if (component instanceof GuiOverlaySurface) {
            throw unsupported(component, "overlay surfaces are not supported in HUD widgets");
        }
        if (component instanceof PressableComponent<?>) {
            throw unsupported(component, "pressable components are not supported in HUD widgets");
        }
        if (component instanceof SliderComponent) {
            throw unsupported(component, "slider components are not supported in HUD widgets");
        }
        if (component instanceof TextInputComponent) {
            throw unsupported(component, "text input components are not supported in HUD widgets");
        }
        if (component instanceof MultilineTextInputComponent) {
            throw unsupported(component, "multiline text input components are not supported in HUD widgets");
        }
        if (component instanceof ScrollContainerComponent) {
            throw unsupported(component, "scroll containers are not supported in HUD widgets");
        }
        if (component.attachedTooltip() != null) {
            throw unsupported(component, "tooltips are not supported in HUD widgets");
        }
        if (component.attachedContextMenu() != null) {
            throw unsupported(component, "context menus are not supported in HUD widgets");
        }
    }

    /**
     * Builds the exception without throwing it, so callers write throw unsupported(...). The id is
     * appended in parentheses only when it is non-blank, e.g. "Unsupported HUD widget component
     * SliderComponent (volume): slider components are not supported in HUD widgets".
     */
    private static IllegalArgumentException unsupported(GuiComponent<?> component, String reason) {
        String componentName = component.getClass().getSimpleName();
        String componentId = component.id();
        String descriptor = componentId == null || componentId.isBlank()
                ? componentName
                : componentName + " (" + componentId + ")";
        return new IllegalArgumentException("Unsupported HUD widget component " + descriptor + ": " + reason);
    }
}
