/*
 * Implements a select box: a pressable row showing the selected option's label and an arrow icon,
 * plus a popup list shown through the render context's overlay controller. Options are kept in
 * insertion order; selectedIndex is −1 only while the list is empty, and highlightedIndex is the
 * keyboard cursor used while the popup is open. Releasing the mouse on the box toggles the popup,
 * and key presses confirm, close or move the highlight. Pressing a row selects its index and
 * closes the popup, and every real selection change updates the label and calls onChange. The
 * popup rebuilds all its rows in refresh, so changes to options, font or highlight only show after
 * a refresh.
 */
package com.lannonia.api.gui;

import com.lannonia.api.RenderColor;
import com.lannonia.api.gui.style.GuiPseudoClass;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;

import net.minecraft.network.chat.Component;

public class DropdownComponent<T> extends PressableComponent<DropdownComponent<T>> {

    private final TextComponent label;
    private final AssetComponent arrow;
    private final List<Option<T>> options;
    private final DropdownPopup popup;
    /**
     * Starts as a no-op so select can call accept without a null check; the setter rejects null.
     */
    private Consumer<T> onChange;
    private GuiFont font;
    /**
     * Index into options, or −1 when there is no selection.
     */
    private int selectedIndex;
    private int highlightedIndex;
    /**
     * Set by open and close, and also cleared by a row press and by the popup's onDismiss.
     */
    private boolean open;
    /**
     * Remembered when the popup opens, so a row's press action, which has no render context, can
     * still hide the popup.
     */
    private GuiOverlayController overlays;

    public DropdownComponent() {
        this.label = new TextComponent().shadow(false).color(RenderColor.argb(0xFFEAF6FB)).textScalePixels(17.0F);
        this.arrow = new AssetComponent().svg(GuiIcons.chevronDown()).fit(GuiImageFit.CONTAIN).size(16.0F, 16.0F);
        this.options = new ArrayList<>();
        this.popup = new DropdownPopup();
        this.onChange = value -> {
        };
        this.font = GuiFont.DEFAULT;
        this.selectedIndex = -1;
        this.highlightedIndex = 0;
        this.size(280.0F, 50.0F)
                .padding(14.0F, 16.0F)
                .flowRow()
                .gap(12.0F)
                .backgroundColor(RenderColor.argb(0xFF0F172A))
                .gradient(new GuiGradient()
                        .startColor(RenderColor.argb(0xFF111827))
                        .endColor(RenderColor.argb(0xFF0F172A))
                        .angleDegrees(180.0F))
                .borderColor(RenderColor.argb(0xFF1F2937))
                .borderWidth(1.0F)
                .cornerRadius(12.0F)
                .shadow(new GuiShadow()
                        .color(RenderColor.argb(0x30000000))
                        .blur(10.0F)
                        .spread(0.0F)
                        .offset(0.0F, 4.0F));
        this.hovered(state -> state
                .backgroundColor(RenderColor.argb(0xFF1E293B))
                .borderColor(RenderColor.argb(0xFF334155))
                .glow(null));
        this.pressed(state -> state
                .backgroundColor(RenderColor.argb(0xFF020617))
                .opacity(0.97F));
        this.focused(state -> state.borderColor(RenderColor.argb(0xFF475569)));
        // 220 for the label, plus the 12 gap and the 16-wide arrow, gives 248, which is the
        // 280-wide box less 16 padding on each horizontal side.
        this.label.width(220.0F);
        this.add(this.label);
        this.add(this.arrow);
        // No options exist yet, so this shows the placeholder text.
        this.refreshLabel();
    }

    public DropdownComponent<T> addOption(T value, String label) {
        return this.addOption(value, Component.literal(label));
    }

    public DropdownComponent<T> addOption(T value, Component label) {
        // A null label is rejected, but a null value is allowed. The first option added becomes
        // the selection directly, without calling onChange.
        this.options.add(new Option<>(value, Objects.requireNonNull(label, "label")));
        if (this.selectedIndex < 0) {
            this.selectedIndex = 0;
            this.highlightedIndex = 0;
            this.refreshLabel();
        }
        return this;
    }

    /**
     * Resets to no selection, so the label falls back to the placeholder.
     */
    public DropdownComponent<T> clearOptions() {
        this.options.clear();
        this.selectedIndex = -1;
        this.highlightedIndex = 0;
        this.refreshLabel();
        return this;
    }

    public DropdownComponent<T> onChange(Consumer<T> onChange) {
        this.onChange = Objects.requireNonNull(onChange, "onChange");
        return this;
    }

    /**
     * Selects the first option whose value matches by Objects.equals, so null matches a
     * null-valued option. onChange fires only if the index actually changes, and a value with no
     * match leaves the selection as it is.
     */
    public DropdownComponent<T> value(T value) {
        for (int index = 0; index < this.options.size(); index++) {
            if (Objects.equals(this.options.get(index).value, value)) {
                this.select(index, true);
                break;
            }
        }
        return this;
    }

    /**
     * Returns null when nothing is selected, which cannot be told apart from a selected option
     * whose value is null.
     */
    public T value() {
        return this.selectedIndex >= 0 && this.selectedIndex < this.options.size() ? this.options.get(this.selectedIndex).value : null;
    }

    public TextComponent labelComponent() {
        return this.label;
    }

    /**
     * While open, the popup is rebuilt so its rows pick up the new font.
     */
    public DropdownComponent<T> font(GuiFont font) {
        this.font = Objects.requireNonNull(font, "font");
        this.label.font(this.font);
        if (this.open) {
            this.popup.refresh();
        }
        return this;
    }

    public AssetComponent arrowComponent() {
        return this.arrow;
    }

    /**
     * Left empty; opening and closing come from onMouseReleased and onKeyPressed instead.
     */
    @Override
    protected void activate() {
    }

    @Override
    protected boolean onMouseReleased(GuiRenderContext context, float mouseX, float mouseY, int button) {
        // The base release handling runs first; the popup toggles only for button 0 released
        // inside the border box, and the method returns the base result whether or not it toggled.
        boolean handled = super.onMouseReleased(context, mouseX, mouseY, button);
        if (button == 0 && this.containsBorderPoint(mouseX, mouseY)) {
            this.toggle(context);
        }
        return handled;
    }

    @Override
    protected boolean onKeyPressed(GuiRenderContext context, int keyCode, int scanCode, int modifiers) {
        // Key codes 257, 335 and 32 open a closed popup; on an open one they commit the
        // highlighted index and close. Committing the index that is already selected changes
        // nothing, because select ignores it.
        if (keyCode == 257 || keyCode == 335 || keyCode == 32) {
            if (this.open) {
                this.select(this.highlightedIndex, true);
                this.close(context);
            } else {
                this.open(context);
            }
            return true;
        }
        // Key 256 is handled only while open; when closed it falls through to return false.
        if (keyCode == 256 && this.open) {
            this.close(context);
            return true;
        }
        // Key 264 opens a closed popup; when open it moves the highlight down, stopping at the
        // last option, so with 3 options index 2 stays 2.
        if (keyCode == 264) {
            if (!this.open) {
                this.open(context);
            } else {
                this.highlightedIndex = Math.min(this.options.size() - 1, this.highlightedIndex + 1);
                this.popup.refresh();
            }
            return true;
        }
        // Key 265 moves the highlight up only while open, stopping at 0.
        if (keyCode == 265 && this.open) {
            this.highlightedIndex = Math.max(0, this.highlightedIndex - 1);
            this.popup.refresh();
            return true;
        }
        return false;
    }

    private void toggle(GuiRenderContext context) {
        if (this.open) {
            this.close(context);
        } else {
            this.open(context);
        }
    }

    /**
     * The highlight starts on the selection, or on 0 when there is none. The popup is refreshed
     * before showPopup, so its height already matches the options, and it is asked to appear 8
     * pixels below the box's bottom edge.
     */
    private void open(GuiRenderContext context) {
        this.open = true;
        this.styleState(GuiPseudoClass.OPEN, true);
        this.highlightedIndex = Math.max(0, this.selectedIndex);
        this.popup.refresh();
        this.overlays = context.overlays();
        this.overlays.showPopup(this.popup, this.borderBounds().x, this.borderBounds().bottom() + 8.0F);
    }

    /**
     * Hides through the overlays of the context passed in here, not through the stored field.
     */
    private void close(GuiRenderContext context) {
        this.open = false;
        this.styleState(GuiPseudoClass.OPEN, false);
        context.overlays().hidePopup(this.popup);
    }

    @Override
    protected boolean styleOpen() {
        return this.open;
    }

    /**
     * Ignores out-of-range indexes and the current index, so onChange fires only on a real change;
     * the highlight follows the new selection.
     */
    private void select(int index, boolean notify) {
        if (index < 0 || index >= this.options.size() || this.selectedIndex == index) {
            return;
        }
        this.selectedIndex = index;
        this.highlightedIndex = index;
        this.refreshLabel();
        if (notify) {
            this.onChange.accept(this.options.get(index).value);
        }
    }

    /**
     * Shows the selected option's label, or the placeholder when the index is −1 or out of range.
     */
    private void refreshLabel() {
        if (this.selectedIndex >= 0 && this.selectedIndex < this.options.size()) {
            this.label.text(this.options.get(this.selectedIndex).label);
        } else {
            this.label.text("Select an option");
        }
    }

    private record Option<T>(T value, Component label) {
    }

    /**
     * An inner, non-static class, so it reads the dropdown's options, font, highlight and overlays
     * directly. It acts as the overlay surface and works out its own placement.
     */
    private final class DropdownPopup extends ContainerComponent implements GuiOverlaySurface, GuiOverlayController.PositionedOverlay {

        /**
         * 320 holds eight 40-pixel options; longer lists scroll inside optionList.
         */
        private static final float MAX_LIST_HEIGHT = 320.0F;
        private static final float OPTION_HEIGHT = 40.0F;
        private final ScrollContainerComponent optionList;

        DropdownPopup() {
            this.optionList = new ScrollContainerComponent();
            this.size(300.0F, 10.0F)
                    .padding(5.0F)
                    .stack()
                    .backgroundColor(RenderColor.argb(0xFF090909))
                    .gradient(null)
                    .borderColor(RenderColor.argb(0xFF292929))
                    .borderWidth(1.0F)
                    .cornerRadius(9.0F)
                    .shadow(new GuiShadow()
                            .color(RenderColor.argb(0x40000000))
                            .blur(16.0F)
                            .spread(0.0F)
                            .offset(0.0F, 10.0F))
                    .transitionAll(0.18, GuiEasing.EASE_OUT);
            this.optionList.width(290.0F)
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
            this.add(this.optionList);
        }

        void refresh() {
            this.optionList.clearChildren();
            // Each option takes 40 (a 38-high row plus the 2 gap). Three options give a 120 list
            // and a 130 popup once the 5 padding on each side is added; ten options would need
            // 400, so the list is capped at 320 and scrolls.
            float listHeight = Math.min(MAX_LIST_HEIGHT, DropdownComponent.this.options.size() * OPTION_HEIGHT);
            this.height(listHeight + 10.0F);
            this.optionList.height(listHeight);
            for (int index = 0; index < DropdownComponent.this.options.size(); index++) {
                // Copied into an effectively final local so each row's lambda keeps its own index.
                int optionIndex = index;
                OptionRow option = new OptionRow(
                        DropdownComponent.this.options.get(index).label,
                        DropdownComponent.this.font,
                        () -> {
                            // Lambdas keep the enclosing `this`, so below `this` is the popup.
                            // With no render context here, the open flag and OPEN style are
                            // cleared directly, the popup is hidden through the overlays stored at
                            // open, and it is then removed from its parent.
                            DropdownComponent.this.select(optionIndex, true);
                            DropdownComponent.this.open = false;
                            DropdownComponent.this.styleState(GuiPseudoClass.OPEN, false);
                            if (DropdownComponent.this.overlays != null) {
                                DropdownComponent.this.overlays.hidePopup(this);
                            }
                            if (this.parent() != null) {
                                this.parent().remove(this);
                            }
                        });
                // Only the row at highlightedIndex gets the highlight background.
                if (optionIndex == DropdownComponent.this.highlightedIndex) {
                    option.highlighted(true);
                }
                this.optionList.add(option);
            }
        }

        @Override
        public void overlayPosition(float x, float y) {
            this.position(x, y);
        }

        @Override
        public void overlayPosition(float x, float y, float width, float height) {
            // Keeps the popup at least 8 pixels inside a 1920-wide area: at x 1700 with width 300,
            // x becomes min(1700, 1612) = 1612.
            float resolvedX = Math.max(8.0F, Math.min(x, 1920.0F - width - 8.0F));
            float resolvedY = y;
            // Open above the dropdown when there is no room below it.
            if (resolvedY + height > 1072.0F) {
                // Places the popup's bottom 8 pixels above the box's top edge; for a box top of
                // 900 and a height of 330 that puts y at 562, and the max(8, …) below keeps it
                // from going off the top.
                resolvedY = DropdownComponent.this.borderBounds().y - height - 8.0F;
            }
            this.position(resolvedX, Math.max(8.0F, resolvedY));
        }

        @Override
        public void onDismiss() {
            DropdownComponent.this.open = false;
        }
    }

    /**
     * A static nested class with no link to the dropdown; its press action is the only way it
     * affects the selection.
     */
    private static final class OptionRow extends PressableComponent<OptionRow> {

        private final TextComponent label;

        OptionRow(net.minecraft.network.chat.Component text, GuiFont font, Runnable action) {
            this.label = new TextComponent().shadow(false).color(RenderColor.argb(0xFFE2E8F0)).textScalePixels(14.0F);
            this.size(280.0F, 38.0F)
                    .padding(10.0F, 12.0F)
                    .backgroundColor(RenderColor.argb(0x00000000))
                    .borderColor(RenderColor.argb(0x00000000))
                    .borderWidth(0.0F)
                    .cornerRadius(8.0F);
            this.hovered(state -> state
                .backgroundColor(RenderColor.argb(0xFF181818))
                .borderColor(RenderColor.argb(0x00000000))
                .glow(null));
            this.pressed(state -> state.backgroundColor(RenderColor.argb(0xFF202020)).opacity(1.0F));
            this.label.width(240.0F);
            this.label.font(font);
            this.label.text(text);
            this.add(this.label);
            // The runnable passed in runs when the row is pressed.
            this.onPress(action);
        }

        /**
         * Only true changes anything; false leaves the row as it is, and refresh builds new rows
         * each time, so no row needs to be unhighlighted.
         */
        OptionRow highlighted(boolean highlighted) {
            if (highlighted) {
                this.backgroundColor(RenderColor.argb(0xFF151515));
            }
            return this;
        }
    }
}
