package com.lannonia.api.gui.style;

/** Trace of a rule that matched a component, with the keys the cascade ordered it by. */
public record GuiMatchedRule(String name, GuiSelector selector, GuiSpecificity specificity, int layer,
                             long sourceOrder, int sheetOrder) {
}
