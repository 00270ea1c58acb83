/*
 * Declares how a property is set: a concrete literal, one of three keywords named after the
 * CSS-wide keywords, or a reference to a shared token. The static factories wrap their argument in
 * a new record each call.
 */
package com.lannonia.api.gui.style;

import java.util.Objects;

/** Declaration-time value: literal, CSS-wide keyword, or live token reference. */
public sealed interface GuiStyleValue<T>
        permits GuiStyleValue.Literal, GuiStyleValue.Keyword,
                GuiStyleValue.Token {
    enum Kind { INITIAL, INHERIT, UNSET }

    /**
     * No null check, so a literal may carry null.
     */
    record Literal<T>(T value) implements GuiStyleValue<T> {}
    record Keyword<T>(Kind kind) implements GuiStyleValue<T> {
        public Keyword { if (kind == null) throw new NullPointerException("kind"); }
    }
    /** References a shared {@link GuiStyleToken}. */
    record Token<T>(GuiStyleToken<T> token) implements GuiStyleValue<T> {
        public Token { Objects.requireNonNull(token, "token"); }
    }

    static <T> GuiStyleValue<T> value(T value) {
        return new Literal<>(value);
    }
    static <T> GuiStyleValue<T> token(GuiStyleToken<T> token) {
        return new Token<>(token);
    }
    /**
     * Each keyword factory builds a new Keyword; records compare by kind, so separate instances
     * are equal.
     */
    static <T> GuiStyleValue<T> initial() {
        return new Keyword<>(Kind.INITIAL);
    }
    static <T> GuiStyleValue<T> inherit() {
        return new Keyword<>(Kind.INHERIT);
    }
    static <T> GuiStyleValue<T> unset() {
        return new Keyword<>(Kind.UNSET);
    }
}
