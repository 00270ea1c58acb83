/*
 * Computes scroll positions for a scroll container: snapping to child snap points, keeping an
 * anchor child in place across layout changes, dragging scrollbar thumbs and easing toward
 * targets. snapToNearest measures from the pending target when scrolling is smooth and from the
 * current offset otherwise. It gets candidate offsets from snapCandidate and snapOffset, passes
 * them through firstRequiredStop so no "always" stop is skipped, clamps them, and applies them at
 * once only when scrolling is not smooth. The current offsets (scrollOffsetX, scrollOffset) and
 * the destination offsets (scrollTargetX, scrollTarget) are shared by every method here.
 */
package com.lannonia.api.gui;

import com.lannonia.api.gui.style.GuiStyleProperties;

import java.util.Map;

abstract class ScrollContainerPhysicsState extends ScrollContainerRenderState {

    @Override
    public ScrollContainerComponent snapToNearest() {
        // With strictness NONE, nothing is snapped and the container is returned unchanged.
        if (this.scrollSnapType.strictness() == GuiScrollSnapType.Strictness.NONE) {
            return scrollContainer();
        }
        float referenceX = this.scrollBehavior.smooth() ? this.scrollTargetX : this.scrollOffsetX;
        float referenceY = this.scrollBehavior.smooth() ? this.scrollTarget : this.scrollOffset;
        // In BOTH mode one child is chosen for both axes together, so x and y come from the same
        // child and that child's marker becomes active.
        if (this.scrollSnapType.axis() == GuiScrollSnapType.Axis.BOTH) {
            ScrollContainerState.SnapTarget nearest = nearestCombinedSnapTarget(referenceX, referenceY);
            if (nearest != null) {
                this.scrollTargetX = clamp(firstRequiredStop(this.scrollOffsetX, nearest.x(), true), 0.0f, maxScrollOffsetX());
                this.scrollTarget = clamp(firstRequiredStop(this.scrollOffset, nearest.y(), false), 0.0f, maxScrollOffset());
                // The map lookup yields null when the chosen child has no registered marker.
                this.activeMarker = this.scrollMarkers.get(nearest.child());
                if (!this.scrollBehavior.smooth()) {
                    applyCurrentScroll(this.scrollTargetX, this.scrollTarget);
                }
            }
            return scrollContainer();
        }
        // Starting at the reference with infinite distance means an axis with no candidate keeps
        // its reference value, and that value passes only the MANDATORY test below.
        float bestX = referenceX;
        float bestY = referenceY;
        float bestXDistance = Float.POSITIVE_INFINITY;
        float bestYDistance = Float.POSITIVE_INFINITY;
        for (Map.Entry<GuiComponent<?>, ScrollContainerState.SnapAlignment> entry : this.snapAlignments.entrySet()) {
            GuiComponent<?> child = entry.getKey();
            // Entries for children that are hidden or no longer parented here are skipped.
            if (child.parent() != this || !child.visible()) {
                continue;
            }
            ScrollContainerState.SnapAlignment alignment = entry.getValue();
            // Axis BOTH has already returned, so here axis X takes only horizontal candidates and
            // axis Y only vertical ones.
            if (this.scrollSnapType.axis() != GuiScrollSnapType.Axis.Y && alignment.x() != GuiScrollSnapAlign.NONE) {
                float candidate = snapCandidate(child, alignment.x(), true);
                float distance = Math.abs(candidate - referenceX);
                if (distance < bestXDistance) {
                    bestXDistance = distance;
                    bestX = candidate;
                }
            }
            if (this.scrollSnapType.axis() != GuiScrollSnapType.Axis.X && alignment.y() != GuiScrollSnapAlign.NONE) {
                float candidate = snapCandidate(child, alignment.y(), false);
                float distance = Math.abs(candidate - referenceY);
                if (distance < bestYDistance) {
                    bestYDistance = distance;
                    bestY = candidate;
                }
            }
        }
        // Proximity snapping only applies within a quarter of the viewport.
        if (this.scrollSnapType.strictness() == GuiScrollSnapType.Strictness.MANDATORY
            || bestXDistance <= snapViewportWidth() * 0.25f) {
            // Example: a snap width of 400 gives a proximity limit of 100, so a stop 80 away snaps
            // and one 120 away leaves scrollTargetX unchanged.
            this.scrollTargetX = clamp(firstRequiredStop(this.scrollOffsetX, bestX, true), 0.0f, maxScrollOffsetX());
        }
        if (this.scrollSnapType.strictness() == GuiScrollSnapType.Strictness.MANDATORY
            || bestYDistance <= snapViewportHeight() * 0.25f) {
            this.scrollTarget = clamp(firstRequiredStop(this.scrollOffset, bestY, false), 0.0f, maxScrollOffset());
        }
        // In smooth mode only the targets move, and the offsets are left for an animation to
        // reach.
        if (!this.scrollBehavior.smooth()) {
            applyCurrentScroll(this.scrollTargetX, this.scrollTarget);
        }
        return scrollContainer();
    }

    /**
     * Returns null when no visible child parented here has a snap alignment.
     */
    ScrollContainerState.SnapTarget nearestCombinedSnapTarget(float referenceX, float referenceY) {
        ScrollContainerState.SnapTarget nearest = null;
        float bestDistance = Float.POSITIVE_INFINITY;
        // The floor of 1 prevents division by zero when scroll padding consumes the whole
        // viewport.
        float width = Math.max(1.0f, snapViewportWidth());
        float height = Math.max(1.0f, snapViewportHeight());
        for (Map.Entry<GuiComponent<?>, ScrollContainerState.SnapAlignment> entry : this.snapAlignments.entrySet()) {
            GuiComponent<?> child = entry.getKey();
            if (child.parent() != this || !child.visible()) {
                continue;
            }
            ScrollContainerState.SnapAlignment alignment = entry.getValue();
            // An axis aligned NONE takes the reference value, so it adds zero distance.
            float x = alignment.x() == GuiScrollSnapAlign.NONE
                ? referenceX
                : snapCandidate(child, alignment.x(), true);
            float y = alignment.y() == GuiScrollSnapAlign.NONE
                ? referenceY
                : snapCandidate(child, alignment.y(), false);
            // Distance is measured in viewport-relative units so both axes weigh equally.
            float normalizedX = (x - referenceX) / width;
            float normalizedY = (y - referenceY) / height;
            // Squared distance orders candidates the same as true distance, without a square root;
            // example: width 400, height 200, offsets 100 and 100 give 0.0625 + 0.25 = 0.3125.
            float distance = normalizedX * normalizedX + normalizedY * normalizedY;
            // The strict comparison keeps the first of equally near children in map iteration
            // order.
            if (distance < bestDistance) {
                bestDistance = distance;
                nearest = new ScrollContainerState.SnapTarget(child, x, y);
            }
        }
        return nearest;
    }

    @Override
    void applyScrollAnchor() {
        GuiComponent<?> anchor = this.scrollAnchor != null ? this.scrollAnchor : automaticAnchor();
        // Switching anchors clears the stored position, so the first pass with a new anchor only
        // records it.
        if (anchor != this.resolvedAnchor) {
            this.resolvedAnchor = anchor;
            this.previousAnchorX = Float.NaN;
            this.previousAnchorY = Float.NaN;
        }
        // Returning early leaves the previous position untouched for when the anchor becomes
        // usable again.
        if (anchor == null || anchor.parent() != this || !anchor.visible()) {
            return;
        }
        float anchorX = anchor.layoutOuterBounds().x + this.scrollOffsetX;
        float anchorY = anchor.layoutOuterBounds().y + scrollOffset();
        if (Float.isFinite(this.previousAnchorX) && Float.isFinite(this.previousAnchorY)) {
            float deltaX = anchorX - this.previousAnchorX;
            float deltaY = anchorY - this.previousAnchorY;
            // Shifts under 0.001 are ignored so float noise does not cause layout invalidation.
            if (Math.abs(deltaX) > 0.001f || Math.abs(deltaY) > 0.001f) {
                // Example: content above the anchor grows by 30, its position goes from 120 to
                // 150, and the offset moves by 30 so it stays put on screen; the targets shift by
                // the same amount so a running animation keeps its aim.
                applyCurrentScroll(this.scrollOffsetX + deltaX, this.scrollOffset + deltaY);
                this.scrollTargetX += deltaX;
                this.scrollTarget += deltaY;
            }
        }
        this.previousAnchorX = anchorX;
        this.previousAnchorY = anchorY;
    }

    // Picks the visible child closest to the viewport's top-left corner.
    GuiComponent<?> automaticAnchor() {
        GuiBox viewport = scrollViewport();
        GuiComponent<?> best = null;
        float bestDistance = Float.POSITIVE_INFINITY;
        for (GuiComponent<?> child : childView()) {
            if (!child.visible() || child instanceof GuiPseudoElementComponent) {
                continue;
            }
            GuiBox box = child.layoutOuterBounds();
            // Children lying wholly outside the viewport cannot be anchors.
            if (box.right() < viewport.x || box.bottom() < viewport.y
                || box.x > viewport.right() || box.y > viewport.bottom()) {
                continue;
            }
            // Vertical gap is weighted by viewport width so rows dominate columns; with width 300,
            // a child 10 lower scores 3000 while one 250 to the right scores 250, and children
            // partly above or left of the corner score 0.
            float distance = Math.max(0.0f, box.y - viewport.y) * viewport.width
                + Math.max(0.0f, box.x - viewport.x);
            if (distance < bestDistance) {
                bestDistance = distance;
                best = child;
            }
        }
        return best;
    }

    float snapViewportX() {
        GuiBox viewport = scrollViewport();
        // Padding is capped at the viewport size so the snap area starts inside the viewport.
        return viewport.x + Math.min(this.scrollPadding.left(), viewport.width);
    }

    float snapViewportY() {
        GuiBox viewport = scrollViewport();
        return viewport.y + Math.min(this.scrollPadding.top(), viewport.height);
    }

    float snapViewportWidth() {
        GuiBox viewport = scrollViewport();
        // Padding wider than the viewport yields a snap area of width zero, not a negative one.
        return Math.max(0.0f, viewport.width - this.scrollPadding.left() - this.scrollPadding.right());
    }

    float snapViewportHeight() {
        GuiBox viewport = scrollViewport();
        return Math.max(0.0f, viewport.height - this.scrollPadding.top() - this.scrollPadding.bottom());
    }

    @Override
    float snapCandidate(GuiComponent<?> child, GuiScrollSnapAlign alignment, boolean horizontal) {
        // A child's scroll margin widens its snap area; children with no computed style use zero
        // margin.
        var margin = child.computedStyle()
            .map(style -> style.get(GuiStyleProperties.SCROLL_MARGIN))
            .orElse(GuiScrollInsets.ZERO);
        GuiBox box = child.layoutOuterBounds();
        // Adding the current offset makes start comparable with scroll offsets, since the result
        // is used as a target offset.
        float start = horizontal
            ? box.x + this.scrollOffsetX - margin.left()
            : box.y + scrollOffset() - margin.top();
        float size = horizontal
            ? box.width + margin.left() + margin.right()
            : box.height + margin.top() + margin.bottom();
        return snapOffset(
            start,
            size,
            horizontal ? snapViewportX() : snapViewportY(),
            horizontal ? snapViewportWidth() : snapViewportHeight(),
            alignment
        );
    }

    // Returns the nearest "always" snap stop lying between current and requested, or requested itself.
    float firstRequiredStop(float current, float requested, boolean horizontal) {
        // Equal values mean no movement, so no stop can lie between them.
        if (Float.compare(current, requested) == 0) {
            return requested;
        }
        float direction = Math.signum(requested - current);
        float selected = requested;
        float selectedDistance = Math.abs(requested - current);
        for (Map.Entry<GuiComponent<?>, ScrollContainerState.SnapAlignment> entry : this.snapAlignments.entrySet()) {
            GuiComponent<?> child = entry.getKey();
            // Only children styled ALWAYS act as required stops; a missing style counts as NORMAL.
            if (child.computedStyle()
                .map(style -> style.get(GuiStyleProperties.SCROLL_SNAP_STOP))
                .orElse(GuiScrollSnapStop.NORMAL) != GuiScrollSnapStop.ALWAYS) {
                continue;
            }
            GuiScrollSnapAlign alignment = horizontal ? entry.getValue().x() : entry.getValue().y();
            if (alignment == GuiScrollSnapAlign.NONE) {
                continue;
            }
            if (child.parent() != this || !child.visible()) {
                continue;
            }
            float candidate = snapCandidate(child, alignment, horizontal);
            float delta = candidate - current;
            float distance = Math.abs(delta);
            // Example: from 0 toward 500 with always-stops at 200 and 350, 200 is returned; stops
            // behind, beyond the request, or within 0.001 of the current position are ignored.
            if (Math.signum(delta) == direction
                && distance > 0.001f
                && distance < selectedDistance) {
                selected = candidate;
                selectedDistance = distance;
            }
        }
        return selected;
    }

    @Override
    void applyCurrentScroll(float x, float y) {
        float nextX = clamp(x, 0.0f, maxScrollOffsetX());
        float nextY = clamp(y, 0.0f, maxScrollOffset());
        // Comparing bit patterns treats NaN as equal to itself, so an unchanged position never
        // triggers invalidation.
        if (Float.floatToIntBits(this.scrollOffsetX) == Float.floatToIntBits(nextX)
            && Float.floatToIntBits(this.scrollOffset) == Float.floatToIntBits(nextY)) {
            return;
        }
        this.scrollOffsetX = nextX;
        this.scrollOffset = nextY;
        // Layout is invalidated only when a clamped offset really changes.
        invalidateModernLayout("scroll position changed");
    }

    /**
     * Each call closes 32% of the remaining gap and lands exactly when within 0.05; from 0 toward
     * 100 it gives 32, then 53.76.
     */
    static float approach(float current, float target) {
        float difference = target - current;
        return Math.abs(difference) <= 0.05f ? target : current + difference * 0.32f;
    }

    @Override
    void dragVerticalThumb(float mouseY, GuiScrollIndicatorMetrics metrics) {
        if (!metrics.visible) {
            return;
        }
        // Example: track at y 10 with height 200 and thumb height 40 gives travel 160; mouse 100
        // with grab offset 10 yields (100 - 10 - 10) / 160 = 0.5, i.e. half the maximum offset.
        float travel = metrics.trackBox.height - metrics.thumbBox.height;
        float progress = travel <= 0.0f ? 0.0f : (mouseY - this.dragPointerOffset - metrics.trackBox.y) / travel;
        scrollOffset(clamp(progress, 0.0f, 1.0f) * maxScrollOffset());
    }

    @Override
    void dragHorizontalThumb(float mouseX, GuiScrollIndicatorMetrics metrics) {
        if (!metrics.visible) {
            return;
        }
        // Same mapping as the vertical drag, along the track width.
        float travel = metrics.trackBox.width - metrics.thumbBox.width;
        float progress = travel <= 0.0f ? 0.0f : (mouseX - this.dragPointerOffset - metrics.trackBox.x) / travel;
        scrollOffsetX(clamp(progress, 0.0f, 1.0f) * maxScrollOffsetX());
    }

    /**
     * Example: content position 1000, viewport 400, child 100 gives START 1000, CENTER 850 and END
     * 700; a child larger than the viewport yields offsets past START.
     */
    static float snapOffset(
        float childStart,
        float childSize,
        float viewportStart,
        float viewportSize,
        GuiScrollSnapAlign alignment
    ) {
        float contentPosition = childStart - viewportStart;
        return switch (alignment) {
            case NONE, START -> contentPosition;
            case CENTER -> contentPosition - (viewportSize - childSize) * 0.5F;
            case END -> contentPosition - (viewportSize - childSize);
        };
    }

}
