/*
 * Implements a multi-line text editor component whose text, cursor, selection, length limit,
 * transformer and validators live in a MultilineTextInputState; mouse, key and character events
 * are turned into calls on that state, followed by scrolling and repainting. Geometry comes from
 * one of two paths: when a font family is set, the text engine is available and the layout is
 * natively shaped, a GuiTextLayout handles wrapping, hit testing, caret and selection rectangles;
 * otherwise the text is split on '\n' into fixed-height LineInfo rows measured with the font. Both
 * paths share verticalScroll, which ensureCursorVisible and clampScroll keep within the content
 * height. Every edit that reports a change goes through changed(), which fires onChange, scrolls
 * to the cursor and restarts the caret blink.
 */
package com.lannonia.api.gui;

import com.lannonia.api.RenderColor;
import com.lannonia.api.gui.style.GuiPseudoElement;
import com.lannonia.api.gui.style.GuiStyleProperties;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.function.UnaryOperator;

import net.minecraft.client.KeyboardHandler;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

import org.lwjgl.glfw.GLFW;

public class MultilineTextInputComponent extends GuiComponent<MultilineTextInputComponent> {

    /**
     * Single owner of the text, cursor and selection; every editing path delegates here and only
     * reacts to the boolean each call returns.
     */
    private final MultilineTextInputState state = new MultilineTextInputState();
    private GuiFont font = GuiFont.DEFAULT;
    private GuiTextStyle typedTextStyle;
    private Component placeholder = Component.empty();
    private Consumer<String> onChange = ignored -> {
    };
    private Consumer<String> onSubmit = ignored -> {
    };
    private Consumer<String> onBlur = ignored -> {
    };
    /**
     * Pixel offset of the text above the content top, kept by clampScroll between 0 and content
     * height minus visible height.
     */
    private float verticalScroll;
    /**
     * Set by a click and cleared by release or any focus change; drags only move the cursor while
     * it is set.
     */
    private boolean draggingSelection;
    /**
     * Ticks since the last input, passed to the caret painter as blinkTicks / 20, so 30 ticks
     * gives a phase of 1.5.
     */
    private int blinkTicks;

    /**
     * Hover and focus styles each replace the border colour and add a glow, and transitionAll
     * animates those switches with ease-out.
     */
    public MultilineTextInputComponent() {
        size(420.0F, 240.0F);
        padding(12.0F);
        backgroundColor(RenderColor.argb(0xFF020817));
        gradient(new GuiGradient().startColor(RenderColor.argb(0xFF111827)).endColor(RenderColor.argb(0xFF020817)).angleDegrees(180.0F));
        borderColor(RenderColor.argb(0xFF1F2937));
        borderWidth(1.0F);
        cornerRadius(14.0F);
        color(RenderColor.argb(0xFFFFFFFF));
        shadow(new GuiShadow().color(RenderColor.argb(0x30000000)).blur(10.0F).spread(0.0F).offset(0.0F, 4.0F));
        hovered(component -> component.borderColor(RenderColor.argb(0xFF334155))
            .glow(new GuiGlow().color(RenderColor.argb(0x0E155E75)).blur(6.0F).spread(0.5F)));
        focused(component -> component.borderColor(RenderColor.argb(0xFF475181))
            .glow(new GuiGlow().color(RenderColor.argb(0x1414B8A6)).blur(8.0F).spread(0.6F)));
        transitionAll(0.18D, GuiEasing.EASE_OUT);
    }

    /**
     * Replacing the text scrolls back to the top but fires no onChange, unlike append and keyboard
     * edits.
     */
    public MultilineTextInputComponent value(String value) {
        state.setText(Objects.requireNonNull(value, "value"));
        this.verticalScroll = 0.0F;
        resetBlink();
        return this;
    }

    public String value() {
        return state.text();
    }

    public MultilineTextInputComponent placeholder(String placeholder) {
        this.placeholder = Component.literal(Objects.requireNonNull(placeholder, "placeholder"));
        return this;
    }

    public MultilineTextInputComponent placeholder(Component placeholder) {
        this.placeholder = Objects.requireNonNull(placeholder, "placeholder");
        return this;
    }

    public MultilineTextInputComponent font(GuiFont font) {
        this.font = Objects.requireNonNull(font, "font");
        return this;
    }

    /**
     * Keeps the full style for the shaped-layout path and also derives the font from its family
     * and rounded weight, so 450.6 becomes 451; a later font() call changes the font but not this
     * stored style.
     */
    public MultilineTextInputComponent textStyle(GuiTextStyle style) {
        this.typedTextStyle = Objects.requireNonNull(style, "style");
        this.font = GuiFont.family(style.family()).weight(Math.round(style.weight()));
        return this;
    }

    /**
     * Inside a state-style write the value goes into that state's property set; otherwise it is
     * set on the base style and mirrored as an inline property.
     */
    public MultilineTextInputComponent textScalePixels(float pixels) {
        if (writingState()) {
            activeStateStyle().properties.set(GuiProperty.TEXT_SCALE_PIXELS, pixels);
        } else {
            style().textScalePixels = pixels;
            writeModernInline(GuiStyleProperties.TEXT_SCALE_PIXELS, pixels);
        }
        return this;
    }

    public MultilineTextInputComponent letterSpacing(float pixels) {
        style().letterSpacing = pixels;
        writeModernInline(GuiStyleProperties.LETTER_SPACING, pixels);
        return this;
    }

    /**
     * Multipliers below 0.1, including zero or negatives, are raised to 0.1.
     */
    public MultilineTextInputComponent lineHeight(float multiplier) {
        float resolved = Math.max(0.1F, multiplier);
        style().lineHeightMultiplier = resolved;
        writeModernInline(GuiStyleProperties.LINE_HEIGHT_MULTIPLIER, resolved);
        return this;
    }

    public MultilineTextInputComponent shadow(boolean shadow) {
        writeTextShadow(shadow);
        return this;
    }

    public MultilineTextInputComponent maxLength(int maxLength) {
        state.setMaxLength(maxLength);
        return this;
    }

    public MultilineTextInputComponent textTransformer(UnaryOperator<String> transformer) {
        state.setTransformer(transformer);
        return this;
    }

    public MultilineTextInputComponent validator(Predicate<String> validator) {
        state.setValidator(validator);
        return this;
    }

    public MultilineTextInputComponent addValidator(Predicate<String> validator) {
        state.addValidator(validator);
        return this;
    }

    /**
     * Fires onChange and restarts the blink only when the state reports a change; with no render
     * context it does not scroll to the cursor.
     */
    public boolean append(String value) {
        boolean changed = state.append(Objects.requireNonNull(value, "value"));
        if (changed) {
            onChange.accept(state.text());
            resetBlink();
        }
        return changed;
    }

    public boolean append(char value) {
        return append(Character.toString(value));
    }

    public int length() {
        return state.length();
    }

    public MultilineTextInputComponent onChange(Consumer<String> onChange) {
        this.onChange = Objects.requireNonNull(onChange, "onChange");
        return this;
    }

    public MultilineTextInputComponent onSubmit(Consumer<String> onSubmit) {
        this.onSubmit = Objects.requireNonNull(onSubmit, "onSubmit");
        return this;
    }

    public MultilineTextInputComponent onBlur(Consumer<String> onBlur) {
        this.onBlur = Objects.requireNonNull(onBlur, "onBlur");
        return this;
    }

    @Override
    protected boolean isFocusable() {
        return true;
    }

    /**
     * Only the primary button (0) inside the border box starts a click.
     */
    @Override
    protected boolean handlesMouseClick(float mouseX, float mouseY, int button) {
        return button == 0 && containsBorderPoint(mouseX, mouseY);
    }

    /**
     * Wheel events are taken only over the content box, not the padding.
     */
    @Override
    protected boolean handlesMouseScroll(float mouseX, float mouseY) {
        return containsContentPoint(mouseX, mouseY);
    }

    /**
     * Starts a drag and places the cursor with selecting false; later drag events extend from
     * here.
     */
    @Override
    protected boolean onMouseClicked(GuiRenderContext context, float mouseX, float mouseY, int button) {
        this.draggingSelection = true;
        updateCursorFromMouse(context, mouseX, mouseY, false);
        resetBlink();
        return true;
    }

    @Override
    protected boolean onMouseDragged(GuiRenderContext context, float mouseX, float mouseY, int button, double dragX, double dragY) {
        // Drags are ignored unless a handled click started them and the primary button is held.
        if (!this.draggingSelection || button != 0) {
            return false;
        }
        updateCursorFromMouse(context, mouseX, mouseY, true);
        resetBlink();
        return true;
    }

    @Override
    protected boolean onMouseReleased(GuiRenderContext context, float mouseX, float mouseY, int button) {
        // Any release ends the drag, but only button 0 reports the event as handled.
        this.draggingSelection = false;
        return button == 0;
    }

    @Override
    protected boolean onMouseScrolled(GuiRenderContext context, float mouseX, float mouseY, double horizontalAmount, double verticalAmount) {
        float lineHeight = context.measureTextHeight(this.font, resolvedStyle());
        // One wheel step moves 1.6 line heights; with lineHeight 10 and verticalAmount 1 the
        // scroll drops by 16 toward the top, and it never goes below 0 before clamping.
        this.verticalScroll = Math.max(0.0F, this.verticalScroll - (float) verticalAmount * lineHeight * 1.6F);
        clampScroll(context);
        return true;
    }

    @Override
    protected boolean onKeyPressed(GuiRenderContext context, int keyCode, int scanCode, int modifiers) {
        // Ctrl or Super enables shortcuts; Shift makes cursor moves extend the selection.
        boolean control = hasShortcutModifier(modifiers);
        boolean selecting = (modifiers & GLFW.GLFW_MOD_SHIFT) != 0;
        if (control) {
            // Shortcut keys not matched here fall through to the plain switch, so Ctrl+Left and
            // Ctrl+Right still reach the word-movement cases.
            switch (keyCode) {
                case GLFW.GLFW_KEY_A -> {
                    this.state.selectAll();
                    resetBlink();
                    return true;
                }
                case GLFW.GLFW_KEY_C -> {
                    // Copy leaves the text alone, so no change event.
                    setClipboard(this.state.selectedText());
                    return true;
                }
                case GLFW.GLFW_KEY_X -> {
                    // The selection is copied before it is removed, so the clipboard holds the cut
                    // text.
                    setClipboard(this.state.selectedText());
                    if (this.state.cutSelection()) {
                        changed(context);
                    }
                    return true;
                }
                case GLFW.GLFW_KEY_V -> {
                    if (this.state.insert(getClipboard())) {
                        changed(context);
                    }
                    return true;
                }
                // Ctrl+Enter submits the whole text; plain Enter inserts a newline instead.
                case GLFW.GLFW_KEY_ENTER, GLFW.GLFW_KEY_KP_ENTER -> {
                    this.onSubmit.accept(this.state.text());
                    return true;
                }
                default -> {
                }
            }
        }

        switch (keyCode) {
            case GLFW.GLFW_KEY_ENTER, GLFW.GLFW_KEY_KP_ENTER -> {
                if (this.state.insert("\n")) {
                    changed(context);
                }
                return true;
            }
            case GLFW.GLFW_KEY_BACKSPACE -> {
                if (this.state.backspace()) {
                    changed(context);
                }
                return true;
            }
            case GLFW.GLFW_KEY_DELETE -> {
                if (this.state.delete()) {
                    changed(context);
                }
                return true;
            }
            // With a shortcut modifier the cursor moves by word; otherwise the shaped layout's
            // visual order is used when present, else a logical step.
            case GLFW.GLFW_KEY_LEFT -> {
                if (control) {
                    this.state.moveWordLeft(selecting);
                } else {
                    GuiTextLayout layout = multilineLayout(context);
                    if (layout == null) {
                        this.state.moveLeft(selecting);
                    } else {
                        this.state.setCursor(layout.moveVisual(this.state.cursor(), false), selecting);
                    }
                }
                ensureCursorVisible(context);
                resetBlink();
                return true;
            }
            case GLFW.GLFW_KEY_RIGHT -> {
                if (control) {
                    this.state.moveWordRight(selecting);
                } else {
                    GuiTextLayout layout = multilineLayout(context);
                    if (layout == null) {
                        this.state.moveRight(selecting);
                    } else {
                        this.state.setCursor(layout.moveVisual(this.state.cursor(), true), selecting);
                    }
                }
                ensureCursorVisible(context);
                resetBlink();
                return true;
            }
            // Up and Down use the layout's vertical movement across wrapped rows when available,
            // else the state's line-based movement.
            case GLFW.GLFW_KEY_UP -> {
                GuiTextLayout layout = multilineLayout(context);
                if (layout == null) {
                    this.state.moveUp(selecting);
                } else {
                    this.state.setCursor(layout.moveVertical(this.state.cursor(), false), selecting);
                }
                ensureCursorVisible(context);
                resetBlink();
                return true;
            }
            case GLFW.GLFW_KEY_DOWN -> {
                GuiTextLayout layout = multilineLayout(context);
                if (layout == null) {
                    this.state.moveDown(selecting);
                } else {
                    this.state.setCursor(layout.moveVertical(this.state.cursor(), true), selecting);
                }
                ensureCursorVisible(context);
                resetBlink();
                return true;
            }
            // Home and End always use the state's line bounds and never consult the layout.
            case GLFW.GLFW_KEY_HOME -> {
                this.state.moveToLineStart(selecting);
                ensureCursorVisible(context);
                resetBlink();
                return true;
            }
            case GLFW.GLFW_KEY_END -> {
                this.state.moveToLineEnd(selecting);
                ensureCursorVisible(context);
                resetBlink();
                return true;
            }
            // Unhandled keys return false so other handlers can use them.
            default -> {
                return false;
            }
        }
    }

    /**
     * Character.toString(int) yields one or two UTF-16 chars, so a code point above U+FFFF inserts
     * a surrogate pair; a rejected insert also returns false.
     */
    @Override
    protected boolean onCharTyped(GuiRenderContext context, int codePoint, int modifiers) {
        // Control characters below space are ignored
        if (codePoint >= 32 && this.state.insert(Character.toString(codePoint))) {
            changed(context);
            return true;
        }
        return false;
    }

    @Override
    protected void onFocusChanged(boolean focused) {
        this.draggingSelection = false;
        // Losing focus hands the current text to onBlur; gaining focus only cancels the drag.
        if (!focused) {
            this.onBlur.accept(this.state.text());
        }
    }

    @Override
    protected void tick() {
        this.blinkTicks++;
    }

    /**
     * Draws the box, clips to the content area, then draws the placeholder or the text with its
     * selection, then the caret when focused.
     */
    @Override
    protected void renderSelf(GuiRenderContext context) {
        context.renderBox(borderBounds(), contentBounds(), resolvedStyle());
        context.pushScissor(contentBounds());

        // Runs each frame so scroll follows size or layout changes before anything is drawn.
        ensureCursorVisible(context);
        float lineHeight = context.measureTextHeight(this.font, resolvedStyle());
        float y = contentBounds().y - this.verticalScroll;

        if (this.state.text().isEmpty()) {
            GuiStyle placeholderStyle = GuiTextPseudoElementPainter.placeholderStyle(this, resolvedStyle());
            // The placeholder is drawn at the content top and ignores verticalScroll.
            context.renderText(this.placeholder, this.font, contentBounds().x, contentBounds().y, placeholderStyle, contentBounds().width);
        } else {
            GuiTextLayout layout = multilineLayout(context);
            if (layout != null) {
                // Layout rectangles are relative to the text origin, so they are shifted by the
                // content x and the scrolled y; highlights are painted before the text so they sit
                // behind it.
                if (this.state.hasSelection()) {
                    for (GuiRect selection : layout.selectionRects(this.state.selectionStart(), this.state.selectionEnd())) {
                        GuiTextPseudoElementPainter.paintSelection(context, this, new GuiRect(
                            contentBounds().x + selection.x(),
                            y + selection.y(),
                            selection.width(),
                            selection.height()
                        ));
                    }
                }
                context.renderText(multilineRichText(), multilineStyle(), contentBounds().x, y, contentBounds().width, resolvedStyle().opacity);
                // After the text is drawn, the selected areas are repainted with the selection
                // pseudo-element's foreground over the highlights.
                if (this.state.hasSelection()) {
                    GuiRichText rich = multilineRichText();
                    for (GuiRect selection : layout.selectionRects(this.state.selectionStart(), this.state.selectionEnd())) {
                        GuiTextPseudoElementPainter.repaintForeground(context, this, GuiPseudoElement.SELECTION, new GuiRect(
                            contentBounds().x + selection.x(),
                            y + selection.y(),
                            selection.width(),
                            selection.height()
                        ), rich, contentBounds().x, y, contentBounds().width, resolvedStyle().opacity);
                    }
                }
            } else {
                // Fallback path: one row per logical line, each lineHeight tall, with no wrapping.
                for (LineInfo line : lines()) {
                    if (this.state.hasSelection()) {
                        renderSelection(context, line, y, lineHeight);
                    }
                    context.renderText(Component.literal(line.text), this.font, contentBounds().x, y, resolvedStyle(), contentBounds().width);
                    y += lineHeight;
                }
            }
        }

        // The caret is always one pixel wide and shifted up by the scroll like the text.
        if (interaction().focused) {
            GuiTextLayout layout = multilineLayout(context);
            if (layout != null) {
                GuiRect caret = layout.caretRect(this.state.cursor());
                GuiTextPseudoElementPainter.paintCaret(context, this, new GuiRect(
                    contentBounds().x + caret.x(),
                    contentBounds().y - this.verticalScroll + caret.y(),
                    1.0F,
                    caret.height()
                ), this.blinkTicks / 20.0D);
            } else {
                LineInfo line = lineInfoForCursor();
                // Caret x is the width of the line prefix up to the cursor column.
                float caretX = contentBounds().x + measureLinePrefixWidth(context, line.text, columnInLine(this.state.cursor()));
                float caretY = contentBounds().y - this.verticalScroll + lineIndexForCursor() * lineHeight;
                GuiTextPseudoElementPainter.paintCaret(context, this, new GuiRect(caretX, caretY, 1.0F, lineHeight), this.blinkTicks / 20.0D);
            }
        }
        context.popScissor();
    }

    private void renderSelection(GuiRenderContext context, LineInfo line, float y, float lineHeight) {
        int selectionStart = this.state.selectionStart();
        int selectionEnd = this.state.selectionEnd();
        int start = Math.max(selectionStart, line.start);
        int end = Math.min(selectionEnd, line.end);
        if (start >= end) {
            return;
        }
        float left = contentBounds().x + measureLinePrefixWidth(context, line.text, start - line.start);
        float right = contentBounds().x + measureLinePrefixWidth(context, line.text, end - line.start);
        GuiTextPseudoElementPainter.paintSelection(context, this, new GuiRect(left, y, right - left, lineHeight));
    }

    /**
     * Maps a mouse point to a cursor offset: content-local coordinates with scroll added, clamped
     * at zero.
     */
    private void updateCursorFromMouse(GuiRenderContext context, float mouseX, float mouseY, boolean selecting) {
        GuiTextLayout layout = multilineLayout(context);
        if (layout != null) {
            GuiTextHit hit = layout.hitTest(
                Math.max(0.0F, mouseX - contentBounds().x),
                Math.max(0.0F, mouseY - contentBounds().y + this.verticalScroll)
            );
            this.state.setCursor(hit.utf16Offset(), selecting);
            ensureCursorVisible(context);
            return;
        }
        List<LineInfo> lines = lines();
        float lineHeight = context.measureTextHeight(this.font, resolvedStyle());
        // The row is the local y over the line height (at least 1 to avoid dividing by zero),
        // clamped to the first and last rows.
        int lineIndex = Math.max(0, Math.min(lines.size() - 1, (int) ((mouseY - contentBounds().y + this.verticalScroll) / Math.max(1.0F, lineHeight))));
        LineInfo line = lines.get(lineIndex);
        float localX = Math.max(0.0F, mouseX - contentBounds().x);
        int column = 0;
        float previousWidth = 0.0F;
        // Picks the column by glyph midpoints: with prefix widths 6 and 12 for "ab", x = 8 is left
        // of b's midpoint 9, so the column is 1.
        for (int index = 1; index <= line.text.length(); index++) {
            float currentWidth = measureLinePrefixWidth(context, line.text, index);
            float midpoint = previousWidth + (currentWidth - previousWidth) * 0.5F;
            if (localX < midpoint) {
                column = index - 1;
                break;
            }
            column = index;
            previousWidth = currentWidth;
        }
        // Keeps the offset from passing the end of the chosen line.
        this.state.setCursor(Math.min(line.end, line.start + column), selecting);
        ensureCursorVisible(context);
    }

    private float measureLinePrefixWidth(GuiRenderContext context, String line, int endExclusive) {
        // The end index is clamped to 0..line length before taking the substring.
        return context.measureTextWidth(Component.literal(line.substring(0, Math.max(0, Math.min(endExclusive, line.length())))), this.font, resolvedStyle());
    }

    /**
     * Scrolls just enough to show the caret row; with height 100, lineHeight 10, caretY 120 and
     * scroll 0, 120 exceeds 90 so scroll becomes 30, then is clamped.
     */
    private void ensureCursorVisible(GuiRenderContext context) {
        float lineHeight = context.measureTextHeight(this.font, resolvedStyle());
        GuiTextLayout layout = multilineLayout(context);
        float caretY = layout == null ? lineIndexForCursor() * lineHeight : layout.caretRect(this.state.cursor()).y();
        float available = contentBounds().height;
        if (caretY - this.verticalScroll > available - lineHeight) {
            this.verticalScroll = caretY - available + lineHeight;
        }
        if (caretY - this.verticalScroll < 0.0F) {
            this.verticalScroll = caretY;
        }
        clampScroll(context);
    }

    /**
     * Maximum scroll is content height minus visible height, or zero when the text fits.
     */
    private void clampScroll(GuiRenderContext context) {
        GuiTextLayout layout = multilineLayout(context);
        float contentHeight = layout == null ? lines().size() * context.measureTextHeight(this.font, resolvedStyle()) : layout.metrics().height();
        this.verticalScroll = Math.max(0.0F, Math.min(this.verticalScroll, Math.max(0.0F, contentHeight - contentBounds().height)));
    }

    /**
     * Both branches force pre-wrap white space and anywhere overflow wrapping, so a typed style
     * cannot switch them off; without one, the style is built from the font and the resolved
     * style.
     */
    private GuiTextStyle multilineStyle() {
        if (this.typedTextStyle != null) {
            return this.typedTextStyle.toBuilder()
                .whiteSpace(GuiTextStyle.WhiteSpace.PRE_WRAP)
                .overflowWrap(GuiTextStyle.OverflowWrap.ANYWHERE)
                .build();
        }
        return GuiTextStyle.builder()
            .family(this.font.family())
            .fontSize(resolvedStyle().textScalePixels)
            .weight(this.font.weight())
            .color(resolvedStyle().color)
            .letterSpacing(resolvedStyle().letterSpacing)
            .lineHeight(resolvedStyle().lineHeightMultiplier)
            .whiteSpace(GuiTextStyle.WhiteSpace.PRE_WRAP)
            .overflowWrap(GuiTextStyle.OverflowWrap.ANYWHERE)
            .build();
    }

    private GuiRichText multilineRichText() {
        return GuiRichText.of(this.state.text(), multilineStyle());
    }

    /**
     * Returns null when there is no font family, the engine is unavailable or the layout is not
     * natively shaped; callers treat null as the line-based fallback. The layout is rebuilt on
     * every call at the content width.
     */
    private GuiTextLayout multilineLayout(GuiRenderContext context) {
        if (this.font.family() == null || !GuiTextEngine.available()) {
            return null;
        }
        GuiTextStyle style = multilineStyle();
        GuiTextLayout layout = context.layoutText(
            multilineRichText(),
            style,
            contentBounds().width
        );
        return layout.nativeShaped() ? layout : null;
    }

    /**
     * Splits on '\n'; "ab\n" gives (0, 2, "ab") and (3, 3, "").
     */
    private List<LineInfo> lines() {
        List<LineInfo> lines = new ArrayList<>();
        String text = this.state.text();
        int start = 0;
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

    /**
     * A line's end is inclusive here, so a cursor just before '\n' belongs to that line; otherwise
     * the last line is used.
     */
    private int lineIndexForCursor() {
        List<LineInfo> lines = lines();
        for (int index = 0; index < lines.size(); index++) {
            if (this.state.cursor() >= lines.get(index).start && this.state.cursor() <= lines.get(index).end) {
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
        return Math.max(0, cursor - line.start);
    }

    private void changed(GuiRenderContext context) {
        this.onChange.accept(this.state.text());
        ensureCursorVisible(context);
        resetBlink();
    }

    private void resetBlink() {
        this.blinkTicks = 0;
    }

    /**
     * GLFW_MOD_SUPER covers the Command key on macOS.
     */
    private static boolean hasShortcutModifier(int modifiers) {
        return (modifiers & (GLFW.GLFW_MOD_CONTROL | GLFW.GLFW_MOD_SUPER)) != 0;
    }

    private static String getClipboard() {
        @SuppressWarnings("deprecation")
        String clipboard = Minecraft.getInstance().keyboardHandler.getClipboard();
        return clipboard;
    }

    private static void setClipboard(String value) {
        @SuppressWarnings("deprecation")
        KeyboardHandler keyboard = Minecraft.getInstance().keyboardHandler;
        // A null selection is copied as an empty string.
        keyboard.setClipboard(value == null ? "" : value);
    }

    /**
     * Start is inclusive and end exclusive, as offsets into the full text; the text excludes the
     * '\n'.
     */
    private record LineInfo(int start, int end, String text) {
    }
}
