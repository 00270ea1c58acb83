/*
 * Manages one container used as the overlay layer for popups and a single tooltip. beginFrame
 * syncs the canvas size and clears the tooltip request, components call requestTooltip during the
 * frame, and finishFrame then shows, swaps or removes the tooltip according to the last request.
 * Popups enter through showPopup and leave through hidePopup, which also calls onDismiss for
 * overlay surfaces. dismissOutsideClick and keyPressed return true when an overlay consumed the
 * input, either by dismissing itself or by blocking what lies beneath as a modal.
 */
package com.lannonia.api.gui;

import java.util.ArrayList;
import java.util.List;

/** Owns the overlay layer for popups and tooltips and clamps them to the canvas. */
final class GuiOverlayController {
    private final ContainerComponent root;
    private TooltipRequest pendingTooltip;
    private TooltipComponent activeTooltip;
    /**
     * Defaults until the first canvasSize call, matching the fallback in PositionedOverlay.
     */
    private float canvasWidth = 1920F, canvasHeight = 1080F;

    GuiOverlayController(ContainerComponent root) {
        this.root = root;
        this.root.id("overlay-layer");
    }

    void beginFrame(GuiRenderContext context) {
        canvasSize(context.screenSpace.designWidth(), context.screenSpace.designHeight());
        pendingTooltip = null;
    }

    void canvasSize(float width, float height) {
        // On a real change each positioned child is re-clamped at its current spot, sized by
        // laid-out bounds, then explicit size, then preferred size.
        if (canvasWidth == width && canvasHeight == height) return;
        canvasWidth = width;
        canvasHeight = height;
        for (GuiComponent<?> child : root.childView()) {
            if (child instanceof PositionedOverlay positioned) {
                float childWidth = child.borderBounds().width > 0F ? child.borderBounds().width : child.width() > 0F ? child.width() : child.preferredWidth(null);
                float childHeight = child.borderBounds().height > 0F ? child.borderBounds().height : child.height() > 0F ? child.height() : child.preferredHeight(null);
                positioned.overlayPosition(child.x(), child.y(), childWidth, childHeight, width, height);
            }
        }
    }

    void finishFrame(GuiRenderContext context) {
        // A tooltip lasts only while requested: with no request since beginFrame the active one is
        // removed.
        if (pendingTooltip == null) {
            if (activeTooltip != null) {
                root.remove(activeTooltip);
                activeTooltip = null;
            }
            return;
        }
        // A different tooltip replaces the old one; the same instance stays attached and is only
        // repositioned.
        if (activeTooltip != null && activeTooltip != pendingTooltip.tooltip) root.remove(activeTooltip);
        activeTooltip = pendingTooltip.tooltip;
        activeTooltip.pointerEvents(GuiPointerEvents.NONE);
        positionTooltip(context, pendingTooltip.owner, activeTooltip);
        activeTooltip.visible(true);
        if (activeTooltip.parent() != root) root.add(activeTooltip);
    }

    void requestTooltip(GuiComponent<?> owner, TooltipComponent tooltip) {
        pendingTooltip = new TooltipRequest(owner, tooltip);
    }

    void showPopup(GuiComponent<?> popup, float x, float y) {
        // Dialogs receive the canvas size first; positioned popups are clamped before being
        // attached, sized by explicit or preferred size.
        if (popup instanceof DialogModalComponent dialog) dialog.synchronizeCanvas(canvasWidth, canvasHeight);
        if (popup instanceof PositionedOverlay positioned) {
            float width = popup.width() > 0 ? popup.width() : popup.preferredWidth(null);
            float height = popup.height() > 0 ? popup.height() : popup.preferredHeight(null);
            positioned.overlayPosition(x, y, width, height, canvasWidth, canvasHeight);
        }
        if (popup.parent() != root) root.add(popup);
        popup.visible(true);
    }

    void hidePopup(GuiComponent<?> popup) {
        root.remove(popup);
        if (popup instanceof GuiOverlaySurface surface) surface.onDismiss();
    }

    void clear() {
        List<GuiComponent<?>> active = new ArrayList<>(root.childView());
        // Iterates a copy because hidePopup removes from the root.
        for (GuiComponent<?> component : active) hidePopup(component);
        activeTooltip = null;
        pendingTooltip = null;
    }

    boolean dismissOutsideClick(float mouseX, float mouseY, int button) {
        // Only buttons 0 and 1 count. In input order the first eligible surface consumes a click
        // inside its dismissal region; otherwise it closes if it dismisses on outside clicks, or
        // blocks if modal, and any other surface lets the walk continue.
        if (button != 0 && button != 1) return false;
        for (GuiComponent<?> child : root.inputOrderedChildren()) {
            if (!(child instanceof GuiOverlaySurface surface) || child == activeTooltip || !child.paintEligible() || !child.enabled() || child.pointerEvents() == GuiPointerEvents.NONE) continue;
            GuiComponent<?> dismissal = surface.dismissalRegion();
            if (dismissal.containsInputRegion(mouseX, mouseY)) return true;
            if (surface.dismissOnOutsideClick()) {
                hidePopup(child);
                return true;
            }
            if (surface.modal()) return true;
        }
        return false;
    }

    boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // 256 is the escape key code
        if (keyCode != 256) return false;
        // Walks from the last child backward; surfaces that neither dismiss on Escape nor are
        // modal are skipped.
        for (int i = root.childView().size() - 1; i >= 0; --i) {
            GuiComponent<?> child = root.childView().get(i);
            // A modal stops the walk and consumes Escape, so overlays beneath it stay open.
            if (child instanceof GuiOverlaySurface surface && (surface.dismissOnEscape() || surface.modal())) {
                if (surface.dismissOnEscape()) hidePopup(child);
                return true;
            }
        }
        return false;
    }

    GuiComponent<?> topmostModal() {
        for (GuiComponent<?> candidate : root.inputOrderedChildren()) {
            if (candidate.paintEligible() && candidate.enabled() && candidate instanceof GuiOverlaySurface surface && surface.modal()) return candidate;
        }
        return null;
    }

    private void positionTooltip(GuiRenderContext context, GuiComponent<?> owner, TooltipComponent tooltip) {
        float offsetX = tooltip.offsetX(), offsetY = tooltip.offsetY();
        // Anchored to the mouse or to the owner's top-right corner; missing sizes default to
        // 260x64, and the box is pulled back to keep a 16-unit margin, so x 1800 with width 260 on
        // a 1920 canvas becomes 1644.
        float x = tooltip.followMouse() ? context.mouseX() + offsetX : owner.borderBounds().right() + offsetX;
        float y = tooltip.followMouse() ? context.mouseY() + offsetY : owner.borderBounds().y + offsetY;
        float width = tooltip.width() > 0 ? tooltip.width() : 260F;
        float height = tooltip.height() > 0 ? tooltip.height() : 64F;
        if (x + width > canvasWidth - 16) x = Math.max(16F, canvasWidth - width - 16F);
        if (y + height > canvasHeight - 16) y = Math.max(16F, canvasHeight - height - 16F);
        // A zero-length transition on X and Y makes the position change apply immediately.
        tooltip.transition(0, GuiEasing.LINEAR, GuiProperty.X, GuiProperty.Y);
        tooltip.position(x, y);
    }

    /**
     * Keeps x 8 units inside the canvas, flips the overlay above y when it would pass the bottom
     * margin, then clamps y to at least 8: y 1000 with height 200 on a 1080 canvas becomes 800.
     * The four-argument overload assumes a 1920x1080 canvas.
     */
    interface PositionedOverlay { void overlayPosition(float x, float y); default void overlayPosition(float x, float y, float width, float height) { overlayPosition(x, y, width, height, 1920F, 1080F); } default void overlayPosition(float x, float y, float width, float height, float canvasWidth, float canvasHeight) {
        float resolvedX = Math.max(8F, Math.min(x, canvasWidth - width - 8F));
        float resolvedY = y + height > canvasHeight - 8F ? y - height : y;
        overlayPosition(resolvedX, Math.max(8F, resolvedY));
    } }

    private record TooltipRequest(GuiComponent<?> owner, TooltipComponent tooltip) {}
}
