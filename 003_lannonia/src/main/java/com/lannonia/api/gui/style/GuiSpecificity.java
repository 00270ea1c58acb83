package com.lannonia.api.gui.style;

/**
 * Selector specificity as (ids, classes, types). Ordering compares ids first, then classes, then
 * types, so one id outweighs any number of classes.
 */
public record GuiSpecificity(int ids, int classes, int types) implements Comparable<GuiSpecificity> {
    public GuiSpecificity plus(GuiSpecificity other) {
        return new GuiSpecificity(ids + other.ids, classes + other.classes, types + other.types);
    }

    @Override
    public int compareTo(GuiSpecificity other) {
        int result = Integer.compare(ids, other.ids);
        if (result == 0) {
            result = Integer.compare(classes, other.classes);
        }
        return result != 0 ? result : Integer.compare(types, other.types);
    }
}
