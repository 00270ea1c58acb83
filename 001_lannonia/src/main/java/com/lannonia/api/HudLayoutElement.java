/*
 * Mutable, chainable description of one HUD element. It holds a trimmed non-blank id, a fixed
 * default placement, and a content root container created with the element. It also holds the
 * layer, visibility, UI mode (modern by default) and an ordered list of style sheets. The setters
 * that take objects reject null.
 */
package com.lannonia.api;

import com.lannonia.api.gui.ContainerComponent;
import com.lannonia.api.gui.GuiUiMode;
import com.lannonia.api.gui.style.GuiStyleSheet;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/** Mutable registration surface used to declare a HUD element, its content root, and its default placement. */
public final class HudLayoutElement {
    private final String id;
    private final HudPlacement defaultPlacement;
    /**
     * The root is created once, with id "content-root" and stack() applied; root() hands out this
     * same instance and no setter replaces it.
     */
    private final ContainerComponent root = new ContainerComponent().id("content-root").stack();
    private int layer;
    private boolean visible = true;
    private GuiUiMode uiMode = GuiUiMode.MODERN;
    private final List<GuiStyleSheet> styleSheets = new ArrayList<>();

    public HudLayoutElement(String id, HudPlacement defaultPlacement) {
        this.id = requireId(id);
        this.defaultPlacement = Objects.requireNonNull(defaultPlacement, "defaultPlacement");
    }

    public String id() {
        return id;
    }

    public HudPlacement defaultPlacement() {
        return defaultPlacement;
    }

    public ContainerComponent root() {
        return root;
    }

    public HudLayoutElement layer(int layer) {
        this.layer = layer;
        return this;
    }

    public int layer() {
        return layer;
    }

    public HudLayoutElement visible(boolean visible) {
        this.visible = visible;
        return this;
    }

    public boolean visible() {
        return visible;
    }

    public HudLayoutElement uiMode(GuiUiMode uiMode) {
        this.uiMode = Objects.requireNonNull(uiMode, "uiMode");
        return this;
    }

    public GuiUiMode uiMode() {
        return uiMode;
    }

    public HudLayoutElement styleSheet(GuiStyleSheet styleSheet) {
        // Sheets accumulate in call order, and duplicates are kept.
        styleSheets.add(Objects.requireNonNull(styleSheet, "styleSheet"));
        return this;
    }

    public List<GuiStyleSheet> styleSheets() {
        // Returns an unmodifiable copy, so adding to the result throws and later styleSheet calls
        // are not reflected in it.
        return List.copyOf(styleSheets);
    }

    private static String requireId(String id) {
        Objects.requireNonNull(id, "id");
        // The trimmed id is stored, so " clock " becomes "clock". An id that is empty or all
        // whitespace throws.
        String normalized = id.trim();
        if (normalized.isEmpty()) {
            throw new IllegalArgumentException("HUD layout element id must not be blank");
        }
        return normalized;
    }
}
