/*
 * Manages one overlay container in which popups, overlay surfaces and at most one tooltip are
 * shown. Tooltips are requested per frame: beginFrame drops the previous request, components call
 * requestTooltip in between, and finishFrame either removes the active tooltip or positions and
 * attaches the last one requested, so requests must fall between those two calls. Popups enter
 * through showPopup and leave through hidePopup, which also notifies surfaces. Outside clicks and
 * Escape walk the container's children from the end of the list backwards.
 */
package com.lannonia.api.gui;

import java.util.ArrayList;
import java.util.List;

final class GuiOverlayController {
	private final ContainerComponent root;

	/**
	 * Only the last requestTooltip call in a frame survives, because each call overwrites this
	 * field.
	 */
	private TooltipRequest pendingTooltip;

	private TooltipComponent activeTooltip;

	GuiOverlayController(ContainerComponent root) {
		this.root = root;
		this.root.id("overlay-layer");
	}

	void beginFrame(GuiRenderContext context) {
		this.pendingTooltip = null;
	}

	void finishFrame(GuiRenderContext context) {
		if (this.pendingTooltip == null) {
			if (this.activeTooltip != null) {
				this.root.remove(this.activeTooltip);
				this.activeTooltip = null;
			}
			return;
		}
		// A different tooltip replaces the old one, which is removed first; the same tooltip
		// requested again stays attached and is only repositioned.
		if (this.activeTooltip != null && this.activeTooltip != this.pendingTooltip.tooltip) {
			this.root.remove(this.activeTooltip);
		}
		this.activeTooltip = this.pendingTooltip.tooltip;
		this.positionTooltip(context, this.pendingTooltip.owner, this.activeTooltip);
		this.activeTooltip.visible(true);
		// The parent check stops a tooltip that is already in the layer from being added a second
		// time on later frames.
		if (this.activeTooltip.parent() != this.root) {
			this.root.add(this.activeTooltip);
		}
	}

	void requestTooltip(GuiComponent<?> owner, TooltipComponent tooltip) {
		this.pendingTooltip = new TooltipRequest(owner, tooltip);
	}

	void showPopup(GuiComponent<?> popup, float x, float y) {
		if (popup instanceof PositionedOverlay positioned) {
			// Each dimension that has no positive size set falls back to the preferred size,
			// computed with a null context.
			float width = popup.width() > 0.0f ? popup.width() : popup.preferredWidth(null);
			float height = popup.height() > 0.0f ? popup.height() : popup.preferredHeight(null);
			positioned.overlayPosition(
				x,
				y,
				width,
				height
			);
		}

		if (popup.parent() != this.root) {
			this.root.add(popup);
		}
		popup.visible(true);
	}

	void hidePopup(GuiComponent<?> popup) {
		this.root.remove(popup);

		if (popup instanceof GuiOverlaySurface surface) {
			surface.onDismiss();
		}
	}

	void clear() {
		// Iterates over a copy because hidePopup removes children from the list being walked.
		List<GuiComponent<?>> children = new ArrayList<>(this.root.childView());
		for (GuiComponent<?> child : children) {
			this.hidePopup(child);
		}

		this.activeTooltip = null;
		this.pendingTooltip = null;
	}

	boolean dismissOutsideClick(float mouseX, float mouseY, int button) {
		// Only buttons 0 and 1 can dismiss overlays; any other button returns false without
		// touching them.
		if (button != 0 && button != 1) {
			return false;
		}

		boolean consumed = false;

		for (int index = this.root.childView().size() - 1; index >= 0; index--) {
			GuiComponent<?> child = this.root.childView().get(index);

			if (!(child instanceof GuiOverlaySurface surface)) {
				continue;
			}

			// The active tooltip never closes on a click; it goes away only in a frame where no
			// tooltip is requested.
			if (child == this.activeTooltip) {
				continue;
			}

			if (surface.modal()) {
				// Modal surfaces block the event, whether or not they close.
				if (surface.dismissOnOutsideClick()) {
					this.hidePopup(child);
				}
				return true;
			}

			if (!surface.dismissOnOutsideClick()) {
				continue;
			}

			// Non-modal surfaces close and the surfaces below are still checked.
			this.hidePopup(child);
			consumed = true;
		}

		return consumed;
	}

	boolean keyPressed(int keyCode, int scanCode, int modifiers) {
		if (keyCode != 256) {
			return false;
		}

		for (int index = this.root.childView().size() - 1; index >= 0; index--) {
			GuiComponent<?> child = this.root.childView().get(index);

			// Surfaces that neither close on Escape nor are modal are passed over; the first match
			// ends the walk and returns true, so at most one overlay closes per key press.
			if (!(child instanceof GuiOverlaySurface surface) || !surface.dismissOnEscape() && !surface.modal()) {
				continue;
			}
			// A modal stops the walk and consumes Escape, so overlays beneath it stay open.
			if (surface.dismissOnEscape()) {
				this.hidePopup(child);
			}
			return true;
		}

		return false;
	}

	GuiComponent<?> topmostModal() {
		for (int index = this.root.childView().size() - 1; index >= 0; index--) {
			GuiComponent<?> child = this.root.childView().get(index);
			// Hidden children are skipped, so an invisible modal no longer counts.
			if (!child.visible()) {
				continue;
			}
			if (child instanceof GuiOverlaySurface surface && surface.modal()) {
				return child;
			}
		}

		return null;
	}

	private void positionTooltip(GuiRenderContext context, GuiComponent<?> owner, TooltipComponent tooltip) {
		float offsetX = tooltip.offsetX();
		float offsetY = tooltip.offsetY();

		// Follow-mouse tooltips sit at the cursor plus the offset; other tooltips sit at the owner
		// border box's right edge, level with its top, plus the offset.
		float x = tooltip.followMouse() ? context.mouseX() + offsetX : owner.borderBounds().right() + offsetX;
		float y = tooltip.followMouse() ? context.mouseY() + offsetY : owner.borderBounds().y + offsetY;
		float width = tooltip.width() > 0.0f ? tooltip.width() : 260.0f;
		float height = tooltip.height() > 0.0f ? tooltip.height() : 64.0f;

		// Worked example: with width 260 and x 1700, x + width is 1960, which exceeds 1904, so x
		// becomes max(16, 1920 - 260 - 16) = 1644; height and y are handled the same way.
		if (x + width > 1904.0f) {
			x = Math.max(16.0f, 1920.0f - width - 16.0f);
		}

		if (y + height > 1064.0f) {
			y = Math.max(16.0f, 1080.0f - height - 16.0f);
		}

		tooltip.transition(0.0, GuiEasing.LINEAR, GuiProperty.X, GuiProperty.Y);
		tooltip.position(
			x,
			y
		);
	}

	interface PositionedOverlay {
		void overlayPosition(float x, float y);

		default void overlayPosition(float x, float y, float width, float height) {
			// x is clamped between 8 and 1920 - width - 8; a popup 200 tall at y 950 reaches 1150
			// > 1072, so it is flipped up to y 750, and y is never set below 8.
			float resolvedX = Math.max(8.0f, Math.min(x, 1920.0f - width - 8.0f));
			float resolvedY = y + height > 1072.0f
				? y - height
				: y;

			this.overlayPosition(
				resolvedX,
				Math.max(8.0f, resolvedY)
			);
		}
	}

	/**
	 * Keeps the requesting component with its tooltip, because non-follow positioning needs the
	 * owner's bounds.
	 */
	private record TooltipRequest(GuiComponent<?> owner, TooltipComponent tooltip) {
	}
}
