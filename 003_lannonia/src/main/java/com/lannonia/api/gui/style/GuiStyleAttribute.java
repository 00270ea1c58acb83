package com.lannonia.api.gui.style;

/** Typed key of a style attribute that selectors and generated content read from a component. */
public record GuiStyleAttribute<V>(String name, Class<V> type) {
}
