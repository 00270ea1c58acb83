/*
 * Wraps a HUD layout element's root component in a transparent stack container that, in edit mode,
 * takes left clicks to select the element and turns drags into move or scale proposals. A press
 * records the mouse point, position, scale and unscaled size. Each drag derives a proposal from
 * those start values and passes it to the drag or scale handler with finished false. Release sends
 * the current values with finished true and clears the mode. The scale factor is applied around
 * the top-left corner during layout, preferred-size measuring and rendering, where renderSelf
 * pushes it and renderOverlay pops it before drawing the edit outline and resize handle.
 */
package com.lannonia.api.gui;

import com.lannonia.api.HudLayoutElement;
import com.lannonia.api.RenderColor;
import com.lannonia.api.gui.effects.GuiTransform;

import java.util.Optional;

final class HudLayoutElementShell extends ContainerComponent {

        /**
         * Receives proposed top-left positions during a move; the default just repositions the
         * shell, while a replacement may adjust or ignore the values.
         */
        interface DragHandler {
        void moveTo(HudLayoutElementShell shell, float proposedX, float proposedY, boolean finished);
        }

        /**
         * Receives proposed scale factors during a resize; the default stores the value through
         * scaleFactor, which clamps it.
         */
        interface ScaleHandler {
        void scaleTo(HudLayoutElementShell shell, float proposedScale, boolean finished);
        }

        /**
         * NONE holds between gestures, and drag and release events are refused while it is set.
         */
        private enum InteractionMode {
        NONE,
        MOVE,
        SCALE
        }

        private final HudLayoutElement element;
        private boolean editing;
        private boolean selected;
        private boolean editorVisible = true;
        private float scale = 1.0f;
        private RenderColor outlineColor = RenderColor.WHITE;
        private InteractionMode interactionMode = InteractionMode.NONE;
        /**
         * Captured on press so each drag event is computed from total mouse travel since the
         * press, not by adding up per-event deltas.
         */
        private float dragStartMouseX;
        private float dragStartMouseY;
        private float dragStartX;
        private float dragStartY;
        private float dragStartScale = 1.0f;
        /**
         * Unscaled size at press, used as the divisor when mapping mouse travel to scale change.
         */
        private float dragStartBaseWidth = 1f;
        private float dragStartBaseHeight = 1f;
        private Runnable onSelect = () -> {};
        private DragHandler dragHandler = (shell, proposedX, proposedY, finished) -> shell.position(proposedX, proposedY);
        private ScaleHandler scaleHandler = (shell, proposedScale, finished) -> shell.scaleFactor(proposedScale);

        HudLayoutElementShell(HudLayoutElement element) {
        this.element = element;
        stack();
        backgroundColor(RenderColor.TRANSPARENT);
        borderColor(RenderColor.TRANSPARENT);
        borderWidth(0f);
        add(element.root());
        }

        void scaleFactor(float scale) {
        // The floor keeps later divisions by the scale finite and the scale positive, so 0 or a
        // negative value becomes 0.01.
        this.scale = Math.max(0.01f, scale);
        }

        float scaleFactor() {
        return scale;
        }

        // Scales descendants around the top-left corner of the border bounds.
        @Override
        Optional<GuiTransform.Projective> compositorDescendantTransform() {
        // The matrix maps a point p to origin + scale * (p - origin); with origin x 100 and scale
        // 2, x 110 becomes 2 * 110 + 100 * (1 - 2) = 120.
        float originX = borderBounds().x;
        float originY = borderBounds().y;
        return Optional.of(new GuiTransform.Projective(
        scale, 0f, originX * (1f - scale),
        0f, scale, originY * (1f - scale),
        0f, 0f, 1f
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

        void outlineColor(RenderColor outlineColor) {
        this.outlineColor = outlineColor == null ? RenderColor.WHITE : outlineColor;
        }

        void onSelect(Runnable onSelect) {
        this.onSelect = onSelect == null ? () -> {} : onSelect;
        }

        void dragHandler(DragHandler dragHandler) {
        this.dragHandler = dragHandler == null
        ? (shell, proposedX, proposedY, finished) -> shell.position(proposedX, proposedY)
        : dragHandler;
        }

        void scaleHandler(ScaleHandler scaleHandler) {
        this.scaleHandler = scaleHandler == null
        ? (shell, proposedScale, finished) -> shell.scaleFactor(proposedScale)
        : scaleHandler;
        }

        @Override
        protected boolean shouldRouteToChildren(float mouseX, float mouseY) {
        // While editing, children receive no mouse input, so clicks on the element's own controls
        // reach the shell instead.
        return !editing;
        }

        @Override
        protected boolean handlesMouseClick(float mouseX, float mouseY, int button) {
        // The handle is tested separately because 30% of it sticks out past the bottom-right
        // border corner.
        return editing
        && editorVisible
        && button == 0
        && (containsBorderPoint(mouseX, mouseY) || resizeHandleBounds().contains(mouseX, mouseY));
        }

        @Override
        protected boolean onMouseClicked(GuiRenderContext context, float mouseX, float mouseY, int button) {
        if (!editing || !editorVisible || button != 0) {
        return false;
        }
        // onSelect runs first, so if the callback marks this shell selected, the handle test below
        // already sees the handle.
        onSelect.run();
        interactionMode = selected && resizeHandleBounds().contains(mouseX, mouseY)
        ? InteractionMode.SCALE
        : InteractionMode.MOVE;
        dragStartMouseX = mouseX;
        dragStartMouseY = mouseY;
        dragStartX = x();
        dragStartY = y();
        dragStartScale = scale;
        // Border size divided by the press scale gives the unscaled size, so 200 wide at scale 2
        // gives 100.
        dragStartBaseWidth = Math.max(1f, borderBounds().width / Math.max(0.01f, dragStartScale));
        dragStartBaseHeight = Math.max(1f, borderBounds().height / Math.max(0.01f, dragStartScale));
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
        if (interactionMode == InteractionMode.NONE || button != 0) {
        return false;
        }
        if (interactionMode == InteractionMode.MOVE) {
        // With a start x of 40, a press at mouse x 60 and the mouse now at 75, the proposal is 40
        // + 15 = 55.
        float proposedX = dragStartX + (mouseX - dragStartMouseX);
        float proposedY = dragStartY + (mouseY - dragStartMouseY);
        dragHandler.moveTo(this, proposedX, proposedY, false);
        return true;
        }
        // Border size at press divided by the scale at press gives the unscaled size, kept at least 1 to
        // avoid huge deltas. With 100 wide and scale 1, moving 50 right proposes 1.5; the axis with
        // the larger change wins.
        float baseWidth = dragStartBaseWidth;
        float baseHeight = dragStartBaseHeight;
        float scaleDeltaX = (mouseX - dragStartMouseX) / baseWidth;
        float scaleDeltaY = (mouseY - dragStartMouseY) / baseHeight;
        float proposedScale = dragStartScale
        + (Math.abs(scaleDeltaX) >= Math.abs(scaleDeltaY) ? scaleDeltaX : scaleDeltaY);
        scaleHandler.scaleTo(this, proposedScale, false);
        return true;
        }

        @Override
        protected boolean onMouseReleased(GuiRenderContext context, float mouseX, float mouseY, int button) {
        if (interactionMode == InteractionMode.NONE || button != 0) {
        return false;
        }
        if (interactionMode == InteractionMode.MOVE) {
        // Release reports the position and scale the handlers left in place, not a value
        // recomputed from the release point.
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
        // Children are laid out in unscaled space: with content 300 wide at scale 1.5 they get a
        // 200-wide box, which fills 300 once scaled, and the finally block pops the transform even
        // if a child's layout throws.
        boolean pushed = scale != 1.0f;
        if (pushed) {
        context.pushScale(layoutContentBounds().x, layoutContentBounds().y, scale);
        }
        try {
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
        if (pushed) {
        context.popTransform();
        }
        }
        }

        // The scale pushed here is popped again in renderOverlay.
        @Override
        protected void renderSelf(GuiRenderContext context) {
        if (scale != 1.0f) {
        context.pushScale(borderBounds().x, borderBounds().y, scale);
        }
        }

        @Override
        protected void renderOverlay(GuiRenderContext context) {
        // Popping before the outline means the outline and handle are drawn unscaled, matching the
        // border box used for hit testing.
        if (scale != 1.0f) {
        context.popTransform();
        }
        if (!editing || !editorVisible) {
        return;
        }
        GuiStyle outlineStyle = new GuiStyle();
        outlineStyle.backgroundColor = RenderColor.TRANSPARENT;
        // Selected shells get a stronger, thicker outline than unselected ones.
        outlineStyle.borderColor = selected
        ? outlineColor.withAlpha(92)
        : outlineColor.withAlpha(42);
        outlineStyle.borderWidth = selected ? 2f : 1f;
        outlineStyle.cornerRadius = 10f;
        context.renderBox(borderBounds(), outlineStyle);
        if (!selected) {
        return;
        }
        GuiStyle handleStyle = new GuiStyle();
        handleStyle.backgroundColor = outlineColor.withAlpha(128);
        handleStyle.borderColor = outlineColor.withAlpha(76);
        handleStyle.borderWidth = 1f;
        handleStyle.cornerRadius = 4f;
        context.renderBox(resizeHandleBounds(), handleStyle);
        }

        private GuiBox resizeHandleBounds() {
        // Without all three flags an empty box at the origin is returned, and no handle is drawn.
        if (!editing || !editorVisible || !selected) {
        return new GuiBox(0f, 0f, 0f, 0f);
        }
        // The side is 18% of the smaller border side, clamped to 12 to 16: 60 by 40 gives 7.2 and
        // so 12, and 100 by 200 gives 18 and so 16.
        float handleSize = Math.max(12f, Math.min(16f, Math.min(borderBounds().width, borderBounds().height) * 0.18f));
        float inset = handleSize * 0.7f;
        return new GuiBox(
        borderBounds().right() - inset,
        borderBounds().bottom() - inset,
        handleSize,
        handleSize
        );
        }

        /**
         * Takes the largest child extent plus margins, using the set size for fixed or already
         * sized children and the preferred size for the rest, measured under a pushed scale.
         */
        private float scaledPreferred(GuiRenderContext context, boolean width) {
        boolean pushed = scale != 1.0f;
        if (pushed) {
        context.pushScale(0f, 0f, scale);
        }
        try {
        float max = 0f;
        for (GuiComponent<?> child : children()) {
        if (!child.visible()) {
        continue;
        }
        float value;
        if (width) {
        value = (child.width() > 0f || child.layout().widthMode == GuiSizeMode.FIXED)
        ? child.width()
        : child.preferredWidth(context);
        value += child.layout().margin.left + child.layout().margin.right;
        } else {
        value = (child.height() > 0f || child.layout().heightMode == GuiSizeMode.FIXED)
        ? child.height()
        : child.preferredHeight(context);
        value += child.layout().margin.top + child.layout().margin.bottom;
        }
        max = Math.max(max, value);
        }
        // A child 80 wide with margins of 5 and 5 at scale 1.5 gives 90 * 1.5 = 135.
        return max * scale;
        } finally {
        if (pushed) {
        context.popTransform();
        }
        }
        }
        }
