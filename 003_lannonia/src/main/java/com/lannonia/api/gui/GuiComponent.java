/*
 * Base class for nodes in a GUI component tree. Each node prepares its animation state for the
 * frame, lays out its visible children in row-flow, column-flow or absolute mode, and paints
 * itself inside a nested stack of transform, effect, clip, isolation and opacity scopes. It
 * forwards pointer, key and character input to GuiComponentInputDispatch and size queries to
 * GuiComponentMeasureDispatch. The tree walks (preparation, animation checks, reset, tick, hover,
 * layout, paint) recurse over the children list. Layout writes into scratch boxes that are reused
 * on every call, and it needs a node's own boxes to be applied before its children are laid out
 * against them.
 */
package com.lannonia.api.gui;

import com.lannonia.api.gui.effects.GuiBackfaceVisibility;
import com.lannonia.api.gui.effects.GuiClipPath;
import com.lannonia.api.gui.effects.GuiTransform;
import com.lannonia.api.gui.internal.GuiLayerBoundary;
import com.lannonia.api.gui.layout.GuiDisplay;
import com.lannonia.api.gui.paint.GuiBorder;
import com.lannonia.api.gui.paint.GuiCornerRadii;
import com.lannonia.api.gui.style.GuiDirtyCategory;
import com.lannonia.api.gui.style.GuiIsolation;
import com.lannonia.api.gui.style.GuiVisibility;

import java.util.Set;

/**
 * Base class for GUI components in the render HUD system.
 */
public abstract class GuiComponent<T extends GuiComponent<T>> extends GuiComponentChildApi<T> {
    protected GuiComponent() {
    }

    final GuiStyle style() {
        return style;
    }

    /**
     * A non-null transitionResolvedStyle takes precedence, so callers see the mid-transition
     * values; when it is null the plain resolved style is returned. renderTree and the hit-testing
     * code below read the resolvedStyle field directly rather than this accessor.
     */
    final GuiStyle resolvedStyle() {
        return transitionResolvedStyle == null ? resolvedStyle : transitionResolvedStyle;
    }

    final GuiLayout layout() {
        return layout;
    }

    final GuiInteractionState interaction() {
        return interaction;
    }

    final GuiPropertyValues animatedProperties() {
        return animatedProperties;
    }

    final GuiBox borderBounds() {
        return borderBounds;
    }

    final GuiBox contentBounds() {
        return contentBounds;
    }

    final GuiBox outerBounds() {
        return outerBounds;
    }

    final GuiBox layoutBorderBounds() {
        return layoutBorderBounds;
    }

    final GuiBox layoutContentBounds() {
        return layoutContentBounds;
    }

    final GuiBox layoutOuterBounds() {
        return layoutOuterBounds;
    }

    final int zIndex() {
        return effectiveZIndex();
    }

    @Override
    int effectiveZIndex() {
        // Without a modern computed style the legacy layout z-index is used; once one exists, the
        // stacking index derived for it wins.
        return modernComputedStyle == null ? layout.zIndex : modernStackingIndex;
    }

    final void prepareFrameTree(double timeSeconds) { prepareFrameTree(timeSeconds, false); }

    /**
     * This node is re-prepared only when its invalidation generation has moved since the last
     * preparation, the reduced-motion flag differs, either animation controller is running, or a
     * subclass asks for it. Children are visited either way, so a clean parent never hides a dirty
     * child.
     */
    final void prepareFrameTree(double timeSeconds, boolean reducedMotion) {
        if (preparedInvalidationGeneration != modernInvalidationGeneration || preparedReducedMotion != reducedMotion
                || animationController.active() || styleAnimationController.active() || framePreparationRequired()) {
            prepareFrame(timeSeconds, reducedMotion);
            // Recording the generation makes the next frame skip preparation until something
            // invalidates the node again or an animation runs.
            preparedInvalidationGeneration = modernInvalidationGeneration;
        }
        for (GuiComponent<?> child : children) child.prepareFrameTree(timeSeconds, reducedMotion);
    }

    /**
     * Hook for subclasses that must be prepared every frame even without invalidation or
     * animation; the default of false leaves the decision to the generation and animation checks.
     */
    protected boolean framePreparationRequired() { return false; }

    final boolean animationActiveTree() {
        if (animationController.active() || styleAnimationController.active()) return true;
        // Depth-first, and stops at the first node with either controller active.
        for (GuiComponent<?> child : children) if (child.animationActiveTree()) return true; return false;
    }

    final boolean layoutAnimationActiveTree() {
        // A layout animation that was sampled counts as active, in addition to layout activity
        // reported by either controller.
        if (layoutAnimationSampled
                || animationController.layoutActive() || styleAnimationController.layoutActive()) {
            return true;
        }
        for (GuiComponent<?> child : children) if (child.layoutAnimationActiveTree()) return true;
        return false;
    }

    final void resetAnimationTree() {
        animationController.reset();
        styleAnimationController.reset();
        // Moving the stored generation to Long.MIN_VALUE makes the generation comparison in
        // prepareFrameTree fail on the next frame, so the node is prepared again after its
        // animations are cleared.
        preparedInvalidationGeneration = Long.MIN_VALUE;
        for (GuiComponent<?> child : children) child.resetAnimationTree();
    }

    /**
     * Width is resolved first with a NaN hint, and height then receives that width so it can
     * depend on it. The border box is anchored inside the parent content box at the animated x/y
     * offsets and written into the shared scratch box before it is applied. Children are laid out
     * last because layoutChildren reads the layout content bounds that applyResolvedBoxes has just
     * set.
     */
    final void layoutAbsolute(GuiRenderContext context, GuiBox parentContentBox) {
        GuiInsets margin = animatedInsets(true);
        float width = resolvedWidth(context, parentContentBox, margin, Float.NaN);
        float height = resolvedHeight(context, parentContentBox, margin, width);
        LayoutMath.anchoredBox(parentContentBox, layout.anchor, animatedProperties.x, animatedProperties.y,
                width, height, resolvedBorderScratch);
        applyResolvedBoxes(resolvedBorderScratch);
        layoutChildren(context);
    }

    /**
     * Row flow: the child starts at cursorX and at the top of the parent content box. The cursor
     * also goes into width and height resolution, so sizing can depend on where in the row the
     * child lands.
     */
    final void layoutFlowRow(GuiRenderContext context, GuiBox parentContentBox, float cursorX) {
        GuiInsets margin = animatedInsets(true);
        float width = resolvedWidth(context, parentContentBox, margin, Float.NaN,
                cursorX, parentContentBox.y, ContainerLayout.FLOW_ROW);
        float height = resolvedHeight(context, parentContentBox, margin, width,
                cursorX, parentContentBox.y, ContainerLayout.FLOW_ROW);
        LayoutMath.flowRowBox(parentContentBox, cursorX, animatedProperties.x, animatedProperties.y,
                margin, width, height, resolvedBorderScratch);
        applyResolvedBoxes(resolvedBorderScratch);
        layoutChildren(context);
    }

    /**
     * Column flow mirrors row flow: the child starts at the parent content left edge and at
     * cursorY.
     */
    final void layoutFlowColumn(GuiRenderContext context, GuiBox parentContentBox, float cursorY) {
        GuiInsets margin = animatedInsets(true);
        float width = resolvedWidth(context, parentContentBox, margin, Float.NaN,
                parentContentBox.x, cursorY, ContainerLayout.FLOW_COLUMN);
        float height = resolvedHeight(context, parentContentBox, margin, width,
                parentContentBox.x, cursorY, ContainerLayout.FLOW_COLUMN);
        LayoutMath.flowColumnBox(parentContentBox, cursorY, animatedProperties.x, animatedProperties.y,
                margin, width, height, resolvedBorderScratch);
        applyResolvedBoxes(resolvedBorderScratch);
        layoutChildren(context);
    }

    final void renderTree(GuiRenderContext context) {
        if (!paintEligible()) {
            return;
        }

        // When display is CONTENTS (only possible once a modern computed style exists), the node
        // paints no box of its own. All self scopes and its own paint are skipped, but its
        // children and overlay are still painted.
        boolean contents = modernComputedStyle != null && modernLayoutDisplay == GuiDisplay.CONTENTS;
        // The previous paint owner is restored in the finally block, so paint issued after a child
        // returns is attributed to this node again.
        GuiComponent<?> previousPaintOwner = context.paintOwner;
        context.paintOwner = this;
        // Each flag or layer handle records one scope that was actually opened. The finally block
        // closes exactly those scopes, even when painting throws partway through.
        boolean motionTransformed = false;
        boolean transformed = false;
        boolean projectiveTransformed = false;
        boolean effectClipped = false;
        boolean exteriorPaintScoped = false;
        boolean lcdUnsafe = false;
        boolean opacityOverridden = false;
        long isolatedLayer = 0L;
        GuiRect isolatedBounds = null;
        long effectLayer = 0L;
        GuiLayerBoundary.Effects foregroundEffects = null;
        GuiRect effectBounds = null;
        long clipLayer = 0L;
        GuiRect clipLayerBounds = null;
        GuiRect clipLayerReference = null;
        GuiTransform.Projective clipLayerTransform = null;
        GuiClipPath activeClipPath = null;
        float isolatedOpacity = 1.0F;
        try {
            if (!contents) {
                // The backdrop effect is registered before any transform is pushed. It carries a
                // clip only when a clip path exists and a compositor visual transform is
                // available; otherwise the clip is null.
                if (!resolvedStyle.backdropFilters.isEmpty()) {
                    GuiLayerBoundary.Clip backdropClip = resolvedStyle.clipPath == null ? null
                            : compositorVisualTransform().map(transform -> new GuiLayerBoundary.Clip(
                                    resolvedStyle.clipPath,
                                    compositorClipReferenceBounds(resolvedStyle.clipPath.referenceBox()),
                                    transform)).orElse(null);
                    context.markBackdropEffect(compositorVisualBounds(), resolvedStyle.backdropFilters,
                            backdropClip);
                }
                // The motion-path affine is pushed before the element transform, so it is the
                // outermost transform. pushAffine's result decides whether it gets popped.
                if (!resolvedStyle.motionPath.isNone()) {
                    motionTransformed = resolvedStyle.motionPath.resolveAffine(transformReferenceRect())
                            .map(context::pushAffine).orElse(false);
                }
                // A projective push is attempted only when pushTransform reports that nothing was
                // pushed, so at most one of the two transform flags can be true.
                transformed = context.pushTransform(transformReferenceBox(),
                        resolvedStyle.transform, resolvedStyle.transformOrigin);
                if (!transformed) {
                    projectiveTransformed = context.pushProjective(transformReferenceBox(),
                            resolvedStyle.transform, resolvedStyle.transformOrigin);
                }
                // An effect layer opens only when there are filters or masks and the effect
                // backend is available; otherwise the subtree paints without them. A worklet input
                // snapshot, sized to the border-box reference, is taken only when masks are
                // present.
                if ((!resolvedStyle.filters.isEmpty()
                        || !resolvedStyle.masks.isEmpty())
                        && GuiEffectBackend.effectsAvailable()) {
                    GuiRect maskReference = compositorClipReferenceBounds(
                            GuiClipPath.ReferenceBox.BORDER_BOX);
                    foregroundEffects = new GuiLayerBoundary.Effects(
                            resolvedStyle.filters, resolvedStyle.masks, maskReference,
                            compositorVisualTransform().orElse(null),
                            resolvedStyle.masks.isEmpty() ? null : GuiWorkletInputs.snapshot(
                                    context, maskReference.width(), maskReference.height()),
                            compositorClipReferenceBounds(GuiClipPath.ReferenceBox.PADDING_BOX),
                            compositorClipReferenceBounds(GuiClipPath.ReferenceBox.CONTENT_BOX));
                    effectBounds = compositorSubtreeEffectBounds();
                    effectLayer = context.beginEffectLayer(effectBounds, foregroundEffects);
                }

                activeClipPath = resolvedStyle.clipPath;
                // The clip path first becomes a rectangular scissor around its conservative
                // bounds, inside an exterior paint scope. An exact clip layer is added on top only
                // when the path is input-exact, effects are available and a compositor transform
                // exists.
                if (activeClipPath != null) {
                    GuiRect reference = clipReferenceRect(activeClipPath.referenceBox());
                    GuiRect clip = activeClipPath.conservativeBounds(reference);
                    context.pushExteriorPaintScope();
                    exteriorPaintScoped = true;
                    context.pushScissor(new GuiBox(clip.x(), clip.y(), clip.width(), clip.height()));
                    effectClipped = true;
                    if (activeClipPath.inputExact() && GuiEffectBackend.effectsAvailable()) {
                        clipLayerTransform = compositorVisualTransform().orElse(null);
                        if (clipLayerTransform != null) {
                            clipLayerBounds = compositorVisualBounds();
                            clipLayerReference = compositorClipReferenceBounds(
                                    activeClipPath.referenceBox());
                            clipLayer = context.beginClipLayer(
                                    clipLayerBounds, activeClipPath, clipLayerReference,
                                    clipLayerTransform);
                        }
                    }
                }
                // This is set whenever any filter, backdrop filter or mask is present, even if no
                // effect layer could be opened because the backend is unavailable.
                lcdUnsafe = !resolvedStyle.filters.isEmpty()
                        || !resolvedStyle.backdropFilters.isEmpty()
                        || !resolvedStyle.masks.isEmpty();
                if (lcdUnsafe) {
                    context.pushLcdUnsafe();
                }
                isolatedOpacity = resolvedStyle.opacity;
                // Isolation, or any opacity below 0.9999, opens a visual group over the subtree
                // effect bounds. For opacity 0.5 the group receives 0.5, and while it is open the
                // style's opacity is overridden to 1.0 for the painting inside. The override is
                // skipped when beginVisualGroup returns 0.
                if (resolvedStyle.isolation == GuiIsolation.ISOLATE || isolatedOpacity < 0.9999F) {
                    isolatedBounds = compositorSubtreeEffectBounds();
                    isolatedLayer = context.beginVisualGroup(
                            isolatedBounds, isolatedOpacity);
                    if (isolatedLayer != 0L) {
                        context.pushOpacityOverride(resolvedStyle, 1.0F);
                        opacityOverridden = true;
                    }
                }
            }
            if (!contents) {
                // The transition paint transform wraps only self painting and is popped in the
                // inner finally, so children and the overlay are painted without it.
                boolean transitionTransformed = transitionPaintTransform != null
                        && context.pushAffine(transitionPaintTransform);
                // Item and entity model components with self opacity below 0.9999 get a native
                // isolated layer at that opacity, when effects are available, and then paint
                // themselves at 1.0. For 0.4 on an item model the layer carries 0.4 and self paint
                // uses 1.0; any other component gets no layer and paints itself directly at 0.4.
                long nativeOpacityLayer = hudSelfOpacity < 0.9999F
                        && (this instanceof ItemModelComponent
                        || this instanceof EntityModelComponent)
                        && GuiEffectBackend.effectsAvailable()
                        ? context.beginLayer(GuiLayerBoundary.Kind.ISOLATED_GROUP, borderBounds,
                                GuiCornerRadii.ZERO, hudSelfOpacity) : 0L;
                context.pushSelfPaintOpacity(
                        nativeOpacityLayer == 0L ? hudSelfOpacity : 1.0F);
                try {
                    renderSelf(context);
                    // After renderSelf, context.paintComponent is also run for classes whose
                    // CUSTOM_PAINT_OVERRIDES entry is true.
                    if (CUSTOM_PAINT_OVERRIDES.get(getClass())) context.paintComponent(this);
                } finally {
                    context.popSelfPaintOpacity();
                    if (nativeOpacityLayer != 0L) {
                        context.endLayer(nativeOpacityLayer, GuiLayerBoundary.Kind.ISOLATED_GROUP,
                                borderBounds, GuiCornerRadii.ZERO, hudSelfOpacity);
                    }
                    if (transitionTransformed) context.popTransform();
                }
            }

            // The exterior paint scope ends after self painting but before the children, while the
            // clip scissor stays in place for them. Clearing the flag stops the finally block from
            // popping the scope a second time.
            if (exteriorPaintScoped) {
                context.popExteriorPaintScope();
                exteriorPaintScoped = false;
            }

            if (!contents && clipsChildren()) {
                renderClippedChildren(context);
            } else {
                renderChildren(context);
            }
            // The overlay is painted after the children, so it draws above them, and it uses the
            // node's own self opacity.
            context.pushSelfPaintOpacity(hudSelfOpacity);
            try {
                renderOverlay(context);
            } finally {
                context.popSelfPaintOpacity();
            }
            // The tooltip is requested only while the node is hovered, and only after it and its
            // children have painted without throwing.
            if (tooltip != null && interaction.hovered) {
                context.overlays().requestTooltip(this, tooltip);
            }
        } finally {
            // Scopes are closed in reverse order of opening: the opacity override before its
            // visual group, then the clip layer, the effect layer, the clip scissor, the LCD flag,
            // and the transforms from innermost to the outer motion path. The exterior paint scope
            // is popped here only if painting threw before it was closed above.
            context.paintOwner = previousPaintOwner;
            if (exteriorPaintScoped) context.popExteriorPaintScope();
            if (opacityOverridden) context.popOpacityOverride(resolvedStyle);
            if (isolatedLayer != 0L) {
                context.endVisualGroup(isolatedLayer, isolatedBounds, isolatedOpacity);
            }
            if (clipLayer != 0L) {
                context.endClipLayer(clipLayer, clipLayerBounds, activeClipPath,
                        clipLayerReference, clipLayerTransform);
            }
            if (effectLayer != 0L) {
                context.endEffectLayer(effectLayer, effectBounds, foregroundEffects);
            }
            if (effectClipped) context.popScissor();
            if (lcdUnsafe) context.popLcdUnsafe();
            if (transformed) context.popTransform();
            if (projectiveTransformed) context.popProjective();
            if (motionTransformed) context.popTransform();
        }
    }

    final GuiComponent<?> mouseClickedTree(GuiRenderContext context, float mouseX, float mouseY, int button) {
        return GuiComponentInputDispatch.clickedTree(this, context, mouseX, mouseY, button);
    }

    final boolean mouseReleasedTree(GuiRenderContext context, float mouseX, float mouseY, int button) {
        return GuiComponentInputDispatch.releasedTree(this, context, mouseX, mouseY, button);
    }

    /**
     * This does nothing unless the node is pressed. Otherwise the pressed state is cleared and
     * selector and computed style are invalidated, because an active-state selector may no longer
     * match.
     */
    final void clearPointerPress() {
        if (interaction.pressed) {
            interaction.pressed = false;
            invalidateModernStyle("active state exited", GuiDirtyCategory.SELECTOR, GuiDirtyCategory.COMPUTED_STYLE);
        }
    }

    /**
     * onPointerCancelled runs only for a node that really was pressed, and only after the press
     * state has been cleared and the style invalidated.
     */
    final void cancelPointerPress() {
        if (interaction.pressed) {
            clearPointerPress();
            onPointerCancelled();
        }
    }

    final boolean mouseDraggedTree(GuiRenderContext context, float mouseX, float mouseY, int button, double dragX, double dragY) {
        return GuiComponentInputDispatch.draggedTree(this, context, mouseX, mouseY, button, dragX, dragY);
    }

    final boolean mouseScrolledTree(GuiRenderContext context, float mouseX, float mouseY, double horizontalAmount, double verticalAmount) {
        return GuiComponentInputDispatch.scrolledTree(this, context, mouseX, mouseY, horizontalAmount, verticalAmount);
    }

    final boolean mouseScrolledSelf(GuiRenderContext context, float mouseX, float mouseY, double horizontalAmount, double verticalAmount) {
        return GuiComponentInputDispatch.scrolledSelf(this, context, mouseX, mouseY, horizontalAmount, verticalAmount);
    }

    /**
     * Invisible, back-facing or disabled nodes never take input. The screen point is first mapped
     * with mapGlobalInputPoint, and the mapped point must both pass the effect check and lie
     * inside the border box.
     */
    final boolean containsInputRegion(float mouseX, float mouseY) {
        if (!paintEligible() || !enabled) return false;
        GuiTransform.Point point = mapGlobalInputPoint(mouseX, mouseY);
        return effectAllowsInput(point.x(), point.y()) && containsBorderPoint(point.x(), point.y());
    }

    final boolean updateHover(float mouseX, float mouseY) {
        return GuiComponentInputDispatch.updateHover(this, mouseX, mouseY);
    }

    final boolean paintEligible() {
        return styleVisible() && frontFacing();
    }

    /**
     * Stricter than paintEligible: it requires the plain visible flag, VISIBLE visibility and a
     * display other than NONE, as well as facing the viewer.
     */
    final boolean focusEligible() {
        return visible && modernVisibility == GuiVisibility.VISIBLE
                && modernLayoutDisplay != GuiDisplay.NONE && frontFacing();
    }

    /**
     * A transform is consulted only when backface-visibility is HIDDEN; in every other case the
     * node counts as front-facing.
     */
    private boolean frontFacing() {
        return resolvedStyle.backfaceVisibility != GuiBackfaceVisibility.HIDDEN
                || !resolvedStyle.transform.isBackFacing(
                        transformReferenceRect(), resolvedStyle.transformOrigin);
    }

    final GuiComponent<?> topmostHoverTarget(float mouseX, float mouseY) {
        return GuiComponentInputDispatch.hoverTarget(this, mouseX, mouseY);
    }

    final boolean applyHoverPath(Set<GuiComponent<?>> path) {
        // Using |= rather than || keeps every descendant updated even after a change has already
        // been found, so nodes that have left the path lose their hover state.
        boolean changed = setHoveredState(path.contains(this));
        for (GuiComponent<?> child : children) {
            changed |= child.applyHoverPath(path);
        }
        return changed;
    }

    /**
     * An invisible node ticks neither itself nor any of its descendants, even visible ones.
     */
    final void tickTree() {
        if (!visible) {
            return;
        }
        tick();
        for (GuiComponent<?> child : children) {
            child.tickTree();
        }
    }

    final void setFocused(boolean focused, boolean focusVisible) {
        // focusVisible is stored only as focused && focusVisible, so setFocused(false, true)
        // stores false. A call that would change neither value returns before any invalidation or
        // callback.
        if (interaction.focused == focused && interaction.focusVisible == (focused && focusVisible)) return;
        interaction.focused = focused;
        interaction.focusVisible = focused && focusVisible;
        invalidateModernStyle("focus state changed",
                GuiDirtyCategory.SELECTOR, GuiDirtyCategory.COMPUTED_STYLE);
        // Every ancestor up to the root is invalidated, because focus-within style depends on the
        // focus state of descendants.
        for (GuiComponent<?> cursor = parent; cursor != null; cursor = cursor.parent) {
            cursor.invalidateModernStyle("focus-within state changed",
                    GuiDirtyCategory.SELECTOR, GuiDirtyCategory.COMPUTED_STYLE);
        }
        onFocusChanged(focused);
    }

    /**
     * The flag only ever goes from false to true, so semantic state is invalidated on the first
     * interaction only.
     */
    final void markUserInteracted() {
        if (!interaction.userInteracted) {
            interaction.userInteracted = true;
            invalidateSemanticState("user interaction state changed");
        }
    }

    final boolean keyPressed(GuiRenderContext context, int keyCode, int scanCode, int modifiers) {
        // Short-circuit evaluation means the key handler is never called for invisible or disabled
        // nodes. charTyped follows the same rule.
        return visible && enabled && onKeyPressed(context, keyCode, scanCode, modifiers);
    }

    final boolean charTyped(GuiRenderContext context, int codePoint, int modifiers) {
        return visible && enabled && onCharTyped(context, codePoint, modifiers);
    }

    @Override
    protected boolean clipsChildren() {
        return clipChildren;
    }

    /**
     * Inner corner radii are computed from the border and content boxes. Square corners use a
     * single content-box scissor. Rounded corners use a ROUNDED_OVERFLOW layer when effects are
     * available; otherwise the children are painted once per box returned by
     * GuiRoundedClipGeometry.bands, each under its own scissor.
     */
    protected void renderClippedChildren(GuiRenderContext context) {
        GuiBorder border = GuiRenderPaintContext.border(resolvedStyle);
        GuiCornerRadii radii = GuiRoundedClipGeometry.innerRadii(
                borderBounds, contentBounds, border);
        if (radii.equals(GuiCornerRadii.ZERO)) {
            context.pushScissor(contentBounds);
            try { renderChildren(context); } finally { context.popScissor(); }
            return;
        }
        if (GuiEffectBackend.effectsAvailable()) {
            long layer = context.beginLayer(GuiLayerBoundary.Kind.ROUNDED_OVERFLOW,
                    contentBounds, radii, 1.0F);
            try { renderChildren(context); } finally {
                context.endLayer(layer, GuiLayerBoundary.Kind.ROUNDED_OVERFLOW,
                        contentBounds, radii, 1.0F);
            }
            return;
        }
        for (GuiBox band : GuiRoundedClipGeometry.bands(contentBounds, radii, context.screenScale())) {
            context.pushScissor(band);
            try { renderChildren(context); } finally { context.popScissor(); }
        }
    }

    protected void layoutChildren(GuiRenderContext context) {
        // The viewport is copied into a reused scratch box, and every child is positioned against
        // that copy rather than against the viewport box itself.
        GuiBox childParentBox = childParentScratch;
        GuiBox viewport = childLayoutViewport();
        childParentBox.set(viewport.x, viewport.y, viewport.width, viewport.height);
        ContainerLayout layoutMode = childLayout();
        switch (layoutMode) {
            case FLOW_ROW -> {
                // In row flow each visible child starts at the cursor, and the cursor then moves
                // to that child's outer right edge plus the gap. With content x 10, offset 0, a
                // child whose outer right is 40 and gap 4, the next child starts at 44. Hidden
                // children take no space.
                float cursorX = childParentBox.x + childOffsetX();
                for (GuiComponent<?> child : children) {
                    if (!child.visible()) continue;
                    child.layoutFlowRow(context, childParentBox, cursorX);
                    cursorX = child.layoutOuterBounds.right() + childGap();
                }
            }
            case FLOW_COLUMN -> {
                float cursorY = childParentBox.y + childOffsetY();
                for (GuiComponent<?> child : children) {
                    if (!child.visible()) continue;
                    child.layoutFlowColumn(context, childParentBox, cursorY);
                    // Column flow advances in the same way, using each child's outer bottom edge
                    // plus the gap.
                    cursorY = child.layoutOuterBounds.bottom() + childGap();
                }
            }
            // ABSOLUTE and STACK are handled identically here: every visible child is anchored in
            // the same content box, shifted by the child offsets.
            case ABSOLUTE, STACK -> {
                GuiBox offsetBox = childOffsetScratch;
                offsetBox.set(childParentBox.x + childOffsetX(),
                        childParentBox.y + childOffsetY(),
                        childParentBox.width, childParentBox.height);
                for (GuiComponent<?> child : children) {
                    if (!child.visible()) continue;
                    child.layoutAbsolute(context, offsetBox);
                }
            }
        }
    }

    /**
     * Empty hook that subclasses may override.
     */
    protected void onModernLayoutComplete() {}

    protected ContainerLayout childLayout() {
        return ContainerLayout.ABSOLUTE;
    }
    /**
     * The gap comes from the animated property values, so gap transitions move flowing children.
     * resolveBaseProperties sets its base value to 0.
     */
    protected float childGap() { return animatedProperties.gap; }
    protected float childOffsetX() { return 0.0f; }
    protected float childOffsetY() { return 0.0f; }

    /**
     * Subclasses can return a different box for children to be laid out against; by default it is
     * the layout content box.
     */
    protected GuiBox childLayoutViewport() {
        return layoutContentBounds;
    }

    /**
     * All preferred-size queries go through GuiComponentMeasureDispatch with a kind tag. Only
     * HEIGHT_FOR_WIDTH passes a real argument, the resolved width; the others pass 0.
     */
    @Override
    protected float preferredWidth(GuiRenderContext context) {
        return GuiComponentMeasureDispatch.measure(this, context,
                GuiComponentMeasureDispatch.Kind.WIDTH, 0.0F);
    }

    protected float preferredHeight(GuiRenderContext context) {
        return GuiComponentMeasureDispatch.measure(this, context,
                GuiComponentMeasureDispatch.Kind.HEIGHT, 0.0F);
    }

    protected float preferredMinContentWidth(GuiRenderContext context) {
        return GuiComponentMeasureDispatch.measure(this, context,
                GuiComponentMeasureDispatch.Kind.MIN_WIDTH, 0.0F);
    }

    protected float preferredBaseline(GuiRenderContext context) {
        return GuiComponentMeasureDispatch.measure(this, context,
                GuiComponentMeasureDispatch.Kind.BASELINE, 0.0F);
    }

    protected float preferredLastBaseline(GuiRenderContext context) {
        return GuiComponentMeasureDispatch.measure(this, context,
                GuiComponentMeasureDispatch.Kind.LAST_BASELINE, 0.0F);
    }

    @Override
    protected float preferredHeightForWidth(GuiRenderContext context, float resolvedWidth) {
        return GuiComponentMeasureDispatch.measure(this, context,
                GuiComponentMeasureDispatch.Kind.HEIGHT_FOR_WIDTH, resolvedWidth);
    }

    /**
     * Default measure hooks: width and height are 0, and baseline is NaN. Min-content width falls
     * back to preferredWidth, height-for-width ignores the given width and uses preferredHeight,
     * and last baseline falls back to preferredBaseline.
     */
    protected float measurePreferredWidth(GuiMeasureContext context) { return 0.0F; }
    protected float measurePreferredHeight(GuiMeasureContext context) { return 0.0F; }
    protected float measureMinContentWidth(GuiMeasureContext context) {
        return preferredWidth(context.internalContext());
    }
    protected float measureHeightForWidth(GuiMeasureContext context, float resolvedWidth) {
        return preferredHeight(context.internalContext());
    }
    protected float measureBaseline(GuiMeasureContext context) { return Float.NaN; }
    protected float measureLastBaseline(GuiMeasureContext context) {
        return preferredBaseline(context.internalContext());
    }

    /**
     * A change in measurement dirties intrinsic size, layout and paint. invalidatePaint below
     * dirties only paint and compositing, so it never triggers a re-layout.
     */
    protected final void invalidateMeasurement() {
        invalidateModernStyle("custom component measurement changed",
                GuiDirtyCategory.INTRINSIC_SIZE, GuiDirtyCategory.LAYOUT, GuiDirtyCategory.PAINT);
    }

    protected final void invalidatePaint() {
        invalidateModernStyle("custom component paint changed",
                GuiDirtyCategory.PAINT, GuiDirtyCategory.COMPOSITE);
    }

    protected boolean shouldRouteToChildren(float mouseX, float mouseY) {
        // Pointer input reaches children when the node is display CONTENTS, does not clip its
        // children, or the point lies in the child clip region, which by default is the content
        // box.
        return modernLayoutDisplay == GuiDisplay.CONTENTS
                || !clipsChildren() || containsChildClipPoint(mouseX, mouseY);
    }

    protected boolean containsChildClipPoint(float mouseX, float mouseY) {
        return containsContentPoint(mouseX, mouseY);
    }

    protected boolean handlesMouseClick(float mouseX, float mouseY, int button) {
        // Because acceptsPointerButton and acceptsScroll default to false, a base component never
        // claims clicks or scrolls until a subclass opts in.
        return containsBorderPoint(mouseX, mouseY) && acceptsPointerButton(button);
    }

    protected boolean handlesMouseScroll(float mouseX, float mouseY) {
        return containsBorderPoint(mouseX, mouseY) && acceptsScroll();
    }

    protected boolean acceptsPointerButton(int button) { return false; }
    protected boolean acceptsScroll() { return false; }

    protected boolean isFocusable() { return false; }

    /**
     * Empty paint hooks for subclasses.
     */
    protected void renderSelf(GuiRenderContext context) {
    }

    protected void paint(GuiPaintContext context) {
    }

    protected void renderOverlay(GuiRenderContext context) {
    }

    /**
     * The GuiRenderContext overloads hand input to GuiComponentInputDispatch tagged with a
     * PointerKind. Press, release and drag pass 0 scroll amounts, and scroll passes button 0. The
     * GuiInputContext overloads further down are hooks that return false by default.
     */
    protected boolean onMouseClicked(GuiRenderContext context, float mouseX, float mouseY, int button) {
        return GuiComponentInputDispatch.pointer(this, context,
                GuiComponentInputDispatch.PointerKind.PRESS, mouseX, mouseY, button, 0.0D, 0.0D);
    }

    protected boolean onMouseReleased(GuiRenderContext context, float mouseX, float mouseY, int button) {
        return GuiComponentInputDispatch.pointer(this, context,
                GuiComponentInputDispatch.PointerKind.RELEASE, mouseX, mouseY, button, 0.0D, 0.0D);
    }

    protected boolean onMouseDragged(GuiRenderContext context, float mouseX, float mouseY,
                                     int button, double dragX, double dragY) {
        return GuiComponentInputDispatch.pointer(this, context,
                GuiComponentInputDispatch.PointerKind.DRAG, mouseX, mouseY, button, dragX, dragY);
    }

    protected boolean onMouseScrolled(GuiRenderContext context, float mouseX, float mouseY,
                                      double horizontalAmount, double verticalAmount) {
        return GuiComponentInputDispatch.pointer(this, context,
                GuiComponentInputDispatch.PointerKind.SCROLL, mouseX, mouseY, 0,
                horizontalAmount, verticalAmount);
    }

    protected boolean onKeyPressed(GuiRenderContext context, int keyCode, int scanCode, int modifiers) {
        return GuiComponentInputDispatch.key(this, context, keyCode, scanCode, modifiers);
    }

    protected boolean onCharTyped(GuiRenderContext context, int codePoint, int modifiers) {
        return GuiComponentInputDispatch.character(this, context, codePoint, modifiers);
    }

    protected boolean onMouseClicked(GuiInputContext context, float mouseX, float mouseY, int button) {
        return false;
    }

    protected boolean onMouseReleased(GuiInputContext context, float mouseX, float mouseY, int button) {
        return false;
    }

    protected boolean onMouseDragged(GuiInputContext context, float mouseX, float mouseY,
                                     int button, double dragX, double dragY) {
        return false;
    }

    protected boolean onMouseScrolled(GuiInputContext context, float mouseX, float mouseY,
                                      double horizontalAmount, double verticalAmount) {
        return false;
    }

    protected boolean onKeyPressed(GuiInputContext context, int keyCode, int scanCode, int modifiers) {
        return false;
    }

    protected boolean onCharTyped(GuiInputContext context, int codePoint, int modifiers) {
        return false;
    }

    protected void onPointerCancelled() {
    }

    protected void onParentChanged(GuiComponent<?> previousParent, GuiComponent<?> newParent) {
    }

    protected void onFocusChanged(boolean focused) {
    }

    protected void tick() {
    }

    /**
     * Base gap and scroll offset start at 0 before any style or animation contributes.
     */
    @Override
    protected void resolveBaseProperties(GuiPropertyValues properties) {
        properties.gap = 0.0f;
        properties.scrollOffset = 0.0f;
    }

    @Override
    protected final boolean writingState() { return writeScope != GuiComponentState.WriteScope.BASE; }

    @Override
    protected final GuiStateStyle activeStateStyle() {
        // The state style for the current write scope is created lazily on its first write and
        // reused afterwards.
        return stateStyles.computeIfAbsent(writeScope, ignored -> new GuiStateStyle());
    }

    protected final void writeTextShadow(boolean shadow) {
        // The shadow flag lands in the active state style while a state is being written,
        // otherwise in the base style.
        if (writingState()) {
            activeStateStyle().textShadow = shadow;
        } else {
            style.textShadow = shadow;
        }
    }

    final boolean focusable() { return isFocusable(); }
    /**
     * Returns the pending request and resets it to 0, so each request is read once; a second call
     * with no new request in between returns 0.
     */
    final long consumeFocusRequestSequence() {
        long sequence = pendingFocusRequestSequence;
        pendingFocusRequestSequence = 0L;
        return sequence;
    }

}
