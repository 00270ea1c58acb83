package com.lannonia.api.gui.style;

import com.lannonia.api.gui.GuiComponent;

/** Reports extra style states of a component; a provider can only turn a state on. */
@FunctionalInterface
public interface GuiStateProvider {
    boolean isActive(GuiComponent<?> component, GuiStyleState state);
}
