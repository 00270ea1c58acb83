/*
 * Fluent configuration and scroll-position API layered over the inherited scroll physics state.
 * Setters turn null into a default and clamp or reject bad numbers. They return scrollContainer(),
 * so chained calls keep the concrete container type. Every programmatic scroll is clamped per axis
 * against maxScrollOffset/maxScrollOffsetX. It is then either applied at once through
 * applyCurrentScroll, or stored as a smooth request whose start point and elapsed time live in
 * shared inherited fields. Snap registration keeps snapAlignments and scrollMarkers in step and
 * invalidates layout after each change. The retained targets scrollTargetX/scrollTarget are the
 * base for relative requests.
 */
package com.lannonia.api.gui;

import com.lannonia.api.RenderColor;
import com.lannonia.api.gui.layout.GuiLength;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;

/**
 * Package-private and abstract: it holds API behaviour only, while the fields it writes come from
 * ScrollContainerPhysicsState.
 */
abstract class ScrollContainerApi extends ScrollContainerPhysicsState {
    /**
     * Negative steps are raised to zero, so scrollStep(-5) stores 0; the horizontal setter below
     * uses the same rule.
     */
    public ScrollContainerComponent scrollStep(float scrollStep) { this.scrollStep = Math.max(0f, scrollStep); return scrollContainer(); }
    public ScrollContainerComponent horizontalScrollStep(float scrollStep) { this.horizontalScrollStep = Math.max(0f, scrollStep); return scrollContainer(); }
    public ScrollContainerComponent scrollBehavior(GuiScrollBehavior behavior) { this.scrollBehavior = behavior == null ? GuiScrollBehavior.AUTO : behavior; return scrollContainer(); }
    /** Configures the duration and easing used for smooth scrolling. */
    public ScrollContainerComponent smoothScroll(double durationSeconds, GuiEasing easing) {
        // NaN, infinities, zero and negative durations are all rejected rather than clamped; a
        // positive duration lets smoothMovementActive compare elapsed time against a real span.
        if (!Double.isFinite(durationSeconds) || durationSeconds <= 0d)
            throw new IllegalArgumentException("Smooth-scroll duration must be finite and positive");
        this.smoothScrollDurationSeconds = durationSeconds;
        // A null easing falls back to EASE_OUT instead of clearing the setting.
        this.smoothScrollEasing = easing == null ? GuiEasing.EASE_OUT : easing;
        return scrollContainer();
    }
    public double smoothScrollDurationSeconds() { return smoothScrollDurationSeconds; }
    public GuiEasing smoothScrollEasing() { return smoothScrollEasing; }
    public ScrollContainerComponent pageMovementFactor(float factor) {
        if (!Float.isFinite(factor)) throw new IllegalArgumentException("Page movement factor must be finite");
        // Clamped to the unit range after the finiteness check, so 1.5 becomes 1 and -0.2 becomes
        // 0.
        pageMovementFactor = clamp(factor, 0f, 1f);
        return scrollContainer();
    }
    public ScrollContainerComponent scrollPadding(GuiScrollInsets insets) {
        this.scrollPadding = insets == null ? GuiScrollInsets.ZERO : insets;
        return scrollContainer();
    }
    public ScrollContainerComponent scrollPadding(float all) { return scrollPadding(GuiScrollInsets.uniform(all)); }
    public ScrollContainerComponent scrollbarGutter(GuiScrollbarGutter gutter) {
        this.scrollbarGutter = gutter == null ? GuiScrollbarGutter.AUTO : gutter;
        return scrollContainer();
    }
    public GuiScrollbarGutter scrollbarGutter() { return scrollbarGutter; }
    public ScrollContainerComponent scrollMarkerGroup(GuiScrollMarkerGroup group) {
        // The group is copied on the way in, and the getter below copies it on the way out, so
        // callers never hold the stored instance.
        this.scrollMarkerGroup = group == null ? null : group.copy();
        return scrollContainer();
    }
    public GuiScrollMarkerGroup scrollMarkerGroup() { return scrollMarkerGroup == null ? null : scrollMarkerGroup.copy(); }
    /**
     * Returns a snapshot of each snap child's marker identity; the result from Map.copyOf is
     * unmodifiable and does not follow later snap changes.
     */
    public Map<GuiComponent<?>, Long> scrollMarkerIdentities() {
        LinkedHashMap<GuiComponent<?>, Long> result = new LinkedHashMap<>();
        for (var entry : scrollMarkers.entrySet()) result.put(entry.getKey(), entry.getValue().identity);
        return Map.copyOf(result);
    }
    /**
     * A null mode means VISIBLE. Choosing SCROLL on an axis creates that axis's indicator only if
     * none exists, so a configured indicator is kept.
     */
    public ScrollContainerComponent overflow(GuiOverflowMode x, GuiOverflowMode y) {
        this.overflowX = x == null ? GuiOverflowMode.VISIBLE : x;
        this.overflowY = y == null ? GuiOverflowMode.VISIBLE : y;
        if (overflowY == GuiOverflowMode.SCROLL && scrollIndicator == null) scrollIndicator = new GuiScrollIndicator();
        if (overflowX == GuiOverflowMode.SCROLL && horizontalScrollIndicator == null) {
            // Horizontal indicators are placed on the bottom edge by default.
            horizontalScrollIndicator = new GuiScrollIndicator().edge(GuiScrollIndicator.Edge.BOTTOM);
        }
        // Children are clipped when either axis clips, and the flag is recomputed on every call,
        // so it can also switch clipping off.
        clipChildren(overflowX.clips() || overflowY.clips());
        return scrollContainer();
    }
    /**
     * Single-axis setters go through overflow so indicator creation and clipping are recomputed
     * with the other axis unchanged.
     */
    public ScrollContainerComponent overflowX(GuiOverflowMode mode) { return overflow(mode, overflowY); }
    public ScrollContainerComponent overflowY(GuiOverflowMode mode) { return overflow(overflowX, mode); }
    public GuiOverflowMode overflowX() { return overflowX; }
    public GuiOverflowMode overflowY() { return overflowY; }
    public ScrollContainerComponent overscrollBehavior(GuiOverscrollBehavior x, GuiOverscrollBehavior y) {
        // Null on either axis resets that axis to AUTO.
        this.overscrollX = x == null ? GuiOverscrollBehavior.AUTO : x;
        this.overscrollY = y == null ? GuiOverscrollBehavior.AUTO : y;
        return scrollContainer();
    }
    public ScrollContainerComponent scrollSnapType(GuiScrollSnapType value) {
        this.scrollSnapType = value == null ? GuiScrollSnapType.NONE : value;
        return scrollContainer();
    }
    public ScrollContainerComponent snapChild(GuiComponent<?> child, GuiScrollSnapAlign x, GuiScrollSnapAlign y) {
        // A null child is ignored without error, while a child owned by another parent throws.
        if (child == null) return scrollContainer();
        if (child.parent() != this) throw new IllegalArgumentException("A scroll snap target must be a direct child of this container");
        snapAlignments.put(child, new ScrollContainerState.SnapAlignment(x == null ? GuiScrollSnapAlign.NONE : x,
                y == null ? GuiScrollSnapAlign.NONE : y));
        // computeIfAbsent keeps the existing marker and identity when a child is snapped again, so
        // only the alignment is replaced; new children take the next value from the shared
        // counter.
        scrollMarkers.computeIfAbsent(child, target -> new ScrollContainerState.MarkerRuntime(target, NEXT_MARKER_IDENTITY.getAndIncrement()));
        // Layout is invalidated so snap positions are recomputed against the new target set.
        invalidateModernLayout("scroll snap target changed");
        return scrollContainer();
    }
    public ScrollContainerComponent unsnapChild(GuiComponent<?> child) {
        removeSnapRegistration(child);
        invalidateModernLayout("scroll snap target removed");
        return scrollContainer();
    }
    /**
     * Clears both maps and the active marker together, so no marker outlives its snap alignment.
     */
    public ScrollContainerComponent clearSnapTargets() {
        snapAlignments.clear();
        scrollMarkers.clear();
        activeMarker = null;
        invalidateModernLayout("scroll snap targets cleared");
        return scrollContainer();
    }
    public ScrollContainerComponent scrollStartTarget(GuiComponent<?> child, GuiScrollSnapAlign x, GuiScrollSnapAlign y) {
        // A null child clears the start target; the pending flag is set only when a target exists.
        this.startTarget = child == null ? null : new ScrollContainerState.StartTarget(child,
                x == null ? GuiScrollSnapAlign.NONE : x,
                y == null ? GuiScrollSnapAlign.NONE : y);
        this.startTargetPending = startTarget != null;
        return scrollContainer();
    }
    /**
     * Changing the anchor drops the resolved anchor and sets both previous coordinates to NaN, so
     * nothing from the earlier anchor carries over.
     */
    public ScrollContainerComponent scrollAnchor(GuiComponent<?> child) {
        this.scrollAnchor = child;
        this.resolvedAnchor = null;
        this.previousAnchorX = Float.NaN;
        this.previousAnchorY = Float.NaN;
        return scrollContainer();
    }

    // Return the concrete type so callers can keep chaining after inherited fluent setters.
    @Override public ScrollContainerComponent layout(ContainerLayout childLayout) { super.layout(childLayout); return scrollContainer(); }
    @Override public ScrollContainerComponent gap(float gap) { super.gap(gap); return scrollContainer(); }
    @Override public ScrollContainerComponent position(float x, float y) { super.position(x, y); return scrollContainer(); }
    @Override public ScrollContainerComponent translateX(float translateX) { super.translateX(translateX); return scrollContainer(); }
    @Override public ScrollContainerComponent translateY(float translateY) { super.translateY(translateY); return scrollContainer(); }
    @Override public ScrollContainerComponent translate(float translateX, float translateY) { super.translate(translateX, translateY); return scrollContainer(); }
    @Override public ScrollContainerComponent size(float width, float height) { super.size(width, height); return scrollContainer(); }
    @Override public ScrollContainerComponent autoWidth() { super.autoWidth(); return scrollContainer(); }
    @Override public ScrollContainerComponent autoHeight() { super.autoHeight(); return scrollContainer(); }
    @Override public ScrollContainerComponent autoSize() { super.autoSize(); return scrollContainer(); }
    @Override public ScrollContainerComponent padding(float all) { super.padding(all); return scrollContainer(); }
    @Override public ScrollContainerComponent padding(float vertical, float horizontal) { super.padding(vertical, horizontal); return scrollContainer(); }
    @Override public ScrollContainerComponent padding(float top, float right, float bottom, float left) { super.padding(top, right, bottom, left); return scrollContainer(); }
    @Override public ScrollContainerComponent backgroundColor(RenderColor color) { super.backgroundColor(color); return scrollContainer(); }
    @Override public ScrollContainerComponent width(GuiLength width) { super.width(width); return scrollContainer(); }
    @Override public ScrollContainerComponent height(GuiLength height) { super.height(height); return scrollContainer(); }
    @Override public ScrollContainerComponent size(GuiLength width, GuiLength height) { super.size(width, height); return scrollContainer(); }
    @Override public ScrollContainerComponent shadow(GuiShadow shadow) { super.shadow(shadow); return scrollContainer(); }
    @Override public ScrollContainerComponent glow(GuiGlow glow) { super.glow(glow); return scrollContainer(); }
    @Override public ScrollContainerComponent gradient(GuiGradient gradient) { super.gradient(gradient); return scrollContainer(); }
    @Override public ScrollContainerComponent animatedBorder(GuiAnimatedBorder animatedBorder) { super.animatedBorder(animatedBorder); return scrollContainer(); }
    @Override public ScrollContainerComponent transitionAll(double durationSeconds, GuiEasing easing) { super.transitionAll(durationSeconds, easing); return scrollContainer(); }
    @Override public ScrollContainerComponent transitionAll(double durationSeconds, double delaySeconds, GuiEasing easing) { super.transitionAll(durationSeconds, delaySeconds, easing); return scrollContainer(); }
    @Override public ScrollContainerComponent transition(double durationSeconds, GuiEasing easing, GuiProperty<?>... properties) { super.transition(durationSeconds, easing, properties); return scrollContainer(); }
    @Override public ScrollContainerComponent transition(double durationSeconds, double delaySeconds, GuiEasing easing, GuiProperty<?>... properties) { super.transition(durationSeconds, delaySeconds, easing, properties); return scrollContainer(); }
    @Override public ScrollContainerComponent transition(double durationSeconds, GuiEasing easing, GuiPropertyGroup... groups) { super.transition(durationSeconds, easing, groups); return scrollContainer(); }
    @Override public ScrollContainerComponent transition(double durationSeconds, double delaySeconds, GuiEasing easing, GuiPropertyGroup... groups) { super.transition(durationSeconds, delaySeconds, easing, groups); return scrollContainer(); }
    @Override public ScrollContainerComponent hovered(Consumer<ContainerComponent> consumer) { super.hovered(consumer); return scrollContainer(); }
    @Override public ScrollContainerComponent pressed(Consumer<ContainerComponent> consumer) { super.pressed(consumer); return scrollContainer(); }
    @Override public ScrollContainerComponent focused(Consumer<ContainerComponent> consumer) { super.focused(consumer); return scrollContainer(); }
    @Override public ScrollContainerComponent disabled(Consumer<ContainerComponent> consumer) { super.disabled(consumer); return scrollContainer(); }
    @Override public ScrollContainerComponent animation(String name, GuiKeyframes keyframes) { super.animation(name, keyframes); return scrollContainer(); }
    @Override public ScrollContainerComponent play(String name) { super.play(name); return scrollContainer(); }
    @Override public ScrollContainerComponent pause(String name) { super.pause(name); return scrollContainer(); }
    @Override public ScrollContainerComponent resume(String name) { super.resume(name); return scrollContainer(); }
    @Override public ScrollContainerComponent cancel(String name) { super.cancel(name); return scrollContainer(); }
    @Override public ScrollContainerComponent borderColor(RenderColor color) { super.borderColor(color); return scrollContainer(); }
    @Override public ScrollContainerComponent borderWidth(float borderWidth) { super.borderWidth(borderWidth); return scrollContainer(); }
    @Override public ScrollContainerComponent cornerRadius(float cornerRadius) { super.cornerRadius(cornerRadius); return scrollContainer(); }

    /**
     * Unlike overflow, passing null here removes the indicator; a non-null one is stored as a
     * copy.
     */
    public ScrollContainerComponent scrollIndicator(GuiScrollIndicator scrollIndicator) { this.scrollIndicator = scrollIndicator == null ? null : scrollIndicator.copy(); return scrollContainer(); }
    public ScrollContainerComponent horizontalScrollIndicator(GuiScrollIndicator scrollIndicator) {
        this.horizontalScrollIndicator = scrollIndicator == null ? null : scrollIndicator.copy();
        // Horizontal indicators may only sit on TOP or BOTTOM; any other edge is rewritten to
        // BOTTOM on the stored copy, leaving the caller's object as it was.
        if (horizontalScrollIndicator != null
                && horizontalScrollIndicator.edge() != GuiScrollIndicator.Edge.TOP
                && horizontalScrollIndicator.edge() != GuiScrollIndicator.Edge.BOTTOM) {
            horizontalScrollIndicator.edge(GuiScrollIndicator.Edge.BOTTOM);
        }
        return scrollContainer();
    }
    /**
     * A default indicator is created on demand so the flag has somewhere to live, even when
     * overflow is not SCROLL.
     */
    public ScrollContainerComponent showScrollIndicator(boolean enabled) { if (scrollIndicator == null) scrollIndicator = new GuiScrollIndicator(); scrollIndicator.enabled(enabled); return scrollContainer(); }
    public ScrollContainerComponent showHorizontalScrollIndicator(boolean enabled) {
        if (horizontalScrollIndicator == null) {
            horizontalScrollIndicator = new GuiScrollIndicator().edge(GuiScrollIndicator.Edge.BOTTOM);
        }
        horizontalScrollIndicator.enabled(enabled);
        return scrollContainer();
    }

    /** Current vertical scroll offset as resolved by the animated properties. */
    @Override public float scrollOffset() { return animatedProperties().scrollOffset; }
    /** Current horizontal scroll offset; writes are clamped to the overflow range. */
    public float scrollOffsetX() { return scrollOffsetX; }
    /**
     * Current target position of the latest scroll request. New relative
     * requests start from this value.
     */
    float retainedScrollTargetX() { return scrollTargetX; }
    /**
     * Vertical counterpart of retainedScrollTargetX.
     */
    float retainedScrollTargetY() { return scrollTarget; }
    /**
     * Sets the vertical scroll position immediately, clamped to the scrollable
     * range, or records it as a state style value while a state is being written.
     */
    @Override
    public ScrollContainerComponent scrollOffset(float scrollOffset) {
        // While a state style is being written, the value is only recorded as that state's
        // SCROLL_OFFSET property, and the live offset and target stay unchanged.
        if (writingState()) activeStateStyle().properties.set(GuiProperty.SCROLL_OFFSET, scrollOffset);
        else {
            // If the axis is not programmatically scrollable the offset is forced to 0. Otherwise,
            // with content 500 tall in a 200-tall viewport the maximum is 300, so 450 becomes 300
            // and -20 becomes 0.
            float nextOffset = effectiveOverflowY().programmaticallyScrollable(maxScrollOffset() > 0.5f)
                    ? clamp(scrollOffset, 0f, maxScrollOffset()) : 0f;
            applyCurrentScroll(scrollOffsetX, nextOffset);
            // The target is read back from the field applyCurrentScroll just wrote, so later
            // scrollBy calls start from the jumped-to position.
            scrollTarget = this.scrollOffset;
            // A running smooth request restarts its start point and clock from the new position
            // instead of interpolating from where it started.
            if (smoothRequestActive) {
                smoothStartX = scrollOffsetX;
                smoothStartY = this.scrollOffset;
                smoothElapsedSeconds = 0d;
            }
        }
        return scrollContainer();
    }
    /**
     * Horizontal counterpart of the vertical setter, with no state-style branch: the value is
     * always applied directly.
     */
    @Override public ScrollContainerComponent scrollOffsetX(float scrollOffset) {
        float nextOffset = effectiveOverflowX().programmaticallyScrollable(maxScrollOffsetX() > 0.5f)
                ? clamp(scrollOffset, 0f, maxScrollOffsetX()) : 0f;
        applyCurrentScroll(nextOffset, this.scrollOffset);
        scrollTargetX = scrollOffsetX;
        if (smoothRequestActive) {
            smoothStartX = scrollOffsetX;
            smoothStartY = this.scrollOffset;
            smoothElapsedSeconds = 0d;
        }
        return scrollContainer();
    }
    /** Absolute scroll position for both axes. */
    public ScrollContainerComponent scrollPosition(float x, float y) { return scrollOffsetX(x).scrollOffset(y); }

    /** Scrolls to an absolute position, clamping each axis to its scrollable range. */
    @Override public ScrollContainerComponent scrollTo(float x, float y) { return scrollTo(x, y, scrollBehavior); }
    @Override public ScrollContainerComponent scrollTo(float x, float y, GuiScrollBehavior behavior) {
        GuiScrollBehavior resolved = behavior == null ? GuiScrollBehavior.AUTO : behavior;
        // Captured before the targets are overwritten, because smoothMovementActive compares the
        // offsets against the current targets.
        boolean continuingSmoothMovement = smoothMovementActive();
        // Each axis is clamped on its own, and an axis that is not programmatically scrollable
        // gets target 0.
        scrollTargetX = effectiveOverflowX().programmaticallyScrollable(maxScrollOffsetX() > 0.5f)
                ? clamp(x, 0f, maxScrollOffsetX()) : 0f;
        scrollTarget = effectiveOverflowY().programmaticallyScrollable(maxScrollOffset() > 0.5f)
                ? clamp(y, 0f, maxScrollOffset()) : 0f;
        // When a smooth movement is still under way, its start point and elapsed time are kept, so
        // changing the target mid-flight continues the motion instead of restarting it.
        if (resolved.smooth()) {
            if (!continuingSmoothMovement) {
                smoothStartX = scrollOffsetX;
                smoothStartY = scrollOffset;
                smoothElapsedSeconds = 0d;
            }
            smoothRequestActive = true;
        } else {
            // An instant scroll cancels any smooth request and applies both targets at once.
            smoothRequestActive = false;
            applyCurrentScroll(scrollTargetX, scrollTarget);
        }
        return scrollContainer();
    }

    /** True while a smooth scroll request is still running and has not reached its target. */
    boolean smoothMovementActive() {
        // Counts as finished once time runs out or both axes are within 0.01 of their targets; an
        // offset of 99.995 toward 100 is treated as arrived.
        return smoothRequestActive && smoothElapsedSeconds < smoothScrollDurationSeconds
                && (Math.abs(scrollOffsetX - scrollTargetX) > 0.01f || Math.abs(scrollOffset - scrollTarget) > 0.01f);
    }

    /** Scrolls relative to the current scroll target rather than the rendered position. */
    @Override public ScrollContainerComponent scrollBy(float x, float y) {
        // Builds on the retained targets: during a smooth scroll from 0 toward 300, scrollBy(0,
        // 50) aims at 350 (then clamped), not at the rendered offset plus 50.
        return scrollTo(scrollTargetX + x, scrollTarget + y, scrollBehavior);
    }

    /** Scrolls so that a direct child is aligned on the requested axes. */
    @Override public ScrollContainerComponent scrollToChild(GuiComponent<?> child, GuiScrollSnapAlign x, GuiScrollSnapAlign y) {
        // Null or non-child components are ignored silently, unlike snapChild, which throws.
        if (child == null || child.parent() != this) return scrollContainer();
        GuiScrollSnapAlign resolvedX = x == null ? GuiScrollSnapAlign.NONE : x;
        GuiScrollSnapAlign resolvedY = y == null ? GuiScrollSnapAlign.NONE : y;
        // Axes left at NONE keep their current target, so only the requested axes move.
        float targetX = scrollTargetX;
        float targetY = scrollTarget;
        if (resolvedX != GuiScrollSnapAlign.NONE) targetX = snapCandidate(child, resolvedX, true);
        if (resolvedY != GuiScrollSnapAlign.NONE) targetY = snapCandidate(child, resolvedY, false);
        // Uses the container's configured scrollBehavior through the two-argument scrollTo.
        return scrollTo(targetX, targetY);
    }

    @Override public float maxScrollOffset() {
        // Content height minus viewport height, floored at zero: 500 in 200 gives 300, and 150 in
        // 200 gives 0.
        return Math.max(0f, contentHeight - scrollViewport().height);
    }
    @Override public float maxScrollOffsetX() {
        // Same rule on the horizontal axis, using content and viewport widths.
        return Math.max(0f, contentWidth - scrollViewport().width);
    }

}
