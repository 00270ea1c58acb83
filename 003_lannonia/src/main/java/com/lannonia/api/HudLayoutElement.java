/*
 * Describes one HUD element: a trimmed, non-blank id, a required default placement, a stacked root
 * container for its content, and mutable layer, visibility, UI mode, style sheets and named editor
 * settings. Setters return this for chaining. A change to any element's layer bumps one counter
 * shared by all instances, and package code reads it through orderGeneration to tell that some
 * layer changed since it last looked.
 */
package com.lannonia.api;

import com.lannonia.api.gui.ContainerComponent;
import com.lannonia.api.gui.GuiUiMode;
import com.lannonia.api.gui.style.GuiStyleSheet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.DoubleConsumer;
import java.util.function.DoubleSupplier;

public final class HudLayoutElement {

    /**
     * Shared by every instance and increased only when a layer value actually changes.
     */
    private static final AtomicLong ORDER_GENERATION = new AtomicLong();
    private final String id;
    private final HudPlacement defaultPlacement;
    private final ContainerComponent root = new ContainerComponent().id("content-root").stack();
    private int layer;
    private boolean visible = true;
    private GuiUiMode uiMode = GuiUiMode.MODERN;
    private final List<GuiStyleSheet> styleSheets = new ArrayList<>();
    /**
     * A read-only view over styleSheets that is returned as-is, so callers see sheets added later.
     */
    private final List<GuiStyleSheet> styleSheetView = Collections.unmodifiableList(styleSheets);
    private final List<HudEditorSetting> editorSettings = new ArrayList<>();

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
        // Setting the current layer again leaves the generation untouched, so repeated calls do
        // not signal a change.
        if (this.layer != layer) {
            this.layer = layer;
            ORDER_GENERATION.incrementAndGet();
        }
        return this;
    }

    static long orderGeneration() {
        return ORDER_GENERATION.get();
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
        // Sheets are appended in call order, and the same sheet may be added more than once.
        styleSheets.add(Objects.requireNonNull(styleSheet, "styleSheet"));
        return this;
    }

    public List<GuiStyleSheet> styleSheets() {
        return styleSheetView;
    }

    public HudLayoutElement editorSetting(HudEditorSetting setting) {
        HudEditorSetting next = Objects.requireNonNull(setting, "setting");
        // Names are compared with equals, so they are case-sensitive. A duplicate throws before
        // anything is added, and accepted settings keep insertion order.
        if (editorSettings.stream().anyMatch(existing -> existing.name().equals(next.name()))) {
            throw new IllegalArgumentException("Duplicate HUD editor setting name for element " + id + ": " + next.name());
        }
        editorSettings.add(next);
        return this;
    }

    public HudLayoutElement editorSlider(String name, double initialValue, double min, double max, double step,
                                         DoubleConsumer onChange) {
        return editorSetting(HudEditorSetting.slider(name, initialValue, min, max, step, onChange));
    }

    public HudLayoutElement editorSlider(String name, double min, double max, double step,
                                         DoubleSupplier getter, DoubleConsumer setter) {
        return editorSetting(HudEditorSetting.slider(name, min, max, step, getter, setter));
    }

    public HudLayoutElement editorToggle(String name, boolean initialValue, Consumer<Boolean> onChange) {
        return editorSetting(HudEditorSetting.toggle(name, initialValue, onChange));
    }

    public HudLayoutElement editorToggle(String name, BooleanSupplier getter, Consumer<Boolean> setter) {
        return editorSetting(HudEditorSetting.toggle(name, getter, setter));
    }

    public List<HudEditorSetting> editorSettings() {
        // Unlike styleSheets, this returns a snapshot copy that does not reflect settings added
        // afterwards.
        return List.copyOf(editorSettings);
    }

    private static String requireId(String id) {
        Objects.requireNonNull(id, "id");
        // The id is stored trimmed, so " clock " becomes "clock", and a whitespace-only id is
        // rejected.
        String normalized = id.trim();
        if (normalized.isEmpty()) {
            throw new IllegalArgumentException("HUD layout element id must not be blank");
        }
        return normalized;
    }
}
