/*
 * Configures a scroll container through chainable setters. Each setter stores its value in fields
 * inherited from ScrollContainerPhysicsState and returns scrollContainer(), so a chain stays on
 * the concrete component type. Most setters turn a null argument into a default value instead of
 * throwing. Programmatic movement goes through scrollTo, which clamps per-axis targets against
 * maxScrollOffsetX and maxScrollOffset. Those limits are content size minus the scroll viewport.
 * Instant behaviour applies the targets at once through applyCurrentScroll, while smooth behaviour
 * only records start offsets and resets elapsed time. Snap declarations and scroll-marker
 * identities share the scrollMarkers map, keyed by child.
 */
package com.lannonia.api.gui;

import com.lannonia.api.RenderColor;
import com.lannonia.api.gui.layout.GuiLength;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;

/**
 * API for scroll geometry, behavior, scrollbars, snap, and scroll targets.
 */
abstract class ScrollContainerApi extends ScrollContainerPhysicsState {
    /** Sets the vertical scroll step; negative values are treated as {@code 0}. */
    public ScrollContainerComponent scrollStep(float scrollStep) {
        // Only a lower bound is applied: -5 is stored as 0, while any positive value is kept as
        // given.
        this.scrollStep = Math.max(0.0f, scrollStep);
        return scrollContainer();
    }

    /** Sets the horizontal scroll step; negative values are treated as {@code 0}. */
    public ScrollContainerComponent horizontalScrollStep(float scrollStep) {
        this.horizontalScrollStep = Math.max(0.0f, scrollStep);
        return scrollContainer();
    }

    /** Sets the default behaviour used by {@code scrollTo} and {@code scrollBy}. */
    public ScrollContainerComponent scrollBehavior(GuiScrollBehavior behavior) {
        // A null falls back to AUTO, the same default scrollTo(x, y, behavior) uses for a null
        // argument, so both paths agree.
        this.scrollBehavior = behavior == null ? GuiScrollBehavior.AUTO : behavior;
        return scrollContainer();
    }

    /** Enables explicitly timed smooth movement with the supplied easing curve. */
    public ScrollContainerComponent smoothScroll(double durationSeconds, GuiEasing easing) {
        // NaN, infinities, zero and negatives are rejected before any field changes, so a failing
        // call leaves the previous duration and easing in place.
        if (!Double.isFinite(durationSeconds) || durationSeconds <= 0.0) {
            throw new IllegalArgumentException("Smooth-scroll duration must be finite and positive");
        }
        this.smoothScrollDurationSeconds = durationSeconds;
        // A null easing falls back to EASE_OUT; the duration has already been validated at this
        // point.
        this.smoothScrollEasing = easing == null ? GuiEasing.EASE_OUT : easing;
        return scrollContainer();
    }

    /**
     * smoothMovementActive compares smoothElapsedSeconds against this duration, so a smooth move
     * counts as finished once the elapsed time reaches it.
     */
    public double smoothScrollDurationSeconds() { return smoothScrollDurationSeconds; }
    public GuiEasing smoothScrollEasing() { return smoothScrollEasing; }

    /** Fraction of the viewport travelled by page movement, clamped to {@code [0, 1]}. */
    public ScrollContainerComponent pageMovementFactor(float factor) {
        // Non-finite input throws first, so clamping only ever sees real numbers: 1.5 is stored as
        // 1 and -0.2 as 0.
        if (!Float.isFinite(factor)) throw new IllegalArgumentException("Page movement factor must be finite");
        this.pageMovementFactor = clamp(factor, 0.0f, 1.0f);
        return scrollContainer();
    }

    /** Sets the scroll padding insets; {@code null} resets them to zero. */
    public ScrollContainerComponent scrollPadding(GuiScrollInsets insets) {
        this.scrollPadding = insets == null ? GuiScrollInsets.ZERO : insets;
        return scrollContainer();
    }

    public ScrollContainerComponent scrollPadding(float all) {
        // Applies the same inset to every side by way of GuiScrollInsets.uniform.
        return scrollPadding(GuiScrollInsets.uniform(all));
    }

    /** Sets the scrollbar gutter mode; {@code null} resets it to automatic. */
    public ScrollContainerComponent scrollbarGutter(GuiScrollbarGutter gutter) {
        this.scrollbarGutter = gutter == null ? GuiScrollbarGutter.AUTO : gutter;
        return scrollContainer();
    }
    public GuiScrollbarGutter scrollbarGutter() { return scrollbarGutter; }

    /** Stores a copy of the scroll marker group, or clears it with {@code null}. */
    public ScrollContainerComponent scrollMarkerGroup(GuiScrollMarkerGroup group) {
        // The stored group is a copy, and the getter below returns another copy, so later edits to
        // either object leave the container's group unchanged.
        this.scrollMarkerGroup = group == null ? null : group.copy();
        return scrollContainer();
    }
    public GuiScrollMarkerGroup scrollMarkerGroup() {
        return scrollMarkerGroup == null ? null : scrollMarkerGroup.copy();
    }
    /** Returns an immutable snapshot of marker identities keyed by component. */
    public Map<GuiComponent<?>, Long> scrollMarkerIdentities() {
        // The result is built from the marker registry as it stands at this call. Map.copyOf then
        // makes it unmodifiable, so callers cannot alter scrollMarkers through the returned map.
        LinkedHashMap<GuiComponent<?>, Long> result = new LinkedHashMap<>();
        for (Map.Entry<GuiComponent<?>, ScrollContainerState.MarkerRuntime> entry : scrollMarkers.entrySet()) {
            result.put(entry.getKey(), entry.getValue().identity);
        }
        return Map.copyOf(result);
    }

    /** Sets independent horizontal and vertical overflow behaviour. */
    public ScrollContainerComponent overflow(GuiOverflowMode x, GuiOverflowMode y) {
        // A null on either axis falls back to VISIBLE.
        overflowX = x == null ? GuiOverflowMode.VISIBLE : x;
        overflowY = y == null ? GuiOverflowMode.VISIBLE : y;
        // A default indicator is created only when the axis switches to SCROLL and none is
        // configured, so an indicator set up earlier is kept. The horizontal default sits on the
        // BOTTOM edge.
        if (overflowY == GuiOverflowMode.SCROLL && scrollIndicator == null) scrollIndicator = new GuiScrollIndicator();
        if (overflowX == GuiOverflowMode.SCROLL && horizontalScrollIndicator == null) {
            horizontalScrollIndicator = new GuiScrollIndicator().edge(GuiScrollIndicator.Edge.BOTTOM);
        }
        // Clipping is switched off when neither axis reports clips(). This can undo the
        // clipChildren(true) set in ScrollContainerComponent's initializer.
        clipChildren(overflowX.clips() || overflowY.clips());
        return scrollContainer();
    }
    /**
     * Each single-axis setter passes the other axis's current mode back through overflow, so
     * indicator creation and clipping are recomputed for both axes together.
     */
    public ScrollContainerComponent overflowX(GuiOverflowMode mode) {
        return overflow(mode, overflowY);
    }
    public ScrollContainerComponent overflowY(GuiOverflowMode mode) {
        return overflow(overflowX, mode);
    }
    public GuiOverflowMode overflowX() { return overflowX; }
    public GuiOverflowMode overflowY() { return overflowY; }

    /**
     * A null on either axis is stored as AUTO.
     */
    public ScrollContainerComponent overscrollBehavior(GuiOverscrollBehavior x, GuiOverscrollBehavior y) {
        overscrollX = x == null ? GuiOverscrollBehavior.AUTO : x;
        overscrollY = y == null ? GuiOverscrollBehavior.AUTO : y;
        return scrollContainer();
    }

    /** Sets the snap type; {@code null} disables snapping. */
    public ScrollContainerComponent scrollSnapType(GuiScrollSnapType value) {
        // A null is stored as NONE rather than null.
        this.scrollSnapType = value == null ? GuiScrollSnapType.NONE : value;
        return scrollContainer();
    }

    /** Declares snap alignments for a child and registers a scroll marker for it. */
    public ScrollContainerComponent snapChild(GuiComponent<?> child, GuiScrollSnapAlign x, GuiScrollSnapAlign y) {
        // A null child is ignored. Calling this again for the same child replaces its alignment,
        // but computeIfAbsent keeps the first marker. The child's identity therefore stays stable,
        // and NEXT_MARKER_IDENTITY advances only for newly registered children.
        if (child == null) return scrollContainer();
        snapAlignments.put(child, new ScrollContainerState.SnapAlignment(
            x == null ? GuiScrollSnapAlign.NONE : x,
            y == null ? GuiScrollSnapAlign.NONE : y));
        scrollMarkers.computeIfAbsent(child, target ->
            new ScrollContainerState.MarkerRuntime(target, NEXT_MARKER_IDENTITY.getAndIncrement()));
        return scrollContainer();
    }

    /** Sets a pending start target for the given child; {@code null} clears it. */
    public ScrollContainerComponent scrollStartTarget(GuiComponent<?> child,
                                                      GuiScrollSnapAlign x,
                                                      GuiScrollSnapAlign y) {
        // A null alignment on either axis becomes NONE.
        this.startTarget = child == null ? null : new ScrollContainerState.StartTarget(child,
            x == null ? GuiScrollSnapAlign.NONE : x,
            y == null ? GuiScrollSnapAlign.NONE : y);
        // The pending flag follows whether a target exists, so passing a null child clears both
        // the target and the flag.
        this.startTargetPending = this.startTarget != null;
        return scrollContainer();
    }

    /** Selects the child used as scroll anchor and resets its tracked position. */
    public ScrollContainerComponent scrollAnchor(GuiComponent<?> child) {
        // Clearing resolvedAnchor and setting the previous coordinates to NaN drops the old
        // anchor's tracked position. NaN never compares equal to any value, so no earlier position
        // can be matched.
        this.scrollAnchor = child;
        this.resolvedAnchor = null;
        this.previousAnchorX = Float.NaN;
        this.previousAnchorY = Float.NaN;
        return scrollContainer();
    }

    /**
     * This and the overrides below only call the inherited setter and return scrollContainer().
     * That narrows the return type so a chain keeps access to scroll methods. An inherited setter
     * without such an override returns the parent type and ends scroll-specific chaining.
     */
    @Override
    public ScrollContainerComponent layout(ContainerLayout childLayout) {
        super.layout(childLayout);
        return scrollContainer();
    }

    @Override
    public ScrollContainerComponent gap(float gap) {
        super.gap(gap);
        return scrollContainer();
    }

    @Override
    public ScrollContainerComponent position(float x, float y) {
        super.position(x, y);
        return scrollContainer();
    }

    @Override
    public ScrollContainerComponent translateX(float translateX) {
        super.translateX(translateX);
        return scrollContainer();
    }

    @Override
    public ScrollContainerComponent translateY(float translateY) {
        super.translateY(translateY);
        return scrollContainer();
    }

    @Override
    public ScrollContainerComponent translate(float translateX, float translateY) {
        super.translate(translateX, translateY);
        return scrollContainer();
    }

    @Override
    public ScrollContainerComponent size(float width, float height) {
        super.size(width, height);
        return scrollContainer();
    }

    @Override
    public ScrollContainerComponent autoWidth() {
        super.autoWidth();
        return scrollContainer();
    }

    @Override
    public ScrollContainerComponent autoHeight() {
        super.autoHeight();
        return scrollContainer();
    }

    @Override
    public ScrollContainerComponent autoSize() {
        super.autoSize();
        return scrollContainer();
    }

    @Override
    public ScrollContainerComponent padding(float all) {
        super.padding(all);
        return scrollContainer();
    }

    @Override
    public ScrollContainerComponent padding(float vertical, float horizontal) {
        super.padding(vertical, horizontal);
        return scrollContainer();
    }

    @Override
    public ScrollContainerComponent padding(float top, float right, float bottom, float left) {
        super.padding(top, right, bottom, left);
        return scrollContainer();
    }

    @Override
    public ScrollContainerComponent backgroundColor(RenderColor color) {
        super.backgroundColor(color);
        return scrollContainer();
    }

    @Override
    public ScrollContainerComponent width(GuiLength width) {
        super.width(width);
        return scrollContainer();
    }

    @Override
    public ScrollContainerComponent height(GuiLength height) {
        super.height(height);
        return scrollContainer();
    }

    @Override
    public ScrollContainerComponent size(GuiLength width, GuiLength height) {
        super.size(width, height);
        return scrollContainer();
    }

    @Override
    public ScrollContainerComponent shadow(GuiShadow shadow) {
        super.shadow(shadow);
        return scrollContainer();
    }

    @Override
    public ScrollContainerComponent glow(GuiGlow glow) {
        super.glow(glow);
        return scrollContainer();
    }

    @Override
    public ScrollContainerComponent gradient(GuiGradient gradient) {
        super.gradient(gradient);
        return scrollContainer();
    }

    @Override
    public ScrollContainerComponent animatedBorder(GuiAnimatedBorder animatedBorder) {
        super.animatedBorder(animatedBorder);
        return scrollContainer();
    }

    @Override
    public ScrollContainerComponent transitionAll(double durationSeconds, GuiEasing easing) {
        super.transitionAll(durationSeconds, easing);
        return scrollContainer();
    }

    @Override
    public ScrollContainerComponent transitionAll(double durationSeconds, double delaySeconds, GuiEasing easing) {
        super.transitionAll(durationSeconds, delaySeconds, easing);
        return scrollContainer();
    }

    @Override
    public ScrollContainerComponent transition(double durationSeconds, GuiEasing easing, GuiProperty<?>... properties) {
        super.transition(durationSeconds, easing, properties);
        return scrollContainer();
    }

    @Override
    public ScrollContainerComponent transition(double durationSeconds, double delaySeconds, GuiEasing easing,
                                               GuiProperty<?>... properties) {
        super.transition(durationSeconds, delaySeconds, easing, properties);
        return scrollContainer();
    }

    @Override
    public ScrollContainerComponent transition(double durationSeconds, GuiEasing easing, GuiPropertyGroup... groups) {
        super.transition(durationSeconds, easing, groups);
        return scrollContainer();
    }

    @Override
    public ScrollContainerComponent transition(double durationSeconds, double delaySeconds, GuiEasing easing,
                                               GuiPropertyGroup... groups) {
        super.transition(durationSeconds, delaySeconds, easing, groups);
        return scrollContainer();
    }

    @Override
    public ScrollContainerComponent hovered(Consumer<ContainerComponent> consumer) {
        super.hovered(consumer);
        return scrollContainer();
    }

    @Override
    public ScrollContainerComponent pressed(Consumer<ContainerComponent> consumer) {
        super.pressed(consumer);
        return scrollContainer();
    }

    @Override
    public ScrollContainerComponent focused(Consumer<ContainerComponent> consumer) {
        super.focused(consumer);
        return scrollContainer();
    }

    @Override
    public ScrollContainerComponent disabled(Consumer<ContainerComponent> consumer) {
        super.disabled(consumer);
        return scrollContainer();
    }

    @Override
    public ScrollContainerComponent animation(String name, GuiKeyframes keyframes) {
        super.animation(name, keyframes);
        return scrollContainer();
    }

    @Override
    public ScrollContainerComponent play(String name) {
        super.play(name);
        return scrollContainer();
    }

    @Override
    public ScrollContainerComponent pause(String name) {
        super.pause(name);
        return scrollContainer();
    }

    @Override
    public ScrollContainerComponent resume(String name) {
        super.resume(name);
        return scrollContainer();
    }

    @Override
    public ScrollContainerComponent cancel(String name) {
        super.cancel(name);
        return scrollContainer();
    }

    @Override
    public ScrollContainerComponent borderColor(RenderColor color) {
        super.borderColor(color);
        return scrollContainer();
    }

    @Override
    public ScrollContainerComponent borderWidth(float borderWidth) {
        super.borderWidth(borderWidth);
        return scrollContainer();
    }

    @Override
    public ScrollContainerComponent cornerRadius(float cornerRadius) {
        super.cornerRadius(cornerRadius);
        return scrollContainer();
    }

    /** Sets or replaces the vertical scroll indicator configuration. */
    public ScrollContainerComponent scrollIndicator(GuiScrollIndicator scrollIndicator) {
        // The configuration is stored as a copy, and null removes the indicator.
        // showScrollIndicator, by contrast, creates one when none exists.
        this.scrollIndicator = scrollIndicator == null ? null : scrollIndicator.copy();
        return scrollContainer();
    }

    /** Sets or replaces the horizontal scroll indicator configuration. */
    public ScrollContainerComponent horizontalScrollIndicator(GuiScrollIndicator scrollIndicator) {
        this.horizontalScrollIndicator = scrollIndicator == null ? null : scrollIndicator.copy();
        // The horizontal indicator may only sit on TOP or BOTTOM. Any other edge, such as LEFT, is
        // changed to BOTTOM on the stored copy, not on the caller's object.
        if (this.horizontalScrollIndicator != null && this.horizontalScrollIndicator.edge() != GuiScrollIndicator.Edge.TOP
            && this.horizontalScrollIndicator.edge() != GuiScrollIndicator.Edge.BOTTOM) {
            this.horizontalScrollIndicator.edge(GuiScrollIndicator.Edge.BOTTOM);
        }
        return scrollContainer();
    }

    /** Shows or hides the current vertical scroll indicator, creating one when needed. */
    public ScrollContainerComponent showScrollIndicator(boolean enabled) {
        // An indicator is created even when enabled is false, so after showScrollIndicator(false)
        // the field is non-null but disabled.
        if (scrollIndicator == null) scrollIndicator = new GuiScrollIndicator();
        scrollIndicator.enabled(enabled);
        return scrollContainer();
    }

    /** Shows or hides the current horizontal scroll indicator, creating one when needed. */
    public ScrollContainerComponent showHorizontalScrollIndicator(boolean enabled) {
        if (horizontalScrollIndicator == null) {
            // The lazily created horizontal indicator uses the BOTTOM edge, matching the default
            // that overflow creates.
            horizontalScrollIndicator = new GuiScrollIndicator().edge(GuiScrollIndicator.Edge.BOTTOM);
        }
        horizontalScrollIndicator.enabled(enabled);
        return scrollContainer();
    }

    @Override
    public float scrollOffset() {
        // Reads the value held by animatedProperties(), not the scrollOffset field that the
        // setters below write through applyCurrentScroll.
        return animatedProperties().scrollOffset;
    }

    float retainedScrollTargetX() { return scrollTargetX; }
    /**
     * scrollTarget is the vertical target, and scrollTargetX is its horizontal counterpart.
     */
    float retainedScrollTargetY() { return scrollTarget; }

    @Override
    public ScrollContainerComponent scrollOffset(float scrollOffset) {
        // While a state style is being written, the value goes into that style's SCROLL_OFFSET
        // property and the live position is untouched.
        if (writingState()) activeStateStyle().properties.set(GuiProperty.SCROLL_OFFSET, scrollOffset);
        else {
            // An axis that is not programmatically scrollable forces 0, and less than half a pixel
            // of overflow counts as nothing to scroll. Example: content 500 in a viewport 400
            // gives a maximum of 100, so a request of 150 becomes 100 and -20 becomes 0.
            float nextOffset = effectiveOverflowY().programmaticallyScrollable(maxScrollOffset() > 0.5f)
                ? clamp(scrollOffset, 0.0f, maxScrollOffset()) : 0;
            applyCurrentScroll(this.scrollOffsetX, nextOffset);
            // The target is copied from the field after applyCurrentScroll, so it equals the value
            // actually applied. smoothMovementActive then sees no vertical distance left.
            this.scrollTarget = this.scrollOffset;
        }
        return scrollContainer();
    }

    public float scrollOffsetX() {
        return scrollOffsetX;
    }

    /** Immediately sets only the horizontal scroll offset. */
    @Override
    public ScrollContainerComponent scrollOffsetX(float scrollOffset) {
        // This setter has no writingState branch, so it always changes the live horizontal
        // position, clamped the same way as the vertical axis.
        float nextOffset = effectiveOverflowX().programmaticallyScrollable(maxScrollOffsetX() > 0.5f)
            ? clamp(scrollOffset, 0.0f, maxScrollOffsetX()) : 0;
        applyCurrentScroll(nextOffset, this.scrollOffset);
        scrollTargetX = this.scrollOffsetX;
        return scrollContainer();
    }

    /** Immediately sets both horizontal and vertical scroll offsets. */
    public ScrollContainerComponent scrollPosition(float x, float y) {
        // The horizontal offset is applied first, then the vertical one, and each is clamped
        // against its own maximum.
        return scrollOffsetX(x).scrollOffset(y);
    }

    /** Moves to both clamped offsets using this container's default behaviour. */
    @Override
    public ScrollContainerComponent scrollTo(float x, float y) {
        // Uses the behaviour stored by scrollBehavior(GuiScrollBehavior), which is AUTO when it
        // was set to null.
        return scrollTo(x, y, scrollBehavior);
    }

    /** Moves on either or both physical axes using an explicit behaviour. */
    public ScrollContainerComponent scrollTo(float x, float y, GuiScrollBehavior behavior) {
        GuiScrollBehavior resolved = behavior == null ? GuiScrollBehavior.AUTO : behavior;
        // Sampled before the targets change, because smoothMovementActive compares offsets with
        // the targets. If a smooth move is already running, its start offsets and elapsed time are
        // kept, so retargeting continues that movement instead of restarting its timer.
        boolean continuingSmoothMovement = smoothMovementActive();
        scrollTargetX = effectiveOverflowX().programmaticallyScrollable(maxScrollOffsetX() > 0.5f)
            ? clamp(x, 0.0f, maxScrollOffsetX()) : 0;
        scrollTarget = effectiveOverflowY().programmaticallyScrollable(maxScrollOffset() > 0.5f)
            ? clamp(y, 0.0f, maxScrollOffset()) : 0;
        if (resolved.smooth()) {
            if (!continuingSmoothMovement) {
                smoothStartX = scrollOffsetX;
                smoothStartY = scrollOffset;
                smoothElapsedSeconds = 0.0;
            }
        } else applyCurrentScroll(scrollTargetX, scrollTarget);
        return scrollContainer();
    }

    boolean smoothMovementActive() {
        // Both time and distance must remain. With 0.2 s elapsed of 0.3 s but both offsets within
        // 0.01 of their targets, the result is false.
        return smoothElapsedSeconds < smoothScrollDurationSeconds
            && (Math.abs(scrollOffsetX - scrollTargetX) > 0.01f || Math.abs(scrollOffset - scrollTarget) > 0.01f);
    }

    /** Adds the supplied pixel amounts to the target, preserving its current smooth progress. */
    @Override
    public ScrollContainerComponent scrollBy(float x, float y) {
        // Adds to the target, not the current offset. From offset 0, two quick calls of +40 aim at
        // 80 even if the first move has not arrived. scrollTo clamps the sum.
        return scrollTo(scrollTargetX + x, scrollTarget + y, scrollBehavior);
    }

    /** Scrolls to a direct child's axis-specific alignment. */
    @Override
    public ScrollContainerComponent scrollToChild(GuiComponent<?> child, GuiScrollSnapAlign x,
                                                  GuiScrollSnapAlign y) {
        // Only direct children are accepted; any other component, or null, leaves the scroll state
        // unchanged.
        if (child == null || child.parent() != this) return scrollContainer();
        GuiScrollSnapAlign resolvedX = x == null ? GuiScrollSnapAlign.NONE : x;
        GuiScrollSnapAlign resolvedY = y == null ? GuiScrollSnapAlign.NONE : y;
        // An axis whose alignment is NONE keeps its current target, so scrolling to a child
        // vertically leaves the horizontal target where it was.
        float targetX = this.scrollTargetX;
        float targetY = this.scrollTarget;
        // The boolean passed to snapCandidate is true for the horizontal axis and false for the
        // vertical one. The result goes through scrollTo, which clamps it and uses the default
        // behaviour.
        if (resolvedX != GuiScrollSnapAlign.NONE) targetX = snapCandidate(child, resolvedX, true);
        if (resolvedY != GuiScrollSnapAlign.NONE) targetY = snapCandidate(child, resolvedY, false);
        return scrollTo(targetX, targetY);
    }

    @Override
    public float maxScrollOffset() {
        // Never negative: content 300 tall in a viewport 400 tall gives 0, so scroll setters pass
        // false to programmaticallyScrollable.
        return Math.max(0.0f, contentHeight - scrollViewport().height);
    }

    @Override
    public float maxScrollOffsetX() {
        // Same rule across the width: contentWidth 900 in a viewport 600 wide allows 300 pixels of
        // horizontal scroll.
        return Math.max(0.0f, contentWidth - scrollViewport().width);
    }
}
