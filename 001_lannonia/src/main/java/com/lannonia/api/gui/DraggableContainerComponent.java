/*
 * Lets a container be moved with the mouse. A button-0 press inside its border box starts a drag,
 * and each drag event shifts its position by the reported delta. Release ends the drag and clamps
 * the position into the parent's content size.
 */
package com.lannonia.api.gui;

/**
 * Container component that can be dragged manually within its parent.
 */
public class DraggableContainerComponent extends ContainerComponent {
    private boolean dragging;

    @Override
    protected boolean handlesMouseClick(float mouseX, float mouseY, int button) {
        return button == 0 && containsBorderPoint(mouseX, mouseY);
    }

    @Override
    protected boolean onMouseClicked(GuiRenderContext context, float mouseX, float mouseY, int button) {
        // Only button 0 starts a drag; any other button clears the flag and leaves the click
        // unhandled.
        this.dragging = button == 0;
        return this.dragging;
    }

    @Override
    protected boolean onMouseDragged(
        GuiRenderContext context,
        float mouseX,
        float mouseY,
        int button,
        double dragX,
        double dragY
    ) {
        if (!this.dragging || button != 0) {
            return false;
        }

        // Deltas are added on each event, so the position builds up across the drag with no
        // clamping until release.
        position(x() + (float) dragX, y() + (float) dragY);
        return true;
    }

    @Override
    protected boolean onMouseReleased(GuiRenderContext context, float mouseX, float mouseY, int button) {
        if (!this.dragging || button != 0) {
            return false;
        }

        this.dragging = false;
        clampToParent();
        return true;
    }

    private void clampToParent() {
        GuiComponent<?> parent = parent();
        if (parent == null) {
            return;
        }

        GuiBox bounds = parent.contentBounds();
        // Example: a content width of 400 and an own width of 100 give a maxX of 300, so x 350
        // becomes 300 and x -20 becomes 0. A component wider than the content gets a maxX of 0 and
        // is pinned to 0.
        float maxX = Math.max(0.0F, bounds.width - width());
        float maxY = Math.max(0.0F, bounds.height - height());
        position(
            Math.max(0.0F, Math.min(x(), maxX)),
            Math.max(0.0F, Math.min(y(), maxY))
        );
    }
}
