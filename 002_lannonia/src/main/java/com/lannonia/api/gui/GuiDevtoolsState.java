/*
 * Holds the shared state and helpers of a devtools panel that inspects and edits live GUI
 * components: the hovered and selected component, the editor's text fields and toggles, and a
 * snapshot of each component taken before its first edit. Editor fields are wired through the bind
 * methods to the apply methods, which parse the text, snapshot the selected component, run the
 * setter and set editorDirty. When parsing fails they call the subclass's syncEditorFields to
 * reset the fields. setFieldValue records the text pushed into each field so that float bindings
 * skip untouched fields. Static builders produce fixed-size rows, cards, buttons and labels
 * measured from the PANEL constants, and parse/descriptor pairs convert fonts and image or SVG
 * sources to and from editor text.
 */
package com.lannonia.api.gui;

import com.lannonia.api.RenderColor;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

abstract class GuiDevtoolsState extends ContainerComponent {
    static final float PANEL_WIDTH = 540f;
    static final float PANEL_HEIGHT = 1040f;
    static final float PANEL_PADDING = 18f;
    static final float PANEL_GAP = 12f;
    /**
     * 540 - 18 * 2 = 504, the usable width inside the panel's padding.
     */
    static final float CONTENT_WIDTH = PANEL_WIDTH - PANEL_PADDING * 2f;
    static final float HEADER_HEIGHT = 48f;
    static final float INFO_CARD_HEIGHT = 40f;
    static final float TREE_HEIGHT = 260f;
    static final float EDITOR_HEIGHT = 412f;

    GuiHostView view;
    final ScrollContainerComponent treeScroll = new ScrollContainerComponent();
    final ScrollContainerComponent editorScroll = new ScrollContainerComponent();
    final TextComponent hoveredSummary = label();
    final TextComponent selectedSummary = label();
    final TextComponent overlaySummary = label();
    final TextComponent pickerSummary = label();
    final TextComponent fontSummary = label();
    final ButtonComponent pickerButton = button("Picker: Off");
    final TextInputComponent xField = field();
    final TextInputComponent yField = field();
    final TextInputComponent widthField = field();
    final TextInputComponent heightField = field();
    final TextInputComponent translateXField = field();
    final TextInputComponent translateYField = field();
    final TextInputComponent zIndexField = field();
    final TextInputComponent opacityField = field();
    final TextInputComponent backgroundField = field();
    final TextInputComponent borderField = field();
    final TextInputComponent borderWidthField = field();
    final TextInputComponent cornerRadiusField = field();
    final ToggleSwitchComponent visibleToggle = new ToggleSwitchComponent();
    final ToggleSwitchComponent enabledToggle = new ToggleSwitchComponent();
    final BoundsOverlay boundsOverlay = new BoundsOverlay();
    /**
     * Identity keys give each component instance its own entry, even if components compare equal.
     * Entries are added through computeIfAbsent, so each one keeps the state from before that
     * component's first edit.
     */
    final Map<GuiComponent<?>, ComponentSnapshot> snapshots = new IdentityHashMap<>();
    final List<Runnable> dynamicEditorSyncers = new ArrayList<>();
    /**
     * The text last synced into each field, so blur and submit can tell an untouched field.
     */
    final Map<TextInputComponent, String> syncedFieldText = new IdentityHashMap<>();

    GuiComponent<?> hoveredComponent;
    GuiComponent<?> selectedComponent;
    boolean open;
    boolean pickerActive;
    /**
     * While true, every apply method returns without touching the component, so pushing values
     * into fields cannot loop back into setters.
     */
    boolean syncingEditor;
    /**
     * Starts true. Each successful apply or reflected write sets it true again.
     */
    boolean editorDirty = true;

    abstract void syncEditorFields();

    /**
     * Null is shown as an empty field. The exact text is recorded so edited() can compare later
     * input against it.
     */
    void setFieldValue(TextInputComponent field, String value) {
        String text = value == null ? "" : value;
        syncedFieldText.put(field, text);
        field.value(text);
    }

    /**
     * computeIfAbsent keeps the first capture, so later edits never overwrite the baseline taken
     * before any change.
     */
    void rememberSelected() {
        if (selectedComponent != null) {
            snapshots.computeIfAbsent(selectedComponent, ComponentSnapshot::capture);
        }
    }

    void bindFloat(TextInputComponent field, Consumer<Float> setter) {
        // Text left as it was synced is not applied, so a value is never written back at its
        // two-decimal display precision, nor resolved bounds as layout values.
        field.onBlur(value -> { if (edited(field, value)) applyFloat(value, setter); });
        field.onSubmit(value -> { if (edited(field, value)) applyFloat(value, setter); });
    }

    /**
     * Null input counts as edited. So does any field never filled through setFieldValue, because
     * the map lookup returns null. For example, if "12.50" was synced and left as is, this gives
     * false, but typing "12.5" gives true even though the number is the same.
     */
    boolean edited(TextInputComponent field, String raw) {
        return raw == null || !raw.equals(syncedFieldText.get(field));
    }

    /**
     * Unlike bindFloat, there is no edited() check, so every blur or submit reapplies the value
     * even when the text is unchanged.
     */
    void bindInt(TextInputComponent field, Consumer<Integer> setter) {
        field.onBlur(value -> applyInt(value, setter));
        field.onSubmit(value -> applyInt(value, setter));
    }

    void bindColor(TextInputComponent field, Consumer<RenderColor> setter) {
        field.onBlur(value -> applyColor(value, setter));
        field.onSubmit(value -> applyColor(value, setter));
    }

    /**
     * Blank or null text is ignored rather than treated as an error. rememberSelected runs before
     * parsing, so the snapshot is taken even when the text then fails to parse. For example, " 3.5
     * " is trimmed and applied as 3.5f, while "abc" throws NumberFormatException and the fields
     * are resynced from the component.
     */
    void applyFloat(String raw, Consumer<Float> setter) {
        if (syncingEditor || selectedComponent == null || raw == null || raw.isBlank()) {
            return;
        }
        try {
            rememberSelected();
            setter.accept(Float.parseFloat(raw.trim()));
            editorDirty = true;
        } catch (NumberFormatException ignored) {
            syncEditorFields();
        }
    }

    /**
     * Only whole numbers parse. "3.0", or a value beyond int range such as "3000000000", throws
     * NumberFormatException and resets the fields.
     */
    void applyInt(String raw, Consumer<Integer> setter) {
        if (syncingEditor || selectedComponent == null || raw == null || raw.isBlank()) {
            return;
        }
        try {
            rememberSelected();
            setter.accept(Integer.parseInt(raw.trim()));
            editorDirty = true;
        } catch (NumberFormatException ignored) {
            syncEditorFields();
        }
    }

    /**
     * The catch covers any IllegalArgumentException from the hex parser, including its subclass
     * NumberFormatException, and resets the fields.
     */
    void applyColor(String raw, Consumer<RenderColor> setter) {
        if (syncingEditor || selectedComponent == null || raw == null || raw.isBlank()) {
            return;
        }
        try {
            rememberSelected();
            setter.accept(RenderColor.hex(raw.trim()));
            editorDirty = true;
        } catch (IllegalArgumentException ignored) {
            syncEditorFields();
        }
    }

    /**
     * Same guard, snapshot and reset flow as applyFloat, but at double precision.
     */
    void applyDouble(String raw, Consumer<Double> setter) {
        if (syncingEditor || selectedComponent == null || raw == null || raw.isBlank()) {
            return;
        }
        try {
            rememberSelected();
            setter.accept(Double.parseDouble(raw.trim()));
            editorDirty = true;
        } catch (NumberFormatException ignored) {
            syncEditorFields();
        }
    }

    void applyString(String raw, Consumer<String> setter) {
        // Unlike the other appliers, blank text is passed through, so a string property can be
        // cleared to empty. Text that a setter's parser rejects is reset like the others.
        if (syncingEditor || selectedComponent == null || raw == null) {
            return;
        }
        try {
            rememberSelected();
            setter.accept(raw);
            editorDirty = true;
        } catch (RuntimeException ignored) {
            syncEditorFields();
        }
    }

    <E extends Enum<E>> void applyEnum(String raw, Class<E> type, Consumer<E> setter) {
        // parseEnum trims and upper-cases the text, so " auto " selects the constant AUTO. A name
        // that is not a constant makes Enum.valueOf throw IllegalArgumentException, which resets
        // the fields.
        if (syncingEditor || selectedComponent == null || raw == null || raw.isBlank()) {
            return;
        }
        try {
            rememberSelected();
            setter.accept(parseEnum(type, raw));
            editorDirty = true;
        } catch (IllegalArgumentException ignored) {
            syncEditorFields();
        }
    }

    /**
     * selectedComponent must be non-null. Unlike the apply methods, this neither snapshots nor
     * marks the editor dirty. FIXED keeps a positive width, or else pins the laid-out border
     * width: with width() at 0 and a border box 120 wide, it calls width(120). PREFERRED writes 0.
     */
    void applyWidthMode(GuiSizeMode mode) {
        switch (mode) {
            case AUTO -> selectedComponent.autoWidth();
            case FIXED -> selectedComponent.width(selectedComponent.width() > 0f
                    ? selectedComponent.width()
                    : selectedComponent.borderBounds().width);
            case PREFERRED -> selectedComponent.width(0f);
        }
    }

    /**
     * Mirrors applyWidthMode on the vertical axis, including the fallback to the border box height
     * for FIXED.
     */
    void applyHeightMode(GuiSizeMode mode) {
        switch (mode) {
            case AUTO -> selectedComponent.autoHeight();
            case FIXED -> selectedComponent.height(selectedComponent.height() > 0f
                    ? selectedComponent.height()
                    : selectedComponent.borderBounds().height);
            case PREFERRED -> selectedComponent.height(0f);
        }
    }

    /**
     * Reads and writes the style object's flag directly, so selectedComponent must be non-null.
     */
    boolean baseTextShadow() {
        return selectedComponent.style().textShadow;
    }

    void setBaseTextShadow(boolean value) {
        selectedComponent.style().textShadow = value;
    }

    /**
     * Reads the field from the selected component. An access failure is rethrown unchecked as
     * IllegalStateException, naming the field.
     */
    Object reflectedValue(Field field) {
        try {
            return field.get(selectedComponent);
        } catch (IllegalAccessException exception) {
            throw new IllegalStateException("Unable to read field " + field.getName(), exception);
        }
    }

    /**
     * Only Component values give their plain text. Null and any other type give "".
     */
    String reflectedText(Field field) {
        Object value = reflectedValue(field);
        return value instanceof Component text ? text.getString() : "";
    }

    /**
     * The snapshot is taken before the write. Field.set throws IllegalArgumentException on a type
     * mismatch, and that is not caught here.
     */
    void setReflectedField(Field field, Object value) {
        try {
            rememberSelected();
            field.set(selectedComponent, value);
            editorDirty = true;
        } catch (IllegalAccessException exception) {
            throw new IllegalStateException("Unable to write field " + field.getName(), exception);
        }
    }

    /**
     * Locale.ROOT keeps upper-casing independent of the user's locale, so letters such as "i" map
     * to the plain ASCII capital.
     */
    static <E extends Enum<E>> E parseEnum(Class<E> type, String raw) {
        return Enum.valueOf(type, raw.trim().toUpperCase(Locale.ROOT));
    }

    /**
     * Joins constant names in declaration order with ", ", so an enum with constants A, B and C
     * gives "A, B, C". An enum with no constants gives "".
     */
    static String enumValues(Class<? extends Enum<?>> type) {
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
     * The prefix test ignores case. "TTF:foo:bar" becomes a raw TTF font with id foo:bar, while
     * "foo:bar" becomes a regular font. Null, blank and "default" in any case give
     * GuiFont.DEFAULT.
     */
    static GuiFont parseFont(String raw) {
        String normalized = raw == null ? "" : raw.trim();
        if (normalized.isEmpty() || normalized.equalsIgnoreCase("default")) {
            return GuiFont.DEFAULT;
        }
        if (normalized.regionMatches(true, 0, "ttf:", 0, 4)) {
            return GuiFont.ttf(Identifier.parse(normalized.substring(4)));
        }
        return GuiFont.of(Identifier.parse(normalized));
    }

    /**
     * This is the inverse of parseFont: raw TTF fonts get the "ttf:" prefix back, so the text
     * survives a round trip through the editor.
     */
    static String fontDescriptor(GuiFont font) {
        if (font == null || font == GuiFont.DEFAULT || font.id() == null) {
            return "default";
        }
        return font.isRawTtf() ? "ttf:" + font.id() : font.id().toString();
    }

    /**
     * Unlike parseFont there is no default case. Blank or unprefixed text throws
     * IllegalArgumentException, which applyString catches and answers by resetting the fields.
     */
    static GuiImageSource parseImageSource(String raw) {
        String normalized = raw == null ? "" : raw.trim();
        if (normalized.regionMatches(true, 0, "resource:", 0, 9)) {
            return GuiImageSource.resource(Identifier.parse(normalized.substring(9)));
        }
        if (normalized.regionMatches(true, 0, "url:", 0, 4)) {
            return GuiImageSource.url(normalized.substring(4));
        }
        throw new IllegalArgumentException("Expected resource:<id> or url:<value>");
    }

    /**
     * Shows the source's cache key. Null shows as empty.
     */
    static String imageSourceDescriptor(GuiImageSource source) {
        return source == null ? "" : source.cacheKey();
    }

    /**
     * Same scheme as parseImageSource plus a third "string:" prefix for inline SVG markup. The
     * markup is trimmed only at its two ends.
     */
    static GuiSvgSource parseSvgSource(String raw) {
        String normalized = raw == null ? "" : raw.trim();
        if (normalized.regionMatches(true, 0, "resource:", 0, 9)) {
            return GuiSvgSource.resource(Identifier.parse(normalized.substring(9)));
        }
        if (normalized.regionMatches(true, 0, "url:", 0, 4)) {
            return GuiSvgSource.url(normalized.substring(4));
        }
        if (normalized.regionMatches(true, 0, "string:", 0, 7)) {
            return GuiSvgSource.string(normalized.substring(7));
        }
        throw new IllegalArgumentException("Expected resource:<id>, url:<value>, or string:<svg>");
    }

    static String svgSourceDescriptor(GuiSvgSource source) {
        return source == null ? "" : source.cacheKey();
    }

    /**
     * Components are shown by their plain text rather than their toString form.
     */
    static String valueDescriptor(Object value) {
        if (value == null) {
            return "";
        }
        if (value instanceof Component text) {
            return text.getString();
        }
        return value.toString();
    }

    /**
     * An existing instance is returned as is, so a caller's edits change that same object. Only
     * null is replaced by a fresh default.
     */
    static GuiShadow ensureShadow(GuiShadow shadow) {
        return shadow == null ? new GuiShadow() : shadow;
    }

    static GuiGlow ensureGlow(GuiGlow glow) {
        return glow == null ? new GuiGlow() : glow;
    }

    static GuiGradient ensureGradient(GuiGradient gradient) {
        return gradient == null ? new GuiGradient() : gradient;
    }

    static GuiAnimatedBorder ensureAnimatedBorder(GuiAnimatedBorder animatedBorder) {
        return animatedBorder == null ? new GuiAnimatedBorder() : animatedBorder;
    }

    /**
     * The card is 504 x 40. Its text is 504 - 34 = 470 wide, which fits within the card's
     * horizontal padding.
     */
    static ContainerComponent infoCard(TextComponent text) {
        return new ContainerComponent()
                .size(CONTENT_WIDTH, INFO_CARD_HEIGHT)
                .padding(10f, 12f)
                .backgroundColor(RenderColor.argb(0x12000000))
                .borderColor(RenderColor.argb(0x18FFFFFF))
                .borderWidth(1f)
                .cornerRadius(14f)
                .stack()
                .add(text.width(CONTENT_WIDTH - 34f)
                        .textScalePixels(12f)
                        .color(RenderColor.argb(0xE6FFFFFF))
                        .shadow(false));
    }

    /**
     * The header is 540 - 36 - 36 = 468 wide, and its centred text is 540 - 36 - 64 = 440 wide.
     */
    static ContainerComponent editorHeader(String text) {
        return new ContainerComponent()
                .size(PANEL_WIDTH - PANEL_PADDING * 2f - 36f, 28f)
                .stack()
                .add(new TextComponent()
                        .centered()
                        .width(PANEL_WIDTH - PANEL_PADDING * 2f - 64f)
                        .text(text)
                        .textScalePixels(11f)
                        .color(RenderColor.argb(0x98FFFFFF))
                        .shadow(false));
    }

    /**
     * The label is 16 high, plus a 6 gap, plus a 40-high field, which adds up to the row's 62. The
     * passed field is resized in place to 464 x 40.
     */
    static ContainerComponent editorRow(String label, TextInputComponent field) {
        ContainerComponent row = new ContainerComponent()
                .size(PANEL_WIDTH - PANEL_PADDING * 2f - 36f, 62f)
                .flowColumn()
                .gap(6f)
                .padding(0f, 2f);
        row.add(editorLabel(label));
        field.size(PANEL_WIDTH - PANEL_PADDING * 2f - 40f, 40f);
        row.add(field);
        return row;
    }

    /**
     * The toggle sits in a 464 x 40 box, so toggle rows line up with text-field rows of the same
     * height.
     */
    static ContainerComponent toggleRow(String label, ToggleSwitchComponent toggle) {
        ContainerComponent row = new ContainerComponent()
                .size(PANEL_WIDTH - PANEL_PADDING * 2f - 36f, 62f)
                .flowColumn()
                .gap(6f)
                .padding(0f, 2f);
        row.add(editorLabel(label));
        row.add(new ContainerComponent()
                .size(PANEL_WIDTH - PANEL_PADDING * 2f - 40f, 40f)
                .padding(0f, 6f)
                .stack()
                .add(toggle));
        return row;
    }

    /**
     * Read-only values use the field's box size with a darker fill, and a null value shows as
     * empty.
     */
    static ContainerComponent readOnlyRow(String label, String value) {
        ContainerComponent row = new ContainerComponent()
                .size(PANEL_WIDTH - PANEL_PADDING * 2f - 36f, 62f)
                .flowColumn()
                .gap(6f)
                .padding(0f, 2f);
        row.add(editorLabel(label));
        row.add(new ContainerComponent()
                .size(PANEL_WIDTH - PANEL_PADDING * 2f - 40f, 40f)
                .padding(8f, 12f)
                .backgroundColor(RenderColor.argb(0x900A0A0A))
                .borderColor(RenderColor.argb(0x20FFFFFF))
                .borderWidth(1f)
                .cornerRadius(12f)
                .stack()
                .add(new TextComponent()
                        .width(PANEL_WIDTH - PANEL_PADDING * 2f - 64f)
                        .text(value == null ? "" : value)
                        .textScalePixels(12f)
                        .color(RenderColor.argb(0xCCFFFFFF))
                        .shadow(false)));
        return row;
    }

    /**
     * The label box and its text share the 464 width used by fields, so labels align with the
     * inputs below them.
     */
    static ContainerComponent editorLabel(String text) {
        return new ContainerComponent()
                .size(PANEL_WIDTH - PANEL_PADDING * 2f - 40f, 16f)
                .stack()
                .add(new TextComponent()
                        .width(PANEL_WIDTH - PANEL_PADDING * 2f - 40f)
                        .text(text)
                        .textScalePixels(11f)
                        .color(RenderColor.argb(0x98FFFFFF))
                        .shadow(false));
    }

    /**
     * Gives every editor input the same look. The size is set later by editorRow.
     */
    static TextInputComponent field() {
        return new TextInputComponent()
                .shadow(false)
                .backgroundColor(RenderColor.argb(0xD00F0F0F))
                .borderColor(RenderColor.argb(0x28FFFFFF))
                .borderWidth(1f)
                .cornerRadius(12f)
                .textScalePixels(13f);
    }

    /**
     * The button is 110 x 42 with an 86-wide label. The gradient and shadow are cleared, so only
     * the flat fill and border show. Hovering brightens the fill and border, and pressing drops
     * opacity to 0.94.
     */
    static ButtonComponent button(String text) {
        ButtonComponent button = new ButtonComponent().text(text);
        button.size(110f, 42f)
                .padding(10f, 12f)
                .backgroundColor(RenderColor.argb(0x16000000))
                .gradient(null)
                .borderColor(RenderColor.argb(0x22FFFFFF))
                .borderWidth(1f)
                .cornerRadius(14f)
                .shadow(null)
                .hovered(style -> style.backgroundColor(RenderColor.argb(0x20FFFFFF))
                        .borderColor(RenderColor.argb(0x44FFFFFF)))
                .pressed(style -> style.opacity(0.94f));
        button.labelComponent()
                .width(86f)
                .textScalePixels(12f)
                .shadow(false);
        return button;
    }

    /**
     * Width and pixel scale come from the caller. The colour is opaque white.
     */
    static TextComponent title(String text, float width, float scale) {
        return new TextComponent()
                .width(width)
                .text(text)
                .textScalePixels(scale)
                .color(RenderColor.argb(0xFFFFFFFF))
                .shadow(false);
    }

    /**
     * No width is set here. Callers such as infoCard set it when placing the label.
     */
    static TextComponent label() {
        return new TextComponent()
                .textScalePixels(12f)
                .color(RenderColor.argb(0xE6FFFFFF))
                .shadow(false);
    }

    /**
     * For example, a TextComponent with id "name" gives "TextComponent #name". A null or blank id
     * adds no suffix, and a null component gives "--".
     */
    static String descriptor(GuiComponent<?> component) {
        if (component == null) {
            return "--";
        }
        String id = component.id();
        String suffix = id == null || id.isBlank() ? "" : " #" + id;
        return component.getClass().getSimpleName() + suffix;
    }

    /**
     * Locale.ROOT keeps the decimal point a dot. 3.14159f shows as "3.14", and that rounding is
     * why bindFloat skips untouched text.
     */
    static String format(float value) {
        return String.format(Locale.ROOT, "%.2f", value);
    }

    /**
     * Prints the packed ARGB as eight uppercase hex digits, for example 0x12000000 as "12000000".
     */
    static String hex(RenderColor color) {
        return String.format(Locale.ROOT, "%08X", color.argb());
    }

    /**
     * As an inner class, it reads the enclosing state's hovered and selected component at each
     * render, so it needs no update when the selection changes.
     */
    final class BoundsOverlay extends GuiComponent<BoundsOverlay> {
        static final RenderColor HOVER_MARGIN_FILL = RenderColor.argb(0x2238BDF8);
        static final RenderColor HOVER_MARGIN_BORDER = RenderColor.argb(0xAA38BDF8);
        static final RenderColor HOVER_PADDING_FILL = RenderColor.argb(0x2260A5FA);
        static final RenderColor HOVER_PADDING_BORDER = RenderColor.argb(0xCC60A5FA);
        static final RenderColor HOVER_CONTENT_FILL = RenderColor.argb(0x1822C55E);
        static final RenderColor HOVER_CONTENT_BORDER = RenderColor.argb(0xAA22C55E);
        static final RenderColor SELECTED_MARGIN_FILL = RenderColor.argb(0x26FFFFFF);
        static final RenderColor SELECTED_MARGIN_BORDER = RenderColor.argb(0xCCFFFFFF);
        static final RenderColor SELECTED_PADDING_FILL = RenderColor.argb(0x24F59E0B);
        static final RenderColor SELECTED_PADDING_BORDER = RenderColor.argb(0xCCF59E0B);
        static final RenderColor SELECTED_CONTENT_FILL = RenderColor.argb(0x1A10B981);
        static final RenderColor SELECTED_CONTENT_BORDER = RenderColor.argb(0xCC10B981);

        @Override
        protected void renderSelf(GuiRenderContext context) {
            // Hovered is drawn first and selected second, so when both are the same component the
            // selected colours are drawn on top.
            renderBoxModel(context, hoveredComponent,
                    HOVER_MARGIN_FILL, HOVER_MARGIN_BORDER,
                    HOVER_PADDING_FILL, HOVER_PADDING_BORDER,
                    HOVER_CONTENT_FILL, HOVER_CONTENT_BORDER);
            renderBoxModel(context, selectedComponent,
                    SELECTED_MARGIN_FILL, SELECTED_MARGIN_BORDER,
                    SELECTED_PADDING_FILL, SELECTED_PADDING_BORDER,
                    SELECTED_CONTENT_FILL, SELECTED_CONTENT_BORDER);
        }

        /**
         * Draws the margin ring between the outer and border boxes, then the padding ring between
         * the border and content boxes. Each box edge gets a 1-unit outline. The border box is
         * outlined twice, and the padding colour is drawn last. The content fill is skipped when
         * its area is zero.
         */
        void renderBoxModel(GuiRenderContext context,
                            GuiComponent<?> component,
                            RenderColor marginFill,
                            RenderColor marginBorder,
                            RenderColor paddingFill,
                            RenderColor paddingBorder,
                            RenderColor contentFill,
                            RenderColor contentBorder) {
            if (component == null) {
                return;
            }
            GuiBox outer = component.outerBounds();
            GuiBox border = component.borderBounds();
            GuiBox content = component.contentBounds();
            fillRing(context, outer, border, marginFill);
            outline(context, outer, marginBorder);
            outline(context, border, marginBorder);
            fillRing(context, border, content, paddingFill);
            outline(context, border, paddingBorder);
            outline(context, content, paddingBorder);
            if (content.width > 0f && content.height > 0f) {
                context.fillVisible(content.x, content.y, content.right(), content.bottom(), contentFill.argb());
                outline(context, content, contentBorder);
            }
        }

        /**
         * Draws four strips: top and bottom strips span the full outer width, and left and right
         * strips cover only the height between the inner box's top and bottom, so corners are
         * never filled twice. With outer x 0 to 100 and inner x 10 to 90, the side strips are 10
         * wide. Only an empty outer box is skipped.
         */
        void fillRing(GuiRenderContext context, GuiBox outer, GuiBox inner, RenderColor color) {
            if (outer.width <= 0f || outer.height <= 0f) {
                return;
            }
            context.fillVisible(outer.x, outer.y, outer.right(), inner.y, color.argb());
            context.fillVisible(outer.x, inner.bottom(), outer.right(), outer.bottom(), color.argb());
            context.fillVisible(outer.x, inner.y, inner.x, inner.bottom(), color.argb());
            context.fillVisible(inner.right(), inner.y, outer.right(), inner.bottom(), color.argb());
        }

        /**
         * Each edge is a 1-unit strip inside the box, so the outline never extends past the
         * bounds. Boxes with no area are skipped.
         */
        void outline(GuiRenderContext context, GuiBox bounds, RenderColor color) {
            if (bounds.width <= 0f || bounds.height <= 0f) {
                return;
            }
            context.fillVisible(bounds.x, bounds.y, bounds.right(), bounds.y + 1f, color.argb());
            context.fillVisible(bounds.x, bounds.bottom() - 1f, bounds.right(), bounds.bottom(), color.argb());
            context.fillVisible(bounds.x, bounds.y, bounds.x + 1f, bounds.bottom(), color.argb());
            context.fillVisible(bounds.right() - 1f, bounds.y, bounds.right(), bounds.bottom(), color.argb());
        }
    }

    /**
     * Records the layout, transform, visibility and style values the editor can change, so restore
     * can put back the state from before the first edit.
     */
    record ComponentSnapshot(float x,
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
                             float cornerRadius) {
        /**
         * Reads position, size and size modes from layout(), translation from animatedProperties()
         * and colours and shape from style(), as raw values rather than resolved bounds.
         */
        static ComponentSnapshot capture(GuiComponent<?> component) {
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
                    component.style().cornerRadius);
        }

        /**
         * An AUTO mode is restored through autoWidth or autoHeight. Any other mode writes the
         * stored number back, so FIXED and PREFERRED both come back through width() and height().
         * Every other property is written back through its setter.
         */
        void restore(GuiComponent<?> component) {
            component.x(x).y(y);
            if (widthMode == GuiSizeMode.AUTO) {
                component.autoWidth();
            } else {
                component.width(width);
            }
            if (heightMode == GuiSizeMode.AUTO) {
                component.autoHeight();
            } else {
                component.height(height);
            }
            component.translateX(translateX);
            component.translateY(translateY);
            component.zIndex(zIndex);
            component.visible(visible);
            component.enabled(enabled);
            component.opacity(opacity);
            component.backgroundColor(backgroundColor);
            component.borderColor(borderColor);
            component.borderWidth(borderWidth);
            component.cornerRadius(cornerRadius);
        }
    }
}
