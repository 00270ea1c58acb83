/*
 * Implements a single-select dropdown. The field shows the selected option's label and a chevron,
 * and opening it shows a popup overlay that lists every option as a pressable row. selectedIndex
 * holds the selection and highlightedIndex the row that keyboard confirm would pick; both index
 * into the options list. Opening stores the render context so that row presses, which run later
 * inside the popup, can close it through the same overlays. The popup rebuilds its rows from this
 * component's options, font and highlight each time refresh runs.
 */
package com.lannonia.api.gui;

import com.lannonia.api.RenderColor;
import com.lannonia.api.gui.style.GuiPseudoClass;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;

import net.minecraft.network.chat.Component;

/**
 * Single-select dropdown input with a popup list of typed options.
 */
@SuppressWarnings("this-escape")
public class DropdownComponent<T> extends PressableComponent<DropdownComponent<T>> {
    private final TextComponent label;
    private final AssetComponent arrow;
    private final List<Option<T>> options = new ArrayList<>();
    private final DropdownPopup popup = new DropdownPopup();

    private Consumer<T> onChange = value -> {
    };
    private GuiFont font = GuiFont.DEFAULT;
    /**
     * Stays -1 while the list is empty; the first added option sets it to 0.
     */
    private int selectedIndex = -1;
    private int highlightedIndex;
    private boolean open;
    /**
     * Set by open. Row presses use it to close the popup, because their callback receives no
     * context.
     */
    private GuiRenderContext popupContext;

    public DropdownComponent() {
        this.label = new TextComponent()
            .shadow(false)
            .color(RenderColor.argb(0xFFEAF6FB))
            .textScalePixels(17.0F);
        this.arrow = new AssetComponent()
            .svg(GuiIcons.chevronDown())
            .fit(GuiImageFit.CONTAIN)
            .size(16.0F, 16.0F);

        size(280.0F, 50.0F);
        padding(14.0F, 16.0F);
        flowRow();
        gap(12.0F);
        backgroundColor(RenderColor.argb(0xFF0F172A));
        gradient(new GuiGradient()
            .startColor(RenderColor.argb(0xFF111827))
            .endColor(RenderColor.argb(0xFF0F172A))
            .angleDegrees(180.0F));
        borderColor(RenderColor.argb(0xFF1F2937));
        borderWidth(1.0F);
        cornerRadius(12.0F);
        shadow(new GuiShadow()
            .color(RenderColor.argb(0x30000000))
            .blur(10.0F)
            .spread(0.0F)
            .offset(0.0F, 4.0F));
        hovered(style -> style
            .backgroundColor(RenderColor.argb(0xFF1E293B))
            .borderColor(RenderColor.argb(0xFF334155))
            .glow(null));
        pressed(style -> style
            .backgroundColor(RenderColor.argb(0xFF020617))
            .opacity(0.97F));
        focused(style -> style.borderColor(RenderColor.argb(0xFF475569)));

        this.label.width(220.0F);
        add(this.label);
        add(this.arrow);
        // With no options yet, this shows the placeholder text.
        refreshLabel();
    }

    public DropdownComponent<T> addOption(T value, String label) {
        return addOption(value, Component.literal(label));
    }

    public DropdownComponent<T> addOption(T value, Component label) {
        this.options.add(new Option<>(value, Objects.requireNonNull(label, "label")));
        // The first option becomes the selection without calling onChange; later additions leave
        // the selection alone.
        if (this.selectedIndex < 0) {
            this.selectedIndex = 0;
            this.highlightedIndex = 0;
            refreshLabel();
        }
        return this;
    }

    public DropdownComponent<T> clearOptions() {
        this.options.clear();
        // Returns to no selection, so value() gives null and the label goes back to the
        // placeholder.
        this.selectedIndex = -1;
        this.highlightedIndex = 0;
        refreshLabel();
        return this;
    }

    public DropdownComponent<T> onChange(Consumer<T> onChange) {
        this.onChange = Objects.requireNonNull(onChange, "onChange");
        return this;
    }

    public DropdownComponent<T> value(T value) {
        for (int index = 0; index < this.options.size(); index++) {
            // Uses Objects.equals and takes the first equal option. Selecting it calls onChange
            // unless it is already selected, and a value with no match changes nothing.
            if (Objects.equals(this.options.get(index).value, value)) {
                select(index, true);
                break;
            }
        }
        return this;
    }

    public T value() {
        if (this.selectedIndex < 0 || this.selectedIndex >= this.options.size()) {
            return null;
        }
        return this.options.get(this.selectedIndex).value;
    }

    public TextComponent labelComponent() {
        return this.label;
    }

    public DropdownComponent<T> font(GuiFont font) {
        this.font = Objects.requireNonNull(font, "font");
        this.label.font(this.font);
        // An open popup is rebuilt so its rows pick up the new font; a closed one is rebuilt when
        // it next opens.
        if (this.open) {
            this.popup.refresh();
        }
        return this;
    }

    public AssetComponent arrowComponent() {
        return this.arrow;
    }

    /**
     * Left empty so a press triggers no separate action; opening and closing happen in
     * onMouseReleased instead.
     */
    @Override
    protected void activate() {
    }

    @Override
    protected boolean onMouseReleased(GuiRenderContext context, float mouseX, float mouseY, int button) {
        // The superclass runs first and its result is what this method returns; the toggle below
        // does not change whether the release counts as handled.
        boolean handled = super.onMouseReleased(context, mouseX, mouseY, button);
        // Toggles only when button 0 is released inside the border box, so a release after the
        // pointer has left the field does nothing.
        if (button == 0 && containsBorderPoint(mouseX, mouseY)) {
            toggle(context);
        }
        return handled;
    }

    @Override
    protected boolean onKeyPressed(GuiRenderContext context, int keyCode, int scanCode, int modifiers) {
        // Any of these three codes confirms the highlighted row and closes the popup when it is
        // open, or opens it when it is closed.
        if (keyCode == 257 || keyCode == 335 || keyCode == 32) {
            if (this.open) {
                select(this.highlightedIndex, true);
                close(context);
            } else {
                open(context);
            }
            return true;
        }
        if (keyCode == 256 && this.open) {
            close(context);
            return true;
        }
        if (keyCode == 264) {
            if (!this.open) {
                open(context);
            } else {
                // Moves down and stops at the last row: with 3 options, a highlight of 2 stays 2.
                // With no options it becomes -1, which select ignores.
                this.highlightedIndex = Math.min(this.options.size() - 1, this.highlightedIndex + 1);
                this.popup.refresh();
            }
            return true;
        }
        if (keyCode == 265 && this.open) {
            // Moves up and stops at 0.
            this.highlightedIndex = Math.max(0, this.highlightedIndex - 1);
            this.popup.refresh();
            return true;
        }
        return false;
    }

    private void toggle(GuiRenderContext context) {
        if (this.open) {
            close(context);
        } else {
            open(context);
        }
    }

    private void open(GuiRenderContext context) {
        this.popupContext = context;
        this.open = true;
        styleState(GuiPseudoClass.OPEN, true);
        // The highlight starts on the current selection, or on the first row when selectedIndex is
        // -1.
        this.highlightedIndex = Math.max(0, this.selectedIndex);
        // Rows and height are rebuilt before the popup is shown, so it lists the current options.
        this.popup.refresh();
        // Anchored at the field's left edge, 8 units below its bottom.
        context.overlays().showPopup(this.popup, borderBounds().x, borderBounds().bottom() + 8.0F);
    }

    private void close(GuiRenderContext context) {
        this.open = false;
        styleState(GuiPseudoClass.OPEN, false);
        context.overlays().hidePopup(this.popup);
    }

    @Override
    protected boolean styleOpen() {
        return this.open;
    }

    private void select(int index, boolean notify) {
        // Out-of-range and unchanged indexes return early, so onChange fires only when the
        // selection really changes.
        if (index < 0 || index >= this.options.size() || this.selectedIndex == index) {
            return;
        }
        this.selectedIndex = index;
        this.highlightedIndex = index;
        refreshLabel();
        if (notify) {
            this.onChange.accept(this.options.get(index).value);
        }
    }

    private void refreshLabel() {
        if (this.selectedIndex < 0 || this.selectedIndex >= this.options.size()) {
            this.label.text("Select an option");
            return;
        }
        this.label.text(this.options.get(this.selectedIndex).label);
    }

    private record Option<T>(T value, Component label) {
    }

    private final class DropdownPopup extends ContainerComponent implements GuiOverlaySurface, GuiOverlayController.PositionedOverlay {
        /**
         * OPTION_HEIGHT covers a 38-unit row plus the 2-unit gap in the list.
         */
        private static final float MAX_LIST_HEIGHT = 320.0F;
        private static final float OPTION_HEIGHT = 40.0F;

        private final ScrollContainerComponent optionList = new ScrollContainerComponent();

        DropdownPopup() {
            size(300.0F, 10.0F);
            padding(5.0F);
            stack();
            backgroundColor(RenderColor.argb(0xFF090909));
            gradient(null);
            borderColor(RenderColor.argb(0xFF292929));
            borderWidth(1.0F);
            cornerRadius(9.0F);
            shadow(new GuiShadow()
                .color(RenderColor.argb(0x40000000))
                .blur(16.0F)
                .spread(0.0F)
                .offset(0.0F, 10.0F));
            transitionAll(0.18, GuiEasing.EASE_OUT);
            this.optionList
                .width(290.0F)
                .layout(ContainerLayout.FLOW_COLUMN)
                .gap(2.0F)
                .clipChildren(true);
            this.optionList.scrollIndicator(new GuiScrollIndicator()
                .enabled(true)
                .trackColor(RenderColor.TRANSPARENT)
                .thumbColor(RenderColor.argb(0xFF404040))
                .thickness(2.0F)
                .margin(0.0F)
                .cornerRadius(2.0F));
            add(this.optionList);
        }

        void refresh() {
            // Rows are rebuilt from scratch on each refresh, so a change of highlight or font
            // needs no update to existing rows.
            this.optionList.clearChildren();
            // Example: 3 options give 120 and a popup height of 130. 10 options give 400, capped
            // at 320, and the clipped list scrolls the rest. The extra 10 matches the 5-unit
            // padding on each side.
            float listHeight = Math.min(MAX_LIST_HEIGHT, DropdownComponent.this.options.size() * OPTION_HEIGHT);
            height(listHeight + 10.0F);
            this.optionList.height(listHeight);
            for (int index = 0; index < DropdownComponent.this.options.size(); index++) {
                // Copied into an effectively final local so that each row's callback keeps its own
                // index.
                int optionIndex = index;
                OptionRow option = new OptionRow(
                    DropdownComponent.this.options.get(index).label,
                    DropdownComponent.this.font,
                    () -> {
                        // A row click selects the option and closes the popup through the
                        // overlays; here this is the popup, not the row.
                        DropdownComponent.this.select(optionIndex, true);
                        DropdownComponent.this.close(DropdownComponent.this.popupContext);
                        if (parent() != null) {
                            parent().remove(this);
                        }
                    }
                );
                // Only the highlighted row is marked; rows are recreated each time, so no row ever
                // needs unmarking.
                if (optionIndex == DropdownComponent.this.highlightedIndex) {
                    option.highlighted(true);
                }
                this.optionList.add(option);
            }
        }

        @Override
        public void overlayPosition(float x, float y) {
            position(x, y);
        }

        @Override
        public void overlayPosition(float x, float y, float width, float height) {
            // Keeps x between 8 and 1920 minus the width minus 8: x 1800 with a width of 300
            // becomes 1612.
            float resolvedX = Math.max(8.0F, Math.min(x, 1920.0F - width - 8.0F));
            float resolvedY = y;
            // If the popup would reach past 1072, it flips to sit 8 above the field's top instead;
            // the max below still keeps y at least 8.
            if (resolvedY + height > 1072.0F) {
                resolvedY = DropdownComponent.this.borderBounds().y - height - 8.0F;
            }
            position(resolvedX, Math.max(8.0F, resolvedY));
        }

        @Override
        public void onDismiss() {
            // Clears only the open flag, so the next release on the field opens the popup again
            // instead of trying to close it.
            DropdownComponent.this.open = false;
        }
    }

    private static final class OptionRow extends PressableComponent<OptionRow> {
        private final TextComponent label;

        OptionRow(Component text, GuiFont font, Runnable action) {
            this.label = new TextComponent()
                .shadow(false)
                .color(RenderColor.argb(0xFFE2E8F0))
                .textScalePixels(14.0F);

            size(280.0F, 38.0F);
            padding(10.0F, 12.0F);
            backgroundColor(RenderColor.argb(0));
            borderColor(RenderColor.argb(0));
            borderWidth(0.0F);
            cornerRadius(8.0F);
            hovered(style -> style
                .backgroundColor(RenderColor.argb(0xFF181818))
                .borderColor(RenderColor.argb(0))
                .glow(null));
            pressed(style -> style
                .backgroundColor(RenderColor.argb(0xFF202020))
                .opacity(1.0F));

            this.label.width(240.0F);
            this.label.font(font);
            this.label.text(text);
            add(this.label);
            onPress(action);
        }

        /**
         * Only sets the darker background; false leaves the row as it was built.
         */
        OptionRow highlighted(boolean highlighted) {
            if (highlighted) {
                backgroundColor(RenderColor.argb(0xFF151515));
            }
            return this;
        }
    }
}
