/*
 * Names a pseudo-element as a kind plus a name. The constants cover the unnamed kinds, and the
 * factories build the named kinds. Record equality compares both parts, so highlight("a") and
 * highlight("b") are different values.
 */
package com.lannonia.api.gui.style;

import java.util.Objects;

/**
 * A pseudo-element a selector can target: its kind plus, for the named kinds (highlight, scroll
 * button, scroll marker, view-transition old image), the name it was given. Unnamed kinds carry "".
 */
public record GuiPseudoElement(Kind kind, String name) {
    /**
     * Built through of, so each constant carries the empty name; SCROLL_BUTTON and SCROLL_MARKER
     * are the unnamed forms of kinds that scrollButton and scrollMarker build with a name.
     */
    public static final GuiPseudoElement MARKER = of(Kind.MARKER);
    public static final GuiPseudoElement BEFORE = of(Kind.BEFORE);
    public static final GuiPseudoElement AFTER = of(Kind.AFTER);
    public static final GuiPseudoElement PLACEHOLDER = of(Kind.PLACEHOLDER);
    public static final GuiPseudoElement SELECTION = of(Kind.SELECTION);
    public static final GuiPseudoElement CARET = of(Kind.CARET);
    public static final GuiPseudoElement SCROLLBAR_TRACK = of(Kind.SCROLLBAR_TRACK);
    public static final GuiPseudoElement SCROLLBAR_THUMB = of(Kind.SCROLLBAR_THUMB);
    public static final GuiPseudoElement SCROLLBAR_CORNER = of(Kind.SCROLLBAR_CORNER);
    public static final GuiPseudoElement SCROLL_BUTTON = of(Kind.SCROLL_BUTTON);
    public static final GuiPseudoElement SCROLL_MARKER = of(Kind.SCROLL_MARKER);
    public static final GuiPseudoElement SCROLL_MARKER_GROUP = of(Kind.SCROLL_MARKER_GROUP);

    public enum Kind {
        MARKER,
        BEFORE,
        AFTER,
        PLACEHOLDER,
        SELECTION,
        CARET,
        HIGHLIGHT,
        SCROLLBAR_TRACK,
        SCROLLBAR_THUMB,
        SCROLLBAR_CORNER,
        SCROLL_BUTTON,
        SCROLL_MARKER,
        SCROLL_MARKER_GROUP,
        VIEW_TRANSITION_OLD
    }

    /**
     * Null is rejected for both parts, so an unnamed pseudo-element must carry "" and never null.
     */
    public GuiPseudoElement {
        Objects.requireNonNull(kind, "kind");
        Objects.requireNonNull(name, "name");
    }

    public static GuiPseudoElement highlight(String name) {
        return new GuiPseudoElement(Kind.HIGHLIGHT, name);
    }

    public static GuiPseudoElement scrollButton(String name) {
        return new GuiPseudoElement(Kind.SCROLL_BUTTON, name);
    }

    public static GuiPseudoElement scrollMarker(String name) {
        return new GuiPseudoElement(Kind.SCROLL_MARKER, name);
    }

    public static GuiPseudoElement viewTransitionOld(String name) {
        return new GuiPseudoElement(Kind.VIEW_TRANSITION_OLD, name);
    }

    /** Only ::marker, ::before and ::after create boxes in the component tree. */
    public boolean treeAbiding() {
        return kind == Kind.MARKER || kind == Kind.BEFORE || kind == Kind.AFTER;
    }

    /**
     * Private, so outside code reaches the unnamed forms only through the constants.
     */
    private static GuiPseudoElement of(Kind kind) {
        return new GuiPseudoElement(kind, "");
    }
}
