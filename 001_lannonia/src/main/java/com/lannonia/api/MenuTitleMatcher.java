/*
 * Builds title tests that read only the plain title string; none of the factories look at the
 * Component.
 */
package com.lannonia.api;

import java.util.Objects;
import java.util.function.Predicate;
import java.util.regex.Pattern;

import net.minecraft.network.chat.Component;

/** Predicate over a menu's title. */
@FunctionalInterface
public interface MenuTitleMatcher {
    boolean matches(Component title, String plainTitle);

    static MenuTitleMatcher any() {
        return (title, plainTitle) -> true;
    }

    static MenuTitleMatcher exact(final String expected) {
        Objects.requireNonNull(expected, "expected");
        return (title, plainTitle) -> expected.equals(plainTitle);
    }

    static MenuTitleMatcher contains(final String fragment) {
        Objects.requireNonNull(fragment, "fragment");
        // A null plain title never matches, rather than throwing.
        return (title, plainTitle) -> plainTitle != null && plainTitle.contains(fragment);
    }

    static MenuTitleMatcher regex(final String expression) {
        Pattern pattern = Pattern.compile(expression);
        // find accepts a match anywhere, so "Chest" matches "Large Chest" unless the expression is
        // anchored. An invalid expression fails when the matcher is built.
        return (title, plainTitle) -> plainTitle != null && pattern.matcher(plainTitle).find();
    }

    static MenuTitleMatcher predicate(final Predicate<String> predicate) {
        Objects.requireNonNull(predicate, "predicate");
        // The plain title reaches the predicate as it is, null included.
        return (title, plainTitle) -> predicate.test(plainTitle);
    }
}
