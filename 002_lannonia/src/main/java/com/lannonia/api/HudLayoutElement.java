/*
 * Defines one HUD element by a trimmed id and a default placement, plus a fixed root container
 * that callers fill with components. Chained setters adjust layer, visibility and UI mode, and the
 * element collects its own stylesheets and editor settings. Stylesheets are exposed as a live
 * read-only view, while editor settings are checked for unique names on add and handed out as an
 * immutable snapshot.
 */
package com.lannonia.api;

import com.lannonia.api.gui.ContainerComponent;
import com.lannonia.api.gui.GuiUiMode;
import com.lannonia.api.gui.style.GuiStyleSheet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.DoubleConsumer;
import java.util.function.DoubleSupplier;

/** Definition for a layout-backed HUD element. */
public final class HudLayoutElement {
    private final String id;
    private final HudPlacement defaultPlacement;
    /**
     * Created once per element with the id content-root and a stack layout; the field is final, so
     * content is added to this same container through root().
     */
    private final ContainerComponent root = new ContainerComponent()
            .id("content-root")
            .stack();
    private int layer;
    private boolean visible = true;
    private GuiUiMode uiMode = GuiUiMode.MODERN;
    private final List<GuiStyleSheet> styleSheets = new ArrayList<>();
    /**
     * Read-only wrapper created once over styleSheets, so stylesheets added later through
     * styleSheet(...) appear in a list already returned by styleSheets().
     */
    private final List<GuiStyleSheet> styleSheetView = Collections.unmodifiableList(this.styleSheets);
    private final List<HudEditorSetting> editorSettings = new ArrayList<>();

    public HudLayoutElement(String id, HudPlacement defaultPlacement) {
        this.id = requireId(id);
        this.defaultPlacement = Objects.requireNonNull(defaultPlacement, "defaultPlacement");
    }

    public String id() {
        return this.id;
    }

    public HudPlacement defaultPlacement() {
        return this.defaultPlacement;
    }

    public ContainerComponent root() {
        return this.root;
    }

    public HudLayoutElement layer(int layer) {
        this.layer = layer;
        return this;
    }

    public int layer() {
        return this.layer;
    }

    public HudLayoutElement visible(boolean visible) {
        this.visible = visible;
        return this;
    }

    public boolean visible() {
        return this.visible;
    }

    public HudLayoutElement uiMode(GuiUiMode uiMode) {
        this.uiMode = Objects.requireNonNull(uiMode, "uiMode");
        return this;
    }

    public GuiUiMode uiMode() {
        return this.uiMode;
    }

    /**
     * Adds a stylesheet scoped to this HUD element.
     */
    public HudLayoutElement styleSheet(GuiStyleSheet styleSheet) {
        this.styleSheets.add(Objects.requireNonNull(styleSheet, "styleSheet"));
        return this;
    }

    public List<GuiStyleSheet> styleSheets() {
        return this.styleSheetView;
    }

    /** Adds a setting shown by the HUD editor for this element. */
    public HudLayoutElement editorSetting(HudEditorSetting setting) {
        HudEditorSetting next = Objects.requireNonNull(setting, "setting");
        // Names are compared exactly after the trimming each setting applies, so "Speed" and "
        // Speed" collide and the second add throws, while "speed" is accepted.
        if (this.editorSettings.stream().anyMatch(existing -> existing.name().equals(next.name()))) {
            throw new IllegalArgumentException("Duplicate HUD editor setting name for element " + this.id + ": " + next.name());
        }
        this.editorSettings.add(next);
        return this;
    }

    /**
     * Each shortcut builds the setting with the matching HudEditorSetting factory and then goes
     * through the same duplicate-name check.
     */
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
        // Returns an immutable copy, so settings added afterwards do not show up in a list already
        // handed out.
        return List.copyOf(this.editorSettings);
    }

    private static String requireId(String id) {
        Objects.requireNonNull(id, "id");
        // Trims before the blank check, so an id of only spaces fails and a padded id is stored
        // trimmed.
        String normalized = id.trim();
        if (normalized.isEmpty()) {
            throw new IllegalArgumentException("HUD layout element id must not be blank");
        }
        return normalized;
    }
}
