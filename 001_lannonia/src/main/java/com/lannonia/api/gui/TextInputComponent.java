/*
 * Single-line text field that keeps its text, caret and selection in a TextInputState and turns
 * mouse clicks, drags, key presses and typed characters into edits on it. Whenever the state
 * reports that an edit changed something, the component fires onChange with the new text and
 * restarts the caret blink. Enter fires onSubmit and losing focus fires onBlur. Rendering scrolls
 * the text sideways to keep the caret in view, and prefix widths measured through the render
 * context both place the selection and caret and map a mouse x back to a character index. tick
 * advances the blink counter that renderSelf reads.
 */
package com.lannonia.api.gui;

import com.lannonia.api.RenderColor;

import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.function.UnaryOperator;

import net.minecraft.class_2561;
import net.minecraft.class_310;

import org.lwjgl.glfw.GLFW;

public final class TextInputComponent extends GuiComponent<TextInputComponent> {
	private static final float DEFAULT_WIDTH = 240.0F;
	private static final float DEFAULT_HEIGHT = 36.0F;

	private final TextInputState state = new TextInputState();
	private GuiFont font = GuiFont.DEFAULT;
	private class_2561 placeholder = class_2561.method_43473();
	private Consumer<String> onChange = value -> {
	};
	private Consumer<String> onSubmit = value -> {
	};
	private Consumer<String> onBlur = value -> {
	};
	/**
	 * Pixel offset subtracted from the content x when text is drawn; ensureCursorVisible keeps it
	 * between 0 and the amount by which the text overflows the box.
	 */
	private float horizontalScroll;
	/**
	 * Set by a left click inside the border and cleared on any release or focus change; drag
	 * events are ignored while it is false.
	 */
	private boolean draggingSelection;
	/**
	 * Ticks since the last edit or caret move; renderSelf shows the caret while blinkTicks / 20 is
	 * even, so resetting it to 0 makes the caret appear at once.
	 */
	private int blinkTicks;

	public TextInputComponent() {
		this.size(DEFAULT_WIDTH, DEFAULT_HEIGHT);
		this.padding(8.0F, 10.0F);
		this.backgroundColor(RenderColor.argb(0xCC111827));
		this.borderColor(RenderColor.argb(0xFF475567));
		this.borderWidth(1.0F);
		this.color(RenderColor.argb(0xFFFFFFFF));
	}

	public TextInputComponent value(String value) {
		// Replaces the text without firing onChange; setText trims to maxLength and puts the caret
		// at the end, and the zeroed scroll is corrected by the ensureCursorVisible call that
		// renderSelf makes each frame.
		this.state.setText(Objects.requireNonNull(value, "value"));
		this.horizontalScroll = 0.0F;
		this.resetBlink();
		return this;
	}

	public String value() {
		return this.state.text();
	}

	public TextInputComponent placeholder(String placeholder) {
		this.placeholder = class_2561.method_43470(Objects.requireNonNull(placeholder, "placeholder"));
		return this;
	}

	public TextInputComponent placeholder(class_2561 placeholder) {
		this.placeholder = Objects.requireNonNull(placeholder, "placeholder");
		return this;
	}

	public TextInputComponent font(GuiFont font) {
		this.font = Objects.requireNonNull(font, "font");
		return this;
	}

	public TextInputComponent textScalePixels(float pixels) {
		// While a state style is being written, the scale goes into that state's property set;
		// otherwise it sets the base style.
		if (writingState()) {
			activeStateStyle().properties.set(GuiProperty.TEXT_SCALE_PIXELS, pixels);
		} else {
			style().textScalePixels = pixels;
		}
		return this;
	}

	public TextInputComponent shadow(boolean shadow) {
		writeTextShadow(shadow);
		return this;
	}

	public TextInputComponent maxLength(int maxLength) {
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

	public boolean append(String value) {
		// Appends at the end whatever the caret position; it returns false without firing onChange
		// when nothing changes, for example when the value is only CR/LF or the validator rejects
		// the result.
		boolean changed = this.state.append(Objects.requireNonNull(value, "value"));
		if (changed) {
			this.onChange.accept(this.state.text());
			this.resetBlink();
		}
		return changed;
	}

	public boolean append(char value) {
		return this.append(Character.toString(value));
	}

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
		// Only left clicks inside the border bounds are claimed; other buttons and clicks outside
		// are not handled here.
		return button == GLFW.GLFW_MOUSE_BUTTON_LEFT && this.borderBounds().contains(mouseX, mouseY);
	}

	@Override
	protected boolean onMouseClicked(GuiRenderContext context, float mouseX, float mouseY, int button) {
		this.draggingSelection = true;
		// A click collapses the selection at the clicked index (selecting is false), and later
		// drags extend the selection from that anchor.
		this.updateCursorFromMouse(context, mouseX, false);
		this.resetBlink();
		return true;
	}

	@Override
	protected boolean onMouseDragged(GuiRenderContext context, float mouseX, float mouseY, int button, double dragX, double dragY) {
		if (!this.draggingSelection || button != GLFW.GLFW_MOUSE_BUTTON_LEFT) {
			return false;
		}
		this.updateCursorFromMouse(context, mouseX, true);
		this.resetBlink();
		return true;
	}

	@Override
	protected boolean onMouseReleased(GuiRenderContext context, float mouseX, float mouseY, int button) {
		this.draggingSelection = false;
		// Drag state is cleared for any button, but the release is reported handled only for the
		// left button.
		return button == GLFW.GLFW_MOUSE_BUTTON_LEFT;
	}

	@Override
	protected boolean onKeyPressed(GuiRenderContext context, int keyCode, int scanCode, int modifiers) {
		// Control or Super both count, so Ctrl and Command shortcuts behave the same.
		boolean shortcut = hasShortcutModifier(modifiers);
		boolean shift = (modifiers & GLFW.GLFW_MOD_SHIFT) != 0;
		// Shortcut keys other than A, C, X and V fall through to the plain key switch below, so
		// Ctrl+Left still moves the caret.
		if (shortcut) {
			switch (keyCode) {
				case GLFW.GLFW_KEY_A -> {
					this.state.selectAll();
					this.resetBlink();
					return true;
				}
				case GLFW.GLFW_KEY_C -> {
					// With no selection this puts an empty string on the clipboard.
					setClipboard(this.state.selectedText());
					return true;
				}
				case GLFW.GLFW_KEY_X -> {
					// The text is copied before cutSelection runs, so if the validator rejects the
					// shortened text the clipboard holds a copy while the field keeps its text.
					setClipboard(this.state.selectedText());
					if (this.state.cutSelection()) {
						this.onChange.accept(this.state.text());
						this.resetBlink();
						this.ensureCursorVisible(context);
					}
					return true;
				}
				case GLFW.GLFW_KEY_V -> {
					// Pasted text has CR and LF removed, replaces any selection and is cut short
					// to fit maxLength inside TextInputState.
					if (this.state.insert(getClipboard())) {
						this.onChange.accept(this.state.text());
						this.resetBlink();
						this.ensureCursorVisible(context);
					}
					return true;
				}
				default -> {
				}
			}
		}

		switch (keyCode) {
			case GLFW.GLFW_KEY_ENTER, GLFW.GLFW_KEY_KP_ENTER -> {
				// Submitting changes neither the text nor the focus.
				this.onSubmit.accept(this.state.text());
				return true;
			}
			case GLFW.GLFW_KEY_BACKSPACE -> {
				// The key counts as handled even when nothing is deleted, so Backspace at position
				// 0 is still consumed; onChange fires only on a real change.
				if (this.state.backspace()) {
					this.onChange.accept(this.state.text());
					this.resetBlink();
					this.ensureCursorVisible(context);
				}
				return true;
			}
			case GLFW.GLFW_KEY_DELETE -> {
				if (this.state.delete()) {
					this.onChange.accept(this.state.text());
					this.resetBlink();
					this.ensureCursorVisible(context);
				}
				return true;
			}
			case GLFW.GLFW_KEY_LEFT -> {
				// Without Shift, Left on a selection collapses the selection to its start rather
				// than moving one further.
				this.state.moveLeft(shift);
				this.resetBlink();
				this.ensureCursorVisible(context);
				return true;
			}
			case GLFW.GLFW_KEY_RIGHT -> {
				this.state.moveRight(shift);
				this.resetBlink();
				this.ensureCursorVisible(context);
				return true;
			}
			case GLFW.GLFW_KEY_HOME -> {
				this.state.moveToStart(shift);
				this.resetBlink();
				this.ensureCursorVisible(context);
				return true;
			}
			case GLFW.GLFW_KEY_END -> {
				this.state.moveToEnd(shift);
				this.resetBlink();
				this.ensureCursorVisible(context);
				return true;
			}
			default -> {
				// Keys not listed here are reported as not handled.
				return false;
			}
		}
	}

	@Override
	protected boolean onCharTyped(GuiRenderContext context, int codePoint, int modifiers) {
		// Control characters such as tab are dropped here; Enter, Backspace and Delete arrive
		// through onKeyPressed.
		if (Character.isISOControl(codePoint)) {
			return false;
		}
		// A supplementary code point becomes two chars, because maxLength and caret indices count
		// UTF-16 chars.
		if (this.state.insert(new String(Character.toChars(codePoint)))) {
			this.onChange.accept(this.state.text());
			this.resetBlink();
			this.ensureCursorVisible(context);
			return true;
		}
		return false;
	}

	@Override
	protected void onFocusChanged(boolean focused) {
		// onBlur fires only when focus is lost and leaves the text unchanged.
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
		context.renderBox(this.borderBounds(), this.resolvedStyle());
		// Scroll is recomputed every frame before textX is derived, so changes from value(),
		// append or a resize take effect here.
		this.ensureCursorVisible(context);

		float textX = this.contentBounds().x - this.horizontalScroll;
		boolean clipText = this.shouldClipText(context);
		if (clipText) {
			// Every pushScissor here is matched by the popScissor at the end of the method under
			// the same clipText flag.
			context.pushScissor(this.contentBounds());
		}

		if (this.state.text().isEmpty()) {
			// The placeholder is drawn at the unscrolled content x with a copied style, so the
			// grey color never leaks into the field's own style.
			GuiStyle placeholderStyle = this.resolvedStyle().copy();
			placeholderStyle.color = RenderColor.argb(0x99CBD5E1);
			context.renderText(this.placeholder, this.font, this.contentBounds().x, this.contentBounds().y, placeholderStyle);
		} else {
			float lineHeight = context.measureTextHeight(this.font, this.resolvedStyle().textScalePixels);
			if (this.state.hasSelection()) {
				// The highlight spans the prefix widths at the selection's start and end, and it
				// is filled before the text so the glyphs draw on top.
				float selectionLeft = textX + this.measurePrefixWidth(context, this.state.selectionStart());
				float selectionRight = textX + this.measurePrefixWidth(context, this.state.selectionEnd());
				context.fill(selectionLeft, this.contentBounds().y, selectionRight, this.contentBounds().y + lineHeight, 0x883B82F6);
			}
			context.renderText(class_2561.method_43470(this.state.text()), this.font, textX, this.contentBounds().y, this.resolvedStyle());
		}

		// Caret blinks on a 20-tick cycle
		if (this.interaction().focused && (this.blinkTicks / 20) % 2 == 0) {
			float lineHeight = context.measureTextHeight(this.font, this.resolvedStyle().textScalePixels);
			// The caret is a 1px-wide bar at the width of the text before the cursor, shifted by
			// the same scroll as the text.
			float caretX = textX + this.measurePrefixWidth(context, this.state.cursor());
			context.fillVisible(caretX, this.contentBounds().y, caretX + 1.0F, this.contentBounds().y + lineHeight, 0xFFFFFFFF);
		}

		if (clipText) {
			context.popScissor();
		}
	}

	private boolean shouldClipText(GuiRenderContext context) {
		// An empty content area is never clipped. A focused field, or one with a selection, is
		// always clipped because scrolling can move its text. Otherwise text is clipped only when
		// it is wider than the box.
		if (this.contentBounds().width <= 0.0F || this.contentBounds().height <= 0.0F) {
			return false;
		}
		if (this.state.hasSelection() || this.interaction().focused) {
			return true;
		}
		return context.measureTextWidth(class_2561.method_43470(this.state.text()), this.font, this.resolvedStyle().textScalePixels) > this.contentBounds().width;
	}

	private void updateCursorFromMouse(GuiRenderContext context, float mouseX, boolean selecting) {
		// Adds the scroll back so that the x is measured within the full, unscrolled text.
		float localX = mouseX - this.contentBounds().x + this.horizontalScroll;
		this.state.setCursor(this.cursorIndexAtOffset(context, localX), selecting);
		this.ensureCursorVisible(context);
	}

	private int cursorIndexAtOffset(GuiRenderContext context, float offset) {
		// Walks the prefix widths one char at a time and picks the nearest boundary. Example with
		// 6px chars and offset 8: index 1 gives width 6 and midpoint 3, so neither test passes;
		// index 2 gives width 12 and midpoint 9, and 8 < 9 returns 1. An offset past the end
		// returns the length.
		if (offset <= 0.0F) {
			return 0;
		}
		float previousWidth = 0.0F;
		for (int index = 1; index <= this.state.text().length(); index++) {
			float currentWidth = this.measurePrefixWidth(context, index);
			float midpoint = previousWidth + (currentWidth - previousWidth) * 0.5F;
			if (offset < midpoint) {
				return index - 1;
			}
			if (offset < currentWidth) {
				return index;
			}
			previousWidth = currentWidth;
		}
		return this.state.text().length();
	}

	private float measurePrefixWidth(GuiRenderContext context, int endExclusive) {
		// endExclusive is clamped to 0..length, so a negative or too-large index measures the
		// empty or the full text instead of throwing.
		return context.measureTextWidth(class_2561.method_43470(this.state.text().substring(0, Math.max(0, Math.min(endExclusive, this.state.text().length())))),
			this.font,
			this.resolvedStyle().textScalePixels);
	}

	/**
	 * Keeps a 2px margin at the right edge, then clamps scroll to 0..(textWidth − available + 2)
	 * for text wider than the box, so narrower text never scrolls. Example: available 100, caret at 150, scroll 0
	 * gives scroll 52, which stays 52 when the text is 200 wide.
	 */
	private void ensureCursorVisible(GuiRenderContext context) {
		float caret = this.measurePrefixWidth(context, this.state.cursor());
		float available = this.contentBounds().width;
		float textWidth = context.measureTextWidth(class_2561.method_43470(this.state.text()), this.font, this.resolvedStyle().textScalePixels);
		float maxScroll = textWidth > available ? textWidth - available + 2.0F : 0.0F;
		if (caret - this.horizontalScroll > available - 2.0F) {
			this.horizontalScroll = caret - available + 2.0F;
		}
		// This runs after the right-edge check, so a caret left of the view scrolls it to sit
		// exactly at the left edge.
		if (caret - this.horizontalScroll < 0.0F) {
			this.horizontalScroll = caret;
		}
		this.horizontalScroll = Math.max(0.0F, Math.min(this.horizontalScroll, maxScroll));
	}

	private void resetBlink() {
		this.blinkTicks = 0;
	}

	private static boolean hasShortcutModifier(int modifiers) {
		return (modifiers & (GLFW.GLFW_MOD_CONTROL | GLFW.GLFW_MOD_SUPER)) != 0;
	}

	private static String getClipboard() {
		return class_310.method_1551().field_1774.method_1460();
	}

	private static void setClipboard(String value) {
		// A null selection is written as an empty string.
		class_310.method_1551().field_1774.method_1455(value == null ? "" : value);
	}
}
