/*
 * Wraps a HUD layout element's root in a stack container that can be placed and resized in an
 * editor. A placement scale is applied visually in three places: a pushed transform during layout
 * and render, and a projective compositor transform. Children keep their unscaled layout. While
 * editing, the shell takes left-button input away from its children. A click selects the element
 * and starts either a move or, on the resize handle of a selected element, a scale. Drags report
 * tentative values through the handlers with committed=false, and the release reports the final
 * value with committed=true. The outline and handle are drawn after the scale is popped, so they
 * use the editor geometry bounds directly.
 */
package com.lannonia.api.gui;

import com.lannonia.api.HudLayoutElement;
import com.lannonia.api.RenderColor;
import com.lannonia.api.gui.effects.GuiTransform;
import com.lannonia.api.gui.style.GuiDirtyCategory;

import java.util.Optional;

final class HudLayoutElementShell extends ContainerComponent {
    interface DragHandler {
        void moveTo(HudLayoutElementShell element, float x, float y, boolean committed);
    }

    interface ScaleHandler {
        void scaleTo(HudLayoutElementShell element, float scale, boolean committed);
    }
    /**
     * NONE means no drag is active; drag and release events are ignored in this mode.
     */
    private enum InteractionMode {NONE, MOVE, SCALE}

    private final HudLayoutElement element;
    private boolean editing;
    private boolean selected;
    private boolean editorVisible = true;
    private float scale = 1.0F;
    private RenderColor outlineColor = RenderColor.WHITE;
    private InteractionMode interactionMode = InteractionMode.NONE;
    /**
     * Values captured at mouse-down; each drag event is computed from these and not step by step,
     * so errors do not build up over many events.
     */
    private float dragStartMouseX;
    private float dragStartMouseY;
    private float dragStartX;
    private float dragStartY;
    private float dragStartScale = 1.0F;
    private float dragStartGeometryWidth = 1.0F;
    private float dragStartGeometryHeight = 1.0F;
    private Runnable onSelect = () -> {
    };
    /**
     * The defaults apply position and scale straight to this shell; the setters below fall back to
     * these when passed null.
     */
    private DragHandler dragHandler = (shell, x, y, committed) -> shell.position(x, y);
    private ScaleHandler scaleHandler = (shell, scale, committed) -> shell.scaleFactor(scale);

    HudLayoutElementShell(HudLayoutElement element) {
        this.element = element;
        stack();
        backgroundColor(RenderColor.TRANSPARENT);
        borderColor(RenderColor.TRANSPARENT);
        borderWidth(0.0F);
        add(element.root());
    }

    void scaleFactor(float scale) {
        // The 0.01 floor keeps zero or negative scales out of the divisions in layoutChildren and
        // the drag math. Invalidation runs only when the value really changes.
        float next = Math.max(0.01F, scale);
        if (this.scale != next) {
            this.scale = next;
            invalidateModernStyle(
                    "HUD placement scale changed",
                    GuiDirtyCategory.INTRINSIC_SIZE,
                    GuiDirtyCategory.LAYOUT,
                    GuiDirtyCategory.PAINT,
                    GuiDirtyCategory.COMPOSITE
            );
        }
    }

    float scaleFactor() {
        return scale;
    }

    /**
     * Scales around the border-box origin: x maps to scale*x + originX*(1-scale). With scale 2 and
     * origin 100, x=110 gives 220-100 = 120, which is 100 + 2*10.
     */
    @Override
    Optional<GuiTransform.Projective> compositorDescendantTransform() {
        float originX = borderBounds().x;
        float originY = borderBounds().y;
        return Optional.of(new GuiTransform.Projective(
                scale, 0.0F, originX * (1.0F - scale),
                0.0F, scale, originY * (1.0F - scale),
                0.0F, 0.0F, 1.0F));
    }

    void editing(boolean editing) {
        this.editing = editing;
    }

    void selected(boolean selected) {
        this.selected = selected;
    }

    void editorVisible(boolean editorVisible) {
        this.editorVisible = editorVisible;
    }

    void outlineColor(RenderColor outlineColor) {
        this.outlineColor = outlineColor == null ? RenderColor.WHITE : outlineColor;
    }

    void onSelect(Runnable onSelect) {
        this.onSelect = onSelect == null ? () -> {
        } : onSelect;
    }

    void dragHandler(DragHandler dragHandler) {
        this.dragHandler = dragHandler == null ? (shell, x, y, committed) -> shell.position(x, y) : dragHandler;
    }

    void scaleHandler(ScaleHandler scaleHandler) {
        this.scaleHandler = scaleHandler == null ? (shell, scale, committed) -> shell.scaleFactor(scale) : scaleHandler;
    }

    /**
     * While editing, events stop at the shell, so the element's own controls cannot be used.
     */
    @Override
    protected boolean shouldRouteToChildren(float mouseX, float mouseY) {
        return !editing;
    }

    @Override
    protected boolean handlesMouseClick(float mouseX, float mouseY, int button) {
        // The resize handle box is empty unless the element is selected, so an unselected shell
        // only claims clicks inside its geometry box.
        return editing && editorVisible && button == 0 && (editorGeometryBounds().contains(mouseX, mouseY)
                || resizeHandleBounds().contains(mouseX, mouseY));
    }

    @Override
    protected boolean onMouseClicked(GuiRenderContext context, float mouseX, float mouseY, int button) {
        if (!editing || !editorVisible || button != 0) {
            return false;
        }
        // onSelect runs first, and selected is read only afterwards. SCALE is chosen only for a
        // hit on the handle of a shell that is selected at that point; any other left click starts
        // a MOVE.
        onSelect.run();
        interactionMode = selected && resizeHandleBounds().contains(mouseX, mouseY)
                ? InteractionMode.SCALE
                : InteractionMode.MOVE;
        dragStartMouseX = mouseX;
        dragStartMouseY = mouseY;
        dragStartX = x();
        dragStartY = y();
        dragStartScale = scale;
        GuiBox geometryBounds = editorGeometryBounds();
        // A floor of 1 keeps the later division finite when the geometry box is empty.
        dragStartGeometryWidth = Math.max(1.0F, geometryBounds.width);
        dragStartGeometryHeight = Math.max(1.0F, geometryBounds.height);
        return true;
    }

    @Override
    protected boolean onMouseDragged(GuiRenderContext context, float mouseX, float mouseY, int button, double dragX, double dragY) {
        if (interactionMode == InteractionMode.NONE || button != 0) {
            return false;
        }
        if (interactionMode == InteractionMode.MOVE) {
            // The new position is the start position plus the pointer travel; committed=false
            // marks it as a live preview.
            dragHandler.moveTo(
                    this,
                    dragStartX + (mouseX - dragStartMouseX),
                    dragStartY + (mouseY - dragStartMouseY),
                    false
            );
            return true;
        }
        // The geometry box was measured at the start scale, so dividing by that scale gives the
        // unscaled size. Pointer travel equal to one unscaled width then adds 1.0 to the scale.
        // For example, 200 wide at scale 2 gives an unscaled width of 100, so dragging 50 right
        // targets 2.5.
        float unscaledWidth = Math.max(1.0F, dragStartGeometryWidth / Math.max(0.01F, dragStartScale));
        float unscaledHeight = Math.max(1.0F, dragStartGeometryHeight / Math.max(0.01F, dragStartScale));
        float targetScaleX = dragStartScale + ((mouseX - dragStartMouseX) / unscaledWidth);
        float targetScaleY = dragStartScale + ((mouseY - dragStartMouseY) / unscaledHeight);
        // The axis with the larger change wins, so scaling stays uniform and follows the pointer's
        // dominant direction.
        scaleHandler.scaleTo(this, Math.abs(targetScaleX - dragStartScale) >= Math.abs(targetScaleY - dragStartScale)
                ? targetScaleX
                : targetScaleY, false);
        return true;
    }

    @Override
    protected boolean onMouseReleased(GuiRenderContext context, float mouseX, float mouseY, int button) {
        if (interactionMode == InteractionMode.NONE || button != 0) {
            return false;
        }
        // The release reports the current position or scale again with committed=true, so a
        // handler can store the final value, and then clears the mode.
        if (interactionMode == InteractionMode.MOVE) {
            dragHandler.moveTo(this, x(), y(), true);
        } else if (interactionMode == InteractionMode.SCALE) {
            scaleHandler.scaleTo(this, scale, true);
        }
        interactionMode = InteractionMode.NONE;
        return true;
    }

    @Override
    protected float preferredWidth(GuiRenderContext context) {
        return scaledPreferred(context, true);
    }

    @Override
    protected float preferredHeight(GuiRenderContext context) {
        return scaledPreferred(context, false);
    }

    @Override
    protected void layoutChildren(GuiRenderContext context) {
        // Children lay out in a box divided by the scale. For example, a content width of 300 at
        // scale 1.5 gives children 200, which draws back at 300. The finally block pops the
        // transform even if a child throws.
        boolean scaled = scale != 1.0F;
        if (scaled) {
            context.pushScale(layoutContentBounds().x, layoutContentBounds().y, scale);
        }
        try {
            // Children lay out at their unscaled size; the pushed placement scale only changes
            // their visual size, leaving descendant layout constraints untouched.
            GuiBox childParentBox = new GuiBox(
                    layoutContentBounds().x,
                    layoutContentBounds().y,
                    layoutContentBounds().width / scale,
                    layoutContentBounds().height / scale
            );
            for (GuiComponent<?> child : children()) {
                if (!child.visible()) {
                    continue;
                }
                child.layoutAbsolute(context, childParentBox);
            }
        } finally {
            if (scaled) {
                context.popTransform();
            }
        }
    }

    @Override
    protected void renderSelf(GuiRenderContext context) {
        // The push here is popped in renderOverlay, so the element's content renders scaled in
        // between. Both methods test the same scale field, so it must not change between the two
        // calls, or the transform stack goes out of balance.
        if (scale != 1.0F) {
            context.pushScale(borderBounds().x, borderBounds().y, scale);
        }
    }

    @Override
    protected void renderOverlay(GuiRenderContext context) {
        if (scale != 1.0F) {
            context.popTransform();
        }
        // The outline and handle draw only in visible edit mode, after the pop, so they are not
        // scaled a second time.
        if (!editing || !editorVisible) {
            return;
        }
        GuiStyle outlineStyle = new GuiStyle();
        outlineStyle.backgroundColor = RenderColor.TRANSPARENT;
        // A selected shell gets a stronger outline, alpha 92 and 2 units wide; an unselected one
        // gets alpha 42 and 1 unit.
        outlineStyle.borderColor = selected
                ? outlineColor.withAlpha(92)
                : outlineColor.withAlpha(42);
        outlineStyle.borderWidth = selected ? 2.0F : 1.0F;
        outlineStyle.cornerRadius = 10.0F;
        context.renderBox(editorGeometryBounds(), outlineStyle);
        if (!selected) {
            return;
        }
        GuiStyle handleStyle = new GuiStyle();
        handleStyle.backgroundColor = outlineColor.withAlpha(128);
        handleStyle.borderColor = outlineColor.withAlpha(76);
        handleStyle.borderWidth = 1.0F;
        handleStyle.cornerRadius = 4.0F;
        context.renderBox(resizeHandleBounds(), handleStyle);
    }

    private GuiBox resizeHandleBounds() {
        if (!editing || !editorVisible || !selected) {
            return new GuiBox(0.0F, 0.0F, 0.0F, 0.0F);
        }
        GuiBox geometryBounds = editorGeometryBounds();
        // The handle side is 18% of the shorter geometry side, clamped to 12..16, and it sits over
        // the bottom-right corner, reaching 30% of its size past the edge. For example, a 100×50
        // box gives 9, clamped up to 12, placed 8.4 in from the right and bottom edges.
        float size = Math.max(12.0F, Math.min(16.0F, Math.min(geometryBounds.width, geometryBounds.height) * 0.18F));
        return new GuiBox(geometryBounds.right() - (size * 0.7F), geometryBounds.bottom() - (size * 0.7F), size, size);
    }

    /**
     * The union of the compositor visual bounds of all style-visible descendants, so the outline
     * follows what is actually drawn, scaling included. It falls back to a copy of the shell's
     * border box when nothing has a positive area.
     */
    GuiBox editorGeometryBounds() {
        GeometryBounds geometry = new GeometryBounds();
        for (GuiComponent<?> child : childView()) {
            includeGeometry(child, geometry);
        }

        if (!geometry.present) {
            GuiBox shellBounds = borderBounds();
            return new GuiBox(shellBounds.x, shellBounds.y, shellBounds.width, shellBounds.height);
        }

        return new GuiBox(
                geometry.minX,
                geometry.minY,
                geometry.maxX - geometry.minX,
                geometry.maxY - geometry.minY
        );
    }

    private static void includeGeometry(GuiComponent<?> component, GeometryBounds geometry) {
        // A style-hidden component drops its whole subtree, not just its own box.
        if (!component.styleVisible()) {
            return;
        }
        GuiRect bounds = component.compositorVisualBounds();
        if (bounds.width() > 0.0F && bounds.height() > 0.0F) {
            geometry.include(bounds);
        }
        for (GuiComponent<?> child : component.compositorChildren()) {
            includeGeometry(child, geometry);
        }
    }

    /**
     * The preferred size is the largest visible child's size plus its margins, multiplied by the
     * scale. A child with a set size or FIXED mode uses that size instead of its preferred
     * measure. For example, width 100 with 5+5 margins at scale 2 gives 220.
     */
    private float scaledPreferred(GuiRenderContext context, boolean width) {
        boolean scaled = scale != 1.0F;
        if (scaled) {
            context.pushScale(0.0F, 0.0F, scale);
        }
        try {
            float max = 0.0F;
            for (GuiComponent<?> child : children()) {
                if (!child.visible()) {
                    continue;
                }
                float size;
                if (width) {
                    size = child.width() > 0.0F || child.layout().widthMode == GuiSizeMode.FIXED
                            ? child.width()
                            : child.preferredWidth(context);
                    size += child.layout().margin.left + child.layout().margin.right;
                } else {
                    size = child.height() > 0.0F || child.layout().heightMode == GuiSizeMode.FIXED
                            ? child.height()
                            : child.preferredHeight(context);
                    size += child.layout().margin.top + child.layout().margin.bottom;
                }
                max = Math.max(max, size);
            }
            return max * scale;
        } finally {
            if (scaled) {
                context.popTransform();
            }
        }
    }

    /**
     * The bounds start at opposite infinities so the first include sets them; present tells an
     * empty union apart from a real one.
     */
    private static final class GeometryBounds {
        private boolean present;
        private float minX = Float.POSITIVE_INFINITY;
        private float minY = Float.POSITIVE_INFINITY;
        private float maxX = Float.NEGATIVE_INFINITY;
        private float maxY = Float.NEGATIVE_INFINITY;

        private void include(GuiRect bounds) {
            present = true;
            minX = Math.min(minX, bounds.x());
            minY = Math.min(minY, bounds.y());
            maxX = Math.max(maxX, bounds.right());
            maxY = Math.max(maxY, bounds.bottom());
        }
    }
}
