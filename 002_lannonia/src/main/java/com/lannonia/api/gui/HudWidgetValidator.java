/*
 * Walks a component tree depth-first and rejects component kinds and attachments that HUD widgets
 * don't allow. The first offending component throws an IllegalArgumentException whose message
 * names its class, its id if it has a non-blank one, and the reason.
 */
package com.lannonia.api.gui;

final class HudWidgetValidator {
    private HudWidgetValidator() {
    }

    static void validateComponentTree(GuiComponent<?> component) {
        validate(component);
    }

    /**
     * A null component is accepted; a parent is checked before its children, so the error is
     * reported for the offending node nearest the top in pre-order.
     */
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
     * Checks run in this order, so a component that breaks several rules reports the first one,
     * with type rules before tooltip and context menu attachments.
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

    private static IllegalArgumentException unsupported(GuiComponent<?> component, String reason) {
        String componentName = component.getClass().getSimpleName();
        String componentId = component.id();
        // A null or blank id is left out: a slider with id "volume" is reported as
        // "SliderComponent (volume)", and one without an id as "SliderComponent".
        String descriptor = componentId == null || componentId.isBlank()
                ? componentName
                : componentName + " (" + componentId + ")";
        return new IllegalArgumentException("Unsupported HUD widget component " + descriptor + ": " + reason);
    }
}
