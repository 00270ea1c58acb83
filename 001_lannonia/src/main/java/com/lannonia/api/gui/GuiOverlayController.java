/*
 * Manages one container that holds tooltips, popups and modal surfaces, with the last child
 * treated as topmost. Tooltips are settled per frame. beginFrame clears the request, components
 * call requestTooltip during the frame, and finishFrame shows the last request or removes the
 * active tooltip. Clicks and key presses walk the children from top to bottom so a modal can stop
 * input from reaching overlays beneath it.
 */
package com.lannonia.api.gui;

import java.util.ArrayList;
import java.util.List;

/** Owns one-topmost-at-a-time tooltip, popup dismissal, and modal interception. */
final class GuiOverlayController {
    private final ContainerComponent root;
    private TooltipRequest pendingTooltip;
    private TooltipComponent activeTooltip;

    GuiOverlayController(ContainerComponent root) {
        this.root = root;
        this.root.id("overlay-layer");
    }

    void beginFrame(GuiRenderContext context) {
        pendingTooltip = null;
    }

    void finishFrame(GuiRenderContext context) {
        if (pendingTooltip == null) {
            if (activeTooltip != null) {
                root.remove(activeTooltip);
                activeTooltip = null;
            }
            return;
        }
        // requestTooltip overwrites the pending request, so only the last request made in a frame
        // is shown.
        if (activeTooltip != null && activeTooltip != pendingTooltip.tooltip) root.remove(activeTooltip);
        activeTooltip = pendingTooltip.tooltip;
        positionTooltip(context, pendingTooltip.owner, activeTooltip);
        activeTooltip.visible(true);
        // The parent check keeps a tooltip that stays active across frames from being added twice.
        if (activeTooltip.parent() != root) root.add(activeTooltip);
    }

    void requestTooltip(GuiComponent<?> owner, TooltipComponent tooltip) {
        pendingTooltip = new TooltipRequest(owner, tooltip);
    }

    void showPopup(GuiComponent<?> popup, float x, float y) {
        if (popup instanceof PositionedOverlay positioned) {
            // Falls back to preferred size when the popup has no laid-out size yet.
            float width = popup.width() > 0 ? popup.width() : popup.preferredWidth(null);
            float height = popup.height() > 0 ? popup.height() : popup.preferredHeight(null);
            positioned.overlayPosition(x, y, width, height);
        }
        if (popup.parent() != root) root.add(popup);
        popup.visible(true);
    }

    void hidePopup(GuiComponent<?> popup) {
        root.remove(popup);
        if (popup instanceof GuiOverlaySurface surface) surface.onDismiss();
    }

    void clear() {
        // The children are copied first because hidePopup removes each one from the live view
        // being iterated.
        List<GuiComponent<?>> children = new ArrayList<>(root.childView());
        for (GuiComponent<?> child : children) hidePopup(child);
        activeTooltip = null;
        pendingTooltip = null;
    }

    /** Returns whether an overlay or active modal consumed/dismissed the outside click. */
    boolean dismissOutsideClick(float mouseX, float mouseY, int button) {
        // Any button other than 0 or 1 is left unhandled and returns false.
        if (button != 0 && button != 1) return false;
        boolean consumed = false;
        // Walking downward from the top keeps the remaining lower indices valid while hidePopup
        // removes children.
        for (int i = root.childView().size() - 1; i >= 0; i--) {
            GuiComponent<?> child = root.childView().get(i);
            if (!(child instanceof GuiOverlaySurface surface) || child == activeTooltip) continue;
            // A modal ends the walk and consumes the click even when it does not dismiss itself,
            // so overlays under it stay open.
            if (surface.modal()) {
                if (surface.dismissOnOutsideClick()) hidePopup(child);
                return true;
            }
            if (surface.dismissOnOutsideClick()) {
                hidePopup(child);
                consumed = true;
            }
        }
        return consumed;
    }

    /** Returns whether an overlay consumed Escape. */
    boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // Any key code other than 256 passes through unconsumed.
        if (keyCode != 256) return false;
        for (int i = root.childView().size() - 1; i >= 0; i--) {
            GuiComponent<?> child = root.childView().get(i);
            // Only the topmost surface that dismisses on Escape is closed for each key press.
            // A modal stops the walk and consumes Escape, so overlays beneath it stay open.
            if (child instanceof GuiOverlaySurface surface && (surface.dismissOnEscape() || surface.modal())) {
                if (surface.dismissOnEscape()) hidePopup(child);
                return true;
            }
        }
        return false;
    }

    GuiComponent<?> topmostModal() {
        for (int i = root.childView().size() - 1; i >= 0; i--) {
            GuiComponent<?> child = root.childView().get(i);
            // Hidden modals are skipped, so only a visible modal is returned.
            if (child.visible() && child instanceof GuiOverlaySurface surface && surface.modal()) return child;
        }
        return null;
    }

    private void positionTooltip(GuiRenderContext context, GuiComponent<?> owner, TooltipComponent tooltip) {
        float offsetX = tooltip.offsetX();
        float offsetY = tooltip.offsetY();
        // With followMouse, the tooltip is placed relative to the cursor. Otherwise it sits beside
        // the owner's right border edge, aligned to its top.
        float x = tooltip.followMouse() ? context.mouseX() + offsetX : owner.borderBounds().right() + offsetX;
        float y = tooltip.followMouse() ? context.mouseY() + offsetY : owner.borderBounds().y + offsetY;
        // Unsized tooltips are assumed to be 260 by 64 for edge clamping.
        float width = tooltip.width() > 0 ? tooltip.width() : 260.0F;
        float height = tooltip.height() > 0 ? tooltip.height() : 64.0F;
        // Example: x 1800 and width 260 gives 2060 > 1904, so x becomes max(16, 1920 - 260 - 16) =
        // 1644.
        if (x + width > 1904.0F) {
            x = Math.max(16.0F, 1920.0F - width - 16.0F);
        }
        if (y + height > 1064.0F) {
            y = Math.max(16.0F, 1080.0F - height - 16.0F);
        }
        tooltip.transition(0.0, GuiEasing.LINEAR, GuiProperty.X, GuiProperty.Y);
        tooltip.position(x, y);
    }

    private record TooltipRequest(GuiComponent<?> owner, TooltipComponent tooltip) {}

    /** Opt-in overlay capability for popups that can choose how they are positioned. */
    interface PositionedOverlay {
        /** Top-left positioning hook. */
        void overlayPosition(float x, float y);

        /** Positions with measured popup dimensions, clamping horizontally and flipping above near the bottom. */
        default void overlayPosition(float x, float y, float width, float height) {
            // Example: x 1800 and width 200 clamps to 1712. A y of 1000 with height 100 exceeds
            // 1072, so the popup flips above to y 900.
            float resolvedX = Math.max(8.0F, Math.min(x, 1920.0F - width - 8.0F));
            float resolvedY = y + height > 1072.0F ? y - height : y;
            overlayPosition(resolvedX, Math.max(8.0F, resolvedY));
        }
    }
}
