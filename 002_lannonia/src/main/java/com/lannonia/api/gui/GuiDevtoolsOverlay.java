/*
 * Builds and drives a developer inspector overlay for a GUI host view: a stacked layer holding a
 * bounds overlay and a right-anchored panel with summary cards, a component tree and a property
 * editor. The host pushes hover and selection in through the setters. refresh() then rewrites the
 * summaries, rebuilds the tree on every call, and copies the selected component's values into the
 * editor fields only when editorDirty is set. Selecting a component rebuilds the editor rows at
 * once. syncingEditor stays set while fields are filled, so change callbacks skip values written
 * by the code itself. The Close button runs restoreSessionEdits, which puts every recorded
 * snapshot back onto its component before clearing selection and state.
 */
package com.lannonia.api.gui;

import com.lannonia.api.RenderColor;
import com.lannonia.api.gui.layout.GuiIntrinsicSize;
import com.lannonia.api.gui.layout.GuiLayoutFragment;
import com.lannonia.api.gui.style.GuiComputedStyle;
import com.lannonia.api.gui.style.GuiComputedValue;
import com.lannonia.api.gui.style.GuiMatchedRule;
import com.lannonia.api.gui.style.GuiPseudoElement;
import com.lannonia.api.gui.style.GuiStyleProperties;
import com.lannonia.api.gui.style.GuiStyleProperty;

import java.util.Locale;
import java.util.Map;

/**
 * Takes its fields and the bind, row and snapshot helpers from GuiDevtoolsEditor. The class itself
 * adds panel layout, tree building and the rules for which editor rows exist.
 */
final class GuiDevtoolsOverlay extends GuiDevtoolsEditor {
    /**
     * Order matters here. wireEditor attaches the fixed field callbacks before rebuildEditor first
     * lays out rows. With no selection yet, that first rebuild shows only the layout fields and
     * the selection hint.
     */
    GuiDevtoolsOverlay(GuiHostView view) {
        this.view = view;
        size(1920, 1080);
        stack();
        add(boundsOverlay);
        add(buildPanel());
        wireEditor();
        rebuildEditor();
    }

    boolean open() {
        return open;
    }

    /**
     * Setting editorDirty makes the next refresh resync the fields. Closing also disarms the
     * picker so it does not stay active while hidden. This setter does not revert edits; only
     * restoreSessionEdits does.
     */
    void open(boolean open) {
        this.open = open;
        editorDirty = true;
        if (!open) {
            pickerActive = false;
        }
    }

    boolean pickerActive() {
        return pickerActive;
    }

    /**
     * Only stored. In the code here it feeds the hovered summary on the next refresh, so nothing
     * is marked dirty.
     */
    void hoveredComponent(GuiComponent<?> hoveredComponent) {
        this.hoveredComponent = hoveredComponent;
    }

    /**
     * Disarms the picker, because a pick has been made. The editor rows are rebuilt right away,
     * since which rows exist depends on the selection (mode, shadow, glow and so on). The row
     * values are only filled on the next refresh through editorDirty.
     */
    void selectedComponent(GuiComponent<?> selectedComponent) {
        this.selectedComponent = selectedComponent;
        pickerActive = false;
        editorDirty = true;
        rebuildEditor();
    }

    /**
     * Summaries and the whole tree are rebuilt on every call, so tree buttons are fresh objects
     * each time. Field syncing is held behind editorDirty so text the user is typing is not
     * overwritten on each refresh.
     */
    void refresh() {
        hoveredSummary.text("Hovered  " + descriptor(hoveredComponent));
        selectedSummary.text("Selected  " + descriptor(selectedComponent));
        overlaySummary.text("Popups " + view.popupLayer().children().size()
                + "  |  Toasts " + view.toastController().managedToastCount()
                + "  |  Devtools " + (open ? "Visible" : "Hidden"));
        pickerSummary.text(pickerActive
                ? "MouseButtonEvent anywhere in the app view to select a component. Double-click also selects while devtools are open."
                : "Use picker or the tree to select a component. Hover shows margin, padding, and content boxes.");
        GuiFontStats fontStats = GuiTextEngine.stats();
        // The layout figure is hits over total lookups: 90 hits and 10 misses show "90/100". Atlas
        // bytes use integer division by 1_048_576, so 1_500_000 bytes shows as 1 MiB.
        fontSummary.text("Text " + fontStats.status()
                + "  |  layout " + fontStats.layoutHits() + "/" + (fontStats.layoutHits() + fontStats.layoutMisses())
                + "  |  glyphs " + fontStats.glyphCount()
                + "  |  atlas " + fontStats.atlasPages() + "p " + (fontStats.atlasBytes() / 1_048_576L) + " MiB"
                + "  |  uploads " + fontStats.uploadCount()
                + "  |  states " + fontStats.renderStateCount());
        // The picker button only flips a flag, so its label catches up here rather than in its
        // press handler.
        pickerButton.text(pickerActive ? "Picker: On" : "Picker: Off");

        // The dirty flag is cleared only after a successful sync. If syncEditorFields throws, the
        // next refresh tries again.
        rebuildTree();
        if (editorDirty) {
            syncEditorFields();
            editorDirty = false;
        }
    }

    /**
     * Puts each snapshotted component back to its recorded state, then forgets all snapshots and
     * synced field text. It then drops selection and hover and closes the overlay. The rebuild
     * with a null selection leaves only the hint row, and editorDirty makes the next refresh blank
     * the fields.
     */
    void restoreSessionEdits() {
        for (Map.Entry<GuiComponent<?>, GuiDevtoolsState.ComponentSnapshot> entry : snapshots.entrySet()) {
            entry.getValue().restore(entry.getKey());
        }
        snapshots.clear();
        syncedFieldText.clear();
        selectedComponent = null;
        hoveredComponent = null;
        open = false;
        pickerActive = false;
        editorDirty = true;
        rebuildEditor();
    }

    /**
     * The panel is 540 wide with 18 padding on each side, which leaves the 504 inner width used by
     * the header and both scroll areas. Its 1040 height plus the 20 offset from the top fits
     * inside the 1080-high overlay.
     */
    ContainerComponent buildPanel() {
        ContainerComponent panel = (ContainerComponent) new ContainerComponent()
            .anchor(GuiAnchor.TOP_RIGHT)
            .position(-20, 20)
            .size(540, 1040)
            .padding(18)
            .flowColumn()
            .gap(12)
            .backgroundColor(RenderColor.argb(0xF40B0B0B))
            .borderColor(RenderColor.argb(0x28FFFFFF))
            .borderWidth(1)
            .cornerRadius(24)
            .shadow(new GuiShadow()
                .color(RenderColor.argb(0x70000000))
                .blur(24)
                .spread(0)
                .offset(0, 18));

        ContainerComponent header = new ContainerComponent()
            .flowRow()
            .gap(10)
            .size(504, 48);
        header.add(title("RenderLib Devtools", 270, 28));
        // The press only toggles the flag. The button label and picker hint are rewritten on the
        // next refresh.
        pickerButton.onPress(() -> pickerActive = !pickerActive);
        header.add(pickerButton.size(126, 42));
        ButtonComponent closeButton = button("Close");
        closeButton.size(92, 42);
        // Closing is wired to restoreSessionEdits, so the Close button reverts every edit made in
        // the session, not just hides the panel.
        closeButton.onPress(this::restoreSessionEdits);
        header.add(closeButton);
        panel.add(header);

        panel.add(infoCard(hoveredSummary));
        panel.add(infoCard(selectedSummary));
        panel.add(infoCard(overlaySummary));
        panel.add(infoCard(pickerSummary));
        panel.add(infoCard(fontSummary));

        // The tree area scrolls, since a full component tree usually outgrows its fixed 260
        // height. rebuildTree refills it on each refresh.
        treeScroll
            .size(504, 260)
            .flowColumn()
            .gap(6)
            .padding(10)
            .backgroundColor(RenderColor.argb(0x12000000))
            .borderColor(RenderColor.argb(0x18FFFFFF))
            .borderWidth(1)
            .cornerRadius(18);
        treeScroll.showScrollIndicator(true);
        panel.add(treeScroll);

        // The editor area is the tallest block. rebuildEditor clears and refills it whenever the
        // selection or an effect toggle changes.
        editorScroll
            .size(504, 412)
            .flowColumn()
            .gap(8)
            .padding(10)
            .backgroundColor(RenderColor.argb(0x12000000))
            .borderColor(RenderColor.argb(0x18FFFFFF))
            .borderWidth(1)
            .cornerRadius(18);
        editorScroll.showScrollIndicator(true);
        panel.add(editorScroll);

        return panel;
    }

    /**
     * The tree is cleared before the root is walked, otherwise each refresh would append a
     * duplicate tree. The popup section is added only when popups exist, and it restarts
     * indentation at depth 0.
     */
    void rebuildTree() {
        treeScroll.clearChildren();
        treeScroll.add(treeSection("Root tree"));
        appendTree(view.root(), 0);
        if (!view.popupLayer().children().isEmpty()) {
            treeScroll.add(treeSection("Popup layer"));
            appendTree(view.popupLayer(), 0);
        }
    }

    /**
     * Walks the tree depth-first in preorder: a component's row comes before its children's rows,
     * each one level deeper. The recursion goes as deep as the component tree.
     */
    void appendTree(GuiComponent<?> component, int depth) {
        treeScroll.add(treeItem(component, depth));
        for (GuiComponent<?> child : component.children()) {
            appendTree(child, depth + 1);
        }
    }

    ContainerComponent treeSection(String text) {
        return (ContainerComponent) new ContainerComponent()
            .size(468, 28)
            .stack()
            .add(new TextComponent()
                .centered()
                .width(440)
                .text(text)
                .textScalePixels(11)
                .color(RenderColor.argb(0x98FFFFFF))
                .shadow(false));
    }

    ButtonComponent treeItem(GuiComponent<?> component, int depth) {
        // Indentation is two spaces per level, so depth 2 gives four leading spaces. Math.max
        // keeps a negative depth from reaching String.repeat, which throws on a negative count.
        ButtonComponent button = button(" ".repeat(Math.max(0, depth) * 2) + descriptor(component));
        button.size(468, 36);
        button.labelComponent().width(440).textScalePixels(12);
        // The highlight uses reference equality, so only the exact selected instance is marked. It
        // changes on the next rebuildTree after a new selection.
        if (component == selectedComponent) {
            button.backgroundColor(RenderColor.argb(0x24FFFFFF));
            button.borderColor(RenderColor.argb(0x44FFFFFF));
        }
        // A press goes through selectedComponent(component), which disarms the picker and rebuilds
        // the editor for the chosen node.
        button.onPress(() -> selectedComponent(component));
        return button;
    }

    /**
     * Binds the fixed fields once for the overlay's lifetime. Each lambda reads selectedComponent
     * when it fires, not when it is bound, so a commit always writes to the component selected at
     * that moment.
     */
    void wireEditor() {
        bindFloat(xField, value -> selectedComponent.x(value.floatValue()));
        bindFloat(yField, value -> selectedComponent.y(value.floatValue()));
        bindFloat(widthField, value -> selectedComponent.width(value.floatValue()));
        bindFloat(heightField, value -> selectedComponent.height(value.floatValue()));
        bindFloat(translateXField, value -> selectedComponent.translateX(value));
        bindFloat(translateYField, value -> selectedComponent.translateY(value));
        bindInt(zIndexField, value -> selectedComponent.zIndex(value));
        bindFloat(opacityField, value -> selectedComponent.opacity(value));
        bindColor(backgroundField, value -> selectedComponent.backgroundColor(value));
        bindColor(borderField, value -> selectedComponent.borderColor(value));
        bindFloat(borderWidthField, value -> selectedComponent.borderWidth(value));
        bindFloat(cornerRadiusField, value -> selectedComponent.cornerRadius(value));
        // The guard skips changes caused by syncEditorFields writing toggle values, and changes
        // made with nothing selected. rememberSelected runs before the mutation, so whatever it
        // records reflects the state before the edit. Marking the editor dirty makes the next
        // refresh re-read the component.
        visibleToggle.onChange(value -> {
            if (syncingEditor || selectedComponent == null) {
                return;
            }
            rememberSelected();
            selectedComponent.visible(value);
            editorDirty = true;
        });
        enabledToggle.onChange(value -> {
            if (syncingEditor || selectedComponent == null) {
                return;
            }
            rememberSelected();
            selectedComponent.enabled(value);
            editorDirty = true;
        });
    }

    /**
     * dynamicEditorSyncers is emptied along with the rows, so syncEditorFields only runs syncers
     * added during this rebuild. The layout fields are always listed, even with no selection.
     */
    void rebuildEditor() {
        editorScroll.clearChildren();
        dynamicEditorSyncers.clear();

        editorScroll.add(editorHeader("Layout"));
        editorScroll.add(editorRow("x", xField));
        editorScroll.add(editorRow("y", yField));
        editorScroll.add(editorRow("width", widthField));
        editorScroll.add(editorRow("height", heightField));
        editorScroll.add(editorRow("translateX", translateXField));
        editorScroll.add(editorRow("translateY", translateYField));
        editorScroll.add(editorRow("zIndex", zIndexField));

        // With no selection, only the empty layout fields and a hint are shown. The early return
        // keeps every later lambda from dereferencing a null selectedComponent.
        if (selectedComponent == null) {
            editorScroll.add(readOnlyRow("Selection", "Pick a component to inspect and edit its properties."));
            return;
        }

        // Cascade details are read-only and only appear in modern UI mode. Each fragment row reads
        // like "fragment 0" followed by "x,y w×h / line n / grid r,c" from that fragment's border
        // box.
        if (view.uiMode() == GuiUiMode.MODERN) {
            editorScroll.add(editorHeader("Modern cascade"));
            editorScroll.add(readOnlyRow("classes", String.join(" ", selectedComponent.styleClasses())));
            editorScroll.add(readOnlyRow("dirty", selectedComponent.dirtyCategories().toString()));
            editorScroll.add(readOnlyRow("invalidated", selectedComponent.lastInvalidationReason()));
            GuiIntrinsicSize intrinsic = selectedComponent.intrinsicSize();
            editorScroll.add(readOnlyRow("intrinsic", "min " + format(intrinsic.minWidth()) + "\u00d7" + format(intrinsic.minHeight())
                + " / max " + format(intrinsic.maxWidth()) + "\u00d7" + format(intrinsic.maxHeight())
                + " / baseline " + format(intrinsic.baseline())));
            editorScroll.add(readOnlyRow("fragments", Integer.toString(selectedComponent.layoutFragments().size())));
            for (int index = 0; index < selectedComponent.layoutFragments().size(); index++) {
                GuiLayoutFragment fragment = selectedComponent.layoutFragments().get(index);
                GuiRect box = fragment.borderBox();
                editorScroll.add(readOnlyRow("fragment " + index, format(box.x()) + "," + format(box.y())
                    + " " + format(box.width()) + "\u00d7" + format(box.height())
                    + " / line " + fragment.lineIndex()
                    + " / grid " + fragment.rowIndex() + "," + fragment.columnIndex()));
            }
            // Pseudo-element rows show the element and, when a box exists for it, its stable
            // identity number.
            selectedComponent.computedStyle().ifPresent(this::appendComputedStyle);
            for (GuiPseudoElement pseudoElement : selectedComponent.styledPseudoElements()) {
                editorScroll.add(readOnlyRow("pseudo", pseudoElement.toString()));
                selectedComponent.pseudoElementBox(pseudoElement).ifPresent(pseudoBox ->
                    editorScroll.add(readOnlyRow("pseudo identity", Long.toString(pseudoBox.stableIdentity()))));
            }
        }
        // A null id shows as an empty field, and a blank entry writes null back. Clearing the
        // field therefore removes the id instead of storing whitespace.
        addStringEditor("id", () -> selectedComponent.id() == null ? "" : selectedComponent.id(), value -> selectedComponent.id(value.isBlank() ? null : value));
        // The enum editors read the current value from layout(). Width and height modes go through
        // applyWidthMode and applyHeightMode rather than a plain setter.
        addEnumEditor("anchor", GuiAnchor.class, () -> selectedComponent.layout().anchor, selectedComponent::anchor);
        addEnumEditor("widthMode", GuiSizeMode.class, () -> selectedComponent.layout().widthMode, this::applyWidthMode);
        addEnumEditor("heightMode", GuiSizeMode.class, () -> selectedComponent.layout().heightMode, this::applyHeightMode);

        // margin() takes all four sides. Each side's editor passes the other three current values
        // back unchanged, so only the edited side moves. The padding editors below follow the same
        // pattern.
        addFloatEditor("marginTop", () -> selectedComponent.layout().margin.top, value -> selectedComponent.margin(value, selectedComponent.layout().margin.right, selectedComponent.layout().margin.bottom, selectedComponent.layout().margin.left));
        addFloatEditor("marginRight", () -> selectedComponent.layout().margin.right, value -> selectedComponent.margin(selectedComponent.layout().margin.top, value, selectedComponent.layout().margin.bottom, selectedComponent.layout().margin.left));
        addFloatEditor("marginBottom", () -> selectedComponent.layout().margin.bottom, value -> selectedComponent.margin(selectedComponent.layout().margin.top, selectedComponent.layout().margin.right, value, selectedComponent.layout().margin.left));
        addFloatEditor("marginLeft", () -> selectedComponent.layout().margin.left, value -> selectedComponent.margin(selectedComponent.layout().margin.top, selectedComponent.layout().margin.right, selectedComponent.layout().margin.bottom, value));
        addFloatEditor("paddingTop", () -> selectedComponent.layout().padding.top, value -> selectedComponent.padding(value, selectedComponent.layout().padding.right, selectedComponent.layout().padding.bottom, selectedComponent.layout().padding.left));
        addFloatEditor("paddingRight", () -> selectedComponent.layout().padding.right, value -> selectedComponent.padding(selectedComponent.layout().padding.top, value, selectedComponent.layout().padding.bottom, selectedComponent.layout().padding.left));
        addFloatEditor("paddingBottom", () -> selectedComponent.layout().padding.bottom, value -> selectedComponent.padding(selectedComponent.layout().padding.top, selectedComponent.layout().padding.right, value, selectedComponent.layout().padding.left));
        addFloatEditor("paddingLeft", () -> selectedComponent.layout().padding.left, value -> selectedComponent.padding(selectedComponent.layout().padding.top, selectedComponent.layout().padding.right, selectedComponent.layout().padding.bottom, value));

        editorScroll.add(editorHeader("State"));
        editorScroll.add(toggleRow("visible", visibleToggle));
        editorScroll.add(toggleRow("enabled", enabledToggle));

        editorScroll.add(editorHeader("Style"));
        addColorEditor("color", () -> selectedComponent.style().color, selectedComponent::color);
        editorScroll.add(editorRow("opacity", opacityField));
        editorScroll.add(editorRow("background", backgroundField));
        editorScroll.add(editorRow("border", borderField));
        editorScroll.add(editorRow("borderWidth", borderWidthField));
        editorScroll.add(editorRow("cornerRadius", cornerRadiusField));
        // Writes textScalePixels straight into the style object instead of calling a component
        // setter.
        addFloatEditor("textScalePixels", () -> selectedComponent.style().textScalePixels, value -> selectedComponent.style().textScalePixels = value);
        addToggleEditor("textShadow", this::baseTextShadow, this::setBaseTextShadow);

        // Enabling reuses the existing shadow through ensureShadow, and disabling sets it to null.
        // The editor is then rebuilt so the shadow sub-rows appear or disappear to match. Glow,
        // gradient and animated border below follow the same pattern.
        addToggleEditor("shadowEnabled", () -> selectedComponent.style().shadow != null, enabled -> {
            selectedComponent.shadow(enabled ? ensureShadow(selectedComponent.style().shadow) : null);
            rebuildEditor();
        });
        if (selectedComponent.style().shadow != null) {
            addColorEditor("shadow.color", () -> selectedComponent.style().shadow.color(), value -> ensureShadow(selectedComponent.style().shadow).color(value));
            addFloatEditor("shadow.blur", () -> selectedComponent.style().shadow.blur(), value -> ensureShadow(selectedComponent.style().shadow).blur(value));
            addFloatEditor("shadow.spread", () -> selectedComponent.style().shadow.spread(), value -> ensureShadow(selectedComponent.style().shadow).spread(value));
            // offset() takes both axes, so each axis editor re-reads the other axis to keep it
            // unchanged.
            addFloatEditor("shadow.offsetX", () -> selectedComponent.style().shadow.offsetX(), value -> ensureShadow(selectedComponent.style().shadow).offset(value, selectedComponent.style().shadow.offsetY()));
            addFloatEditor("shadow.offsetY", () -> selectedComponent.style().shadow.offsetY(), value -> ensureShadow(selectedComponent.style().shadow).offset(selectedComponent.style().shadow.offsetX(), value));
        }

        addToggleEditor("glowEnabled", () -> selectedComponent.style().glow != null, enabled -> {
            selectedComponent.glow(enabled ? ensureGlow(selectedComponent.style().glow) : null);
            rebuildEditor();
        });
        if (selectedComponent.style().glow != null) {
            addColorEditor("glow.color", () -> selectedComponent.style().glow.color(), value -> ensureGlow(selectedComponent.style().glow).color(value));
            addFloatEditor("glow.blur", () -> selectedComponent.style().glow.blur(), value -> ensureGlow(selectedComponent.style().glow).blur(value));
            addFloatEditor("glow.spread", () -> selectedComponent.style().glow.spread(), value -> ensureGlow(selectedComponent.style().glow).spread(value));
        }

        addToggleEditor("gradientEnabled", () -> selectedComponent.style().gradient != null, enabled -> {
            selectedComponent.gradient(enabled ? ensureGradient(selectedComponent.style().gradient) : null);
            rebuildEditor();
        });
        if (selectedComponent.style().gradient != null) {
            addColorEditor("gradient.startColor", () -> selectedComponent.style().gradient.startColor(), value -> ensureGradient(selectedComponent.style().gradient).startColor(value));
            addColorEditor("gradient.endColor", () -> selectedComponent.style().gradient.endColor(), value -> ensureGradient(selectedComponent.style().gradient).endColor(value));
            addFloatEditor("gradient.angleDegrees", () -> selectedComponent.style().gradient.angleDegrees(), value -> ensureGradient(selectedComponent.style().gradient).angleDegrees(value));
        }

        addToggleEditor("animatedBorderEnabled", () -> selectedComponent.style().animatedBorder != null, enabled -> {
            selectedComponent.animatedBorder(enabled ? ensureAnimatedBorder(selectedComponent.style().animatedBorder) : null);
            rebuildEditor();
        });
        if (selectedComponent.style().animatedBorder != null) {
            addColorEditor("animatedBorder.color", () -> selectedComponent.style().animatedBorder.color(), value -> ensureAnimatedBorder(selectedComponent.style().animatedBorder).color(value));
            addFloatEditor("animatedBorder.speed", () -> selectedComponent.style().animatedBorder.speed(), value -> ensureAnimatedBorder(selectedComponent.style().animatedBorder).speed(value));
            addFloatEditor("animatedBorder.widthMultiplier", () -> selectedComponent.style().animatedBorder.widthMultiplier(), value -> ensureAnimatedBorder(selectedComponent.style().animatedBorder).widthMultiplier(value));
            addFloatEditor("animatedBorder.glowStrength", () -> selectedComponent.style().animatedBorder.glowStrength(), value -> ensureAnimatedBorder(selectedComponent.style().animatedBorder).glowStrength(value));
            addFloatEditor("animatedBorder.lengthFraction", () -> selectedComponent.style().animatedBorder.lengthFraction(), value -> ensureAnimatedBorder(selectedComponent.style().animatedBorder).lengthFraction(value));
        }

        // Reflected field editors are appended last, after every fixed section.
        addReflectedFieldEditors();
    }

    /**
     * Lists matched rules first, each labelled by specificity with its name and layer. Then one
     * row per property follows, in GuiStyleProperties.values() order.
     */
    void appendComputedStyle(GuiComputedStyle computedStyle) {
        for (GuiMatchedRule matchedRule : computedStyle.matchedRules()) {
            editorScroll.add(readOnlyRow("rule " + matchedRule.specificity(), matchedRule.name() + " / layer " + matchedRule.layer()));
        }
        for (GuiStyleProperty<?> property : GuiStyleProperties.values()) {
            appendComputedProperty(computedStyle, property);
        }
    }

    <V> void appendComputedProperty(GuiComputedStyle style, GuiStyleProperty<V> property) {
        // The type parameter ties the property to its computed value. Each row shows the value and
        // its lowercased source name in brackets. Locale.ROOT keeps that lowercasing the same
        // under every default locale.
        GuiComputedValue<V> value = style.value(property);
        editorScroll.add(readOnlyRow(property.name(), value.value() + " [" + value.source().name().toLowerCase(Locale.ROOT) + "]"));
    }

    /**
     * syncingEditor is set for the whole fill and reset in finally, so it is cleared after the
     * early return and after any exception. Without it, every field write would run the bound
     * callbacks and write the value back to the component.
     */
    @Override
    void syncEditorFields() {
        syncingEditor = true;
        try {
            // With no selection, the fixed fields are blanked and both toggles are set off. The
            // callbacks ignore this because the guard is set.
            if (selectedComponent == null) {
                clearEditorFields();
                visibleToggle.value(false);
                enabledToggle.value(false);
                return;
            }
            // Position and size come from the border box, translation from the animated
            // properties, and the style fields from the resolved style. Each field therefore shows
            // the effective value, not only what was set directly.
            GuiBox bounds = selectedComponent.borderBounds();
            setFieldValue(xField, format(bounds.x));
            setFieldValue(yField, format(bounds.y));
            setFieldValue(widthField, format(bounds.width));
            setFieldValue(heightField, format(bounds.height));
            setFieldValue(translateXField, format(selectedComponent.animatedProperties().translateX));
            setFieldValue(translateYField, format(selectedComponent.animatedProperties().translateY));
            setFieldValue(zIndexField, Integer.toString(selectedComponent.zIndex()));
            setFieldValue(opacityField, format(selectedComponent.resolvedStyle().opacity));
            setFieldValue(backgroundField, hex(selectedComponent.resolvedStyle().backgroundColor));
            setFieldValue(borderField, hex(selectedComponent.resolvedStyle().borderColor));
            setFieldValue(borderWidthField, format(selectedComponent.resolvedStyle().borderWidth));
            setFieldValue(cornerRadiusField, format(selectedComponent.resolvedStyle().cornerRadius));
            visibleToggle.value(selectedComponent.visible());
            enabledToggle.value(selectedComponent.enabled());
            // The dynamic syncers run last, still inside the guard, and fill the rows created by
            // the latest rebuildEditor.
            for (Runnable syncer : dynamicEditorSyncers) {
                syncer.run();
            }
        } finally {
            syncingEditor = false;
        }
    }

    /**
     * Only the fixed fields are cleared. With no selection, rebuildEditor returns before adding
     * any dynamic rows, so there are none left to blank.
     */
    void clearEditorFields() {
        setFieldValue(xField, "");
        setFieldValue(yField, "");
        setFieldValue(widthField, "");
        setFieldValue(heightField, "");
        setFieldValue(translateXField, "");
        setFieldValue(translateYField, "");
        setFieldValue(zIndexField, "");
        setFieldValue(opacityField, "");
        setFieldValue(backgroundField, "");
        setFieldValue(borderField, "");
        setFieldValue(borderWidthField, "");
        setFieldValue(cornerRadiusField, "");
    }
}
