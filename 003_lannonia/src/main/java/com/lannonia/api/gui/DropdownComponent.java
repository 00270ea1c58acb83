/*
 * Implements a single-select dropdown: a trigger row that shows the selected option's label and a
 * chevron, plus a popup list shown through the render context's overlay controller. Options sit in
 * one list, and both selectedIndex (-1 when empty) and highlightedIndex point into it; the inner
 * popup reads the same fields and builds one OptionRow per option, adding rows lazily. A
 * left-button release on the trigger toggles the popup, and Enter, Space, Escape, Up and Down open
 * it, commit a choice, close it or move the highlight. Opening records the controller in
 * popupOwner so that closePopup can hide the popup later; if the controller dismisses the popup
 * instead, onDismiss clears the same state.
 */
package com.lannonia.api.gui;

import com.lannonia.api.RenderColor;
import com.lannonia.api.gui.style.GuiPseudoClass;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;

import net.minecraft.network.chat.Component;

import org.lwjgl.glfw.GLFW;

/**
 * Single-select dropdown with a keyboard-navigable overlay popup.
 *
 * <p>State: {@code hovered}, {@code focused}, {@code pressed}, {@code open}.
 * While {@code open}, the option list is reachable via keyboard arrows/enter/escape.</p>
 *
 * @param <T> option value type
 */
public class DropdownComponent<T> extends PressableComponent<DropdownComponent<T>> {
    private final TextComponent label = new TextComponent()
        .shadow(false)
        .color(RenderColor.argb(0xFFEAF6FB))
        .textScalePixels(17.0f);
    private final AssetComponent arrow = new AssetComponent()
            .svg(GuiIcons.chevronDown())
            .fit(GuiImageFit.CONTAIN)
            .size(16.0f, 16.0f);
    private final List<Option<T>> options = new ArrayList<>();
    /**
     * The popup is a non-static inner class, so it reads the outer options, font and
     * highlightedIndex and calls select and closePopup directly.
     */
    private final DropdownComponent<T>.DropdownPopup popup = new DropdownPopup();
    private Consumer<T> onChange = value -> {};
    private GuiFont font = GuiFont.DEFAULT;
    /**
     * Stays -1 while the option list is empty; the first addOption sets it to 0 and clearOptions
     * resets it.
     */
    private int selectedIndex = -1;
    /**
     * Tracks the selection while the popup is closed; while it is open, the arrow keys move it
     * independently until Enter or Space commits it.
     */
    private int highlightedIndex = 0;
    private boolean open;
    /**
     * Holds the controller that showed the popup, and is null whenever the popup is not shown
     * through closePopup's path.
     */
    private GuiOverlayController popupOwner;

    public DropdownComponent() {
        size(280.0f, 50.0f).padding(14.0f, 16.0f).flowRow().gap(12.0f)
            .backgroundColor(RenderColor.argb(0xFF0F172A))
            .gradient(new GuiGradient().startColor(RenderColor.argb(0xFF111827))
                .endColor(RenderColor.argb(0xFF0F172A))
                .angleDegrees(180.0f))
            .borderColor(RenderColor.argb(0xFF1F2937)).borderWidth(1.0f).cornerRadius(12.0f)
            .shadow(new GuiShadow().color(RenderColor.argb(0x30000000))
                .blur(10.0f)
                .spread(0.0f)
                .offset(0.0f, 4.0f));
        hovered(state -> state.backgroundColor(RenderColor.argb(0xFF1E293B))
            .borderColor(RenderColor.argb(0xFF334155))
            .glow(null));
        pressed(state -> state.backgroundColor(RenderColor.argb(0xFF020617)).opacity(0.97f));
        focused(state -> state.borderColor(RenderColor.argb(0xFF475569)));
        label.width(220.0f);
        add(label);
        add(arrow);
        // With no options yet, this shows the "Select an option" placeholder.
        refreshLabel();
    }

    /**
     * Adds a text option.
     *
     * @param value option value
     * @param label option label
     */
    public DropdownComponent<T> addOption(T value, String label) {
        return addOption(value, net.minecraft.network.chat.Component.literal(label));
    }

    /**
     * Adds a component-backed option.
     *
     * @param value option value
     * @param label option label component
     */
    public DropdownComponent<T> addOption(T value, net.minecraft.network.chat.Component label) {
        options.add(new Option<>(value, Objects.requireNonNull(label, "label")));
        // The first option added becomes the selection automatically, without calling onChange.
        if (selectedIndex < 0) {
            selectedIndex = 0;
            highlightedIndex = 0;
            refreshLabel();
        }
        // While the popup is open, refresh appends a row for the new option and grows the list
        // height.
        if (open) {
            popup.refresh();
        }
        return this;
    }

    /** Removes all options and clears the current selection. */
    public DropdownComponent<T> clearOptions() {
        // The popup is closed before the rows are dropped; clearing the rows makes the next
        // refresh rebuild them from index 0.
        closePopup();
        options.clear();
        popup.clearRows();
        selectedIndex = -1;
        highlightedIndex = 0;
        refreshLabel();
        return this;
    }

    /**
     * Sets the selection callback.
     *
     * @param onChange selected-value callback
     */
    public DropdownComponent<T> onChange(Consumer<T> onChange) {
        this.onChange = Objects.requireNonNull(onChange, "onChange");
        return this;
    }

    /**
     * Selects the first matching option.
     *
     * @param value option value to select
     */
    public DropdownComponent<T> value(T value) {
        // Only the first equal value is selected, and onChange fires unless it is already the
        // selection; a value with no match leaves the selection as it is.
        for (int index = 0; index < options.size(); index++) {
            if (Objects.equals(options.get(index).value, value)) {
                select(index, true);
                break;
            }
        }
        return this;
    }

    /** Returns the selected value or {@code null} when no option is selected. */
    public T value() {
        return selectedIndex >= 0 && selectedIndex < options.size() ? options.get(selectedIndex).value : null;
    }

    /** Mutable default-style label for the selected option. */
    public TextComponent labelComponent() {
        return label;
    }

    /**
     * Sets the font used by the closed trigger and its popup options.
     *
     * @param font text font
     */
    public DropdownComponent<T> font(GuiFont font) {
        this.font = Objects.requireNonNull(font, "font");
        label.font(this.font);
        // Existing rows take the new font on refresh; a closed popup picks it up at the next open,
        // because open calls refresh.
        if (open) {
            popup.refresh();
        }
        return this;
    }

    /** Mutable default-style arrow icon. */
    public AssetComponent arrowComponent() {
        return arrow;
    }

    /** Returns {@code true} while the option popup is open. */
    public boolean open() {
        return open;
    }

    /** Closes the popup through its owner. */
    public DropdownComponent<T> closePopup() {
        setOpen(false);
        if (popupOwner != null) {
            // The owner is copied and the field is nulled before hidePopup, so a closePopup
            // reached again during hiding only resets the open state and does not hide the popup
            // twice.
            GuiOverlayController owner = popupOwner;
            popupOwner = null;
            owner.hidePopup(popup);
        }
        return this;
    }

    @Override
    protected void activate() {
    }

    @Override
    protected boolean onMouseReleased(GuiRenderContext context, float mouseX, float mouseY, int button) {
        // The superclass result is returned unchanged; the toggle runs only for a left-button (0)
        // release that ends inside the trigger's border bounds.
        boolean handled = super.onMouseReleased(context, mouseX, mouseY, button);
        if (button == 0 && containsBorderPoint(mouseX, mouseY)) {
            toggle(context);
        }
        return handled;
    }

    @Override
    protected boolean onKeyPressed(GuiRenderContext ctx, int keyCode, int scanCode, int modifiers) {
        // While open, Enter or Space commits the highlighted option and then closes; while closed,
        // the same keys open the popup.
        if (keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_KP_ENTER || keyCode == GLFW.GLFW_KEY_SPACE) {
            if (open) {
                select(highlightedIndex, true);
                close(ctx);
            } else {
                open(ctx);
            }
            return true;
        }
        // Escape is consumed only when the popup is open; otherwise it falls through and the
        // method returns false.
        if (keyCode == GLFW.GLFW_KEY_ESCAPE && open) {
            close(ctx);
            return true;
        }
        if (keyCode == GLFW.GLFW_KEY_DOWN) {
            if (!open) {
                open(ctx);
            } else {
                // The highlight is clamped to the last index; for example, with 3 options and
                // index 2 highlighted, min(2, 3) stays 2 and highlight ignores the unchanged
                // index.
                popup.highlight(Math.min(options.size() - 1, highlightedIndex + 1));
            }
            return true;
        }
        // Up is ignored while the popup is closed and is clamped at index 0.
        if (keyCode == GLFW.GLFW_KEY_UP && open) {
            popup.highlight(Math.max(0, highlightedIndex - 1));
            return true;
        }
        return false;
    }

    private void toggle(GuiRenderContext context) {
        if (open) {
            close(context);
        } else {
            open(context);
        }
    }

    private void open(GuiRenderContext context) {
        // An empty dropdown never opens, so the popup never has to show zero rows.
        if (options.isEmpty()) {
            return;
        }
        setOpen(true);
        popupOwner = context.overlays();
        // The highlight starts on the current selection, and max falls back to row 0 if nothing is
        // selected.
        highlightedIndex = Math.max(0, selectedIndex);
        popup.refresh();
        // The popup is requested at the trigger's left edge, 8 below its bottom edge;
        // overlayPosition below clamps or flips that point when it is given the popup's size.
        context.overlays().showPopup(popup, borderBounds().x, borderBounds().bottom() + 8.0f);
    }

    /**
     * The context is not used here; closing always goes through closePopup so the owner is
     * released.
     */
    private void close(GuiRenderContext context) {
        closePopup();
    }

    private void setOpen(boolean next) {
        open = next;
        // The OPEN pseudo-class follows the flag so that styles keyed on the open state apply and
        // clear together with it.
        styleState(GuiPseudoClass.OPEN, next);
    }

    @Override
    protected boolean styleOpen() {
        return open;
    }

    private void select(int index, boolean notify) {
        // Out-of-range indices and the current selection return early, so onChange never fires
        // when the same option is re-selected.
        if (index < 0 || index >= options.size() || selectedIndex == index) {
            return;
        }
        selectedIndex = index;
        // While open, the highlight goes through the popup so row backgrounds and scrolling
        // follow; while closed, only the index is stored and refresh applies it later.
        if (open) {
            popup.highlight(index);
        } else {
            highlightedIndex = index;
        }
        refreshLabel();
        if (notify) {
            onChange.accept(options.get(index).value);
        }
    }

    private void refreshLabel() {
        if (selectedIndex >= 0 && selectedIndex < options.size()) {
            label.text(options.get(selectedIndex).label);
        } else {
            label.text("Select an option");
        }
    }

    private record Option<T>(T value, Component label) {
    }

    private final class DropdownPopup extends ContainerComponent implements GuiOverlaySurface,
            GuiOverlayController.PositionedOverlay {
        private static final float OPTION_HEIGHT = 40.0f;
        private static final float MAX_LIST_HEIGHT = 320.0f;
        private final ScrollContainerComponent optionList = new ScrollContainerComponent();
        private final List<OptionRow> rows = new ArrayList<>();
        private boolean pendingReveal;

        DropdownPopup() {
            size(300.0f, 10.0f).padding(5.0f).stack()
                    .backgroundColor(RenderColor.argb(0xFF090909))
                    .gradient(null)
                    .borderColor(RenderColor.argb(0xFF292929)).borderWidth(1.0f).cornerRadius(9.0f)
                    .shadow(new GuiShadow().color(RenderColor.argb(0x40000000))
                            .blur(16.0f)
                            .spread(0.0f)
                            .offset(0.0f, 10.0f))
                    .transitionAll(0.18, GuiEasing.EASE_OUT);
            optionList.width(290.0f).layout(ContainerLayout.FLOW_COLUMN).gap(2.0f).clipChildren(true);
            optionList.scrollIndicator(new GuiScrollIndicator()
                    .enabled(true)
                    .trackColor(RenderColor.TRANSPARENT)
                    .thumbColor(RenderColor.argb(0xFF404040))
                    .thickness(2.0f)
                    .margin(0.0f)
                    .cornerRadius(2.0f));
            add(optionList);
        }

        void refresh() {
            // Each option takes 40 of list height, capped at 320, so at most 8 rows are visible at
            // once. For example, 3 options give a 120 list and a 130 popup (plus 5 of padding on
            // each side), while 12 options give 320 and 330, and the rest scroll.
            float listHeight = Math.min(MAX_LIST_HEIGHT, options.size() * OPTION_HEIGHT);
            height(listHeight + 10.0f);
            optionList.height(listHeight);
            // Only options beyond the existing rows get new rows; existing rows are reused with
            // their labels as built. Each row's action captures its own index, selects it and then
            // closes the popup.
            for (int index = rows.size(); index < options.size(); index++) {
                int optionIndex = index;
                OptionRow option = new OptionRow(options.get(index).label, font, () -> {
                    select(optionIndex, true);
                    closePopup();
                });
                if (optionIndex == highlightedIndex) {
                    option.highlighted(true);
                }
                optionList.add(option);
                rows.add(option);
            }
            // Every row takes the current font and highlight state, including rows that were
            // reused from an earlier open.
            for (int index = 0; index < rows.size(); index++) {
                rows.get(index).label.font(font);
                rows.get(index).highlighted(index == highlightedIndex);
            }
            // Scrolling is deferred because the viewport may not have a height until the next
            // layout pass.
            pendingReveal = true;
        }

        void clearRows() {
            rows.clear();
            optionList.clearChildren();
        }

        void highlight(int next) {
            // Out-of-range or unchanged indices are ignored; this also makes highlighting a no-op
            // when there are no rows.
            if (next < 0 || next >= rows.size() || next == highlightedIndex) {
                return;
            }
            if (highlightedIndex >= 0 && highlightedIndex < rows.size()) {
                rows.get(highlightedIndex).highlighted(false);
            }
            highlightedIndex = next;
            rows.get(next).highlighted(true);
            pendingReveal = true;
            revealHighlight();
        }

        /**
         * Scrolls as little as needed to show the highlighted row. For example, with a 320
         * viewport at offset 0, row 9 has top 360 and 360 + 40 > 320, so the offset becomes 80;
         * moving up to row 1 at offset 80 gives top 40 < 80, so the offset becomes 40. While the
         * viewport height is 0, pendingReveal stays set so the layout hooks can retry.
         */
        private void revealHighlight() {
            if (!pendingReveal || highlightedIndex < 0 || highlightedIndex >= rows.size()
                    || optionList.scrollViewport().height <= 0.0f) {
                return;
            }
            float top = highlightedIndex * OPTION_HEIGHT;
            float offset = optionList.scrollOffset();
            float viewport = optionList.scrollViewport().height;
            if (top < offset) {
                optionList.scrollOffset(top);
            } else if (top + OPTION_HEIGHT > offset + viewport) {
                optionList.scrollOffset(top + OPTION_HEIGHT - viewport);
            }
            pendingReveal = false;
        }

        @Override
        protected void layoutChildren(GuiRenderContext context) {
            // Both layout hooks retry the pending reveal once layout has produced a viewport.
            super.layoutChildren(context);
            revealHighlight();
        }

        @Override
        protected void onModernLayoutComplete() {
            super.onModernLayoutComplete();
            revealHighlight();
        }

        @Override
        public void overlayPosition(float x, float y) {
            position(x, y);
        }

        @Override
        public void overlayPosition(float x, float y, float width, float height) {
            // Without canvas bounds, this uses a fixed 1920 x 1080 canvas for the clamping below.
            overlayPosition(x, y, width, height, 1920.0f, 1080.0f);
        }

        @Override
        public void overlayPosition(float x, float y, float width, float height,
                                    float canvasWidth, float canvasHeight) {
            // Keeps 8 of margin at both horizontal edges; for example, with a canvas width of
            // 1920, a popup width of 300 and x = 1700, min(1700, 1612) gives 1612.
            float resolvedX = Math.max(8.0f, Math.min(x, canvasWidth - width - 8.0f));
            float resolvedY = y;
            if (resolvedY + height > canvasHeight - 8.0f) {
                // Flip above the trigger when the popup would overflow the canvas bottom.
                resolvedY = DropdownComponent.this.borderBounds().y - height - 8.0f;
            }
            // The final max keeps a flipped popup at least 8 below the canvas top when there is no
            // room above the trigger.
            position(resolvedX, Math.max(8.0f, resolvedY));
        }

        @Override
        public void onDismiss() {
            // Dismissal by the controller clears only local state; hidePopup is not called again
            // because the controller is already removing the popup.
            setOpen(false);
            popupOwner = null;
        }
    }

    /**
     * Each row receives its text, font and press action at construction, and the outer popup
     * changes only its font and highlight afterwards.
     */
    private static final class OptionRow extends PressableComponent<OptionRow> {
        private final TextComponent label = new TextComponent()
                .shadow(false)
                .color(RenderColor.argb(0xFFE2E8F0))
                .textScalePixels(14.0f);
        private boolean highlighted;

        OptionRow(net.minecraft.network.chat.Component text, GuiFont font, Runnable action) {
            size(280.0f, 38.0f).padding(10.0f, 12.0f)
                    .backgroundColor(RenderColor.argb(0x00000000))
                    .borderColor(RenderColor.argb(0x00000000)).borderWidth(0.0f).cornerRadius(8.0f);
            hovered(state -> state.backgroundColor(RenderColor.argb(0xFF181818))
                    .borderColor(RenderColor.argb(0x00000000)).glow(null));
            pressed(state -> state.backgroundColor(RenderColor.argb(0xFF202020)).opacity(1.0f));
            label.width(240.0f);
            label.font(font);
            label.text(text);
            add(label);
            onPress(action);
        }

        OptionRow highlighted(boolean highlighted) {
            // The background is set only when the flag actually changes, so refresh can call this
            // for every row cheaply.
            if (this.highlighted != highlighted) {
                this.highlighted = highlighted;
                backgroundColor(highlighted ? RenderColor.argb(0xFF151515) : RenderColor.TRANSPARENT);
            }
            return this;
        }
    }
}
