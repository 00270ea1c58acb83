/*
 * Wraps an editable text buffer, kept in a separate state object, in a styled, focusable GUI box
 * that draws the text line by line, highlights the selection, blinks a caret and scrolls
 * vertically. Mouse clicks and drags, key presses and typed characters all edit or move the cursor
 * through that state object. Any edit that changes the text goes through changed, which fires the
 * change callback, scrolls the caret into view and restarts the blink. Rendering and hit-testing
 * both split the text at newlines each time they run, so line positions always match the current
 * text. Scroll and blink values live in this component.
 */
package com.lannonia.api.gui;

import com.lannonia.api.RenderColor;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.function.UnaryOperator;

import net.minecraft.class_2561;
import net.minecraft.class_310;

/**
 * Multiline text-entry component with selection, scrolling, clipboard shortcuts, and text transform and validation
 * hooks.
 */
public class MultilineTextInputComponent extends GuiComponent<MultilineTextInputComponent> {
    /**
     * Holds the text, cursor, selection, length limit, transformer and validators; every edit here
     * goes through it and reports whether the text changed.
     */
    private final MultilineTextInputState state = new MultilineTextInputState();
    private GuiFont font = GuiFont.DEFAULT;
    private class_2561 placeholder = class_2561.method_43473();
    private Consumer<String> onChange = value -> {
    };
    private Consumer<String> onSubmit = value -> {
    };
    private Consumer<String> onBlur = value -> {
    };
    /**
     * Pixel offset of the view from the top of the text; clampScroll keeps it between zero and the
     * content height minus the visible height.
     */
    private float verticalScroll;
    /**
     * Set by a left click and cleared on release or any focus change, so drags only extend a
     * selection that began inside this box.
     */
    private boolean draggingSelection;
    /**
     * Ticks since the last reset; renderSelf shows the caret while this value divided by 20 is
     * even.
     */
    private int blinkTicks;

    /**
     * Sets the default size, padding, colours, border, shadow, and the border and glow used while
     * hovered or focused, all animated by the eased transition.
     */
    public MultilineTextInputComponent() {
        size(420.0F, 240.0F);
        padding(12.0F);
        backgroundColor(RenderColor.argb(0xFF020817));
        gradient(new GuiGradient()
                .startColor(RenderColor.argb(0xFF111827))
                .endColor(RenderColor.argb(0xFF020817))
                .angleDegrees(180.0F));
        borderColor(RenderColor.argb(0xFF1F2937));
        borderWidth(1.0F);
        cornerRadius(14.0F);
        color(RenderColor.argb(0xFFFFFFFF));
        shadow(new GuiShadow()
                .color(RenderColor.argb(0x30000000))
                .blur(10.0F)
                .spread(0.0F)
                .offset(0.0F, 4.0F));
        hovered(component -> component
                .borderColor(RenderColor.argb(0xFF334155))
                .glow(new GuiGlow().color(RenderColor.argb(0x0E155E75)).blur(6.0F).spread(0.5F)));
        focused(component -> component
                .borderColor(RenderColor.argb(0xFF475569))
                .glow(new GuiGlow().color(RenderColor.argb(0x1414B8A6)).blur(8.0F).spread(0.6F)));
        transitionAll(0.18, GuiEasing.EASE_OUT);
    }

    /**
     * Sets the current text.
     */
    public MultilineTextInputComponent value(String value) {
        // Replaces the text directly and resets scroll to the top; unlike typed edits, it does not
        // call the change callback.
        state.setText(Objects.requireNonNull(value, "value"));
        verticalScroll = 0.0F;
        resetBlink();
        return this;
    }

    /**
     * Returns the current text.
     */
    public String value() {
        return state.text();
    }

    /**
     * Sets the placeholder shown when the value is empty.
     */
    public MultilineTextInputComponent placeholder(String placeholder) {
        this.placeholder = class_2561.method_43470(Objects.requireNonNull(placeholder, "placeholder"));
        return this;
    }

    /**
     * Sets the placeholder component shown when the value is empty.
     */
    public MultilineTextInputComponent placeholder(class_2561 placeholder) {
        this.placeholder = Objects.requireNonNull(placeholder, "placeholder");
        return this;
    }

    /**
     * Sets the text font.
     */
    public MultilineTextInputComponent font(GuiFont font) {
        this.font = Objects.requireNonNull(font, "font");
        return this;
    }

    /**
     * Sets the text height in GUI pixels.
     */
    public MultilineTextInputComponent textScalePixels(float pixels) {
        // While a hovered or focused state style is being written, the scale goes into that
        // state's properties; otherwise it sets the base style.
        if (writingState()) {
            activeStateStyle().properties.set(GuiProperty.TEXT_SCALE_PIXELS, pixels);
        } else {
            style().textScalePixels = pixels;
        }
        return this;
    }

    /**
     * Enables or disables text shadow.
     */
    public MultilineTextInputComponent shadow(boolean shadow) {
        writeTextShadow(shadow);
        return this;
    }

    /**
     * Sets the maximum text length.
     */
    public MultilineTextInputComponent maxLength(int maxLength) {
        state.setMaxLength(maxLength);
        return this;
    }

    /**
     * Sets a transformer applied to the edited text before validation.
     */
    public MultilineTextInputComponent textTransformer(UnaryOperator<String> transformer) {
        state.setTransformer(transformer);
        return this;
    }

    /**
     * Replaces the validator used by edit operations.
     */
    public MultilineTextInputComponent validator(Predicate<String> validator) {
        state.setValidator(validator);
        return this;
    }

    /**
     * Adds a validator and requires all validators to pass.
     */
    public MultilineTextInputComponent addValidator(Predicate<String> validator) {
        state.addValidator(validator);
        return this;
    }

    /**
     * Appends text through the same edit path used by typed input.
     */
    public boolean append(String value) {
        // The change callback and blink reset run only when the state reports a change, so
        // rejected or empty appends stay silent.
        boolean changed = state.append(Objects.requireNonNull(value, "value"));
        if (changed) {
            onChange.accept(state.text());
            resetBlink();
        }
        return changed;
    }

    /**
     * Appends one character through the same edit path used by typed input.
     */
    public boolean append(char value) {
        return append(Character.toString(value));
    }

    /**
     * Returns the current text length.
     */
    public int length() {
        return state.length();
    }

    /**
     * Sets the change callback.
     */
    public MultilineTextInputComponent onChange(Consumer<String> onChange) {
        this.onChange = Objects.requireNonNull(onChange, "onChange");
        return this;
    }

    /**
     * Sets the Ctrl/Command + Enter submit callback.
     */
    public MultilineTextInputComponent onSubmit(Consumer<String> onSubmit) {
        this.onSubmit = Objects.requireNonNull(onSubmit, "onSubmit");
        return this;
    }

    /**
     * Sets the focus-loss callback.
     */
    public MultilineTextInputComponent onBlur(Consumer<String> onBlur) {
        this.onBlur = Objects.requireNonNull(onBlur, "onBlur");
        return this;
    }

    @Override
    protected boolean isFocusable() {
        return true;
    }

    @Override
    protected boolean handlesMouseClick(float mouseX, float mouseY, int button) {
        // Only the primary button inside the border area counts as a click on this component.
        return button == 0 && borderBounds().contains(mouseX, mouseY);
    }

    @Override
    protected boolean handlesMouseScroll(float mouseX, float mouseY) {
        return contentBounds().contains(mouseX, mouseY);
    }

    @Override
    protected boolean onMouseClicked(GuiRenderContext context, float mouseX, float mouseY, int button) {
        // A click moves the cursor without extending the selection and starts a drag, which the
        // drag handler then uses to extend from this point.
        draggingSelection = true;
        updateCursorFromMouse(context, mouseX, mouseY, false);
        resetBlink();
        return true;
    }

    @Override
    protected boolean onMouseDragged(GuiRenderContext context, float mouseX, float mouseY, int button, double dragX, double dragY) {
        if (draggingSelection && button == 0) {
            updateCursorFromMouse(context, mouseX, mouseY, true);
            resetBlink();
            return true;
        }
        return false;
    }

    @Override
    protected boolean onMouseReleased(GuiRenderContext context, float mouseX, float mouseY, int button) {
        draggingSelection = false;
        return button == 0;
    }

    @Override
    protected boolean onMouseScrolled(GuiRenderContext context, float mouseX, float mouseY, double horizontalAmount, double verticalAmount) {
        // Each scroll step moves 1.6 line heights; with a 10 px line and an amount of 1 the offset
        // drops by 16, which scrolls toward the top.
        float lineHeight = context.measureTextHeight(font, resolvedStyle().textScalePixels);
        verticalScroll = Math.max(0.0F, verticalScroll - (float) verticalAmount * lineHeight * 1.6F);
        clampScroll(context);
        return true;
    }

    @Override
    protected boolean onKeyPressed(GuiRenderContext context, int keyCode, int scanCode, int modifiers) {
        // Modifier bit 0x0001 is read as the selection-extending flag passed to the cursor moves
        // below.
        boolean shortcut = hasShortcutModifier(modifiers);
        boolean shift = (modifiers & 0x0001) != 0;
        // With a shortcut modifier, this switch handles select-all, copy, paste, cut and submit;
        // other keys fall through to the plain switch, so a shortcut-held arrow or backspace still
        // acts normally.
        if (shortcut) {
            switch (keyCode) {
                case 65 -> {
                    state.selectAll();
                    resetBlink();
                    return true;
                }
                case 67 -> {
                    // Copying with no selection hands the clipboard whatever selectedText returns;
                    // a null result becomes an empty string in setClipboard.
                    setClipboard(state.selectedText());
                    return true;
                }
                case 86 -> {
                    // Paste goes through insert, so the length limit, transformer and validators
                    // apply to clipboard text just as to typed text.
                    if (state.insert(getClipboard())) {
                        changed(context);
                    }
                    return true;
                }
                case 88 -> {
                    setClipboard(state.selectedText());
                    if (state.cutSelection()) {
                        changed(context);
                    }
                    return true;
                }
                case 257, 335 -> {
                    // Submitting returns before the plain switch, so a shortcut-held Enter never
                    // inserts a newline.
                    onSubmit.accept(state.text());
                    return true;
                }
                default -> {
                }
            }
        }
        switch (keyCode) {
            case 257, 335 -> {
                // Without a shortcut, Enter inserts a newline through the normal edit path instead
                // of submitting.
                if (state.insert("\n")) {
                    changed(context);
                }
                return true;
            }
            case 259 -> {
                if (state.backspace()) {
                    changed(context);
                }
                return true;
            }
            case 261 -> {
                if (state.delete()) {
                    changed(context);
                }
                return true;
            }
            case 262 -> {
                // Cursor moves do not change the text, so they skip the change callback but still
                // scroll the caret into view and restart the blink.
                state.moveRight(shift);
                ensureCursorVisible(context);
                resetBlink();
                return true;
            }
            case 263 -> {
                state.moveLeft(shift);
                ensureCursorVisible(context);
                resetBlink();
                return true;
            }
            case 264 -> {
                state.moveDown(shift);
                ensureCursorVisible(context);
                resetBlink();
                return true;
            }
            case 265 -> {
                state.moveUp(shift);
                ensureCursorVisible(context);
                resetBlink();
                return true;
            }
            case 268 -> {
                state.moveToLineStart(shift);
                ensureCursorVisible(context);
                resetBlink();
                return true;
            }
            case 269 -> {
                state.moveToLineEnd(shift);
                ensureCursorVisible(context);
                resetBlink();
                return true;
            }
            default -> {
                return false;
            }
        }
    }

    @Override
    protected boolean onCharTyped(GuiRenderContext context, int codePoint, int modifiers) {
        // Code points below 32 are rejected here, since control keys such as Enter and Backspace
        // are handled in onKeyPressed; Character.toString(int) also accepts code points beyond the
        // basic plane.
        if (codePoint >= 32 && state.insert(Character.toString(codePoint))) {
            changed(context);
            return true;
        }
        return false;
    }

    @Override
    protected void onFocusChanged(boolean focused) {
        // Drag state is cleared on both gain and loss of focus; the blur callback gets the text
        // only on loss.
        draggingSelection = false;
        if (!focused) {
            onBlur.accept(state.text());
        }
    }

    @Override
    protected void tick() {
        blinkTicks++;
    }

    @Override
    protected void renderSelf(GuiRenderContext context) {
        // The box is drawn before the scissor is pushed, so only the text, selection and caret are
        // clipped to the content area.
        context.renderBox(borderBounds(), resolvedStyle());
        context.pushScissor(contentBounds());
        // Runs on every frame so the caret stays in view even after the size or text changed
        // without a key event.
        ensureCursorVisible(context);
        float lineHeight = context.measureTextHeight(font, resolvedStyle().textScalePixels);
        List<LineInfo> lines = lines();
        float y = contentBounds().y - verticalScroll;
        if (state.text().isEmpty()) {
            GuiStyle placeholderStyle = resolvedStyle().copy();
            placeholderStyle.color = RenderColor.argb(0x99AD15E1);
            // The placeholder is drawn at the top of the content area without the scroll offset,
            // and only when the text is empty.
            context.renderText(placeholder, font, contentBounds().x, contentBounds().y, placeholderStyle, contentBounds().width);
        } else {
            for (LineInfo line : lines) {
                if (state.hasSelection()) {
                    // Selection is filled before the line's text so the glyphs draw on top of the
                    // highlight.
                    renderSelection(context, line, y, lineHeight);
                }
                context.renderText(class_2561.method_43470(line.text), font, contentBounds().x, y, resolvedStyle(), contentBounds().width);
                y += lineHeight;
            }
        }
        // With 20-tick phases the caret shows for ticks 0–19, hides for 20–39, and so on;
        // resetBlink brings it back at once.
        if (interaction().focused && (blinkTicks / 20) % 2 == 0) {
            LineInfo line = lineInfoForCursor();
            float caretX = contentBounds().x + measureLinePrefixWidth(context, line.text, columnInLine(state.cursor()));
            // The caret's y uses the same line index times line height as the text loop, so both
            // stay aligned under scroll.
            float caretY = contentBounds().y - verticalScroll + lineIndexForCursor() * lineHeight;
            context.fillVisible(caretX, caretY, caretX + 1.0F, caretY + lineHeight, 0xFFFFFFFF);
        }
        // Must pair with the push above or later drawing stays clipped.
        context.popScissor();
    }

    private void renderSelection(GuiRenderContext context, LineInfo line, float y, float lineHeight) {
        int selectionStart = state.selectionStart();
        int selectionEnd = state.selectionEnd();
        // Intersects the half-open selection with this line's half-open range; on "ab\ncd" with
        // selection 1–4, line one gets columns 1–2 and line two columns 0–1, and the newline
        // itself is never highlighted.
        int start = Math.max(selectionStart, line.start);
        int end = Math.min(selectionEnd, line.end);
        if (start >= end) {
            return;
        }
        float left = contentBounds().x + measureLinePrefixWidth(context, line.text, start - line.start);
        float right = contentBounds().x + measureLinePrefixWidth(context, line.text, end - line.start);
        context.fill(left, y, right, y + lineHeight, 0x883B82F6);
    }

    private void updateCursorFromMouse(GuiRenderContext context, float mouseX, float mouseY, boolean selecting) {
        List<LineInfo> lines = lines();
        float lineHeight = context.measureTextHeight(font, resolvedStyle().textScalePixels);
        // The row comes from the mouse y plus the scroll, divided by the line height, which is
        // floored at 1 to avoid division by zero, then clamped to an existing line.
        int lineIndex = Math.max(0, Math.min(lines.size() - 1, (int) ((mouseY - contentBounds().y + verticalScroll) / Math.max(1.0F, lineHeight))));
        LineInfo line = lines.get(lineIndex);
        float localX = Math.max(0.0F, mouseX - contentBounds().x);
        int column = 0;
        float previousWidth = 0.0F;
        // Snaps to the nearest character edge: with prefix widths 6 and 12 for "ab", x=4 passes
        // the first midpoint 3 and stops before 9, giving column 1, while x=10 gives column 2.
        for (int index = 1; index <= line.text.length(); index++) {
            float currentWidth = measureLinePrefixWidth(context, line.text, index);
            float midpoint = previousWidth + ((currentWidth - previousWidth) * 0.5F);
            if (localX < midpoint) {
                column = index - 1;
                break;
            }
            column = index;
            previousWidth = currentWidth;
        }
        // Cursor positions are absolute offsets into the whole text, so the column is added to the
        // line start and capped at the line end.
        state.setCursor(Math.min(line.end, line.start + column), selecting);
        ensureCursorVisible(context);
    }

    private float measureLinePrefixWidth(GuiRenderContext context, String line, int endExclusive) {
        // The end index is clamped to 0 through the line length, so a column past the line end
        // measures the whole line.
        return context.measureTextWidth(class_2561.method_43470(line.substring(0, Math.max(0, Math.min(endExclusive, line.length())))),
                font,
                resolvedStyle().textScalePixels);
    }

    private void ensureCursorVisible(GuiRenderContext context) {
        float lineHeight = context.measureTextHeight(font, resolvedStyle().textScalePixels);
        float caretY = lineIndexForCursor() * lineHeight;
        float available = contentBounds().height;
        if (caretY - verticalScroll > available - lineHeight) {
            verticalScroll = caretY - available + lineHeight;
        }
        // If the caret is above the view, scroll so its line is the first visible one.
        if (caretY - verticalScroll < 0.0F) {
            verticalScroll = caretY;
        }
        clampScroll(context);
    }

    private void clampScroll(GuiRenderContext context) {
        float contentHeight = lines().size() * context.measureTextHeight(font, resolvedStyle().textScalePixels);
        // The maximum is floored at zero, so text shorter than the view always stays at scroll 0.
        verticalScroll = Math.max(0.0F, Math.min(verticalScroll, Math.max(0.0F, contentHeight - contentBounds().height)));
    }

    private List<LineInfo> lines() {
        List<LineInfo> lines = new ArrayList<>();
        String text = state.text();
        int start = 0;
        // The loop runs one past the end so the final line, even an empty one after a trailing
        // newline, is always added; "ab\n" yields (0,2,"ab") and (3,3,"").
        for (int index = 0; index <= text.length(); index++) {
            if (index == text.length() || text.charAt(index) == '\n') {
                lines.add(new LineInfo(start, index, text.substring(start, index)));
                start = index + 1;
            }
        }
        if (lines.isEmpty()) {
            lines.add(new LineInfo(0, 0, ""));
        }
        return lines;
    }

    private int lineIndexForCursor() {
        List<LineInfo> lines = lines();
        for (int index = 0; index < lines.size(); index++) {
            if (state.cursor() >= lines.get(index).start && state.cursor() <= lines.get(index).end) {
                return index;
            }
        }
        return Math.max(0, lines.size() - 1);
    }

    private LineInfo lineInfoForCursor() {
        return lines().get(lineIndexForCursor());
    }

    private int columnInLine(int cursor) {
        LineInfo line = lineInfoForCursor();
        // Finds the cursor's line again instead of taking a line from the caller, so the column
        // always matches the line lineIndexForCursor picks.
        return Math.max(0, cursor - line.start);
    }

    private void changed(GuiRenderContext context) {
        // The callback gets the text after the edit, before the view is scrolled.
        onChange.accept(state.text());
        ensureCursorVisible(context);
        resetBlink();
    }

    private void resetBlink() {
        blinkTicks = 0;
    }

    private static boolean hasShortcutModifier(int modifiers) {
        // Either of two modifier bits, 0x0002 or 0x0008, counts as the shortcut modifier, covering
        // both Ctrl and Command.
        return (modifiers & 0x0002) != 0 || (modifiers & 0x0008) != 0;
    }

    private static String getClipboard() {
        return class_310.method_1551().field_1774.method_1460();
    }

    private static void setClipboard(String value) {
        // A null value becomes an empty string before the clipboard is written.
        class_310.method_1551().field_1774.method_1455(value == null ? "" : value);
    }

    /**
     * start is the offset of the line's first character, end the offset of the newline or text end
     * that closes it, and text is the content between them without the newline.
     */
    private record LineInfo(int start, int end, String text) {
    }
}
