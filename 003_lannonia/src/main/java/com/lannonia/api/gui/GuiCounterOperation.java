package com.lannonia.api.gui;

/** One counter-reset, counter-set or counter-increment entry: the counter's name and its value. */
public record GuiCounterOperation(String name, int value) {
    public static GuiCounterOperation named(String name, int value) {
        return new GuiCounterOperation(name, value);
    }
}
