/*
 * Immutable state key whose compact constructor trims and lower-cases every name. standard()
 * builds the name from the enum constant, and custom() leaves standard null. Record equality
 * compares both fields, so custom("hover") never equals a standard state that has the same name.
 */
package com.lannonia.api.gui.style;

import java.util.Locale;
import java.util.Objects;

/**
 * Standard or custom style state key. Names are trimmed and lower-cased.
 */
public record GuiStyleState(String name, GuiPseudoClass standard) {
    public GuiStyleState {
        Objects.requireNonNull(name, "name");
        name = normalize(name);
    }

    public static GuiStyleState standard(GuiPseudoClass pseudoClass) {
        Objects.requireNonNull(pseudoClass, "pseudoClass");
        // An underscore becomes a hyphen, so a constant named A_B yields "a-b".
        return new GuiStyleState(pseudoClass.name().toLowerCase(Locale.ROOT).replace('_', '-'), pseudoClass);
    }

    public static GuiStyleState custom(String name) {
        return new GuiStyleState(name, null);
    }

    private static String normalize(String name) {
        String normalized = name.trim().toLowerCase(Locale.ROOT);
        if (normalized.isEmpty()) {
            throw new IllegalArgumentException("Style state name must not be blank");
        }
        return normalized;
    }
}
