/*
 * Wraps a HUD layout element's root component in a container that draws it at a uniform scale and,
 * while editing, turns left-button mouse input into move and resize gestures. A click on the
 * children's visual geometry or on the resize handle runs onSelect and records the mouse point,
 * position, scale and geometry size at that moment. Each later drag event computes a new position
 * or scale from that snapshot and passes it to a replaceable handler, and the release sends one
 * last call with finalSync true. Layout, measuring and rendering all push the same scale on the
 * render context and pop it afterwards.
 */
package com.lannonia.api.gui;

import com.lannonia.api.HudLayoutElement;
import com.lannonia.api.RenderColor;
import com.lannonia.api.gui.effects.GuiTransform;

import java.util.Optional;

final class HudLayoutElementShell extends ContainerComponent {
    /**
     * Receives a proposed top-left position: finalSync is false for every drag event and true once
     * on release, carrying the shell's current position.
     */
    interface DragHandler {
        void moveTo(HudLayoutElementShell shell, float proposedX, float proposedY, boolean finalSync);
    }

    /**
     * Receives a proposed scale, with finalSync used the same way as in DragHandler.
     */
    interface ScaleHandler {
        void scaleTo(HudLayoutElementShell shell, float proposedScale, boolean finalSync);
    }

    private enum InteractionMode {
        NONE,
        MOVE,
        SCALE
    }

    private final HudLayoutElement element;
    private boolean editing;
    private boolean selected;
    private boolean editorVisible = true;
    private float scale = 1.0F;
    private RenderColor outlineColor = RenderColor.WHITE;

    private InteractionMode interactionMode = InteractionMode.NONE;
    /**
     * Snapshot taken on click; drag events measure offsets from these values rather than summing
     * dragX and dragY, so each event is absolute from the press point.
     */
    private float dragStartMouseX;
    private float dragStartMouseY;
    private float dragStartX;
    private float dragStartY;
    private float dragStartScale = 1.0F;
    /**
     * Both sizes start at 1 and are clamped to at least 1 on click, because the scale gesture
     * divides by them.
     */
    private float dragStartGeometryWidth = 1.0F;
    private float dragStartGeometryHeight = 1.0F;
    private Runnable onSelect = () -> {
    };
    /**
     * The default handlers apply the proposed value directly; the setters below restore these when
     * passed null.
     */
    private DragHandler dragHandler = (shell, proposedX, proposedY, finalSync) -> shell.position(proposedX, proposedY);
    private ScaleHandler scaleHandler = (shell, proposedScale, finalSync) -> shell.scaleFactor(proposedScale);

    HudLayoutElementShell(HudLayoutElement element) {
        this.element = element;
        stack();
        backgroundColor(RenderColor.TRANSPARENT);
        borderColor(RenderColor.TRANSPARENT);
        borderWidth(0.0F);
        add(element.root());
    }

    void scaleFactor(float scale) {
        // Values below 0.01, including zero and negatives, become 0.01, so the divisions by scale
        // in layoutChildren stay finite.
        this.scale = Math.max(0.01F, scale);
    }

    float scaleFactor() {
        return this.scale;
    }

    // Scales descendants around the shell's top-left corner.
    @Override
    Optional<GuiTransform.Projective> compositorDescendantTransform() {
        // Maps x to s*x + x0*(1-s), leaving x0 fixed: with x0 = 100 and s = 2, point 150 goes to
        // 200, so an offset of 50 from the corner becomes 100.
        float xOffset = this.borderBounds().x;
        float yOffset = this.borderBounds().y;
        return Optional.of(new GuiTransform.Projective(
                this.scale, 0.0F, xOffset * (1.0F - this.scale),
                0.0F, this.scale, yOffset * (1.0F - this.scale),
                0.0F, 0.0F, 1.0F
        ));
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

    void outlineColor(RenderColor color) {
        this.outlineColor = color == null ? RenderColor.WHITE : color;
    }

    void onSelect(Runnable onSelect) {
        this.onSelect = onSelect == null ? () -> {
        } : onSelect;
    }

    void dragHandler(DragHandler dragHandler) {
        this.dragHandler = dragHandler == null ? (shell, proposedX, proposedY, finalSync) -> shell.position(proposedX, proposedY) : dragHandler;
    }

    void scaleHandler(ScaleHandler scaleHandler) {
        this.scaleHandler = scaleHandler == null ? (shell, proposedScale, finalSync) -> shell.scaleFactor(proposedScale) : scaleHandler;
    }

    @Override
    protected boolean shouldRouteToChildren(float mouseX, float mouseY) {
        // While editing, mouse events stop at the shell, so the element's own widgets cannot be
        // used.
        return !this.editing;
    }

    @Override
    protected boolean handlesMouseClick(float mouseX, float mouseY, int button) {
        // The handle box has zero size unless the shell is selected, so an unselected shell only
        // takes clicks on its geometry.
        return this.editing
                && this.editorVisible
                && button == 0
                && (this.editorGeometryBounds().contains(mouseX, mouseY) || this.resizeHandleBounds().contains(mouseX, mouseY));
    }

    @Override
    protected boolean onMouseClicked(GuiRenderContext context, float mouseX, float mouseY, int button) {
        if (!this.editing || !this.editorVisible || button != 0) {
            return false;
        }

        this.onSelect.run();
        // The handle test reads selected after onSelect has run, so a click on an unselected shell
        // starts a move.
        this.interactionMode = this.selected && this.resizeHandleBounds().contains(mouseX, mouseY)
                ? InteractionMode.SCALE
                : InteractionMode.MOVE;
        this.dragStartMouseX = mouseX;
        this.dragStartMouseY = mouseY;
        this.dragStartX = this.x();
        this.dragStartY = this.y();
        this.dragStartScale = this.scale;
        GuiBox geometryBounds = this.editorGeometryBounds();
        this.dragStartGeometryWidth = Math.max(1.0F, geometryBounds.width);
        this.dragStartGeometryHeight = Math.max(1.0F, geometryBounds.height);
        return true;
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
        if (this.interactionMode == InteractionMode.NONE || button != 0) {
            return false;
        }

        if (this.interactionMode == InteractionMode.MOVE) {
            this.dragHandler.moveTo(
                    this,
                    this.dragStartX + (mouseX - this.dragStartMouseX),
                    this.dragStartY + (mouseY - this.dragStartMouseY),
                    false
            );
            return true;
        }

        // Geometry size at scale 1, so the handle follows the cursor.
        float fixedGeometryWidth = Math.max(1.0F, this.dragStartGeometryWidth / Math.max(0.01F, this.dragStartScale));
        float fixedGeometryHeight = Math.max(1.0F, this.dragStartGeometryHeight / Math.max(0.01F, this.dragStartScale));
        float scaleFromX = this.dragStartScale + ((mouseX - this.dragStartMouseX) / fixedGeometryWidth);
        float scaleFromY = this.dragStartScale + ((mouseY - this.dragStartMouseY) / fixedGeometryHeight);
        // Both axes share one uniform scale. The axis with the larger change wins, so a drag along
        // either axis grows or shrinks the element.
        float proposedScale = Math.abs(scaleFromX - this.dragStartScale) >= Math.abs(scaleFromY - this.dragStartScale)
                ? scaleFromX
                : scaleFromY;
        // The proposed scale is not clamped here; the default handler's scaleFactor clamps it at
        // 0.01.
        this.scaleHandler.scaleTo(this, proposedScale, false);
        return true;
    }

    @Override
    protected boolean onMouseReleased(GuiRenderContext context, float mouseX, float mouseY, int button) {
        if (this.interactionMode == InteractionMode.NONE || button != 0) {
            return false;
        }

        if (this.interactionMode == InteractionMode.MOVE) {
            // Sends the position the handler last applied, now flagged final.
            this.dragHandler.moveTo(this, this.x(), this.y(), true);
        } else if (this.interactionMode == InteractionMode.SCALE) {
            this.scaleHandler.scaleTo(this, this.scale, true);
        }
        // Resetting the mode makes further drag or release events without a new click return
        // false.
        this.interactionMode = InteractionMode.NONE;
        return true;
    }

    @Override
    protected float preferredWidth(GuiRenderContext context) {
        return this.scaledPreferred(context, true);
    }

    @Override
    protected float preferredHeight(GuiRenderContext context) {
        return this.scaledPreferred(context, false);
    }

    @Override
    protected void layoutChildren(GuiRenderContext context) {
        // Exact comparison: only a scale of exactly 1 skips the push.
        boolean scaled = this.scale != 1.0F;
        if (scaled) {
            context.pushScale(this.layoutContentBounds().x, this.layoutContentBounds().y, this.scale);
        }
        try {
            // Children get the content size divided by the scale, so after scaling they fill the
            // content area: 300 wide at scale 1.5 lays them out in 200.
            GuiBox childParentBox = new GuiBox(
                    this.layoutContentBounds().x,
                    this.layoutContentBounds().y,
                    this.layoutContentBounds().width / this.scale,
                    this.layoutContentBounds().height / this.scale
            );
            for (GuiComponent<?> child : this.children()) {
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

    // The scale pushed here is popped in renderOverlay, after the children render.
    @Override
    protected void renderSelf(GuiRenderContext context) {
        if (this.scale != 1.0F) {
            // Scales around the border corner, the same pivot as compositorDescendantTransform.
            context.pushScale(this.borderBounds().x, this.borderBounds().y, this.scale);
        }
    }

    @Override
    protected void renderOverlay(GuiRenderContext context) {
        // Pops the push from renderSelf; both test the current scale, so changing the scale
        // between the two calls would unbalance the stack. The outline and handle below are drawn
        // after this pop.
        if (this.scale != 1.0F) {
            context.popTransform();
        }
        if (!this.editing || !this.editorVisible) {
            return;
        }

        GuiStyle outlineStyle = new GuiStyle();
        outlineStyle.backgroundColor = RenderColor.TRANSPARENT;
        // A selected shell gets a stronger, thicker outline: alpha 92 and width 2, against alpha
        // 42 and width 1.
        outlineStyle.borderColor = this.selected ? this.outlineColor.withAlpha(92) : this.outlineColor.withAlpha(42);
        outlineStyle.borderWidth = this.selected ? 2.0F : 1.0F;
        outlineStyle.cornerRadius = 10.0F;
        context.renderBox(this.editorGeometryBounds(), outlineStyle);

        if (!this.selected) {
            return;
        }

        GuiStyle handleStyle = new GuiStyle();
        handleStyle.backgroundColor = this.outlineColor.withAlpha(128);
        handleStyle.borderColor = this.outlineColor.withAlpha(76);
        handleStyle.borderWidth = 1.0F;
        handleStyle.cornerRadius = 4.0F;
        context.renderBox(this.resizeHandleBounds(), handleStyle);
    }

    private GuiBox resizeHandleBounds() {
        if (!this.editing || !this.editorVisible || !this.selected) {
            // A zero-size box at the origin stands for no handle.
            return new GuiBox(0.0F, 0.0F, 0.0F, 0.0F);
        }

        GuiBox geometryBounds = this.editorGeometryBounds();
        // The handle is 18% of the smaller geometry side, clamped to 12..16: 50x100 gives 9,
        // raised to 12; 200x100 gives 18, lowered to 16. It sits 70% inside the bottom-right
        // corner and overhangs by 30%.
        float handleSize = Math.max(12.0F, Math.min(16.0F, Math.min(geometryBounds.width, geometryBounds.height) * 0.18F));
        float handleX = geometryBounds.right() - (handleSize * 0.70F);
        float handleY = geometryBounds.bottom() - (handleSize * 0.70F);
        return new GuiBox(handleX, handleY, handleSize, handleSize);
    }

    GuiBox editorGeometryBounds() {
        // Takes the union of the visual bounds of every style-visible descendant; if none has
        // positive area, the shell's border bounds are used instead.
        GeometryBounds geometry = new GeometryBounds();
        for (GuiComponent<?> child : this.childView()) {
            includeGeometry(child, geometry);
        }

        if (!geometry.present) {
            GuiBox shellBounds = this.borderBounds();
            return new GuiBox(shellBounds.x, shellBounds.y, shellBounds.width, shellBounds.height);
        }

        return new GuiBox(geometry.minX, geometry.minY, geometry.maxX - geometry.minX, geometry.maxY - geometry.minY);
    }

    private static void includeGeometry(GuiComponent<?> component, GeometryBounds geometry) {
        // A hidden component excludes its whole subtree.
        if (!component.styleVisible()) {
            return;
        }

        GuiRect bounds = component.compositorVisualBounds();
        // Bounds with zero area are skipped, but their children are still visited.
        if (bounds.width() > 0.0F && bounds.height() > 0.0F) {
            geometry.include(bounds);
        }

        for (GuiComponent<?> child : component.compositorChildren()) {
            includeGeometry(child, geometry);
        }
    }

    private float scaledPreferred(GuiRenderContext context, boolean width) {
        boolean scaled = this.scale != 1.0F;
        if (scaled) {
            // Children are measured under a scale pushed at the origin and popped in finally.
            context.pushScale(0.0F, 0.0F, this.scale);
        }
        try {
            float value = 0.0F;
            for (GuiComponent<?> child : this.children()) {
                if (!child.visible()) {
                    continue;
                }
                float margin;
                if (width) {
                    // A child with a positive width or FIXED width mode keeps that width;
                    // otherwise it reports its preferred width. Stacked children overlap, so the
                    // widest child plus its margins wins.
                    float base = child.width() > 0.0F || child.layout().widthMode == GuiSizeMode.FIXED
                            ? child.width()
                            : child.preferredWidth(context);
                    margin = child.layout().margin.left + child.layout().margin.right;
                    value = Math.max(value, base + margin);
                } else {
                    float base = child.height() > 0.0F || child.layout().heightMode == GuiSizeMode.FIXED
                            ? child.height()
                            : child.preferredHeight(context);
                    margin = child.layout().margin.top + child.layout().margin.bottom;
                    value = Math.max(value, base + margin);
                }
            }
            // Reports the scaled size: a widest child of 100 with margins of 10 at scale 2 gives
            // 220.
            return value * this.scale;
        } finally {
            if (scaled) {
                context.popTransform();
            }
        }
    }

    /**
     * The infinite start values let the first include set every bound, and present tells an empty
     * union from a real one.
     */
    private static final class GeometryBounds {
        private boolean present;
        private float minX = Float.POSITIVE_INFINITY;
        private float minY = Float.POSITIVE_INFINITY;
        private float maxX = Float.NEGATIVE_INFINITY;
        private float maxY = Float.NEGATIVE_INFINITY;

        private void include(GuiRect bounds) {
            this.present = true;
            this.minX = Math.min(this.minX, bounds.x());
            this.minY = Math.min(this.minY, bounds.y());
            this.maxX = Math.max(this.maxX, bounds.right());
            this.maxY = Math.max(this.maxY, bounds.bottom());
        }
    }
}
