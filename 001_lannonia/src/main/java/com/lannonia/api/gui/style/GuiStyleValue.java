package com.lannonia.api.gui.style;

/**
 * One authored declaration: either a literal value or a keyword.
 */
public sealed interface GuiStyleValue<T>
        permits GuiStyleValue.Literal, GuiStyleValue.Keyword {
    static <T> GuiStyleValue<T> value(T value) {
        // There is no null check here, so a Literal may hold null.
        return new Literal<>(value);
    }

    static <T> GuiStyleValue<T> initial() {
        return new Keyword<>(Kind.INITIAL);
    }

    static <T> GuiStyleValue<T> inherit() {
        return new Keyword<>(Kind.INHERIT);
    }

    /** Inherit inheritable properties and use initial for non-inheritable properties. */
    static <T> GuiStyleValue<T> unset() {
        return new Keyword<>(Kind.UNSET);
    }

    enum Kind {
        INITIAL,
        INHERIT,
        UNSET
    }

    record Literal<T>(T value) implements GuiStyleValue<T> {
    }

    record Keyword<T>(Kind kind) implements GuiStyleValue<T> {
        /**
         * Only Keyword rejects a null kind.
         */
        public Keyword {
            if (kind == null) throw new NullPointerException("kind");
        }
    }
}
