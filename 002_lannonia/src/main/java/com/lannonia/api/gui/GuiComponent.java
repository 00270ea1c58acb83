/*
 * Abstract base for a tree of retained-mode GUI components, driven each frame by prepare, layout,
 * render and input passes that each walk the subtree. prepareFrameTree refreshes animated state
 * only when the invalidation generation moved or an animation or subclass requires it.
 * layoutChildren places each visible child by calling that child's layoutAbsolute, layoutFlowRow
 * or layoutFlowColumn, which in turn lays out its own children. renderTree opens transform, clip,
 * layer and scope state around this node and its children, and closes it in a finally block. The
 * mouse methods map screen points into local space and offer events to children before this node.
 * Subclasses customise behaviour through the protected hooks.
 */
package com.lannonia.api.gui;

import com.lannonia.api.gui.effects.GuiTransform;

/** Retained-mode component. */
public abstract class GuiComponent<T extends GuiComponent<T>> extends GuiComponentChildApi<T> {

    protected GuiComponent() {}

    final GuiStyle style() { return style; }

    /**
     * A transition-resolved style, when present, takes precedence over the plain resolved style,
     * so paint and input read the in-transition values.
     */
    final GuiStyle resolvedStyle() {
        return transitionResolvedStyle == null ? resolvedStyle : transitionResolvedStyle;
    }
    final GuiLayout layout() { return layout; }
    final GuiInteractionState interaction() { return interaction; }
    final GuiPropertyValues animatedProperties() { return animatedProperties; }
    final GuiBox borderBounds() { return borderBounds; }
    final GuiBox contentBounds() { return contentBounds; }
    final GuiBox outerBounds() { return outerBounds; }
    final GuiBox layoutBorderBounds() { return layoutBorderBounds; }
    final GuiBox layoutContentBounds() { return layoutContentBounds; }
    final GuiBox layoutOuterBounds() { return layoutOuterBounds; }
    final int zIndex() { return effectiveZIndex(); }
    /**
     * Without a modern computed style the legacy layout z-index applies; once one exists, the
     * stacking index computed for it is used instead.
     */
    @Override int effectiveZIndex() {
        return modernComputedStyle == null ? layout.zIndex : modernStackingIndex;
    }

    final void prepareFrameTree(double renderTimeSeconds) {
        prepareFrameTree(renderTimeSeconds, false);
    }

    final void prepareFrameTree(
            double renderTimeSeconds,
            boolean reducedMotion) {
        // Preparation runs when the invalidation generation differs from the last prepared one,
        // when either animation controller is active, or when a subclass asks for it. The
        // generation is recorded only after prepareFrame returns, so if that call throws, the next
        // frame tries again. Children are visited whether or not this node prepared.
        if (preparedInvalidationGeneration != modernInvalidationGeneration
                || animationController.active()
                || styleAnimationController.active()
                || framePreparationRequired()) {
            prepareFrame(renderTimeSeconds, reducedMotion); preparedInvalidationGeneration = modernInvalidationGeneration;
        } for (var child : children) { child.prepareFrameTree(renderTimeSeconds, reducedMotion); }
    }
    /**
     * Hook for subclasses that need per-frame preparation even when nothing was invalidated; the
     * default relies on generation and animation checks alone.
     */
    protected boolean framePreparationRequired() { return false; }

    final boolean animationActiveTree() {
        // Depth-first search that returns as soon as any node in the subtree has a running
        // animation or style animation.
        if (animationController.active() || styleAnimationController.active()) { return true; }
        for (var child : children) { if (child.animationActiveTree()) { return true; } }
        return false;
    }

    final boolean layoutAnimationActiveTree() {
        // A layout-affecting sample taken earlier counts as active layout animation, as does any
        // layout-active controller, so callers can keep re-running layout while it is true.
        if (layoutAnimationSampled
                || animationController.layoutActive()
                || styleAnimationController.layoutActive()) {
            return true;
        }
        for (var child : children) {
            if (child.layoutAnimationActiveTree()) { return true; }
        }
        return false;
    }

    final void resetAnimationTree() {
        animationController.reset();
        // Resetting the recorded generation to Long.MIN_VALUE makes the next prepareFrameTree
        // prepare this node, unless the current generation also equals Long.MIN_VALUE.
        styleAnimationController.reset(); preparedInvalidationGeneration = Long.MIN_VALUE;
        for (var child : children) { child.resetAnimationTree(); }
    }

    final void layoutAbsolute(GuiRenderContext context, GuiBox parentBox) {
        // Margins include animated values. Width is resolved first with no width hint, and the
        // width is then passed to height resolution so height-for-width sizing can use it.
        var animatedMargin = animatedInsets(true);
        float width = resolvedWidth(context, parentBox, animatedMargin, Float.NaN);
        float height = resolvedHeight(context, parentBox, animatedMargin, width);
        // The anchored box is written into a shared scratch box and copied by applyResolvedBoxes
        // before children are laid out, because laying out children can reuse the scratch.
        LayoutMath.anchoredBox(parentBox, layout.anchor, animatedProperties.x,
                animatedProperties.y, width, height, resolvedBorderScratch); applyResolvedBoxes(resolvedBorderScratch);
        layoutChildren(context);
    }

    final void layoutFlowRow(GuiRenderContext context, GuiBox parentBox, float x) {
        // x is the cursor that the parent's row layout advanced; this child's box starts there,
        // offset by animated x/y and its margins, and its vertical start is the parent's top edge.
        var animatedMargin = animatedInsets(true);
        float width = resolvedWidth(context, parentBox, animatedMargin, Float.NaN, x,
                parentBox.y, ContainerLayout.FLOW_ROW);
        float height = resolvedHeight(context, parentBox, animatedMargin, width, x, parentBox.y,
                ContainerLayout.FLOW_ROW);
        LayoutMath.flowRowBox(parentBox, x, animatedProperties.x, animatedProperties.y,
                animatedMargin, width, height, resolvedBorderScratch);
        applyResolvedBoxes(resolvedBorderScratch); layoutChildren(context);
    }

    final void layoutFlowColumn(GuiRenderContext context, GuiBox parentBox, float y) {
        // Column counterpart of layoutFlowRow: y is the parent's advancing cursor and the
        // horizontal position starts at the parent's left edge.
        var animatedMargin = animatedInsets(true);
        float width = resolvedWidth(context, parentBox, animatedMargin, Float.NaN, parentBox.x,
                y, ContainerLayout.FLOW_COLUMN);
        float height = resolvedHeight(context, parentBox, animatedMargin, width, parentBox.x, y,
                ContainerLayout.FLOW_COLUMN);
        LayoutMath.flowColumnBox(parentBox, y, animatedProperties.x, animatedProperties.y,
                animatedMargin, width, height, resolvedBorderScratch);
        applyResolvedBoxes(resolvedBorderScratch); layoutChildren(context);
    }

    final void renderTree(GuiRenderContext context) {
        // Hidden components skip their whole subtree. The flags and handles below record exactly
        // which scopes were opened, so the finally block closes only those, in reverse order of
        // opening.
        if (!styleVisible()) { return; }
        // A display: contents node has no box of its own: it paints nothing and opens no
        // transform, clip or layer, but still renders its children and overlay.
        boolean contentsBox = modernComputedStyle != null
                && modernLayoutDisplay == com.lannonia.api.gui.layout.GuiDisplay.CONTENTS;
        boolean motionTransformed = false;
        boolean measuredTransform = false;
        boolean projectiveTransformed = false;
        boolean clipped = false;
        boolean exteriorPaintScopeOpen = false;
        boolean lcdUnsafeScopeOpen = false;
        boolean overrideOpen = false;
        long opacityLayer = 0L;
        long clipLayer = 0L;
        GuiRect visualBounds = null;
        GuiRect clipReference = null;
        GuiTransform.Projective clipTransform = null;
        com.lannonia.api.gui.effects.GuiClipPath clipPath = null;
        float opacity = 1F;
        try {
        if (!contentsBox) {
            if (!resolvedStyle.backdropFilters.isEmpty()) {
                context.markBackdropBoundary();
            }
            if (!resolvedStyle.motionPath.isNone()) {
                java.util.Optional<GuiTransform.Affine> motion = resolvedStyle.motionPath
                        .resolveAffine(transformReferenceRect());
                // pushAffine reports whether it pushed anything, and only then is a matching pop
                // done at the end.
                motionTransformed = motion.isPresent() && context.pushAffine(motion.orElseThrow());
            }
            // The measured transform is tried first; the projective path is pushed only when the
            // measured push did not happen, so at most one of the two is open.
            measuredTransform = context.pushTransform(transformReferenceBox(), resolvedStyle.transform,
                    resolvedStyle.transformOrigin); if (!measuredTransform) {
                projectiveTransformed = context.pushProjective(transformReferenceBox(),
                        resolvedStyle.transform, resolvedStyle.transformOrigin);
            }
            // A clip path is first applied as a scissor over its conservative bounds. An exact
            // clip layer is added only when the path's input is exact, the effects backend is
            // available and a compositor transform exists; otherwise the scissor rectangle alone
            // limits painting.
            clipPath = resolvedStyle.clipPath; if (clipPath != null) {
                GuiRect reference = clipReferenceRect(clipPath.referenceBox());
                GuiRect clipBounds = clipPath.conservativeBounds(reference);
                // The exterior paint scope wraps only this node's own paint. It is closed before
                // children render and its flag is cleared so the finally block does not pop it
                // twice.
                context.pushExteriorPaintScope(); exteriorPaintScopeOpen = true;
                context.pushScissor(new GuiBox(clipBounds.x(), clipBounds.y(), clipBounds.width(),
                        clipBounds.height())); clipped = true;
                if (clipPath.inputExact() && GuiEffectBackend.effectsAvailable()) {
                    GuiTransform.Projective transform = compositorVisualTransform().orElse(null);
                    if (transform != null) {
                        clipTransform = transform;
                        visualBounds = compositorVisualBounds();
                        clipReference = compositorClipReferenceBounds(clipPath.referenceBox());
                        clipLayer = context.beginClipLayer(visualBounds, clipPath, clipReference,
                                clipTransform);
                    }
                }
            }
            // Any filter, backdrop filter or mask opens an LCD-unsafe scope for the rest of this
            // node's rendering, children included.
            boolean effectsActive = !resolvedStyle.filters.isEmpty()
                    || !resolvedStyle.backdropFilters.isEmpty() || !resolvedStyle.masks.isEmpty();
            if (effectsActive) {
                context.pushLcdUnsafe(); lcdUnsafeScopeOpen = true;
            }
            opacity = resolvedStyle.opacity;
            // A separate group layer is opened when isolation is requested or opacity is visibly
            // below one. For example, 0.5 opens a layer, while 1.0 without isolation does not. A
            // zero handle means no layer was started; only a non-zero one pushes a full-opacity
            // override for this style, and the finally block ends the layer with the same bounds
            // and opacity.
            if (resolvedStyle.isolation == com.lannonia.api.gui.style.GuiIsolation.ISOLATE
                    || opacity < 0.9999F) {
                opacityLayer = context.beginLayer(
                        com.lannonia.api.gui.internal.GuiLayerBoundary.Kind.ISOLATED_GROUP,
                        borderBounds, com.lannonia.api.gui.paint.GuiCornerRadii.ZERO, opacity);
                if (opacityLayer != 0L) {
                    context.pushOpacityOverride(resolvedStyle, 1F); overrideOpen = true;
                }
            }
        }
        if (!contentsBox) {
            // The transition paint transform surrounds only this node's own paint, not its
            // children, and is popped in its own finally block even if painting throws.
            boolean transitionTransform = transitionPaintTransform != null
                    && context.pushAffine(transitionPaintTransform); try { renderSelf(context);
            // Classes found in CUSTOM_PAINT_OVERRIDES additionally paint through the context after
            // renderSelf.
            if (CUSTOM_PAINT_OVERRIDES.get(getClass())) { context.paintComponent(this); }
            } finally { if (transitionTransform) { context.popTransform(); } }
        }
        if (exteriorPaintScopeOpen) {
            context.popExteriorPaintScope(); exteriorPaintScopeOpen = false;
        }
        // Children are clipped to the content box only for non-contents nodes that clip. The
        // overlay is drawn after the children, and a hovered node with a tooltip requests it on
        // every rendered frame.
        if (!contentsBox && clipsChildren()) { renderClippedChildren(context); }
        else { renderChildren(context); } renderOverlay(context);
        if (tooltip != null && interaction.hovered) {
            context.overlays().requestTooltip(this, tooltip);
        }
        } finally {
            // Cleanup runs in reverse opening order: paint scope, override, group layer, clip
            // layer, scissor, LCD scope, then the transforms, with the motion transform popped
            // last.
            if (exteriorPaintScopeOpen) { context.popExteriorPaintScope(); }
            if (overrideOpen) { context.popOpacityOverride(resolvedStyle); }
            if (opacityLayer != 0L) {
                context.endLayer(opacityLayer,
                        com.lannonia.api.gui.internal.GuiLayerBoundary.Kind.ISOLATED_GROUP,
                        borderBounds, com.lannonia.api.gui.paint.GuiCornerRadii.ZERO, opacity);
            }
            if (clipLayer != 0L) {
                context.endClipLayer(clipLayer, visualBounds, clipPath, clipReference, clipTransform);
            }
            if (clipped) { context.popScissor(); }
            if (lcdUnsafeScopeOpen) { context.popLcdUnsafe(); }
            if (measuredTransform) { context.popTransform(); }
            if (projectiveTransformed) { context.popProjective(); }
            if (motionTransformed) { context.popTransform(); }
        }
    }

    final GuiComponent<?> mouseClickedTree(GuiRenderContext context, float screenX, float screenY, int button) {
        // Returns the component that took the click, or null. Children receive the raw screen
        // point and map it themselves, so each level's transform applies exactly once. The first
        // child in input order that returns a target wins.
        if (!styleVisible() || !enabled) { return null; }
        GuiTransform.Point local = mapGlobalInputPoint(screenX, screenY);
        float x = local.x(); float y = local.y();
        if (!effectAllowsInput(x, y)) { return null; } if (shouldRouteToChildren(x, y)) { for (GuiComponent<?> child : inputOrderedChildren()) {
            GuiComponent<?> target = child.mouseClickedTree(context, screenX, screenY, button);
            if (target != null) { return target; }
        }}
        // This node claims the click only if it is not display: contents and both
        // handlesMouseClick and onMouseClicked accept it. The pressed state and style invalidation
        // happen only on the transition into pressed.
        if (modernLayoutDisplay != com.lannonia.api.gui.layout.GuiDisplay.CONTENTS
                && handlesMouseClick(x, y, button) && onMouseClicked(context, x, y, button)) {
            if (!interaction.pressed) {
                interaction.pressed = true;
                invalidateModernStyle("active state entered", com.lannonia.api.gui.style.GuiDirtyCategory.SELECTOR,
                        com.lannonia.api.gui.style.GuiDirtyCategory.COMPUTED_STYLE);
            } return this;
        }
        // Button 1 with a context menu and a hit inside the border box opens the menu at screen
        // coordinates, even though no click handler accepted the event.
        if (button == 1 && contextMenu != null && containsBorderPoint(x, y)) {
            context.overlays().showPopup(contextMenu, screenX, screenY);
            return this;
        } return null;
    }

    final boolean mouseReleasedTree(GuiRenderContext context, float screenX, float screenY, int button) {
        // Releases are not routed to children; the caller delivers them to a chosen component. The
        // pressed state is cleared whether or not the handler reports the release handled.
        if (!styleVisible() || !enabled) { return false; }
        GuiTransform.Point local = mapGlobalInputPoint(screenX, screenY);
        boolean handled = onMouseReleased(context, local.x(), local.y(), button);
        if (interaction.pressed) {
            interaction.pressed = false;
            invalidateModernStyle("active state exited", com.lannonia.api.gui.style.GuiDirtyCategory.SELECTOR,
                    com.lannonia.api.gui.style.GuiDirtyCategory.COMPUTED_STYLE);
        } return handled;
    }

    final boolean mouseDraggedTree(
            GuiRenderContext context,
            float screenX,
            float screenY,
            int button,
            double deltaX,
            double deltaY) {
        if (!styleVisible() || !enabled) { return false; }
        GuiTransform.Point local = mapGlobalInputPoint(screenX, screenY);
        // The drag delta is converted by mapping both the current point and the point one delta
        // back, then subtracting. The handler therefore receives local(current) minus
        // local(current - delta), which follows any transform on this node.
        GuiTransform.Point previous = mapGlobalInputPoint(
                screenX - (float) deltaX, screenY - (float) deltaY);
        return onMouseDragged(context, local.x(), local.y(), button,
                local.x() - previous.x(), local.y() - previous.y());
    }

    final boolean mouseScrolledTree(GuiRenderContext context, float mouseX, float mouseY, double horizontalAmount, double verticalAmount) {
        if (!styleVisible() || !enabled) { return false; }
        GuiTransform.Point local = mapGlobalInputPoint(mouseX, mouseY);
        float x = local.x(); float y = local.y();
        // Scrolls go to children first, in input order, and stop at the first that consumes the
        // event. Only then may this node handle it, which requires both handlesMouseScroll and
        // onMouseScrolled.
        if (!effectAllowsInput(x, y)) { return false; } if (shouldRouteToChildren(x, y)) { for (GuiComponent<?> child : inputOrderedChildren()) { if (child.mouseScrolledTree(context, mouseX, mouseY, horizontalAmount, verticalAmount)) { return true; }}} return handlesMouseScroll(x, y) && onMouseScrolled(context, x, y, horizontalAmount, verticalAmount); }

    /**
     * Returns whether any hover state in the subtree changed. A hidden or disabled node drops its
     * own hover but still runs updateHover on its children. Otherwise hover needs an
     * input-eligible point inside the border box on a non-contents node. When routing to children
     * is refused, every child's hover is cleared instead.
     */
    final boolean updateHover(float mouseX, float mouseY) {
        boolean changed = false;
        if (!styleVisible() || !enabled) {
            changed |= setHoveredState(false);
            for (GuiComponent<?> child : children) {
                changed |= child.updateHover(mouseX, mouseY);
            }
            return changed;
        } GuiTransform.Point local = mapGlobalInputPoint(mouseX, mouseY);
        float x = local.x(); float y = local.y();
        boolean inputEligible = effectAllowsInput(x, y); changed |= setHoveredState(inputEligible
                && modernLayoutDisplay != com.lannonia.api.gui.layout.GuiDisplay.CONTENTS
                && containsBorderPoint(x, y));
        boolean descend = inputEligible && shouldRouteToChildren(x, y);
        for (GuiComponent<?> child : children) {
            if (descend) {
                changed |= child.updateHover(mouseX, mouseY);
            } else { changed |= child.clearHover(); }
        }
        return changed;
    }

    final void tickTree() {
        // Uses the visible field rather than styleVisible, and a hidden node skips ticking its
        // entire subtree.
        if (!visible) { return; }
        tick(); for (GuiComponent<?> child : children) { child.tickTree(); }
    }

    final void setFocused(boolean value, boolean focusVisible) {
        // focusVisible can only be true while focused, so the comparison uses the same value &&
        // focusVisible expression. Unchanged state returns early without invalidating or
        // notifying.
        if (interaction.focused == value && interaction.focusVisible == (value && focusVisible)) {
            return;
        } interaction.focused = value;
        interaction.focusVisible = value && focusVisible;
        invalidateModernStyle("focus state changed",
                com.lannonia.api.gui.style.GuiDirtyCategory.SELECTOR,
                com.lannonia.api.gui.style.GuiDirtyCategory.COMPUTED_STYLE);
        // Every ancestor up to the root is invalidated because focus-within selectors can depend
        // on any descendant's focus; onFocusChanged runs only after all invalidation.
        for (GuiComponent<?> ancestor = parent; ancestor != null; ancestor = ancestor.parent) {
            ancestor.invalidateModernStyle("focus-within state changed",
                    com.lannonia.api.gui.style.GuiDirtyCategory.SELECTOR,
                    com.lannonia.api.gui.style.GuiDirtyCategory.COMPUTED_STYLE);
        }
        onFocusChanged(value);
    }

    final void markUserInteracted() {
        // Only the first call invalidates semantic state; later calls leave it unchanged.
        if (!interaction.userInteracted) {
            interaction.userInteracted = true;
            invalidateSemanticState("user interaction state changed");
        }
    }

    /**
     * Key and character input is not routed to children here and requires both the visible field
     * and enabled.
     */
    final boolean keyPressed(GuiRenderContext context, int keyCode, int scanCode, int modifiers) { return visible && enabled && onKeyPressed(context, keyCode, scanCode, modifiers); }
    final boolean charTyped(GuiRenderContext context, int codePoint, int modifiers) { return visible && enabled && onCharTyped(context, codePoint, modifiers); }

    @Override protected boolean clipsChildren() { return clipChildren; }

    protected void renderClippedChildren(GuiRenderContext context) {
        // The paint border comes either from the legacy width, colour and radius fields or from
        // the resolved border, and its inner radii shape the child clip.
        com.lannonia.api.gui.paint.GuiBorder paintBorder = resolvedStyle.border == null
                ? com.lannonia.api.gui.paint.GuiBorder.solid(resolvedStyle.borderWidth,
                        resolvedStyle.borderColor, resolvedStyle.cornerRadius)
                : resolvedStyle.border.resolve(false);
        com.lannonia.api.gui.paint.GuiCornerRadii clipRadii =
                GuiRoundedClipGeometry.innerRadii(
                        borderBounds, contentBounds, paintBorder);
        // Square inner corners need only a scissor on the content box.
        if (clipRadii.equals(com.lannonia.api.gui.paint.GuiCornerRadii.ZERO)) {
            context.pushScissor(contentBounds); try { renderChildren(context);
            } finally { context.popScissor(); } return;
        }
        // With effects available, a rounded-overflow layer over the content box clips the children
        // exactly, and it is ended even if rendering throws.
        if (GuiEffectBackend.effectsAvailable()) {
            long clipLayer = context.beginLayer(
                    com.lannonia.api.gui.internal.GuiLayerBoundary.Kind.ROUNDED_OVERFLOW,
                    contentBounds, clipRadii, 1F);
            try {
                renderChildren(context);
            } finally {
                context.endLayer(clipLayer,
                        com.lannonia.api.gui.internal.GuiLayerBoundary.Kind.ROUNDED_OVERFLOW,
                        contentBounds, clipRadii, 1F);
            }
            return;
        }
        // Without effects, the rounded clip is approximated by scissor bands computed at the
        // screen scale, and the children are rendered once per band.
        for (GuiBox band : GuiRoundedClipGeometry.bands(
                contentBounds, clipRadii, context.screenScale())) {
            context.pushScissor(band); try { renderChildren(context);
            } finally { context.popScissor(); }
        }
    }

    protected void layoutChildren(GuiRenderContext context) {
        // The viewport is copied into a scratch box so that the child passes below do not read the
        // live bounds object.
        GuiBox contentBox = childParentScratch; GuiBox viewport = childLayoutViewport();
        contentBox.set(viewport.x, viewport.y, viewport.width, viewport.height);
        ContainerLayout mode = childLayout(); switch (mode) {
            // Invisible children are skipped and take no space. Otherwise the cursor moves past
            // each child's outer box plus the gap. For example, with a start of 10, a child ending
            // at 60 and a gap of 4, the next child starts at 64. The column case works the same
            // way vertically.
            case FLOW_ROW -> { float x = contentBox.x + childOffsetX(); for (GuiComponent<?> child : children) { if (!child.visible()) { continue; } child.layoutFlowRow(context, contentBox, x); x = child.layoutOuterBounds.right() + childGap(); }}
            case FLOW_COLUMN -> { float y = contentBox.y + childOffsetY(); for (GuiComponent<?> child : children) { if (!child.visible()) { continue; } child.layoutFlowColumn(context, contentBox, y); y = child.layoutOuterBounds.bottom() + childGap(); }}
            case ABSOLUTE, STACK -> {
                // Absolute and stack children all share one parent box, shifted by the child
                // offsets but keeping the viewport's size.
                GuiBox absoluteParent = childOffsetScratch; absoluteParent.set(
                        contentBox.x + childOffsetX(), contentBox.y + childOffsetY(),
                        contentBox.width, contentBox.height); for (GuiComponent<?> child : children) { if (!child.visible()) { continue; } child.layoutAbsolute(context, absoluteParent); }}
            default -> { }
        }
    }

    /**
     * Defaults to absolute placement; flow subclasses override this.
     */
    protected ContainerLayout childLayout() { return ContainerLayout.ABSOLUTE; }
    protected void onModernLayoutComplete() {}
    protected float childGap() { return animatedProperties.gap; }
    protected float childOffsetX() { return 0F; }
    protected float childOffsetY() { return 0F; }
    protected GuiBox childLayoutViewport() { return layoutContentBounds; }
    @Override protected float preferredWidth(GuiRenderContext context) { return 0F; }
    protected float preferredHeight(GuiRenderContext context) { return 0F; }
    /**
     * The default height-for-width ignores the width and returns preferredHeight.
     */
    @Override protected float preferredHeightForWidth(GuiRenderContext context,
            float resolvedWidth) { return preferredHeight(context); }
    /**
     * Children get input when this node is display: contents, when it does not clip, or when the
     * point lies inside the child clip area, which is the content box by default.
     */
    protected boolean shouldRouteToChildren(float x, float y) { return modernLayoutDisplay
            == com.lannonia.api.gui.layout.GuiDisplay.CONTENTS
            || !clipsChildren() || containsChildClipPoint(x, y); }
    protected boolean containsChildClipPoint(float x, float y) { return containsContentPoint(x, y); }
    protected boolean handlesMouseClick(float mouseX, float mouseY, int button) { return false; }
    protected boolean handlesMouseScroll(float mouseX, float mouseY) { return false; }
    protected boolean isFocusable() { return false; }
    protected void renderSelf(GuiRenderContext context) {}
    protected void paint(GuiPaintContext context) {}
    protected void renderOverlay(GuiRenderContext context) {}
    protected boolean onMouseClicked(GuiRenderContext context, float mouseX, float mouseY, int button) {
        return false;
    }
    protected boolean onMouseReleased(GuiRenderContext context, float mouseX, float mouseY, int button) {
        return false;
    }
    protected boolean onMouseDragged(
            GuiRenderContext context,
            float mouseX,
            float mouseY,
            int button,
            double deltaX,
            double deltaY) {
        return false;
    }
    protected boolean onMouseScrolled(GuiRenderContext context, float mouseX, float mouseY, double horizontalAmount, double verticalAmount) { return false; }
    protected boolean onKeyPressed(GuiRenderContext context, int keyCode, int scanCode, int modifiers) { return false; }
    protected boolean onCharTyped(GuiRenderContext context, int codePoint, int modifiers) { return false; }
    protected void onFocusChanged(boolean focused) {}
    protected void tick() {}

    /**
     * Base values set gap and scroll offset to zero before any style or animation applies.
     */
    @Override
    protected void resolveBaseProperties(GuiPropertyValues target) {
        target.gap = 0F;
        target.scrollOffset = 0F;
    }

    @Override
    protected final boolean writingState() {
        return writeScope != GuiComponentState.WriteScope.BASE;
    }

    @Override
    protected final GuiStateStyle activeStateStyle() {
        // Creates the state style for the current scope the first time it is written, and reuses
        // it afterwards.
        return stateStyles.computeIfAbsent(writeScope, ignored -> new GuiStateStyle());
    }

    protected final void writeTextShadow(boolean value) {
        // Routes the write to the current state's style or to the base style, according to the
        // write scope.
        if (writingState()) { activeStateStyle().textShadow = value; }
        else { style.textShadow = value; }
    }

    final boolean focusable() { return isFocusable(); }
    /**
     * Returns the pending request sequence and resets it to zero, so a second call returns zero
     * until the field is set again.
     */
    final long consumeFocusRequestSequence() {
        long sequence = pendingFocusRequestSequence;
        pendingFocusRequestSequence = 0L;
        return sequence;
    }

}
