/*
 * Builds and runs an in-app inspector panel with picker and close buttons, summary cards, a
 * scrolling tree of the root and popup component hierarchies, and a property editor for the
 * selected component. Each refresh call rewrites the summary texts, recomputes font statistics at
 * most every 250 ms, rebuilds the flattened tree only when a structure generation counter changes,
 * and mounts only the tree rows near the scroll offset. Choosing a component, from a tree button
 * or through selectedComponent, recreates the editor rows with rebuildEditor. syncEditorFields
 * then copies the component's current values into the fields, with syncingEditor set so the toggle
 * callbacks ignore those writes. restoreSessionEdits undoes the stored snapshots and resets the
 * overlay to closed with nothing selected.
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

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

final class GuiDevtoolsOverlay extends GuiDevtoolsEditor {
    /**
     * Extra rows mounted above the row straddling the top edge of the tree viewport.
     */
    private static final int TREE_OVERSCAN = 2;
    /**
     * Soft cap on cached tree buttons; the eviction loop stops early when every cached button is
     * in the current window or focused, so the map can stay above it.
     */
    private static final int TREE_ROW_CACHE_LIMIT = 256;

    /**
     * Its height is set to the full tree extent so the scroll container gets the right range,
     * while its children are only the mounted window of rows, each placed by its own y.
     */
    private final ContainerComponent treeContent = new ContainerComponent()
            .width(468.0F)
            .height(0.0F)
            .stack();
    /**
     * The two headings are built once and reused by every rebuild as the heading entry of a
     * TreeRow.
     */
    private final ContainerComponent rootTreeHeading = treeSection("Root tree");
    private final ContainerComponent popupTreeHeading = treeSection("Popup layer");
    /**
     * Flattened pre-order rows in strictly increasing y order; mountVisibleTreeRows relies on that
     * order for its binary search.
     */
    private final List<TreeRow> treeRows = new ArrayList<>();
    private final List<GuiComponent<?>> visibleTreeRows = new ArrayList<>();
    /**
     * Keyed by identity, so components that compare equal still get separate buttons.
     */
    private final Map<GuiComponent<?>, RetainedTreeButton> treeButtons = new IdentityHashMap<>();
    /**
     * Starting both generation markers at Long.MIN_VALUE makes the first rebuildTree call see a
     * mismatch and build the rows.
     */
    private long rootStructure = Long.MIN_VALUE;
    private long popupStructure = Long.MIN_VALUE;
    /**
     * Incremented once per mount pass; buttons stamped with an older value were not in the latest
     * window, and the smallest stamp is evicted first.
     */
    private long treeUseSequence;
    /**
     * System.nanoTime deadline for the next font statistics update.
     */
    private long nextFontSummaryNanos;

    /**
     * Fixed 1920×1080 canvas; boundsOverlay is added before the panel, so it is the first child of
     * the stack.
     */
    GuiDevtoolsOverlay(GuiHostView view) {
        this.view = view;
        size(1920.0F, 1080.0F);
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
     * Closing also turns the picker off, and any open/close change marks the editor dirty so the
     * next refresh re-syncs the fields.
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

    void hoveredComponent(GuiComponent<?> hoveredComponent) {
        this.hoveredComponent = hoveredComponent;
    }

    void selectedComponent(GuiComponent<?> selectedComponent) {
        // Returning on the same component keeps the current editor rows instead of recreating them
        // on a repeated pick.
        if (this.selectedComponent == selectedComponent) {
            return;
        }
        this.selectedComponent = selectedComponent;
        pickerActive = false;
        editorDirty = true;
        rebuildEditor();
    }

    void refresh() {
        hoveredSummary.text("Hovered  " + descriptor(hoveredComponent));
        selectedSummary.text("Selected  " + descriptor(selectedComponent));
        overlaySummary.text("Popups " + view.popupLayer().children().size()
                + "  |  Toasts " + view.toastController().managedToastCount()
                + "  |  Devtools " + (open ? "Visible" : "Hidden"));
        pickerSummary.text(pickerActive
                ? "MouseButtonEvent anywhere in the app view to select a component. Double-click also selects while devtools are open."
                : "Use picker or the tree to select a component. Hover shows margin, padding, and content boxes.");
        // Font statistics are refreshed at most every 250,000,000 ns (250 ms); atlas bytes use
        // integer division, so 3,000,000 bytes shows as 2 MiB.
        long now = System.nanoTime();
        if (now >= nextFontSummaryNanos) {
            nextFontSummaryNanos = now + 250_000_000L;
            GuiFontStats fontStats = GuiTextEngine.stats();
            fontSummary.text("Text " + fontStats.status()
                    + "  |  layout " + fontStats.layoutHits() + "/"
                    + (fontStats.layoutHits() + fontStats.layoutMisses())
                    + "  |  glyphs " + fontStats.glyphCount()
                    + "  |  atlas " + fontStats.atlasPages() + "p "
                    + fontStats.atlasBytes() / (1024L * 1024L) + " MiB"
                    + "  |  uploads " + fontStats.uploadCount()
                    + "  |  states " + fontStats.renderStateCount());
        }
        pickerButton.text(pickerActive ? "Picker: On" : "Picker: Off");
        // The tree is rebuilt before the sync check because rebuildTree can drop a removed
        // selection through selectedComponent(null), which sets editorDirty and must be picked up
        // in this same call.
        rebuildTree();
        if (editorDirty) {
            syncEditorFields();
            editorDirty = false;
        }
    }

    /**
     * Bound to the Close button: each snapshot is restored onto its component, then all selection,
     * picker and open state is cleared and the editor is rebuilt for the empty selection.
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
     * The panel is 540 wide with 18 padding on each side, leaving the 504 inner width used by the
     * header and both scroll areas; its 20 top offset plus 1040 height fills the 1080 canvas.
     */
    ContainerComponent buildPanel() {
        ContainerComponent panel = new ContainerComponent()
                .anchor(GuiAnchor.TOP_RIGHT)
                .position(-20.0F, 20.0F)
                .size(540.0F, 1040.0F)
                .padding(18.0F)
                .flowColumn()
                .gap(12.0F)
                .backgroundColor(RenderColor.argb(0xF40B0B0B));
        panel.borderColor(RenderColor.argb(0x28FFFFFF)).borderWidth(1.0F).cornerRadius(24.0F);
        panel.shadow(new GuiShadow().color(RenderColor.argb(0x70000000)).blur(24.0F).spread(0.0F).offset(0.0F, 18.0F));
        ContainerComponent header = new ContainerComponent().flowRow().gap(10.0F).size(504.0F, 48.0F);
        header.add(title("RenderLib Devtools", 270.0F, 28.0F));
        // The picker button flips pickerActive; its label is updated in refresh, not here.
        pickerButton.onPress(() -> pickerActive = !pickerActive);
        header.add(pickerButton.size(126.0F, 42.0F));
        ButtonComponent closeButton = button("Close");
        closeButton.size(92.0F, 42.0F);
        closeButton.onPress(this::restoreSessionEdits);
        header.add(closeButton);
        panel.add(header);
        panel.add(infoCard(hoveredSummary));
        panel.add(infoCard(selectedSummary));
        panel.add(infoCard(overlaySummary));
        panel.add(infoCard(pickerSummary));
        panel.add(infoCard(fontSummary));
        // The 260 viewport height is also hard-coded in mountVisibleTreeRows' row count, so the
        // two must change together.
        treeScroll.size(504.0F, 260.0F)
                .flowColumn()
                .gap(6.0F)
                .padding(10.0F)
                .backgroundColor(RenderColor.argb(0x12000000))
                .borderColor(RenderColor.argb(0x18FFFFFF))
                .borderWidth(1.0F)
                .cornerRadius(18.0F);
        treeScroll.showScrollIndicator(true);
        panel.add(treeScroll);
        treeScroll.add(treeContent);
        editorScroll.size(504.0F, 412.0F)
                .flowColumn()
                .gap(8.0F)
                .padding(10.0F)
                .backgroundColor(RenderColor.argb(0x12000000))
                .borderColor(RenderColor.argb(0x18FFFFFF))
                .borderWidth(1.0F)
                .cornerRadius(18.0F);
        editorScroll.showScrollIndicator(true);
        panel.add(editorScroll);
        return panel;
    }

    void rebuildTree() {
        // Rows are only rebuilt when either hierarchy's generation counter moved; otherwise only
        // the visible window is remounted.
        if (rootStructure != view.root().sourceStructureGeneration
                || popupStructure != view.popupLayer().sourceStructureGeneration) {
            rootStructure = view.root().sourceStructureGeneration;
            popupStructure = view.popupLayer().sourceStructureGeneration;
            treeRows.clear();
            // Layout: heading at 0, first row at 34 (28 heading plus 6 gap), then 42 per row. With
            // three root components, rows sit at 34, 76 and 118, extent is 160, and the content
            // height is 154, the bottom of the last 36-high button.
            treeRows.add(new TreeRow(null, 0, 0.0F, rootTreeHeading));
            float extent = appendTreeRows(view.root(), 34.0F);
            // The popup section, including the popup layer itself as a depth-0 row, appears only
            // when the popup layer has children.
            if (!view.popupLayer().sourceChildView().isEmpty()) {
                treeRows.add(new TreeRow(null, 0, extent, popupTreeHeading));
                extent = appendTreeRows(view.popupLayer(), extent + 34.0F);
            }
            // Subtracting 6 drops the trailing gap added after the last row; max keeps the height
            // non-negative.
            treeContent.height(Math.max(0.0F, extent - 6.0F));
            // Identity set of every component still in the tree, used to prune cached buttons and
            // to drop a selection that left the tree.
            Set<GuiComponent<?>> retained = Collections.newSetFromMap(new IdentityHashMap<>());
            for (TreeRow row : treeRows) {
                if (row.component != null) {
                    retained.add(row.component);
                }
            }
            treeButtons.keySet().removeIf(component -> !retained.contains(component));
            if (selectedComponent != null && !retained.contains(selectedComponent)) {
                selectedComponent(null);
            }
        }
        mountVisibleTreeRows();
    }

    /**
     * Iterative depth-first walk: children are pushed in reverse so the first child is popped
     * next, giving pre-order with no recursion depth limit. Each row advances y by 42, and the
     * return value is the y after the last row.
     */
    private float appendTreeRows(GuiComponent<?> component, float y) {
        ArrayDeque<TreeNode> pending = new ArrayDeque<>();
        pending.push(new TreeNode(component, 0));
        while (!pending.isEmpty()) {
            TreeNode node = pending.pop();
            treeRows.add(new TreeRow(node.component, node.depth, y, null));
            y += 42.0F;
            List<GuiComponent<?>> children = node.component.sourceChildView();
            for (int index = children.size() - 1; index >= 0; index--) {
                pending.push(new TreeNode(children.get(index), node.depth + 1));
            }
        }
        return y;
    }

    private record TreeNode(GuiComponent<?> component, int depth) {
    }

    /**
     * Exactly one of component and heading is set: heading rows carry a null component and depth
     * 0.
     */
    private record TreeRow(GuiComponent<?> component, int depth, float y, ContainerComponent heading) {
    }

    /**
     * Holds a tree button together with the depth, id and selected state last written to it, so
     * mounting rewrites text or colors only when they change; depth -1 forces the first text
     * write.
     */
    private static final class RetainedTreeButton {
        final ButtonComponent button;
        boolean selected;
        long lastUse;
        String sourceId;
        int depth = -1;

        RetainedTreeButton(ButtonComponent button) {
            this.button = button;
        }
    }

    private void mountVisibleTreeRows() {
        // Lower-bound binary search for the first row whose y is at or below the scroll offset.
        // For top 100 with rows at 0, 34, 76, 118, low is 3.
        float top = treeScroll.scrollOffset();
        // first row starting at or below the scroll offset
        int low = 0;
        int high = treeRows.size();
        while (low < high) {
            int middle = (low + high) >>> 1;
            if (treeRows.get(middle).y < top) {
                low = middle + 1;
            } else {
                high = middle;
            }
        }
        // Stepping back one more row includes the row straddling the top edge; with low 3 and
        // overscan 2, first is max(0, 0) = 0.
        int first = Math.max(0, low - 1 - TREE_OVERSCAN);
        // rows fitting the viewport plus overscan on both sides
        int count = (int) Math.ceil(260.0F / 34.0F) + 4 + 1;
        int end = Math.min(treeRows.size(), first + count);
        visibleTreeRows.clear();
        long use = ++treeUseSequence;
        for (int index = first; index < end; index++) {
            TreeRow row = treeRows.get(index);
            GuiComponent<?> control = row.heading;
            if (row.component != null) {
                RetainedTreeButton retained = treeButtons.get(row.component);
                if (retained == null) {
                    retained = new RetainedTreeButton(treeItem(row.component, row.depth));
                    treeButtons.put(row.component, retained);
                }
                retained.lastUse = use;
                String sourceId = row.component.id();
                // The label is indented two spaces per depth level, capped at 64 levels, and
                // rewritten only when depth or id changed since the last write.
                if (retained.depth != row.depth || !Objects.equals(retained.sourceId, sourceId)) {
                    retained.depth = row.depth;
                    retained.sourceId = sourceId;
                    retained.button.text(" ".repeat(Math.min(64, row.depth) * 2) + descriptor(row.component));
                }
                boolean selected = row.component == selectedComponent;
                // Colors change only on a selection change, so unselected buttons stay untouched
                // between passes.
                if (retained.selected != selected) {
                    retained.selected = selected;
                    retained.button.backgroundColor(selected
                            ? RenderColor.argb(0x24FFFFFF)
                            : RenderColor.argb(0x16000000));
                    retained.button.borderColor(selected
                            ? RenderColor.argb(0x44FFFFFF)
                            : RenderColor.argb(0x22FFFFFF));
                }
                control = retained.button;
            }
            // y is written only when it differs, leaving rows that did not move unchanged.
            if (control.y() != row.y) {
                control.y(row.y);
            }
            visibleTreeRows.add(control);
        }
        // A focused button outside the window stays mounted after the window rows, so it keeps its
        // focus while scrolled out of view.
        for (RetainedTreeButton retained : treeButtons.values()) {
            if (retained.lastUse != use && retained.button.focused()) {
                visibleTreeRows.add(retained.button);
            }
        }
        // Identity comparison of the mounted children against the new window; children are
        // replaced only when the window or its order actually changed.
        List<GuiComponent<?>> mounted = treeContent.sourceChildView();
        boolean sameWindow = mounted.size() == visibleTreeRows.size();
        for (int index = 0; sameWindow && index < mounted.size(); index++) {
            sameWindow = mounted.get(index) == visibleTreeRows.get(index);
        }
        if (!sameWindow) {
            treeContent.replaceChildren(visibleTreeRows);
        }
        // Evicts the least recently used button that was not in this pass's window and is not
        // focused; each eviction rescans the whole map.
        while (treeButtons.size() > TREE_ROW_CACHE_LIMIT) {
            GuiComponent<?> oldest = null;
            long oldestUse = Long.MAX_VALUE;
            for (Map.Entry<GuiComponent<?>, RetainedTreeButton> entry : treeButtons.entrySet()) {
                RetainedTreeButton button = entry.getValue();
                if (button.lastUse < use && !button.button.focused() && button.lastUse < oldestUse) {
                    oldest = entry.getKey();
                    oldestUse = button.lastUse;
                }
            }
            if (oldest == null) {
                return;
            }
            treeButtons.remove(oldest);
        }
    }

    /**
     * The 28 height plus the 6 gap gives the 34 offset rebuildTree uses after a heading.
     */
    ContainerComponent treeSection(String text) {
        return new ContainerComponent()
                .size(468.0F, 28.0F)
                .stack()
                .add(new TextComponent()
                        .centered()
                        .width(440.0F)
                        .text(text)
                        .textScalePixels(11.0F)
                        .color(RenderColor.argb(0x98FFFFFF))
                        .shadow(false));
    }

    ButtonComponent treeItem(GuiComponent<?> component, int depth) {
        // Depth is clamped to 0..64, so labels are indented by 0 to 128 spaces; the 36 height plus
        // 6 gap gives the 42 row step.
        ButtonComponent button = button(" ".repeat(Math.min(64, Math.max(0, depth)) * 2) + descriptor(component));
        button.size(468.0F, 36.0F);
        button.labelComponent().width(440.0F).textScalePixels(12.0F);
        if (component == selectedComponent) {
            button.backgroundColor(RenderColor.argb(0x24FFFFFF));
            button.borderColor(RenderColor.argb(0x44FFFFFF));
        }
        // The press handler captures this component, so a cached button always selects the
        // component it was built for.
        button.onPress(() -> selectedComponent(component));
        return button;
    }

    /**
     * Binds the fixed fields to setters on whatever component is selected when the value is
     * applied. The visible and enabled handlers do nothing while syncingEditor is set, so
     * syncEditorFields can fill them without writing back, and nothing when no component is
     * selected. rememberSelected runs before each change is applied.
     */
    void wireEditor() {
        bindFloat(xField, value -> selectedComponent.x(value.floatValue()));
        bindFloat(yField, value -> selectedComponent.y(value.floatValue()));
        bindFloat(widthField, value -> selectedComponent.width(value.floatValue()));
        bindFloat(heightField, value -> selectedComponent.height(value.floatValue()));
        bindFloat(translateXField, value -> selectedComponent.translateX(value));
        bindFloat(translateYField, value -> selectedComponent.translateY(value));
        bindInt(zIndexField, value -> selectedComponent.zIndex(value.intValue()));
        bindFloat(opacityField, value -> selectedComponent.opacity(value));
        bindColor(backgroundField, value -> selectedComponent.backgroundColor(value));
        bindColor(borderField, value -> selectedComponent.borderColor(value));
        bindFloat(borderWidthField, value -> selectedComponent.borderWidth(value));
        bindFloat(cornerRadiusField, value -> selectedComponent.cornerRadius(value));
        visibleToggle.onChange(value -> {
            if (!syncingEditor && selectedComponent != null) {
                rememberSelected();
                selectedComponent.visible(value.booleanValue());
                editorDirty = true;
            }
        });
        enabledToggle.onChange(value -> {
            if (!syncingEditor && selectedComponent != null) {
                rememberSelected();
                selectedComponent.enabled(value.booleanValue());
                editorDirty = true;
            }
        });
    }

    void rebuildEditor() {
        // dynamicEditorSyncers is emptied together with the rows, so syncers for the previous
        // selection's rows are not run against a new one.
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
        // With no selection only the fixed layout rows and a hint are shown; every row after this
        // dereferences selectedComponent.
        if (selectedComponent == null) {
            editorScroll.add(readOnlyRow("Selection", "Pick a component to inspect and edit its properties."));
            return;
        }
        // The modern cascade rows are plain text captured at rebuild time; refresh does not update
        // them until the editor is rebuilt.
        if (view.uiMode() == GuiUiMode.MODERN) {
            editorScroll.add(editorHeader("Modern cascade"));
            editorScroll.add(readOnlyRow("classes", String.join(" ", selectedComponent.styleClasses())));
            editorScroll.add(readOnlyRow("dirty", selectedComponent.dirtyCategories().toString()));
            editorScroll.add(readOnlyRow("invalidated", selectedComponent.lastInvalidationReason()));
            GuiIntrinsicSize intrinsic = selectedComponent.intrinsicSize();
            editorScroll.add(readOnlyRow("intrinsic",
                    "min " + format(intrinsic.minWidth()) + "×" + format(intrinsic.minHeight())
                            + " / max " + format(intrinsic.maxWidth()) + "×" + format(intrinsic.maxHeight())
                            + " / baseline " + format(intrinsic.baseline())));
            editorScroll.add(readOnlyRow("fragments", Integer.toString(selectedComponent.layoutFragments().size())));
            for (int index = 0; index < selectedComponent.layoutFragments().size(); index++) {
                GuiLayoutFragment fragment = selectedComponent.layoutFragments().get(index);
                GuiRect box = fragment.borderBox();
                editorScroll.add(readOnlyRow("fragment " + index,
                        format(box.x()) + "," + format(box.y())
                                + " " + format(box.width()) + "×" + format(box.height())
                                + " / line " + fragment.lineIndex()
                                + " / grid " + fragment.rowIndex() + "," + fragment.columnIndex()));
            }
            selectedComponent.computedStyle().ifPresent(this::appendComputedStyle);
            for (GuiPseudoElement pseudoElement : selectedComponent.styledPseudoElements()) {
                editorScroll.add(readOnlyRow("pseudo", pseudoElement.toString()));
                selectedComponent.pseudoElementBox(pseudoElement).ifPresent(box ->
                        editorScroll.add(readOnlyRow("pseudo identity",
                                Long.toString(box.stableIdentity()))));
            }
        }
        // An empty or blank id is stored as null, and a null id is shown as an empty field.
        addStringEditor("id",
                () -> selectedComponent.id() == null ? "" : selectedComponent.id(),
                value -> selectedComponent.id(value.isBlank() ? null : value));
        // selectedComponent::anchor binds to the component selected at rebuild time, which stays
        // correct because every selection change rebuilds the editor.
        addEnumEditor("anchor", GuiAnchor.class, () -> selectedComponent.layout().anchor, selectedComponent::anchor);
        addEnumEditor("widthMode", GuiSizeMode.class, () -> selectedComponent.layout().widthMode, this::applyWidthMode);
        addEnumEditor("heightMode", GuiSizeMode.class, () -> selectedComponent.layout().heightMode, this::applyHeightMode);
        // Each margin and padding editor passes all four sides back with only its own side
        // replaced by the new value.
        addFloatEditor("marginTop", () -> selectedComponent.layout().margin.top,
                value -> selectedComponent.margin(value.floatValue(), selectedComponent.layout().margin.right, selectedComponent.layout().margin.bottom, selectedComponent.layout().margin.left));
        addFloatEditor("marginRight", () -> selectedComponent.layout().margin.right,
                value -> selectedComponent.margin(selectedComponent.layout().margin.top, value.floatValue(), selectedComponent.layout().margin.bottom, selectedComponent.layout().margin.left));
        addFloatEditor("marginBottom", () -> selectedComponent.layout().margin.bottom,
                value -> selectedComponent.margin(selectedComponent.layout().margin.top, selectedComponent.layout().margin.right, value.floatValue(), selectedComponent.layout().margin.left));
        addFloatEditor("marginLeft", () -> selectedComponent.layout().margin.left,
                value -> selectedComponent.margin(selectedComponent.layout().margin.top, selectedComponent.layout().margin.right, selectedComponent.layout().margin.bottom, value.floatValue()));
        addFloatEditor("paddingTop", () -> selectedComponent.layout().padding.top,
                value -> selectedComponent.padding(value.floatValue(), selectedComponent.layout().padding.right, selectedComponent.layout().padding.bottom, selectedComponent.layout().padding.left));
        addFloatEditor("paddingRight", () -> selectedComponent.layout().padding.right,
                value -> selectedComponent.padding(selectedComponent.layout().padding.top, value.floatValue(), selectedComponent.layout().padding.bottom, selectedComponent.layout().padding.left));
        addFloatEditor("paddingBottom", () -> selectedComponent.layout().padding.bottom,
                value -> selectedComponent.padding(selectedComponent.layout().padding.top, selectedComponent.layout().padding.right, value.floatValue(), selectedComponent.layout().padding.left));
        addFloatEditor("paddingLeft", () -> selectedComponent.layout().padding.left,
                value -> selectedComponent.padding(selectedComponent.layout().padding.top, selectedComponent.layout().padding.right, selectedComponent.layout().padding.bottom, value.floatValue()));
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
        // textScalePixels is written straight into the style object rather than through a setter.
        addFloatEditor("textScalePixels", () -> selectedComponent.style().textScalePixels, value -> selectedComponent.style().textScalePixels = value);
        addToggleEditor("textShadow", this::baseTextShadow, this::setBaseTextShadow);
        // Turning the shadow on or off rebuilds the editor so the shadow.* rows appear or
        // disappear; enabling passes the result of ensureShadow for the current value.
        addToggleEditor("shadowEnabled", () -> selectedComponent.style().shadow != null, enabled -> {
            selectedComponent.shadow(enabled.booleanValue() ? ensureShadow(selectedComponent.style().shadow) : null);
            rebuildEditor();
        });
        if (selectedComponent.style().shadow != null) {
            // These rows exist only while a shadow is set, and each write goes through
            // ensureShadow on the current value.
            addColorEditor("shadow.color", () -> selectedComponent.style().shadow.color(), value -> ensureShadow(selectedComponent.style().shadow).color(value));
            addFloatEditor("shadow.blur", () -> selectedComponent.style().shadow.blur(), value -> ensureShadow(selectedComponent.style().shadow).blur(value.floatValue()));
            addFloatEditor("shadow.spread", () -> selectedComponent.style().shadow.spread(), value -> ensureShadow(selectedComponent.style().shadow).spread(value.floatValue()));
            addFloatEditor("shadow.offsetX", () -> selectedComponent.style().shadow.offsetX(), value -> ensureShadow(selectedComponent.style().shadow).offset(value, selectedComponent.style().shadow.offsetY()));
            addFloatEditor("shadow.offsetY", () -> selectedComponent.style().shadow.offsetY(), value -> ensureShadow(selectedComponent.style().shadow).offset(selectedComponent.style().shadow.offsetX(), value));
        }
        // Glow, gradient and animated border follow the same pattern as the shadow: a toggle that
        // rebuilds the editor, and sub-rows only while the value is set.
        addToggleEditor("glowEnabled", () -> selectedComponent.style().glow != null, enabled -> {
            selectedComponent.glow(enabled.booleanValue() ? ensureGlow(selectedComponent.style().glow) : null);
            rebuildEditor();
        });
        if (selectedComponent.style().glow != null) {
            addColorEditor("glow.color", () -> selectedComponent.style().glow.color(), value -> ensureGlow(selectedComponent.style().glow).color(value));
            addFloatEditor("glow.blur", () -> selectedComponent.style().glow.blur(), value -> ensureGlow(selectedComponent.style().glow).blur(value.floatValue()));
            addFloatEditor("glow.spread", () -> selectedComponent.style().glow.spread(), value -> ensureGlow(selectedComponent.style().glow).spread(value.floatValue()));
        }
        addToggleEditor("gradientEnabled", () -> selectedComponent.style().gradient != null, enabled -> {
            selectedComponent.gradient(enabled.booleanValue() ? ensureGradient(selectedComponent.style().gradient) : null);
            rebuildEditor();
        });
        if (selectedComponent.style().gradient != null) {
            addColorEditor("gradient.startColor", () -> selectedComponent.style().gradient.startColor(), value -> ensureGradient(selectedComponent.style().gradient).startColor(value));
            addColorEditor("gradient.endColor", () -> selectedComponent.style().gradient.endColor(), value -> ensureGradient(selectedComponent.style().gradient).endColor(value));
            addFloatEditor("gradient.angleDegrees", () -> selectedComponent.style().gradient.angleDegrees(), value -> ensureGradient(selectedComponent.style().gradient).angleDegrees(value.floatValue()));
        }
        addToggleEditor("animatedBorderEnabled", () -> selectedComponent.style().animatedBorder != null, enabled -> {
            selectedComponent.animatedBorder(enabled.booleanValue() ? ensureAnimatedBorder(selectedComponent.style().animatedBorder) : null);
            rebuildEditor();
        });
        if (selectedComponent.style().animatedBorder != null) {
            addColorEditor("animatedBorder.color", () -> selectedComponent.style().animatedBorder.color(), value -> ensureAnimatedBorder(selectedComponent.style().animatedBorder).color(value));
            addFloatEditor("animatedBorder.speed", () -> selectedComponent.style().animatedBorder.speed(), value -> ensureAnimatedBorder(selectedComponent.style().animatedBorder).speed(value.floatValue()));
            addFloatEditor("animatedBorder.widthMultiplier", () -> selectedComponent.style().animatedBorder.widthMultiplier(), value -> ensureAnimatedBorder(selectedComponent.style().animatedBorder).widthMultiplier(value.floatValue()));
            addFloatEditor("animatedBorder.glowStrength", () -> selectedComponent.style().animatedBorder.glowStrength(), value -> ensureAnimatedBorder(selectedComponent.style().animatedBorder).glowStrength(value.floatValue()));
            addFloatEditor("animatedBorder.lengthFraction", () -> selectedComponent.style().animatedBorder.lengthFraction(), value -> ensureAnimatedBorder(selectedComponent.style().animatedBorder).lengthFraction(value.floatValue()));
        }
        addReflectedFieldEditors();
    }

    /**
     * Lists each matched rule with its specificity, name and layer, then one row for every
     * property in GuiStyleProperties.values().
     */
    void appendComputedStyle(GuiComputedStyle computedStyle) {
        for (GuiMatchedRule matchedRule : computedStyle.matchedRules()) {
            editorScroll.add(readOnlyRow("rule " + matchedRule.specificity(),
                    matchedRule.name() + " / layer " + matchedRule.layer()));
        }
        for (GuiStyleProperty<?> property : GuiStyleProperties.values()) {
            appendComputedProperty(computedStyle, property);
        }
    }

    <V> void appendComputedProperty(GuiComputedStyle style, GuiStyleProperty<V> property) {
        // The type parameter ties the property to its computed value; each row shows the value
        // followed by its lower-cased source name.
        GuiComputedValue<V> value = style.value(property);
        editorScroll.add(readOnlyRow(property.name(),
                value.value() + " [" + value.source().name().toLowerCase(Locale.ROOT) + "]"));
    }

    /**
     * Runs only inside the syncingEditor guard, which the finally block clears even on the early
     * return or an exception, so the toggle handlers resume reacting to user input afterwards.
     */
    @Override
    void syncEditorFields() {
        syncingEditor = true;
        try {
            // With no selection the fixed fields are emptied and both toggles set to false; no
            // dynamic rows exist then, because rebuildEditor returned early.
            if (selectedComponent == null) {
                clearEditorFields();
                visibleToggle.value(false);
                enabledToggle.value(false);
                return;
            }
            // The position and size fields show the resolved border box, translate shows the
            // animated values, and the style fields show the resolved style, so what a field shows
            // may differ from the value last typed into it.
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
            // Each dynamic row registered by rebuildEditor refreshes its own field here.
            for (Runnable syncer : dynamicEditorSyncers) {
                syncer.run();
            }
        } finally {
            syncingEditor = false;
        }
    }

    /**
     * Clears only the fixed fields; the dynamic rows are removed by rebuildEditor rather than
     * cleared.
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
