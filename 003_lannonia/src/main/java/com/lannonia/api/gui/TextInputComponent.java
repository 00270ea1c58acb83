/*
 * A single-line editable text field that turns mouse clicks, drags, key presses and typed
 * characters into edits on a TextInputState. It reports user edits and append calls to onChange,
 * Enter to onSubmit and focus loss to onBlur. The state holds the text rules: length limit,
 * transformer, validators and grapheme-safe cursor movement. This class adds clipboard shortcuts,
 * read-only blocking, a caret blink counter and a horizontal scroll offset that keeps the caret
 * inside the content box. Hit testing, selection and caret painting use a shaped GuiTextLayout
 * when inputLayout can build one, and otherwise measure string prefixes.
 */
package com.lannonia.api.gui;

import com.lannonia.api.RenderColor;
import com.lannonia.api.gui.style.GuiPseudoElement;
import com.lannonia.api.gui.style.GuiStyleProperties;

import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.function.UnaryOperator;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import org.lwjgl.glfw.GLFW;

/** Single-line text input with selection, clipboard, validation, and filter support. */
public final class TextInputComponent extends GuiComponent<TextInputComponent> {
    private static final float DEFAULT_WIDTH = 240.0f;
    private static final float DEFAULT_HEIGHT = 36.0f;

    /**
     * Owns the text, cursor and selection; the constructor registers the listener that invalidates
     * semantic state whenever the string actually changes.
     */
    private final TextInputState state = new TextInputState();
    private GuiFont font = GuiFont.DEFAULT;
    /**
     * Null until textStyle is called; when set, it is used directly for layout and rendering
     * instead of a style built from the font and the resolved style.
     */
    private GuiTextStyle typedTextStyle;
    private Component placeholder = Component.empty();
    private Consumer<String> onChange = value -> {};
    private Consumer<String> onSubmit = value -> {};
    private Consumer<String> onBlur = value -> {};
    /**
     * Pixels by which the text is shifted left; ensureCursorVisible keeps it between 0 and the
     * text width minus the content width.
     */
    private float horizontalScroll;
    /**
     * Set by a left click and cleared on release or on any focus change; drags extend the
     * selection only while it is set.
     */
    private boolean draggingSelection;
    /**
     * Ticks since the last edit or caret move; paintCaret receives it divided by 20, so 30 ticks
     * give 1.5.
     */
    private int blinkTicks;

    public TextInputComponent() {
        // This listener also runs for value() and maxLength changes, which do not call onChange,
        // so semantic state stays current for silent updates.
        this.state.onTextChanged(() -> invalidateSemanticState("editable value changed"));
        this.size(DEFAULT_WIDTH, DEFAULT_HEIGHT)
                .padding(8.0f, 10.0f)
                .backgroundColor(RenderColor.argb(0xCC111827))
                .borderColor(RenderColor.argb(0xFF475569))
                .borderWidth(1.0f)
                .color(RenderColor.argb(0xFFFFFFFF));
    }

    /** Replaces the current text without firing change callbacks. */
    public TextInputComponent value(String value) {
        // setText trims to the length limit and moves the cursor to the end with no selection; the
        // reset scroll is corrected by the next render's ensureCursorVisible.
        this.state.setText(Objects.requireNonNull(value, "value"));
        this.horizontalScroll = 0.0f;
        resetBlink();
        return this;
    }

    public String value() {
        return this.state.text();
    }

    public TextInputComponent placeholder(String placeholder) {
        this.placeholder = Component.literal(Objects.requireNonNull(placeholder, "placeholder"));
        return this;
    }

    public TextInputComponent placeholder(Component placeholder) {
        this.placeholder = Objects.requireNonNull(placeholder, "placeholder");
        return this;
    }

    public TextInputComponent font(GuiFont font) {
        this.font = Objects.requireNonNull(font, "font");
        return this;
    }

    /**
     * Applies a typed text style and derives the font family and weight from it.
     */
    public TextInputComponent textStyle(GuiTextStyle style) {
        this.typedTextStyle = Objects.requireNonNull(style, "style");
        // The font is rebuilt from the style's family and rounded weight, e.g. 450.6 becomes 451;
        // a later font call changes only the font, while inputTextStyle keeps returning this typed
        // style.
        this.font = GuiFont.family(style.family()).weight(Math.round(style.weight()));
        return this;
    }

    public TextInputComponent textScalePixels(float pixels) {
        // While a state style is being written, the scale goes only into that state's property
        // map; otherwise it updates both the style field and the inline property.
        if (this.writingState()) {
            this.activeStateStyle().properties.set(GuiProperty.TEXT_SCALE_PIXELS, pixels);
        } else {
            this.style().textScalePixels = pixels;
            this.writeModernInline(GuiStyleProperties.TEXT_SCALE_PIXELS, pixels);
        }
        return this;
    }

    public TextInputComponent letterSpacing(float pixels) {
        this.style().letterSpacing = pixels;
        this.writeModernInline(GuiStyleProperties.LETTER_SPACING, pixels);
        return this;
    }

    public TextInputComponent lineHeight(float multiplier) {
        // Values below 0.1, including zero and negatives, are raised to 0.1.
        float resolved = Math.max(0.1f, multiplier);
        this.style().lineHeightMultiplier = resolved;
        this.writeModernInline(GuiStyleProperties.LINE_HEIGHT_MULTIPLIER, resolved);
        return this;
    }

    public TextInputComponent shadow(boolean shadow) {
        this.writeTextShadow(shadow);
        return this;
    }

    public TextInputComponent maxLength(int maxLength) {
        // The state clamps negative limits to 0 and truncates the existing text at once, without
        // calling onChange.
        this.state.setMaxLength(maxLength);
        return this;
    }

    public TextInputComponent textTransformer(UnaryOperator<String> transformer) {
        this.state.setTransformer(transformer);
        return this;
    }

    public TextInputComponent validator(Predicate<String> validator) {
        this.state.setValidator(validator);
        return this;
    }

    public TextInputComponent addValidator(Predicate<String> validator) {
        this.state.addValidator(validator);
        return this;
    }

    /** Appends text at the end, firing the change callback if the value changed. */
    public boolean append(String value) {
        // Text always goes to the end, whatever the cursor position, and the cursor then sits
        // after it; scrolling catches up on the next render.
        boolean changed = this.state.append(Objects.requireNonNull(value, "value"));
        if (changed) {
            this.onChange.accept(this.state.text());
            resetBlink();
        }
        return changed;
    }

    /** Appends a single character at the end of the text. */
    public boolean append(char value) {
        // A lone surrogate char becomes a one-character string and is passed on like any other
        // text.
        return append(Character.toString(value));
    }

    /** Returns the current UTF-16 character length of the editable value. */
    public int length() {
        return this.state.length();
    }

    public TextInputComponent onChange(Consumer<String> onChange) {
        this.onChange = Objects.requireNonNull(onChange, "onChange");
        return this;
    }

    public TextInputComponent onSubmit(Consumer<String> onSubmit) {
        this.onSubmit = Objects.requireNonNull(onSubmit, "onSubmit");
        return this;
    }

    public TextInputComponent onBlur(Consumer<String> onBlur) {
        this.onBlur = Objects.requireNonNull(onBlur, "onBlur");
        return this;
    }

    @Override
    protected boolean isFocusable() {
        return true;
    }

    @Override
    protected boolean handlesMouseClick(float mouseX, float mouseY, int button) {
        // Only the left button inside the border bounds starts a click.
        return button == 0 && containsBorderPoint(mouseX, mouseY);
    }

    @Override
    protected boolean onMouseClicked(GuiRenderContext context, float mouseX, float mouseY, int button) {
        this.draggingSelection = true;
        // A plain click collapses any selection to the clicked position; later drags extend from
        // this anchor.
        updateCursorFromMouse(context, mouseX, false);
        resetBlink();
        return true;
    }

    @Override
    protected boolean onMouseDragged(
            GuiRenderContext context,
            float mouseX,
            float mouseY,
            int button,
            double dragX,
            double dragY) {
        // Drags from other buttons, or without a preceding left click on this field, are not
        // consumed.
        if (!this.draggingSelection || button != 0) {
            return false;
        }
        updateCursorFromMouse(context, mouseX, true);
        resetBlink();
        return true;
    }

    @Override
    protected boolean onMouseReleased(GuiRenderContext context, float mouseX, float mouseY, int button) {
        this.draggingSelection = false;
        // The drag flag is cleared for any button, but only a left release reports the event as
        // handled.
        return button == 0;
    }

    @Override
    protected boolean onKeyPressed(GuiRenderContext context, int keyCode, int scanCode, int modifiers) {
        // Ctrl or Super counts as the shortcut modifier, so Ctrl+A and Cmd+A both select all.
        boolean shortcut = hasShortcutModifier(modifiers);
        boolean shift = (modifiers & GLFW.GLFW_MOD_SHIFT) != 0;
        // In read-only mode Backspace, Delete, paste and cut are consumed without editing; copy,
        // select-all, arrows, Home, End and Enter still run. The && binds tighter than the ||, so
        // plain V and X are not blocked here.
        if (readOnly() && (keyCode == GLFW.GLFW_KEY_BACKSPACE
                || keyCode == GLFW.GLFW_KEY_DELETE
                || shortcut && (keyCode == GLFW.GLFW_KEY_V || keyCode == GLFW.GLFW_KEY_X))) {
            return true;
        }
        // Shortcut keys other than A, C, V and X fall through to the next switch, which is how
        // Ctrl+Left and Ctrl+Right reach the word moves.
        if (shortcut) {
            switch (keyCode) {
                case GLFW.GLFW_KEY_A -> {
                    this.state.selectAll();
                    resetBlink();
                    return true;
                }
                case GLFW.GLFW_KEY_C -> {
                    // With no selection the clipboard is set to an empty string.
                    setClipboard(this.state.selectedText());
                    return true;
                }
                case GLFW.GLFW_KEY_V -> {
                    // insert strips line breaks and replaces the selection; it returns false when
                    // the clipboard is empty, the validator rejects the result or nothing changes,
                    // yet the key is still consumed.
                    if (this.state.insert(getClipboard())) {
                        this.onChange.accept(this.state.text());
                        resetBlink();
                        ensureCursorVisible(context);
                    }
                    return true;
                }
                case GLFW.GLFW_KEY_X -> {
                    // The clipboard is written before the cut, so it holds the selection even when
                    // the validator rejects the removal.
                    setClipboard(this.state.selectedText());
                    if (this.state.cutSelection()) {
                        this.onChange.accept(this.state.text());
                        resetBlink();
                        ensureCursorVisible(context);
                    }
                    return true;
                }
                default -> {
                }
            }
        }

        switch (keyCode) {
            case GLFW.GLFW_KEY_BACKSPACE -> {
                // backspace and delete remove the selection if there is one, otherwise one
                // grapheme; at the start or end of the text they return false and no callback
                // fires.
                if (this.state.backspace()) {
                    this.onChange.accept(this.state.text());
                    resetBlink();
                    ensureCursorVisible(context);
                }
                return true;
            }
            case GLFW.GLFW_KEY_DELETE -> {
                if (this.state.delete()) {
                    this.onChange.accept(this.state.text());
                    resetBlink();
                    ensureCursorVisible(context);
                }
                return true;
            }
            case GLFW.GLFW_KEY_LEFT -> {
                // With a shortcut the cursor jumps by words; otherwise the layout gives the
                // visually adjacent caret position, with a fallback to logical grapheme steps,
                // which collapse an existing selection when shift is not held.
                if (shortcut) {
                    this.state.moveWordLeft(shift);
                } else {
                    GuiTextLayout layout = inputLayout(context);
                    if (layout == null) {
                        this.state.moveLeft(shift);
                    } else {
                        this.state.setCursor(layout.moveVisual(this.state.cursor(), false), shift);
                    }
                }
                resetBlink();
                ensureCursorVisible(context);
                return true;
            }
            case GLFW.GLFW_KEY_RIGHT -> {
                if (shortcut) {
                    this.state.moveWordRight(shift);
                } else {
                    GuiTextLayout layout = inputLayout(context);
                    if (layout == null) {
                        this.state.moveRight(shift);
                    } else {
                        this.state.setCursor(layout.moveVisual(this.state.cursor(), true), shift);
                    }
                }
                resetBlink();
                ensureCursorVisible(context);
                return true;
            }
            case GLFW.GLFW_KEY_HOME -> {
                this.state.moveToStart(shift);
                resetBlink();
                ensureCursorVisible(context);
                return true;
            }
            case GLFW.GLFW_KEY_END -> {
                this.state.moveToEnd(shift);
                resetBlink();
                ensureCursorVisible(context);
                return true;
            }
            case GLFW.GLFW_KEY_ENTER, GLFW.GLFW_KEY_KP_ENTER -> {
                // Enter only reports the current text; it neither edits the text nor changes
                // focus.
                this.onSubmit.accept(this.state.text());
                return true;
            }
            default -> {
                // Unhandled keys return false so an outer handler can receive them.
                return false;
            }
        }
    }

    @Override
    protected boolean onCharTyped(GuiRenderContext context, int codePoint, int modifiers) {
        // Control characters are left unconsumed here, since editing keys arrive through
        // onKeyPressed instead.
        if (Character.isISOControl(codePoint)) {
            return false;
        }
        if (readOnly()) {
            return true;
        }
        // toChars yields two chars for code points above the Basic Multilingual Plane, so such
        // characters are inserted whole.
        if (this.state.insert(new String(Character.toChars(codePoint)))) {
            this.onChange.accept(this.state.text());
            resetBlink();
            ensureCursorVisible(context);
            return true;
        }
        // Reached when the insert changes nothing, e.g. a full length limit truncates the
        // character to nothing while the cursor stays put.
        return false;
    }

    @Override
    protected void onFocusChanged(boolean focused) {
        // Any focus change ends a drag; only losing focus reports the text to onBlur.
        this.draggingSelection = false;
        if (!focused) {
            this.onBlur.accept(this.state.text());
        }
    }

    @Override
    protected void tick() {
        this.blinkTicks++;
    }

    @Override
    protected void renderSelf(GuiRenderContext context) {
        context.renderBox(borderBounds(), contentBounds(), resolvedStyle());
        // Called each frame so scroll also follows changes made outside key handling, such as
        // value(), append or a resize.
        ensureCursorVisible(context);
        // Every glyph, selection rectangle and caret x below is offset from this origin, so
        // scrolling moves them together.
        float textX = contentBounds().x - this.horizontalScroll;
        // Scissor clipping is currently disabled by shouldClipText.
        boolean clipText = shouldClipText(context);
        if (clipText) {
            context.pushScissor(contentBounds());
        }

        // An empty value shows the placeholder in the placeholder pseudo-element style and paints
        // no selection; a focused caret is still drawn at x offset 0.
        if (this.state.text().isEmpty()) {
            GuiStyle placeholderStyle = GuiTextPseudoElementPainter.placeholderStyle(this, resolvedStyle());
            context.renderText(this.placeholder, this.font, contentBounds().x, contentBounds().y, placeholderStyle);
        } else {
            float lineHeight = context.measureTextHeight(this.font, resolvedStyle());
            // The highlight is painted before the text so the glyphs stay visible on top of it.
            if (this.state.hasSelection()) {
                GuiTextLayout inputLayout = inputLayout(context);
                if (inputLayout != null) {
                    // The layout can return several rectangles for one logical range; each is
                    // moved from layout space into screen space.
                    for (GuiRect selectionRect : inputLayout.selectionRects(this.state.selectionStart(), this.state.selectionEnd())) {
                        GuiTextPseudoElementPainter.paintSelection(context, this, new GuiRect(
                                textX + selectionRect.x(),
                                contentBounds().y + selectionRect.y(),
                                selectionRect.width(),
                                selectionRect.height()));
                    }
                } else {
                    // Without a layout the selection is one rectangle between two prefix widths,
                    // e.g. widths 12 and 30 give an 18-pixel box starting at textX + 12.
                    float selectionLeft = textX + measurePrefixWidth(context, this.state.selectionStart());
                    float selectionRight = textX + measurePrefixWidth(context, this.state.selectionEnd());
                    GuiTextPseudoElementPainter.paintSelection(context, this, new GuiRect(selectionLeft, contentBounds().y, selectionRight - selectionLeft, lineHeight));
                }
            }
            // Without a typed style the text goes through the font-based renderer; with one it is
            // drawn as rich text, applying the resolved opacity.
            if (this.typedTextStyle == null) {
                context.renderText(Component.literal(this.state.text()), this.font, textX, contentBounds().y, resolvedStyle());
            } else {
                GuiTextStyle style = inputTextStyle();
                context.renderText(GuiRichText.of(this.state.text(), style), style, textX, contentBounds().y, 0.0f, resolvedStyle().opacity);
            }
            // After the text is drawn, the selected part is redrawn in each selection rectangle
            // with the SELECTION pseudo-element; this happens only when a layout exists.
            if (this.state.hasSelection()) {
                GuiTextLayout selectedLayout = inputLayout(context);
                if (selectedLayout != null) {
                    GuiTextStyle style = inputTextStyle();
                    var rich = GuiRichText.of(this.state.text(), style);
                    for (GuiRect selectionRect : selectedLayout.selectionRects(this.state.selectionStart(), this.state.selectionEnd())) {
                        GuiTextPseudoElementPainter.repaintForeground(context, this, GuiPseudoElement.SELECTION, new GuiRect(
                                textX + selectionRect.x(), contentBounds().y + selectionRect.y(), selectionRect.width(), selectionRect.height()),
                                rich, textX, contentBounds().y, 0.0f, resolvedStyle().opacity);
                    }
                }
            }
        }

        if (interaction().focused) {
            float lineHeight = context.measureTextHeight(this.font, resolvedStyle());
            GuiTextLayout inputLayout = inputLayout(context);
            // The caret rectangle comes from the layout when available; otherwise it is placed at
            // the prefix width of the cursor and spans one line height. It is always 1 pixel wide.
            var caret = inputLayout == null ? null : inputLayout.caretRect(this.state.cursor());
            float caretX = textX + (caret == null ? measurePrefixWidth(context, this.state.cursor()) : caret.x());
            float caretY = contentBounds().y + (caret == null ? 0.0f : caret.y());
            GuiTextPseudoElementPainter.paintCaret(context, this, new GuiRect(caretX, caretY, 1.0f, caret == null ? lineHeight : caret.height()), this.blinkTicks / 20.0);
        }
        if (clipText) {
            context.popScissor();
        }
    }

    private boolean shouldClipText(GuiRenderContext context) {
        return false;
    }

    private void updateCursorFromMouse(GuiRenderContext context, float mouseX, boolean selecting) {
        // Converts screen x to an offset within the text, e.g. content x 100, scroll 40 and mouse
        // 130 give 70.
        float localX = mouseX - contentBounds().x + this.horizontalScroll;
        this.state.setCursor(cursorIndexAtOffset(context, localX), selecting);
        ensureCursorVisible(context);
    }

    // Without a text layout, the component scans grapheme boundaries and uses the midpoints
    // between prefix widths to place the cursor.
    private int cursorIndexAtOffset(GuiRenderContext context, float offset) {
        // Clicks left of the text start, including in the padding, put the cursor at 0.
        if (offset <= 0.0f) {
            return 0;
        }
        GuiTextLayout layout = inputLayout(context);
        if (layout != null) {
            // The field is a single line, so hit testing always uses y 0.
            return layout.hitTest(offset, 0.0f).utf16Offset();
        }
        float previousWidth = 0.0f;
        int previousIndex = 0;
        // Each grapheme splits at the midpoint of its width. For prefix widths 10 then 18 the
        // midpoint is 14: offset 13 returns the previous boundary, offset 15 returns index. Offsets
        // past the last glyph return the text length.
        for (int index = GuiUnicodeBoundaries.nextGrapheme(this.state.text(), 0); index <= this.state.text().length();
                index = GuiUnicodeBoundaries.nextGrapheme(this.state.text(), index)) {
            float currentWidth = measurePrefixWidth(context, index);
            float midpoint = previousWidth + (currentWidth - previousWidth) * 0.5f;
            if (offset < midpoint) {
                return previousIndex;
            }
            if (offset < currentWidth) {
                return index;
            }
            previousWidth = currentWidth;
            previousIndex = index;
            // Ends the scan once the whole text has been measured.
            if (index == this.state.text().length()) {
                break;
            }
        }
        return this.state.text().length();
    }

    /**
     * With a layout this is the caret x at that index; otherwise the substring is clamped, so -3
     * measures "" as 0 and 99 on a five-character text measures all of it.
     */
    private float measurePrefixWidth(GuiRenderContext context, int endExclusive) {
        GuiTextLayout layout = inputLayout(context);
        if (layout != null) {
            return layout.caretRect(endExclusive).x();
        }
        return context.measureTextWidth(
                Component.literal(this.state.text().substring(0, Math.max(0, Math.min(endExclusive, this.state.text().length())))),
                this.font,
                resolvedStyle());
    }

    private GuiTextLayout inputLayout(GuiRenderContext context) {
        // Returns null when the font has no family, the text engine is unavailable or the layout
        // is not renderable; every caller then falls back to prefix measurement.
        if (this.font.family() == null || !GuiTextEngine.available()) {
            return null;
        }
        GuiTextStyle style = inputTextStyle();
        var rich = GuiRichText.of(this.state.text(), style);
        // A layout is requested from the context for the current text on every call.
        GuiTextLayout layout = context.layoutText(rich, style, 0.0f);
        return layout.renderable() ? layout : null;
    }

    private GuiTextStyle inputTextStyle() {
        if (this.typedTextStyle != null) {
            return this.typedTextStyle;
        }
        // NOWRAP keeps the layout on one line, which the single-line hit testing and caret math
        // rely on.
        return GuiTextStyle.builder()
                .family(this.font.family())
                .fontSize(resolvedStyle().textScalePixels)
                .weight(this.font.weight())
                .color(resolvedStyle().color)
                .letterSpacing(resolvedStyle().letterSpacing)
                .lineHeight(resolvedStyle().lineHeightMultiplier)
                .whiteSpace(GuiTextStyle.WhiteSpace.NOWRAP)
                .build();
    }

    private void ensureCursorVisible(GuiRenderContext context) {
        float caret = measurePrefixWidth(context, this.state.cursor());
        float available = contentBounds().width;
        // The scroll limit comes from the font-based width measurement of the full text, even when
        // a layout is used for the caret.
        float maxScroll = Math.max(0.0f, context.measureTextWidth(Component.literal(this.state.text()), this.font, resolvedStyle()) - available);
        // Keeps the caret at least 2 pixels inside the right edge: with 200 available, caret 250
        // and scroll 0, 250 > 198 so scroll becomes 52.
        if (caret - this.horizontalScroll > available - 2.0f) {
            this.horizontalScroll = caret - available + 2.0f;
        }
        // A caret left of the view pulls the scroll back so the caret sits at the left edge, e.g.
        // caret 30 with scroll 52 gives scroll 30.
        if (caret - this.horizontalScroll < 0.0f) {
            this.horizontalScroll = caret;
        }
        // Final clamp: text 260 wide in a 200-pixel box allows at most 60 of scroll, and text
        // narrower than the box forces 0.
        this.horizontalScroll = Math.max(0.0f, Math.min(this.horizontalScroll, maxScroll));
    }

    private void resetBlink() {
        this.blinkTicks = 0;
    }

    private static boolean hasShortcutModifier(int modifiers) {
        return (modifiers & (GLFW.GLFW_MOD_CONTROL | GLFW.GLFW_MOD_SUPER)) != 0;
    }

    private static String getClipboard() {
        // Clipboard access goes through the game's keyboard handler, so it needs a running client
        // instance.
        return Minecraft.getInstance().keyboardHandler.getClipboard();
    }

    private static void setClipboard(String value) {
        // A null value is written as an empty string.
        Minecraft.getInstance().keyboardHandler.setClipboard(value == null ? "" : value);
    }
}
