/*
 * Builds a developer panel that sits over a GUI view, highlights the box model of the hovered and
 * selected components, and lets the selected component be inspected and edited in place.
 * Components are selected through tree rows or the selectedComponent method, which rebuilds the
 * editor rows for that component's class. Each refresh call rewrites the summaries, rebuilds the
 * tree and, only while editorDirty is set, copies live values into the inputs. Edits arrive
 * through blur, submit or toggle handlers, which snapshot the component before the first change so
 * restoreSessionEdits can put the recorded values back. The syncingEditor flag keeps the handlers
 * from treating the sync's own writes as user edits.
 */
package com.lannonia.api.gui;

import com.lannonia.api.RenderColor;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.minecraft.class_2561;
import net.minecraft.class_2960;

final class GuiDevtoolsOverlay extends ContainerComponent {

    private static final float PANEL_WIDTH = 540.0F;
    /**
     * The height matches the stacked children exactly: header 48 + four info cards of 40 + tree
     * 260 + editor 464 gives 932, plus six gaps of 12 (72) and top and bottom padding of 18 (36),
     * which totals 1040.
     */
    private static final float PANEL_HEIGHT = 1040.0F;
    private static final float PANEL_PADDING = 18.0F;
    private static final float PANEL_GAP = 12.0F;
    /**
     * 540 − 2 × 18 = 504; the header, info cards and both scroll areas all take this width, and
     * row widths are derived from it by subtraction.
     */
    private static final float CONTENT_WIDTH = PANEL_WIDTH - PANEL_PADDING * 2.0F;
    private static final float HEADER_HEIGHT = 48.0F;
    private static final float INFO_CARD_HEIGHT = 40.0F;
    private static final float TREE_HEIGHT = 260.0F;
    private static final float EDITOR_HEIGHT = 464.0F;

    /**
     * Source of the root tree, the popup layer and the toast count that refresh reads.
     */
    private final GuiView view;
    /**
     * Its children are discarded and rebuilt on every refresh call, so rows never hold stale tree
     * state.
     */
    private final ScrollContainerComponent treeScroll = new ScrollContainerComponent();
    /**
     * Its rows are rebuilt only by rebuildEditor, which runs when the selection changes or an
     * effect toggle adds or removes sub-rows.
     */
    private final ScrollContainerComponent editorScroll = new ScrollContainerComponent();
    /**
     * The four summary labels are created once and have their text rewritten by each refresh call.
     */
    private final TextComponent hoveredSummary = label();
    private final TextComponent selectedSummary = label();
    private final TextComponent overlaySummary = label();
    private final TextComponent pickerSummary = label();
    /**
     * The label text is only updated in refresh, so it can lag the pickerActive flag until the
     * next refresh.
     */
    private final ButtonComponent pickerButton = button("Picker: Off");
    /**
     * The twelve fixed inputs are created once and get their handlers once in wireEditor; each
     * rebuildEditor only places them in new rows, so their handlers outlive rebuilds.
     */
    private final TextInputComponent xField = field();
    private final TextInputComponent yField = field();
    private final TextInputComponent widthField = field();
    private final TextInputComponent heightField = field();
    private final TextInputComponent translateXField = field();
    private final TextInputComponent translateYField = field();
    private final TextInputComponent zIndexField = field();
    private final TextInputComponent opacityField = field();
    private final TextInputComponent backgroundField = field();
    private final TextInputComponent borderField = field();
    private final TextInputComponent borderWidthField = field();
    private final TextInputComponent cornerRadiusField = field();
    /**
     * These two toggles are reused across rebuilds in the same way as the fixed inputs.
     */
    private final ToggleSwitchComponent visibleToggle = new ToggleSwitchComponent();
    private final ToggleSwitchComponent enabledToggle = new ToggleSwitchComponent();
    /**
     * Reads hoveredComponent and selectedComponent from this overlay at render time, so it needs
     * no updates when they change.
     */
    private final BoundsOverlay boundsOverlay = new BoundsOverlay();
    /**
     * Keyed by reference identity, so each component instance gets its own snapshot even if two
     * components compare equal; an entry is taken before the first edit of the session and kept
     * until restoreSessionEdits.
     */
    private final Map<GuiComponent<?>, ComponentSnapshot> snapshots = new IdentityHashMap<>();
    /**
     * Per-row refreshers registered by the add…Editor helpers; cleared at the start of each
     * rebuildEditor so they match the rows on screen, and run at the end of syncEditorFields.
     */
    private final List<Runnable> dynamicEditorSyncers = new ArrayList<>();
    /**
     * Last text the sync pushed into each input; the float and double handlers compare against it
     * to tell a real edit from untouched synced text.
     */
    private final Map<TextInputComponent, String> syncedFieldText = new IdentityHashMap<>();

    private GuiComponent<?> hoveredComponent;
    private GuiComponent<?> selectedComponent;
    private boolean open;
    private boolean pickerActive;
    /**
     * True only while syncEditorFields runs; every handler returns early while it is set.
     */
    private boolean syncingEditor;
    /**
     * Starts true so the first refresh fills the inputs; handlers set it after a write and refresh
     * clears it after syncing.
     */
    private boolean editorDirty = true;

    /**
     * The overlay covers a fixed 1920 × 1080 area with stacked children, and the bounds overlay is
     * added before the panel. The constructor ends with the editor in its no-selection state: the
     * Layout rows plus a placeholder row.
     */
    GuiDevtoolsOverlay(GuiView view) {
        this.view = view;
        this.size(1920.0F, 1080.0F);
        this.stack();
        this.add(this.boundsOverlay);
        this.add(this.buildPanel());
        this.wireEditor();
        this.rebuildEditor();
    }

    boolean open() {
        return this.open;
    }

    /**
     * Both opening and closing mark the editor dirty so the next refresh resyncs; only closing
     * also turns the picker off.
     */
    void open(boolean value) {
        this.open = value;
        this.editorDirty = true;
        if (!value) {
            this.pickerActive = false;
        }
    }

    boolean pickerActive() {
        return this.pickerActive;
    }

    /**
     * Only stores the component; the summary picks it up at the next refresh and the bounds
     * overlay at the next render, so no dirty flag is needed.
     */
    void hoveredComponent(GuiComponent<?> component) {
        this.hoveredComponent = component;
    }

    /**
     * Any pick, including null, ends picker mode. The editor is rebuilt because the reflected rows
     * depend on the component's class, and marked dirty so the new rows are filled at the next
     * refresh.
     */
    void selectedComponent(GuiComponent<?> component) {
        this.selectedComponent = component;
        this.pickerActive = false;
        this.editorDirty = true;
        this.rebuildEditor();
    }

    /**
     * The tree is rebuilt on every call, while the inputs are synced only when editorDirty is set,
     * so text a user is typing is not overwritten between edits.
     */
    void refresh() {
        this.hoveredSummary.text("Hovered  " + descriptor(this.hoveredComponent));
        this.selectedSummary.text("Selected  " + descriptor(this.selectedComponent));
        // Counts the popup layer's direct children and the managed toasts at the moment of the
        // call.
        this.overlaySummary.text(
            "Popups " + this.view.popupLayer().children().size()
                + "  |  Toasts " + this.view.toastController().managedToastCount()
                + "  |  Devtools " + (this.open ? "Visible" : "Hidden")
        );
        this.pickerSummary.text(this.pickerActive
            ? "Click anywhere in the app view to select a component. Double-click also selects while devtools are open."
            : "Use picker or the tree to select a component. Hover shows margin, padding, and content boxes.");
        this.pickerButton.text(this.pickerActive ? "Picker: On" : "Picker: Off");
        // Rebuilding here keeps the selection highlight and the tree structure in step with the
        // view.
        this.rebuildTree();
        if (this.editorDirty) {
            this.syncEditorFields();
            this.editorDirty = false;
        }
    }

    /**
     * Replays each snapshot onto its component, then drops all session state and returns the
     * editor to its empty layout. Only the values ComponentSnapshot records are put back; margin,
     * padding, id, effect settings and reflected fields edited in the session keep their new
     * values.
     */
    void restoreSessionEdits() {
        for (Map.Entry<GuiComponent<?>, ComponentSnapshot> entry : this.snapshots.entrySet()) {
            entry.getValue().restore(entry.getKey());
        }
        this.snapshots.clear();
        // Cleared so the next sync compares against fresh text instead of text from a discarded
        // session.
        this.syncedFieldText.clear();
        this.selectedComponent = null;
        this.hoveredComponent = null;
        this.open = false;
        this.pickerActive = false;
        this.editorDirty = true;
        this.rebuildEditor();
    }

    /**
     * Assembles the panel anchored to the top-right corner, offset 20 px in from both edges, as a
     * column of header, four info cards, the tree scroll and the editor scroll.
     */
    private ContainerComponent buildPanel() {
        ContainerComponent panel = new ContainerComponent()
            .anchor(GuiAnchor.TOP_RIGHT)
            .position(-20.0F, 20.0F)
            .size(PANEL_WIDTH, PANEL_HEIGHT)
            .padding(PANEL_PADDING)
            .flowColumn()
            .gap(PANEL_GAP)
            .backgroundColor(RenderColor.argb(0xF40B0B0B))
            .borderColor(RenderColor.argb(0x28FFFFFF))
            .borderWidth(1.0F)
            .cornerRadius(24.0F)
            .shadow(new GuiShadow().color(RenderColor.argb(0x70000000)).blur(24.0F).spread(0.0F).offset(0.0F, 18.0F));

        ContainerComponent header = new ContainerComponent()
            .flowRow()
            .gap(10.0F)
            .size(CONTENT_WIDTH, HEADER_HEIGHT);
        // The title gets 504 − 234 = 270 px of the header row, with the picker and close buttons
        // after it.
        header.add(title("RenderLib Devtools", CONTENT_WIDTH - 234.0F, 28.0F));
        // Only flips the flag; the button label and the hint text follow at the next refresh.
        this.pickerButton.onPress(() -> this.pickerActive = !this.pickerActive);
        header.add(this.pickerButton.size(126.0F, 42.0F));
        ButtonComponent closeButton = button("Close");
        closeButton.size(92.0F, 42.0F);
        // Closing is not a plain hide: restoreSessionEdits reverts the recorded edits and also
        // sets open to false.
        closeButton.onPress(this::restoreSessionEdits);
        header.add(closeButton);
        panel.add(header);

        panel.add(infoCard(this.hoveredSummary));
        panel.add(infoCard(this.selectedSummary));
        panel.add(infoCard(this.overlaySummary));
        panel.add(infoCard(this.pickerSummary));

        this.treeScroll
            .size(CONTENT_WIDTH, TREE_HEIGHT)
            .flowColumn()
            .gap(6.0F)
            .padding(10.0F)
            .backgroundColor(RenderColor.argb(0x12000000))
            .borderColor(RenderColor.argb(0x18FFFFFF))
            .borderWidth(1.0F)
            .cornerRadius(18.0F);
        this.treeScroll.showScrollIndicator(true);
        panel.add(this.treeScroll);

        this.editorScroll
            .size(CONTENT_WIDTH, EDITOR_HEIGHT)
            .flowColumn()
            .gap(8.0F)
            .padding(10.0F)
            .backgroundColor(RenderColor.argb(0x12000000))
            .borderColor(RenderColor.argb(0x18FFFFFF))
            .borderWidth(1.0F)
            .cornerRadius(18.0F);
        this.editorScroll.showScrollIndicator(true);
        panel.add(this.editorScroll);

        return panel;
    }

    /**
     * Every row is recreated from scratch. The popup section appears only when the popup layer has
     * children, and the layer itself is listed as a depth-0 row above them.
     */
    private void rebuildTree() {
        this.treeScroll.clearChildren();
        this.treeScroll.add(treeSection("Root tree"));
        this.appendTree(this.view.root(), 0);
        if (!this.view.popupLayer().children().isEmpty()) {
            this.treeScroll.add(treeSection("Popup layer"));
            this.appendTree(this.view.popupLayer(), 0);
        }
    }

    /**
     * Depth-first pre-order walk: each component's row is added before its children's, and depth
     * grows by one per level, so recursion is as deep as the tree.
     */
    private void appendTree(GuiComponent<?> component, int depth) {
        this.treeScroll.add(this.treeItem(component, depth));
        for (GuiComponent<?> child : component.children()) {
            this.appendTree(child, depth + 1);
        }
    }

    private ContainerComponent treeSection(String text) {
        return new ContainerComponent()
            .size(CONTENT_WIDTH - 36.0F, 28.0F)
            .stack()
            .add(new TextComponent()
                .centered()
                .width(CONTENT_WIDTH - 64.0F)
                .text(text)
                .textScalePixels(11.0F)
                .color(RenderColor.argb(0x98FFFFFF))
                .shadow(false));
    }

    /**
     * Indents two spaces per level, so a depth-3 component gets six leading spaces; Math.max keeps
     * a negative depth from reaching String.repeat, which would throw. The highlight compares by
     * reference with the current selection.
     */
    private ButtonComponent treeItem(GuiComponent<?> component, int depth) {
        ButtonComponent button = button(" ".repeat(Math.max(0, depth) * 2) + descriptor(component));
        button.size(CONTENT_WIDTH - 36.0F, 36.0F);
        button.labelComponent().width(CONTENT_WIDTH - 64.0F).textScalePixels(12.0F);
        if (component == this.selectedComponent) {
            button.backgroundColor(RenderColor.argb(0x24FFFFFF));
            button.borderColor(RenderColor.argb(0x44FFFFFF));
        }
        // Pressing a row routes through selectedComponent, which ends picker mode and rebuilds the
        // editor for the new component.
        button.onPress(() -> this.selectedComponent(component));
        return button;
    }

    /**
     * The setters read selectedComponent when the event fires, not when they are bound, so the
     * same inputs always write to whatever is selected; the apply handlers check for null before
     * calling them. Only the float inputs get the edited-text check; zIndex and the two colours
     * are applied on every blur or submit with non-blank text.
     */
    private void wireEditor() {
        this.bindFloat(this.xField, value -> this.selectedComponent.x(value));
        this.bindFloat(this.yField, value -> this.selectedComponent.y(value));
        this.bindFloat(this.widthField, value -> this.selectedComponent.width(value));
        this.bindFloat(this.heightField, value -> this.selectedComponent.height(value));
        this.bindFloat(this.translateXField, value -> this.selectedComponent.translateX(value));
        this.bindFloat(this.translateYField, value -> this.selectedComponent.translateY(value));
        this.bindInt(this.zIndexField, value -> this.selectedComponent.zIndex(value));
        this.bindFloat(this.opacityField, value -> this.selectedComponent.opacity(value));
        this.bindColor(this.backgroundField, value -> this.selectedComponent.backgroundColor(value));
        this.bindColor(this.borderField, value -> this.selectedComponent.borderColor(value));
        this.bindFloat(this.borderWidthField, value -> this.selectedComponent.borderWidth(value));
        this.bindFloat(this.cornerRadiusField, value -> this.selectedComponent.cornerRadius(value));
        // The guard ignores changes made while syncEditorFields pushes values into the toggle and
        // changes with nothing selected. The snapshot is taken before the write so it holds the
        // pre-edit value.
        this.visibleToggle.onChange(value -> {
            if (this.syncingEditor || this.selectedComponent == null) {
                return;
            }
            this.rememberSelected();
            this.selectedComponent.visible(value);
            this.editorDirty = true;
        });
        this.enabledToggle.onChange(value -> {
            if (this.syncingEditor || this.selectedComponent == null) {
                return;
            }
            this.rememberSelected();
            this.selectedComponent.enabled(value);
            this.editorDirty = true;
        });
    }

    /**
     * Clears the rows and their syncers, then re-adds the fixed Layout inputs. With no selection
     * it stops after a placeholder, so no getter or setter that dereferences selectedComponent is
     * registered. With a selection, every dynamic row is built from scratch. Rows are only created
     * here; their values arrive at the next refresh once editorDirty is set.
     */
    private void rebuildEditor() {
        this.editorScroll.clearChildren();
        this.dynamicEditorSyncers.clear();
        this.editorScroll.add(editorHeader("Layout"));
        this.editorScroll.add(editorRow("x", this.xField));
        this.editorScroll.add(editorRow("y", this.yField));
        this.editorScroll.add(editorRow("width", this.widthField));
        this.editorScroll.add(editorRow("height", this.heightField));
        this.editorScroll.add(editorRow("translateX", this.translateXField));
        this.editorScroll.add(editorRow("translateY", this.translateYField));
        this.editorScroll.add(editorRow("zIndex", this.zIndexField));
        if (this.selectedComponent == null) {
            this.editorScroll.add(readOnlyRow("Selection", "Pick a component to inspect and edit its properties."));
            return;
        }

        // Blank text clears the id to null, and a null id is shown as an empty field.
        this.addStringEditor("id", () -> this.selectedComponent.id() == null ? "" : this.selectedComponent.id(), value -> this.selectedComponent.id(value.isBlank() ? null : value));
        // The method reference binds the component selected at rebuild time, unlike the lambdas
        // that read the field on each call; the two agree because every change of
        // selectedComponent is followed by a rebuild.
        this.addEnumEditor("anchor", GuiAnchor.class, () -> this.selectedComponent.layout().anchor, this.selectedComponent::anchor);
        // Modes are applied through applyWidthMode and applyHeightMode, which call the component's
        // sizing methods instead of writing layout().widthMode directly.
        this.addEnumEditor("widthMode", GuiSizeMode.class, () -> this.selectedComponent.layout().widthMode, this::applyWidthMode);
        this.addEnumEditor("heightMode", GuiSizeMode.class, () -> this.selectedComponent.layout().heightMode, this::applyHeightMode);
        // Each margin and padding editor passes the other three current sides unchanged, so one
        // input changes exactly one side.
        this.addFloatEditor("marginTop", () -> this.selectedComponent.layout().margin.top, value -> this.selectedComponent.margin(value, this.selectedComponent.layout().margin.right, this.selectedComponent.layout().margin.bottom, this.selectedComponent.layout().margin.left));
        this.addFloatEditor("marginRight", () -> this.selectedComponent.layout().margin.right, value -> this.selectedComponent.margin(this.selectedComponent.layout().margin.top, value, this.selectedComponent.layout().margin.bottom, this.selectedComponent.layout().margin.left));
        this.addFloatEditor("marginBottom", () -> this.selectedComponent.layout().margin.bottom, value -> this.selectedComponent.margin(this.selectedComponent.layout().margin.top, this.selectedComponent.layout().margin.right, value, this.selectedComponent.layout().margin.left));
        this.addFloatEditor("marginLeft", () -> this.selectedComponent.layout().margin.left, value -> this.selectedComponent.margin(this.selectedComponent.layout().margin.top, this.selectedComponent.layout().margin.right, this.selectedComponent.layout().margin.bottom, value));
        this.addFloatEditor("paddingTop", () -> this.selectedComponent.layout().padding.top, value -> this.selectedComponent.padding(value, this.selectedComponent.layout().padding.right, this.selectedComponent.layout().padding.bottom, this.selectedComponent.layout().padding.left));
        this.addFloatEditor("paddingRight", () -> this.selectedComponent.layout().padding.right, value -> this.selectedComponent.padding(this.selectedComponent.layout().padding.top, value, this.selectedComponent.layout().padding.bottom, this.selectedComponent.layout().padding.left));
        this.addFloatEditor("paddingBottom", () -> this.selectedComponent.layout().padding.bottom, value -> this.selectedComponent.padding(this.selectedComponent.layout().padding.top, this.selectedComponent.layout().padding.right, value, this.selectedComponent.layout().padding.left));
        this.addFloatEditor("paddingLeft", () -> this.selectedComponent.layout().padding.left, value -> this.selectedComponent.padding(this.selectedComponent.layout().padding.top, this.selectedComponent.layout().padding.right, this.selectedComponent.layout().padding.bottom, value));

        this.editorScroll.add(editorHeader("State"));
        this.editorScroll.add(toggleRow("visible", this.visibleToggle));
        this.editorScroll.add(toggleRow("enabled", this.enabledToggle));

        this.editorScroll.add(editorHeader("Style"));
        this.addColorEditor("color", () -> this.selectedComponent.style().color, this.selectedComponent::color);
        this.editorScroll.add(editorRow("opacity", this.opacityField));
        this.editorScroll.add(editorRow("background", this.backgroundField));
        this.editorScroll.add(editorRow("border", this.borderField));
        this.editorScroll.add(editorRow("borderWidth", this.borderWidthField));
        this.editorScroll.add(editorRow("cornerRadius", this.cornerRadiusField));
        // Writes the style field directly instead of going through a component setter, so nothing
        // else is notified of the change.
        this.addFloatEditor("textScalePixels", () -> this.selectedComponent.style().textScalePixels, value -> this.selectedComponent.style().textScalePixels = value);
        this.addToggleEditor("textShadow", this::baseTextShadow, this::setBaseTextShadow);

        // Turning the shadow on reuses the existing GuiShadow or creates a default one, and
        // turning it off sets it to null. The editor is rebuilt inside the setter so the sub-rows
        // below appear or disappear; the toggle handler then marks it dirty so they get filled.
        this.addToggleEditor("shadowEnabled", () -> this.selectedComponent.style().shadow != null, enabled -> {
            this.selectedComponent.shadow(enabled ? ensureShadow(this.selectedComponent.style().shadow) : null);
            this.rebuildEditor();
        });
        if (this.selectedComponent.style().shadow != null) {
            // The getters read the shadow directly; these rows are only built while it is
            // non-null, and switching it off rebuilds the editor without them. The setters still
            // go through ensureShadow.
            this.addColorEditor("shadow.color", () -> this.selectedComponent.style().shadow.color(), value -> ensureShadow(this.selectedComponent.style().shadow).color(value));
            this.addFloatEditor("shadow.blur", () -> this.selectedComponent.style().shadow.blur(), value -> ensureShadow(this.selectedComponent.style().shadow).blur(value));
            this.addFloatEditor("shadow.spread", () -> this.selectedComponent.style().shadow.spread(), value -> ensureShadow(this.selectedComponent.style().shadow).spread(value));
            // Each offset editor keeps the other axis at its current value.
            this.addFloatEditor("shadow.offsetX", () -> this.selectedComponent.style().shadow.offsetX(), value -> ensureShadow(this.selectedComponent.style().shadow).offset(value, this.selectedComponent.style().shadow.offsetY()));
            this.addFloatEditor("shadow.offsetY", () -> this.selectedComponent.style().shadow.offsetY(), value -> ensureShadow(this.selectedComponent.style().shadow).offset(this.selectedComponent.style().shadow.offsetX(), value));
        }

        // Same on/off-and-rebuild pattern as the shadow toggle, applied to the glow.
        this.addToggleEditor("glowEnabled", () -> this.selectedComponent.style().glow != null, enabled -> {
            this.selectedComponent.glow(enabled ? ensureGlow(this.selectedComponent.style().glow) : null);
            this.rebuildEditor();
        });
        if (this.selectedComponent.style().glow != null) {
            this.addColorEditor("glow.color", () -> this.selectedComponent.style().glow.color(), value -> ensureGlow(this.selectedComponent.style().glow).color(value));
            this.addFloatEditor("glow.blur", () -> this.selectedComponent.style().glow.blur(), value -> ensureGlow(this.selectedComponent.style().glow).blur(value));
            this.addFloatEditor("glow.spread", () -> this.selectedComponent.style().glow.spread(), value -> ensureGlow(this.selectedComponent.style().glow).spread(value));
        }

        // Same on/off-and-rebuild pattern, applied to the gradient.
        this.addToggleEditor("gradientEnabled", () -> this.selectedComponent.style().gradient != null, enabled -> {
            this.selectedComponent.gradient(enabled ? ensureGradient(this.selectedComponent.style().gradient) : null);
            this.rebuildEditor();
        });
        if (this.selectedComponent.style().gradient != null) {
            this.addColorEditor("gradient.startColor", () -> this.selectedComponent.style().gradient.startColor(), value -> ensureGradient(this.selectedComponent.style().gradient).startColor(value));
            this.addColorEditor("gradient.endColor", () -> this.selectedComponent.style().gradient.endColor(), value -> ensureGradient(this.selectedComponent.style().gradient).endColor(value));
            this.addFloatEditor("gradient.angleDegrees", () -> this.selectedComponent.style().gradient.angleDegrees(), value -> ensureGradient(this.selectedComponent.style().gradient).angleDegrees(value));
        }

        // Same on/off-and-rebuild pattern, applied to the animated border.
        this.addToggleEditor("animatedBorderEnabled", () -> this.selectedComponent.style().animatedBorder != null, enabled -> {
            this.selectedComponent.animatedBorder(enabled ? ensureAnimatedBorder(this.selectedComponent.style().animatedBorder) : null);
            this.rebuildEditor();
        });
        if (this.selectedComponent.style().animatedBorder != null) {
            this.addColorEditor("animatedBorder.color", () -> this.selectedComponent.style().animatedBorder.color(), value -> ensureAnimatedBorder(this.selectedComponent.style().animatedBorder).color(value));
            this.addFloatEditor("animatedBorder.speed", () -> this.selectedComponent.style().animatedBorder.speed(), value -> ensureAnimatedBorder(this.selectedComponent.style().animatedBorder).speed(value));
            this.addFloatEditor("animatedBorder.widthMultiplier", () -> this.selectedComponent.style().animatedBorder.widthMultiplier(), value -> ensureAnimatedBorder(this.selectedComponent.style().animatedBorder).widthMultiplier(value));
            this.addFloatEditor("animatedBorder.glowStrength", () -> this.selectedComponent.style().animatedBorder.glowStrength(), value -> ensureAnimatedBorder(this.selectedComponent.style().animatedBorder).glowStrength(value));
            this.addFloatEditor("animatedBorder.lengthFraction", () -> this.selectedComponent.style().animatedBorder.lengthFraction(), value -> ensureAnimatedBorder(this.selectedComponent.style().animatedBorder).lengthFraction(value));
        }

        // Reflected rows come last, under their own header, and only for fields that survive the
        // filters.
        this.addReflectedFieldEditors();
    }

    /**
     * The flag is set for the whole pass and cleared in finally, so a getter that throws, such as
     * a reflected read, cannot leave the handlers disabled. Position and size show the laid-out
     * border box, and the style inputs show resolvedStyle values, while snapshots record the
     * layout and style() values.
     */
    private void syncEditorFields() {
        this.syncingEditor = true;
        try {
            // With no selection the fixed inputs are blanked and both toggles turned off; no
            // dynamic syncers exist in this state, so none run.
            if (this.selectedComponent == null) {
                this.clearEditorFields();
                this.visibleToggle.value(false);
                this.enabledToggle.value(false);
                return;
            }

            GuiBox bounds = this.selectedComponent.borderBounds();
            // Values are formatted to two decimals, so 12.3f appears as "12.30"; that exact text
            // is recorded for the edited-text check.
            setFieldValue(this.xField, format(bounds.x));
            setFieldValue(this.yField, format(bounds.y));
            setFieldValue(this.widthField, format(bounds.width));
            setFieldValue(this.heightField, format(bounds.height));
            setFieldValue(this.translateXField, format(this.selectedComponent.animatedProperties().translateX));
            setFieldValue(this.translateYField, format(this.selectedComponent.animatedProperties().translateY));
            setFieldValue(this.zIndexField, Integer.toString(this.selectedComponent.zIndex()));
            setFieldValue(this.opacityField, format(this.selectedComponent.resolvedStyle().opacity));
            setFieldValue(this.backgroundField, hex(this.selectedComponent.resolvedStyle().backgroundColor));
            setFieldValue(this.borderField, hex(this.selectedComponent.resolvedStyle().borderColor));
            setFieldValue(this.borderWidthField, format(this.selectedComponent.resolvedStyle().borderWidth));
            setFieldValue(this.cornerRadiusField, format(this.selectedComponent.resolvedStyle().cornerRadius));
            this.visibleToggle.value(this.selectedComponent.visible());
            this.enabledToggle.value(this.selectedComponent.enabled());
            // Runs after the fixed inputs so the rows built by rebuildEditor get the current
            // values of their own getters.
            for (Runnable syncer : this.dynamicEditorSyncers) {
                syncer.run();
            }
        } finally {
            this.syncingEditor = false;
        }
    }

    /**
     * Goes through setFieldValue so syncedFieldText also records "" for each of the twelve fixed
     * inputs.
     */
    private void clearEditorFields() {
        setFieldValue(this.xField, "");
        setFieldValue(this.yField, "");
        setFieldValue(this.widthField, "");
        setFieldValue(this.heightField, "");
        setFieldValue(this.translateXField, "");
        setFieldValue(this.translateYField, "");
        setFieldValue(this.zIndexField, "");
        setFieldValue(this.opacityField, "");
        setFieldValue(this.backgroundField, "");
        setFieldValue(this.borderField, "");
        setFieldValue(this.borderWidthField, "");
        setFieldValue(this.cornerRadiusField, "");
    }

    /**
     * Walks from the runtime class up to, but not including, GuiComponent, so only fields declared
     * in subclasses are listed, most-derived class first. The key includes the declaring class
     * name, so a subclass field and a superclass field with the same name both get rows. Order
     * within one class is whatever getDeclaredFields returns, which the JDK does not specify. When
     * nothing survives the filters, no header is added.
     */
    private void addReflectedFieldEditors() {
        Map<String, Field> fields = new LinkedHashMap<>();
        for (Class<?> type = this.selectedComponent.getClass(); type != null && type != GuiComponent.class; type = type.getSuperclass()) {
            for (Field field : type.getDeclaredFields()) {
                if (field.isSynthetic() || Modifier.isStatic(field.getModifiers()) || shouldSkipReflectedField(field)) {
                    continue;
                }
                // Done once here so later reads and writes in reflectedValue and setReflectedField
                // can reach private fields.
                field.setAccessible(true);
                fields.putIfAbsent(type.getName() + "#" + field.getName(), field);
            }
        }
        if (fields.isEmpty()) {
            return;
        }
        this.editorScroll.add(editorHeader("Component Fields"));
        for (Field field : fields.values()) {
            this.addReflectedFieldEditor(field);
        }
    }

    /**
     * Skips callback fields by name, and also skips by declared type: functional callbacks, child
     * components, overlay surfaces, maps and lists. Because the check uses the declared type, an
     * ArrayList field is skipped but a field declared as Object is not. The last few names are
     * internal interaction or animation state.
     */
    private boolean shouldSkipReflectedField(Field field) {
        Class<?> type = field.getType();
        String name = field.getName();
        if (name.equals("onChange") || name.equals("onSubmit") || name.equals("onBlur") || name.equals("onShown") || name.equals("onDismissed")) {
            return true;
        }
        if (Consumer.class.isAssignableFrom(type)
            || Function.class.isAssignableFrom(type)
            || Predicate.class.isAssignableFrom(type)
            || Runnable.class.isAssignableFrom(type)
            || GuiComponent.class.isAssignableFrom(type)
            || GuiOverlaySurface.class.isAssignableFrom(type)
            || Map.class.isAssignableFrom(type)
            || List.class.isAssignableFrom(type)) {
            return true;
        }
        return name.equals("dragging")
            || name.equals("draggingSelection")
            || name.equals("blinkTicks")
            || name.equals("animationProgress");
    }

    /**
     * The first matching type wins, and each branch returns. Final fields get a read-only row
     * whose text is the value read once here, so it is not updated by later refreshes. Editable
     * rows register getters that read the field again on each sync. Any type not handled falls
     * through to a read-only row.
     */
    private void addReflectedFieldEditor(Field field) {
        Object value = this.reflectedValue(field);
        String label = field.getDeclaringClass().getSimpleName() + "." + field.getName();
        Class<?> type = field.getType();
        boolean editable = !java.lang.reflect.Modifier.isFinal(field.getModifiers());
        if (type == boolean.class || type == Boolean.class) {
            if (editable) {
                this.addToggleEditor(label, () -> Boolean.TRUE.equals(this.reflectedValue(field)), newValue -> this.setReflectedField(field, newValue));
            } else {
                this.editorScroll.add(readOnlyRow(label, String.valueOf(value)));
            }
            return;
        }
        if (type == int.class || type == Integer.class) {
            // The getter yields null, which shows as an empty input, when the value is not a
            // Number, such as a null Integer.
            if (editable) {
                this.addIntEditor(label, () -> this.reflectedValue(field) instanceof Number number ? number.intValue() : null, newValue -> this.setReflectedField(field, newValue));
            } else {
                this.editorScroll.add(readOnlyRow(label, String.valueOf(value)));
            }
            return;
        }
        if (type == float.class || type == Float.class) {
            if (editable) {
                this.addFloatEditor(label, () -> this.reflectedValue(field) instanceof Number number ? number.floatValue() : null, newValue -> this.setReflectedField(field, newValue));
            } else {
                // Read-only floats use the same two-decimal format as the editable inputs.
                this.editorScroll.add(readOnlyRow(label, value instanceof Number number ? format(number.floatValue()) : String.valueOf(value)));
            }
            return;
        }
        if (type == double.class || type == Double.class) {
            if (editable) {
                this.addDoubleEditor(label, () -> this.reflectedValue(field) instanceof Number number ? number.doubleValue() : null, newValue -> this.setReflectedField(field, newValue));
            } else {
                // Doubles are narrowed to float only for display, so precision beyond float is not
                // shown.
                this.editorScroll.add(readOnlyRow(label, value instanceof Number number ? format((float) number.doubleValue()) : String.valueOf(value)));
            }
            return;
        }
        if (type == String.class) {
            if (editable) {
                // Blank text is stored as "" rather than null, because applyString passes blank
                // text through unchanged; a null value shows as "".
                this.addStringEditor(label, () -> Objects.toString(this.reflectedValue(field), ""), newValue -> this.setReflectedField(field, newValue));
            } else {
                this.editorScroll.add(readOnlyRow(label, Objects.toString(value, "")));
            }
            return;
        }
        if (class_2561.class.isAssignableFrom(type)) {
            if (editable) {
                // Shown through getString, and on edit replaced by a new value built with
                // class_2561.method_43470 from the typed text.
                this.addStringEditor(label, () -> this.reflectedText(field), newValue -> this.setReflectedField(field, class_2561.method_43470(newValue)));
            } else {
                this.editorScroll.add(readOnlyRow(label, this.reflectedText(field)));
            }
            return;
        }
        if (RenderColor.class.isAssignableFrom(type)) {
            if (editable) {
                // Blank text never reaches this setter because applyColor ignores it, so a colour
                // field cannot be cleared to null from here.
                this.addColorEditor(label, () -> (RenderColor) this.reflectedValue(field), newValue -> this.setReflectedField(field, newValue));
            } else {
                this.editorScroll.add(readOnlyRow(label, value instanceof RenderColor color ? hex(color) : ""));
            }
            return;
        }
        if (class_2960.class.isAssignableFrom(type)) {
            if (editable) {
                // Blank text sets the field to null; any RuntimeException from
                // class_2960.method_60654 is caught by applyString, which resyncs the inputs.
                this.addStringEditor(label, () -> Objects.toString(this.reflectedValue(field), ""), newValue -> this.setReflectedField(field, newValue.isBlank() ? null : class_2960.method_60654(newValue)));
            } else {
                this.editorScroll.add(readOnlyRow(label, Objects.toString(value, "")));
            }
            return;
        }
        if (GuiFont.class.isAssignableFrom(type)) {
            if (editable) {
                // Shown and parsed in the same "default" / "ttf:<id>" / "<id>" form, so the
                // displayed text can be submitted back unchanged.
                this.addStringEditor(label, () -> fontDescriptor((GuiFont) this.reflectedValue(field)), newValue -> this.setReflectedField(field, parseFont(newValue)));
            } else {
                this.editorScroll.add(readOnlyRow(label, fontDescriptor((GuiFont) value)));
            }
            return;
        }
        if (Enum.class.isAssignableFrom(type)) {
            if (editable) {
                @SuppressWarnings("unchecked")
                Class<? extends Enum> enumType = (Class<? extends Enum>) type;
                this.addStringEditor(label, () -> this.reflectedValue(field) == null ? "" : ((Enum<?>) this.reflectedValue(field)).name(), newValue -> this.setReflectedField(field, parseEnum(enumType, newValue)));
            } else {
                this.editorScroll.add(readOnlyRow(label, value == null ? "" : ((Enum<?>) value).name()));
            }
            return;
        }
        if (GuiImageSource.class.isAssignableFrom(type)) {
            if (editable) {
                // Text without a resource: or url: prefix, blank text included, makes
                // parseImageSource throw and the inputs resync.
                this.addStringEditor(label, () -> imageSourceDescriptor((GuiImageSource) this.reflectedValue(field)), newValue -> this.setReflectedField(field, parseImageSource(newValue)));
            } else {
                this.editorScroll.add(readOnlyRow(label, imageSourceDescriptor((GuiImageSource) value)));
            }
            return;
        }
        if (GuiSvgSource.class.isAssignableFrom(type)) {
            if (editable) {
                this.addStringEditor(label, () -> svgSourceDescriptor((GuiSvgSource) this.reflectedValue(field)), newValue -> this.setReflectedField(field, parseSvgSource(newValue)));
            } else {
                this.editorScroll.add(readOnlyRow(label, svgSourceDescriptor((GuiSvgSource) value)));
            }
            return;
        }
        this.editorScroll.add(readOnlyRow(label, valueDescriptor(value)));
    }

    /**
     * Each rebuild creates a fresh input, so these rows keep no text across selections. A null
     * getter result shows as an empty input.
     */
    private void addFloatEditor(String label, Supplier<Float> getter, Consumer<Float> setter) {
        TextInputComponent input = field();
        this.bindFloat(input, setter);
        this.dynamicEditorSyncers.add(() -> {
            Float value = getter.get();
            setFieldValue(input, value == null ? "" : format(value));
        });
        this.editorScroll.add(editorRow(label, input));
    }

    /**
     * Repeats the bindFloat pattern inline for doubles, with the same edited-text check and
     * two-decimal display.
     */
    private void addDoubleEditor(String label, Supplier<Double> getter, Consumer<Double> setter) {
        TextInputComponent input = field();
        input.onBlur(value -> this.applyEditedDouble(input, value, setter)).onSubmit(value -> this.applyEditedDouble(input, value, setter));
        this.dynamicEditorSyncers.add(() -> {
            Double value = getter.get();
            setFieldValue(input, value == null ? "" : String.format(java.util.Locale.ROOT, "%.2f", value));
        });
        this.editorScroll.add(editorRow(label, input));
    }

    /**
     * No edited-text check applies here; integer text written by Integer.toString parses back to
     * the same value.
     */
    private void addIntEditor(String label, Supplier<Integer> getter, Consumer<Integer> setter) {
        TextInputComponent input = field();
        this.bindInt(input, setter);
        this.dynamicEditorSyncers.add(() -> {
            Integer value = getter.get();
            setFieldValue(input, value == null ? "" : Integer.toString(value));
        });
        this.editorScroll.add(editorRow(label, input));
    }

    /**
     * The syncer passes the getter result straight to setFieldValue, which turns null into "".
     */
    private void addStringEditor(String label, Supplier<String> getter, Consumer<String> setter) {
        TextInputComponent input = field();
        input.onBlur(value -> this.applyString(value, setter)).onSubmit(value -> this.applyString(value, setter));
        this.dynamicEditorSyncers.add(() -> setFieldValue(input, getter.get()));
        this.editorScroll.add(editorRow(label, input));
    }

    /**
     * Colours are shown as eight hex digits and parsed back through RenderColor.hex by applyColor.
     */
    private void addColorEditor(String label, Supplier<RenderColor> getter, Consumer<RenderColor> setter) {
        TextInputComponent input = field();
        this.bindColor(input, setter);
        this.dynamicEditorSyncers.add(() -> {
            RenderColor color = getter.get();
            setFieldValue(input, color == null ? "" : hex(color));
        });
        this.editorScroll.add(editorRow(label, input));
    }

    /**
     * Uses the same guard, snapshot-then-write and dirty-marking order as the fixed toggles; a
     * null getter result shows as off.
     */
    private void addToggleEditor(String label, Supplier<Boolean> getter, Consumer<Boolean> setter) {
        ToggleSwitchComponent toggle = new ToggleSwitchComponent();
        toggle.onChange(value -> {
            if (this.syncingEditor || this.selectedComponent == null) {
                return;
            }
            this.rememberSelected();
            setter.accept(value);
            this.editorDirty = true;
        });
        this.dynamicEditorSyncers.add(() -> toggle.value(Boolean.TRUE.equals(getter.get())));
        this.editorScroll.add(toggleRow(label, toggle));
    }

    /**
     * The placeholder lists every constant, so an enum with constants A and B shows "Enum: A, B".
     * Blank text is ignored by applyEnum.
     */
    private <E extends Enum<E>> void addEnumEditor(String label, Class<E> type, Supplier<E> getter, Consumer<E> setter) {
        TextInputComponent input = field().placeholder("Enum: " + enumValues(type));
        input.onBlur(value -> this.applyEnum(value, type, setter)).onSubmit(value -> this.applyEnum(value, type, setter));
        this.dynamicEditorSyncers.add(() -> {
            E value = getter.get();
            setFieldValue(input, value == null ? "" : value.name());
        });
        this.editorScroll.add(editorRow(label, input));
    }

    /**
     * Records the text before setting it, so edited() can later compare what the user left in the
     * input with what the sync put there; null becomes "".
     */
    private void setFieldValue(TextInputComponent field, String value) {
        String text = value == null ? "" : value;
        this.syncedFieldText.put(field, text);
        field.value(text);
    }

    /**
     * computeIfAbsent keeps the first capture, so restoring returns a component to its state
     * before the session's first edit, not to an intermediate one.
     */
    private void rememberSelected() {
        if (this.selectedComponent != null) {
            this.snapshots.computeIfAbsent(this.selectedComponent, ComponentSnapshot::capture);
        }
    }

    /**
     * Blur and submit apply the field's text only when it differs from the text last synced into
     * it, so an untouched value is not written back at its two-decimal display precision.
     */
    private void bindFloat(TextInputComponent field, Consumer<Float> consumer) {
        field.onBlur(value -> this.applyEditedFloat(field, value, consumer)).onSubmit(value -> this.applyEditedFloat(field, value, consumer));
    }

    /**
     * Example: sync wrote "12.35" for a value of 12.345; leaving the input untouched blurs with
     * "12.35", which matches, so nothing is written and the value stays 12.345.
     */
    private void applyEditedFloat(TextInputComponent field, String raw, Consumer<Float> consumer) {
        if (this.edited(field, raw)) {
            this.applyFloat(raw, consumer);
        }
    }

    private void applyEditedDouble(TextInputComponent field, String raw, Consumer<Double> consumer) {
        if (this.edited(field, raw)) {
            this.applyDouble(raw, consumer);
        }
    }

    /**
     * An input that was never synced has no recorded text, so any non-null text counts as edited.
     * Null also counts as edited, though the apply handlers then reject it.
     */
    private boolean edited(TextInputComponent field, String raw) {
        return raw == null || !raw.equals(this.syncedFieldText.get(field));
    }

    private void bindInt(TextInputComponent field, Consumer<Integer> consumer) {
        field.onBlur(value -> this.applyInt(value, consumer)).onSubmit(value -> this.applyInt(value, consumer));
    }

    private void bindColor(TextInputComponent field, Consumer<RenderColor> consumer) {
        field.onBlur(value -> this.applyColor(value, consumer)).onSubmit(value -> this.applyColor(value, consumer));
    }

    /**
     * Leading and trailing spaces are trimmed, and Float.parseFloat also accepts forms such as
     * "1e3" or "NaN". On a parse failure all inputs are resynced, which puts the last good value
     * back into the one that failed; the snapshot is taken before parsing either way.
     */
    private void applyFloat(String raw, Consumer<Float> consumer) {
        if (this.syncingEditor || this.selectedComponent == null || raw == null || raw.isBlank()) {
            return;
        }
        try {
            this.rememberSelected();
            consumer.accept(Float.parseFloat(raw.trim()));
            this.editorDirty = true;
        } catch (NumberFormatException ignored) {
            this.syncEditorFields();
        }
    }

    /**
     * Decimal text such as "12.0" fails Integer.parseInt and triggers a resync.
     */
    private void applyInt(String raw, Consumer<Integer> consumer) {
        if (this.syncingEditor || this.selectedComponent == null || raw == null || raw.isBlank()) {
            return;
        }
        try {
            this.rememberSelected();
            consumer.accept(Integer.parseInt(raw.trim()));
            this.editorDirty = true;
        } catch (NumberFormatException ignored) {
            this.syncEditorFields();
        }
    }

    /**
     * Catching IllegalArgumentException also covers NumberFormatException, its subclass.
     */
    private void applyColor(String raw, Consumer<RenderColor> consumer) {
        if (this.syncingEditor || this.selectedComponent == null || raw == null || raw.isBlank()) {
            return;
        }
        try {
            this.rememberSelected();
            consumer.accept(RenderColor.hex(raw.trim()));
            this.editorDirty = true;
        } catch (IllegalArgumentException ignored) {
            this.syncEditorFields();
        }
    }

    /**
     * Same flow as applyFloat, parsing with Double.parseDouble.
     */
    private void applyDouble(String raw, Consumer<Double> consumer) {
        if (this.syncingEditor || this.selectedComponent == null || raw == null || raw.isBlank()) {
            return;
        }
        try {
            this.rememberSelected();
            consumer.accept(Double.parseDouble(raw.trim()));
            this.editorDirty = true;
        } catch (NumberFormatException ignored) {
            this.syncEditorFields();
        }
    }

    /**
     * Unlike the numeric handlers, this one passes blank text on to the setter. The id and
     * class_2960 editors turn blank text into null. When a parser inside the setter, such as
     * parseImageSource or parseSvgSource, throws, the field is reset like the other handlers.
     */
    private void applyString(String raw, Consumer<String> consumer) {
        if (this.syncingEditor || this.selectedComponent == null || raw == null) {
            return;
        }
        try {
            this.rememberSelected();
            consumer.accept(raw);
            this.editorDirty = true;
        } catch (RuntimeException ignored) {
            this.syncEditorFields();
        }
    }

    /**
     * Example: "  top_right " is trimmed and upper-cased to "TOP_RIGHT", giving
     * GuiAnchor.TOP_RIGHT; text naming no constant throws and triggers a resync.
     */
    private <E extends Enum<E>> void applyEnum(String raw, Class<E> type, Consumer<E> consumer) {
        if (this.syncingEditor || this.selectedComponent == null || raw == null || raw.isBlank()) {
            return;
        }
        try {
            this.rememberSelected();
            consumer.accept(parseEnum(type, raw));
            this.editorDirty = true;
        } catch (IllegalArgumentException ignored) {
            this.syncEditorFields();
        }
    }

    /**
     * AUTO hands sizing back to the component, and PREFERRED writes a width of 0. FIXED keeps a
     * positive explicit width, or otherwise freezes the current laid-out width; with width() 0 and
     * a 120 px border box, it writes width(120). Any constant not listed does nothing.
     */
    private void applyWidthMode(GuiSizeMode mode) {
        switch (mode) {
            case AUTO -> this.selectedComponent.autoWidth();
            case PREFERRED -> this.selectedComponent.width(0.0F);
            case FIXED -> this.selectedComponent.width(this.selectedComponent.width() > 0.0F ? this.selectedComponent.width() : this.selectedComponent.borderBounds().width);
        }
    }

    /**
     * Same rules as applyWidthMode, applied to height.
     */
    private void applyHeightMode(GuiSizeMode mode) {
        switch (mode) {
            case AUTO -> this.selectedComponent.autoHeight();
            case PREFERRED -> this.selectedComponent.height(0.0F);
            case FIXED -> this.selectedComponent.height(this.selectedComponent.height() > 0.0F ? this.selectedComponent.height() : this.selectedComponent.borderBounds().height);
        }
    }

    /**
     * Reads the declared style value, not the resolved one, so state-specific overrides do not
     * show here.
     */
    private boolean baseTextShadow() {
        return this.selectedComponent.style().textShadow;
    }

    private void setBaseTextShadow(boolean value) {
        this.selectedComponent.style().textShadow = value;
    }

    /**
     * Access was opened in addReflectedFieldEditors, so a failure here is wrapped as an unchecked
     * exception and propagates to the caller, including a running sync.
     */
    private Object reflectedValue(Field field) {
        try {
            return field.get(this.selectedComponent);
        } catch (IllegalAccessException exception) {
            throw new IllegalStateException("Unable to read field " + field.getName(), exception);
        }
    }

    /**
     * Non-text values, including null, show as an empty string.
     */
    private String reflectedText(Field field) {
        Object value = this.reflectedValue(field);
        return value instanceof class_2561 text ? text.getString() : "";
    }

    /**
     * The snapshot is taken before the write, but reflected fields are not part of
     * ComponentSnapshot, so restoreSessionEdits does not revert them. A type mismatch from
     * Field.set is not caught here.
     */
    private void setReflectedField(Field field, Object value) {
        try {
            this.rememberSelected();
            field.set(this.selectedComponent, value);
            this.editorDirty = true;
        } catch (IllegalAccessException exception) {
            throw new IllegalStateException("Unable to write field " + field.getName(), exception);
        }
    }

    /**
     * Locale.ROOT keeps the upper-casing independent of the user's locale, for example Turkish
     * dotless-i rules, so constant names always match.
     */
    private static <E extends Enum<E>> E parseEnum(Class<E> type, String raw) {
        return Enum.valueOf(type, raw.trim().toUpperCase(java.util.Locale.ROOT));
    }

    /**
     * Joins constant names with ", " in declaration order.
     */
    private static String enumValues(Class<? extends Enum<?>> type) {
        StringBuilder builder = new StringBuilder();
        for (Enum<?> constant : type.getEnumConstants()) {
            if (!builder.isEmpty()) {
                builder.append(", ");
            }
            builder.append(constant.name());
        }
        return builder.toString();
    }

    /**
     * Null, blank or "default" in any case gives GuiFont.DEFAULT. A case-insensitive "ttf:"
     * prefix, as in "TTF:<id>", selects a raw TTF font for the rest of the text, and anything else
     * is parsed as a plain font id.
     */
    private static GuiFont parseFont(String raw) {
        String normalized = raw == null ? "" : raw.trim();
        if (normalized.isEmpty() || normalized.equalsIgnoreCase("default")) {
            return GuiFont.DEFAULT;
        }
        if (normalized.regionMatches(true, 0, "ttf:", 0, 4)) {
            return GuiFont.ttf(class_2960.method_60654(normalized.substring(4)));
        }
        return GuiFont.of(class_2960.method_60654(normalized));
    }

    /**
     * Produces the form parseFont accepts, so a TTF font with id i shows as "ttf:" followed by i
     * and parses back to GuiFont.ttf.
     */
    private static String fontDescriptor(GuiFont font) {
        if (font == null || font == GuiFont.DEFAULT || font.id() == null) {
            return "default";
        }
        return font.isRawTtf() ? "ttf:" + font.id() : font.id().toString();
    }

    /**
     * Prefixes are matched case-insensitively and stripped before parsing. Text with no known
     * prefix, empty text included, throws, and applyString turns that into a resync.
     */
    private static GuiImageSource parseImageSource(String raw) {
        String normalized = raw == null ? "" : raw.trim();
        if (normalized.regionMatches(true, 0, "resource:", 0, 9)) {
            return GuiImageSource.resource(class_2960.method_60654(normalized.substring(9)));
        }
        if (normalized.regionMatches(true, 0, "url:", 0, 4)) {
            return GuiImageSource.url(normalized.substring(4));
        }
        throw new IllegalArgumentException("Expected resource:<id> or url:<value>");
    }

    /**
     * Shows the source's cacheKey, and an empty string for null.
     */
    private static String imageSourceDescriptor(GuiImageSource source) {
        return source == null ? "" : source.cacheKey();
    }

    /**
     * Adds a "string:" prefix for inline SVG text on top of the image-source forms.
     */
    private static GuiSvgSource parseSvgSource(String raw) {
        String normalized = raw == null ? "" : raw.trim();
        if (normalized.regionMatches(true, 0, "resource:", 0, 9)) {
            return GuiSvgSource.resource(class_2960.method_60654(normalized.substring(9)));
        }
        if (normalized.regionMatches(true, 0, "url:", 0, 4)) {
            return GuiSvgSource.url(normalized.substring(4));
        }
        if (normalized.regionMatches(true, 0, "string:", 0, 7)) {
            return GuiSvgSource.string(normalized.substring(7));
        }
        throw new IllegalArgumentException("Expected resource:<id>, url:<value>, or string:<svg>");
    }

    private static String svgSourceDescriptor(GuiSvgSource source) {
        return source == null ? "" : source.cacheKey();
    }

    /**
     * Fallback text for read-only rows: empty for null, getString for class_2561 values, otherwise
     * toString.
     */
    private static String valueDescriptor(Object value) {
        if (value == null) {
            return "";
        }
        if (value instanceof class_2561 text) {
            return text.getString();
        }
        return value.toString();
    }

    /**
     * Returns the existing instance so its settings are kept, or a default one when there is none.
     */
    private static GuiShadow ensureShadow(GuiShadow shadow) {
        return shadow == null ? new GuiShadow() : shadow;
    }

    private static GuiGlow ensureGlow(GuiGlow glow) {
        return glow == null ? new GuiGlow() : glow;
    }

    private static GuiGradient ensureGradient(GuiGradient gradient) {
        return gradient == null ? new GuiGradient() : gradient;
    }

    private static GuiAnimatedBorder ensureAnimatedBorder(GuiAnimatedBorder animatedBorder) {
        return animatedBorder == null ? new GuiAnimatedBorder() : animatedBorder;
    }

    /**
     * Restyles the given summary label and wraps it in a fixed-height card; buildPanel calls it
     * once per summary.
     */
    private static ContainerComponent infoCard(TextComponent text) {
        return new ContainerComponent()
            .size(CONTENT_WIDTH, INFO_CARD_HEIGHT)
            .padding(10.0F, 12.0F)
            .backgroundColor(RenderColor.argb(0x12000000))
            .borderColor(RenderColor.argb(0x18FFFFFF))
            .borderWidth(1.0F)
            .cornerRadius(14.0F)
            .stack()
            .add(text
                .width(CONTENT_WIDTH - 34.0F)
                .textScalePixels(12.0F)
                .color(RenderColor.argb(0xE6FFFFFF))
                .shadow(false));
    }

    private static ContainerComponent editorHeader(String text) {
        return new ContainerComponent()
            .size(CONTENT_WIDTH - 36.0F, 28.0F)
            .stack()
            .add(new TextComponent()
                .centered()
                .width(CONTENT_WIDTH - 64.0F)
                .text(text)
                .textScalePixels(11.0F)
                .color(RenderColor.argb(0x98FFFFFF))
                .shadow(false));
    }

    /**
     * Row height 62 = 16 label + 6 gap + 40 input. The input is resized on every call because the
     * fixed inputs are placed into new rows on each rebuild.
     */
    private static ContainerComponent editorRow(String label, TextInputComponent field) {
        ContainerComponent row = new ContainerComponent()
            .size(CONTENT_WIDTH - 36.0F, 62.0F)
            .flowColumn()
            .gap(6.0F)
            .padding(0.0F, 2.0F);
        row.add(editorLabel(label));
        field.size(CONTENT_WIDTH - 40.0F, 40.0F);
        row.add(field);
        return row;
    }

    /**
     * Uses the same 62 px layout as editorRow, with the toggle in a 40 px holder instead of an
     * input.
     */
    private static ContainerComponent toggleRow(String label, ToggleSwitchComponent toggle) {
        ContainerComponent row = new ContainerComponent()
            .size(CONTENT_WIDTH - 36.0F, 62.0F)
            .flowColumn()
            .gap(6.0F)
            .padding(0.0F, 2.0F);
        row.add(editorLabel(label));
        row.add(new ContainerComponent()
            .size(CONTENT_WIDTH - 40.0F, 40.0F)
            .padding(0.0F, 6.0F)
            .stack()
            .add(toggle));
        return row;
    }

    /**
     * A null value is shown as empty text.
     */
    private static ContainerComponent readOnlyRow(String label, String value) {
        ContainerComponent row = new ContainerComponent()
            .size(CONTENT_WIDTH - 36.0F, 62.0F)
            .flowColumn()
            .gap(6.0F)
            .padding(0.0F, 2.0F);
        row.add(editorLabel(label));
        row.add(new ContainerComponent()
            .size(CONTENT_WIDTH - 40.0F, 40.0F)
            .padding(8.0F, 12.0F)
            .backgroundColor(RenderColor.argb(0x900A0A0A))
            .borderColor(RenderColor.argb(0x20FFFFFF))
            .borderWidth(1.0F)
            .cornerRadius(12.0F)
            .stack()
            .add(new TextComponent()
                .width(CONTENT_WIDTH - 64.0F)
                .text(value == null ? "" : value)
                .textScalePixels(12.0F)
                .color(RenderColor.argb(0xCCFFFFFF))
                .shadow(false)));
        return row;
    }

    private static ContainerComponent editorLabel(String text) {
        return new ContainerComponent()
            .size(CONTENT_WIDTH - 40.0F, 16.0F)
            .stack()
            .add(new TextComponent()
                .width(CONTENT_WIDTH - 40.0F)
                .text(text)
                .textScalePixels(11.0F)
                .color(RenderColor.argb(0x98FFFFFF))
                .shadow(false));
    }

    /**
     * Shared styling for every editor input, both the fixed ones and the ones built per rebuild.
     */
    private static TextInputComponent field() {
        return new TextInputComponent()
            .shadow(false)
            .backgroundColor(RenderColor.argb(0xD00F0F0F))
            .borderColor(RenderColor.argb(0x28FFFFFF))
            .borderWidth(1.0F)
            .cornerRadius(12.0F)
            .textScalePixels(13.0F);
    }

    /**
     * Defaults to 110 × 42 with an 86 px label; callers such as the header and the tree rows
     * resize it afterwards.
     */
    private static ButtonComponent button(String text) {
        ButtonComponent button = new ButtonComponent().text(text);
        button.size(110.0F, 42.0F)
            .padding(10.0F, 12.0F)
            .backgroundColor(RenderColor.argb(0x16000000))
            .gradient(null)
            .borderColor(RenderColor.argb(0x22FFFFFF))
            .borderWidth(1.0F)
            .cornerRadius(14.0F)
            .shadow(null)
            .hovered(state -> state.backgroundColor(RenderColor.argb(0x20FFFFFF)).borderColor(RenderColor.argb(0x44FFFFFF)))
            .pressed(state -> state.opacity(0.94F));
        button.labelComponent().width(86.0F).textScalePixels(12.0F).shadow(false);
        return button;
    }

    private static TextComponent title(String text, float width, float size) {
        return new TextComponent()
            .width(width)
            .text(text)
            .textScalePixels(size)
            .color(RenderColor.argb(0xFF_FF_FF_FF))
            .shadow(false);
    }

    private static TextComponent label() {
        return new TextComponent()
            .textScalePixels(12.0F)
            .color(RenderColor.argb(0xE6FFFFFF))
            .shadow(false);
    }

    /**
     * Example: a ButtonComponent with id "save" gives "ButtonComponent #save", a blank or null id
     * gives just the simple class name, and no component gives "--".
     */
    private static String descriptor(GuiComponent<?> component) {
        if (component == null) {
            return "--";
        }
        String id = component.id();
        String suffix = id == null || id.isBlank() ? "" : " #" + id;
        return component.getClass().getSimpleName() + suffix;
    }

    /**
     * Locale.ROOT always uses '.' as the decimal separator, which Float.parseFloat expects when
     * the text comes back; 0.5f gives "0.50".
     */
    private static String format(float value) {
        return String.format(java.util.Locale.ROOT, "%.2f", value);
    }

    /**
     * Eight zero-padded uppercase hex digits, so 0x0000FF00 gives "0000FF00".
     */
    private static String hex(RenderColor color) {
        return String.format(java.util.Locale.ROOT, "%08X", color.argb());
    }

    /**
     * Non-static inner class, so it reads the overlay's current hovered and selected components on
     * every render; the selected box model is drawn after the hovered one, on top of it.
     */
    private final class BoundsOverlay extends GuiComponent<BoundsOverlay> {

        private static final RenderColor HOVER_MARGIN_FILL = RenderColor.argb(0x2238BDF8);
        private static final RenderColor HOVER_MARGIN_BORDER = RenderColor.argb(0xAA38BDF8);
        private static final RenderColor HOVER_PADDING_FILL = RenderColor.argb(0x2260A5FA);
        private static final RenderColor HOVER_PADDING_BORDER = RenderColor.argb(0xCC60A5FA);
        private static final RenderColor HOVER_CONTENT_FILL = RenderColor.argb(0x1822C55E);
        private static final RenderColor HOVER_CONTENT_BORDER = RenderColor.argb(0xAA22C55E);
        private static final RenderColor SELECTED_MARGIN_FILL = RenderColor.argb(0x26FFFFFF);
        private static final RenderColor SELECTED_MARGIN_BORDER = RenderColor.argb(0xCCFFFFFF);
        private static final RenderColor SELECTED_PADDING_FILL = RenderColor.argb(0x24F59E0B);
        private static final RenderColor SELECTED_PADDING_BORDER = RenderColor.argb(0xCCF59E0B);
        private static final RenderColor SELECTED_CONTENT_FILL = RenderColor.argb(0x1A10B981);
        private static final RenderColor SELECTED_CONTENT_BORDER = RenderColor.argb(0xCC10B981);

        @Override
        protected void renderSelf(GuiRenderContext context) {
            this.renderBoxModel(context, GuiDevtoolsOverlay.this.hoveredComponent,
                HOVER_MARGIN_FILL, HOVER_MARGIN_BORDER,
                HOVER_PADDING_FILL, HOVER_PADDING_BORDER,
                HOVER_CONTENT_FILL, HOVER_CONTENT_BORDER);
            this.renderBoxModel(context, GuiDevtoolsOverlay.this.selectedComponent,
                SELECTED_MARGIN_FILL, SELECTED_MARGIN_BORDER,
                SELECTED_PADDING_FILL, SELECTED_PADDING_BORDER,
                SELECTED_CONTENT_FILL, SELECTED_CONTENT_BORDER);
        }

        /**
         * Fills the margin ring between the outer and border boxes and the padding ring between
         * the border and content boxes, then draws 1 px outlines. The content box is filled only
         * when both its sides are positive.
         */
        private void renderBoxModel(
            GuiRenderContext context,
            GuiComponent<?> component,
            RenderColor marginFill,
            RenderColor marginBorder,
            RenderColor paddingFill,
            RenderColor paddingBorder,
            RenderColor contentFill,
            RenderColor contentBorder
        ) {
            if (component == null) {
                return;
            }

            GuiBox outer = component.outerBounds();
            GuiBox border = component.borderBounds();
            GuiBox content = component.contentBounds();

            this.fillRing(context, outer, border, marginFill);
            this.outline(context, outer, marginBorder);
            // The border box is outlined twice; the later padding-coloured outline is drawn over
            // this margin-coloured one.
            this.outline(context, border, marginBorder);
            this.fillRing(context, border, content, paddingFill);
            this.outline(context, border, paddingBorder);
            this.outline(context, content, paddingBorder);

            if (content.width > 0.0F && content.height > 0.0F) {
                context.fillVisible(content.x, content.y, content.right(), content.bottom(), contentFill.argb());
                this.outline(context, content, contentBorder);
            }
        }

        /**
         * Four strips: top and bottom span the full outer width, and left and right fill the gap
         * between the inner box's top and bottom. Example: outer (0,0,100,50) with inner
         * (10,5,80,40) gives (0,0)-(100,5), (0,45)-(100,50), (0,5)-(10,45) and (90,5)-(100,45).
         * The fill calls take right and bottom edges, not sizes.
         */
        private void fillRing(GuiRenderContext context, GuiBox outer, GuiBox inner, RenderColor color) {
            if (outer.width <= 0.0F || outer.height <= 0.0F) {
                return;
            }
            context.fillVisible(outer.x, outer.y, outer.right(), inner.y, color.argb());
            context.fillVisible(outer.x, inner.bottom(), outer.right(), outer.bottom(), color.argb());
            context.fillVisible(outer.x, inner.y, inner.x, inner.bottom(), color.argb());
            context.fillVisible(inner.right(), inner.y, outer.right(), inner.bottom(), color.argb());
        }

        /**
         * The four strips lie just inside the box edges, so the corner pixels are filled twice.
         */
        private void outline(GuiRenderContext context, GuiBox bounds, RenderColor color) {
            if (bounds.width <= 0.0F || bounds.height <= 0.0F) {
                return;
            }
            context.fillVisible(bounds.x, bounds.y, bounds.right(), bounds.y + 1.0F, color.argb());
            context.fillVisible(bounds.x, bounds.bottom() - 1.0F, bounds.right(), bounds.bottom(), color.argb());
            context.fillVisible(bounds.x, bounds.y, bounds.x + 1.0F, bounds.bottom(), color.argb());
            context.fillVisible(bounds.right() - 1.0F, bounds.y, bounds.right(), bounds.bottom(), color.argb());
        }
    }

    /**
     * Holds the declared layout and style() values, not borderBounds or resolvedStyle, so restore
     * re-applies what was set rather than what was laid out.
     */
    private record ComponentSnapshot(
        float x,
        float y,
        float width,
        float height,
        GuiSizeMode widthMode,
        GuiSizeMode heightMode,
        float translateX,
        float translateY,
        int zIndex,
        boolean visible,
        boolean enabled,
        float opacity,
        RenderColor backgroundColor,
        RenderColor borderColor,
        float borderWidth,
        float cornerRadius
    ) {

        private static ComponentSnapshot capture(GuiComponent<?> component) {
            return new ComponentSnapshot(
                component.layout().x,
                component.layout().y,
                component.layout().width,
                component.layout().height,
                component.layout().widthMode,
                component.layout().heightMode,
                component.animatedProperties().translateX,
                component.animatedProperties().translateY,
                component.layout().zIndex,
                component.visible(),
                component.enabled(),
                component.style().opacity,
                component.style().backgroundColor,
                component.style().borderColor,
                component.style().borderWidth,
                component.style().cornerRadius
            );
        }

        /**
         * Position is applied first. AUTO size modes are restored through autoWidth and
         * autoHeight, and any other mode writes the stored size; a PREFERRED width stored as 0
         * becomes width(0), matching applyWidthMode.
         */
        private void restore(GuiComponent<?> component) {
            component.x(this.x).y(this.y);
            if (this.widthMode == GuiSizeMode.AUTO) {
                component.autoWidth();
            } else {
                component.width(this.width);
            }
            if (this.heightMode == GuiSizeMode.AUTO) {
                component.autoHeight();
            } else {
                component.height(this.height);
            }
            component.translateX(this.translateX);
            component.translateY(this.translateY);
            component.zIndex(this.zIndex);
            component.visible(this.visible);
            component.enabled(this.enabled);
            component.opacity(this.opacity);
            component.backgroundColor(this.backgroundColor);
            component.borderColor(this.borderColor);
            component.borderWidth(this.borderWidth);
            component.cornerRadius(this.cornerRadius);
        }
    }
}
