package com.lannonia.api.gui.style;

/**
 * One computed property value with its origin: the cascade source, the rule that set it (null when
 * no rule did) and the id of the component it was inherited from (null when not inherited).
 */
public record GuiComputedValue<T>(T value, GuiPropertySource source, GuiMatchedRule matchedRule,
                                  String inheritedFrom) {
}
