/*
 * Models vertical alignment as either a keyword or a length offset. The sealed interface permits
 * only these two forms, and baseline() and offset() are shortcuts for building them.
 */
package com.lannonia.api.gui.layout;

import java.util.Objects;

public sealed interface GuiVerticalAlign permits GuiVerticalAlign.Keyword, GuiVerticalAlign.Offset {
    static GuiVerticalAlign baseline() {
        return Keyword.BASELINE;
    }

    static GuiVerticalAlign offset(GuiLength length) {
        return new Offset(length);
    }

    enum Keyword implements GuiVerticalAlign {
        BASELINE, TOP, MIDDLE, BOTTOM, TEXT_TOP, TEXT_BOTTOM, SUB, SUPER
    }

    record Offset(GuiLength length) implements GuiVerticalAlign {
        public Offset {
            Objects.requireNonNull(length, "length");
            // Fraction and FitContent lengths are rejected here, so an Offset never holds either
            // kind. A null length fails one step earlier with a NullPointerException.
            if (length instanceof GuiLength.Fraction || length instanceof GuiLength.FitContent) {
                throw new IllegalArgumentException("vertical-align offset must be a length or percentage");
            }
        }
    }
}
