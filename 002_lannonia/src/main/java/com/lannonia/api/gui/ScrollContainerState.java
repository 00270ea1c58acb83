/*
 * Holds the scrolling state behind a scroll container and turns it into layout, clipping, input
 * and animation behaviour. Layout calls updateContentMetrics, which measures the children,
 * reserves room for snap targets, and clamps the current and target offsets to the scrollable
 * range. Mouse-wheel and key handlers only move the targets through scrollBy or scrollTo, then
 * optionally snap. tick eases the current offset toward the target. Rendering and hit testing
 * share one viewport, inset by any reserved scrollbar gutters, and clip children to it per axis.
 */
package com.lannonia.api.gui;

import com.lannonia.api.gui.internal.GuiLayerBoundary;
import com.lannonia.api.gui.paint.GuiBorder;
import com.lannonia.api.gui.paint.GuiCornerRadii;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

abstract class ScrollContainerState extends ContainerComponent {
    static final float MIN_THUMB_LENGTH = 18f;
    /**
     * Atomic counter starting at 1, kept static so identities are unique across all containers,
     * not just within one.
     */
    static final AtomicLong NEXT_MARKER_IDENTITY = new AtomicLong(1);
    static final GuiSvgSource MARKER_PREVIOUS_HORIZONTAL = GuiIcons.chevronLeft();
    static final GuiSvgSource MARKER_NEXT_HORIZONTAL = GuiIcons.chevronRight();
    static final GuiSvgSource MARKER_PREVIOUS_VERTICAL = GuiIcons.chevronUp();
    static final GuiSvgSource MARKER_NEXT_VERTICAL = GuiIcons.chevronDown();

    /**
     * Each axis keeps a current offset (scrollOffset, scrollOffsetX) and a target (scrollTarget,
     * scrollTargetX). Input moves the targets, and tick moves the current values toward them.
     */
    float scrollOffset;
    float scrollOffsetX;
    float scrollTarget;
    float scrollTargetX;
    float scrollStep = 24f;
    float horizontalScrollStep = 24f;
    float pageMovementFactor = 0.875f;
    float contentWidth;
    float contentHeight;
    GuiScrollBehavior scrollBehavior = GuiScrollBehavior.AUTO;
    double smoothScrollDurationSeconds = 0.28;
    GuiEasing smoothScrollEasing = GuiEasing.EASE_OUT;
    /**
     * Offsets at the start of the current smooth movement. tick interpolates from these toward the
     * targets as smoothElapsedSeconds grows.
     */
    float smoothStartX;
    float smoothStartY;
    double smoothElapsedSeconds;
    GuiScrollInsets scrollPadding = GuiScrollInsets.ZERO;
    GuiScrollbarGutter scrollbarGutter = GuiScrollbarGutter.AUTO;
    GuiScrollIndicator scrollIndicator;
    GuiScrollIndicator horizontalScrollIndicator;
    GuiOverflowMode overflowX = GuiOverflowMode.HIDDEN;
    GuiOverflowMode overflowY = GuiOverflowMode.AUTO;
    GuiOverscrollBehavior overscrollX = GuiOverscrollBehavior.AUTO;
    GuiOverscrollBehavior overscrollY = GuiOverscrollBehavior.AUTO;
    GuiScrollSnapType scrollSnapType = GuiScrollSnapType.NONE;
    final Map<GuiComponent<?>, SnapAlignment> snapAlignments = new LinkedHashMap<>();
    StartTarget startTarget;
    boolean startTargetPending;
    GuiComponent<?> scrollAnchor;
    GuiComponent<?> resolvedAnchor;
    /**
     * Start as NaN, a value no real position compares equal to.
     */
    float previousAnchorX = Float.NaN;
    float previousAnchorY = Float.NaN;
    DragAxis draggingAxis;
    float dragPointerOffset;
    final GuiStyle scrollTrackStyle = new GuiStyle();
    final GuiStyle scrollThumbStyle = new GuiStyle();
    final GuiStyle scrollCornerStyle = new GuiStyle();
    final GuiStyle scrollMarkerGroupStyle = new GuiStyle();
    final GuiStyle scrollMarkerStyle = new GuiStyle();
    final GuiStyle scrollMarkerButtonStyle = new GuiStyle();
    final GuiBox layoutViewportScratch = new GuiBox();
    final GuiBox scrollViewportScratch = new GuiBox();
    GuiScrollMarkerGroup scrollMarkerGroup;
    final Map<GuiComponent<?>, MarkerRuntime> scrollMarkers = new LinkedHashMap<>();
    MarkerRuntime activeMarker;
    GuiBox previousMarkerButton = new GuiBox();
    GuiBox nextMarkerButton = new GuiBox();

    /**
     * The cast succeeds only when the concrete instance is a ScrollContainerComponent.
     */
    final ScrollContainerComponent scrollContainer() {
        return (ScrollContainerComponent) this;
    }

    public abstract float scrollOffset();
    public abstract ScrollContainerComponent scrollOffset(float value);
    public abstract ScrollContainerComponent scrollOffsetX(float value);
    public abstract float maxScrollOffset();
    public abstract float maxScrollOffsetX();
    public abstract ScrollContainerComponent scrollTo(float x, float y);
    public abstract ScrollContainerComponent scrollBy(float deltaX, float deltaY);
    public abstract ScrollContainerComponent scrollToChild(
            GuiComponent<?> child,
            GuiScrollSnapAlign horizontalAlignment,
            GuiScrollSnapAlign verticalAlignment
    );
    public abstract ScrollContainerComponent snapToNearest();
    abstract boolean snapToDirectionalTarget(float deltaX, float deltaY);
    abstract float snapCandidate(GuiComponent<?> child, GuiScrollSnapAlign alignment, boolean horizontalAxis);
    abstract void applyScrollAnchor();
    abstract void applyCurrentScroll(float horizontalOffset, float verticalOffset);
    abstract boolean smoothMovementActive();
    abstract void dragVerticalThumb(float mouseY, GuiScrollIndicatorMetrics metrics);
    abstract void dragHorizontalThumb(float mouseX, GuiScrollIndicatorMetrics metrics);

    /**
     * If minimum exceeds maximum, minimum wins: clamp(5, 0, -1) gives max(0, -1) = 0, so an empty
     * scroll range clamps to zero.
     */
    static float clamp(float value, float minimum, float maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }

    @Override
    protected GuiBox childLayoutViewport() {
        // Layout and scrolling use separate scratch boxes, so one result does not overwrite the
        // other. Each call overwrites its own box, so callers should not hold the result across
        // calls.
        return gutterViewport(layoutContentBounds(), layoutViewportScratch);
    }

    GuiBox scrollViewport() {
        return gutterViewport(contentBounds(), scrollViewportScratch);
    }

    /**
     * Insets the source box by each reserved scrollbar's thickness plus twice its margin. Example:
     * thickness 6 and margin 2 give 10. On the right edge, a 200-wide box becomes 190. With
     * STABLE_BOTH_EDGES the opposite side is inset too, giving 180 starting at x+10. Width and
     * height never go below 0.
     */
    GuiBox gutterViewport(GuiBox source, GuiBox target) {
        float left = 0f;
        float right = 0f;
        float top = 0f;
        float bottom = 0f;
        if (reserveVerticalGutter()) {
            float size = scrollIndicator.thickness() + scrollIndicator.margin() * 2f;
            if (scrollIndicator.edge() == GuiScrollIndicator.Edge.LEFT) {
                left += size;
            } else {
                right += size;
            }
            if (scrollbarGutter == GuiScrollbarGutter.STABLE_BOTH_EDGES) {
                if (scrollIndicator.edge() == GuiScrollIndicator.Edge.LEFT) {
                    right += size;
                } else {
                    left += size;
                }
            }
        }
        if (reserveHorizontalGutter()) {
            float size = horizontalScrollIndicator.thickness()
                    + horizontalScrollIndicator.margin() * 2f;
            if (horizontalScrollIndicator.edge() == GuiScrollIndicator.Edge.TOP) {
                top += size;
            } else {
                bottom += size;
            }
            if (scrollbarGutter == GuiScrollbarGutter.STABLE_BOTH_EDGES) {
                if (horizontalScrollIndicator.edge() == GuiScrollIndicator.Edge.TOP) {
                    bottom += size;
                } else {
                    top += size;
                }
            }
        }
        target.set(
                source.x + left,
                source.y + top,
                Math.max(0f, source.width - left - right),
                Math.max(0f, source.height - top - bottom)
        );
        return target;
    }

    boolean reserveVerticalGutter() {
        if (scrollIndicator == null || !scrollIndicator.enabled()) {
            return false;
        }
        GuiOverflowMode mode = effectiveOverflowY();
        // Read as permanentlyShowsScrollbar OR (gutter not AUTO AND scrollable), because && binds
        // tighter than ||. A non-AUTO gutter therefore reserves space even when the content fits.
        return mode.permanentlyShowsScrollbar()
                || scrollbarGutter != GuiScrollbarGutter.AUTO
                && mode.programmaticallyScrollable(true);
    }

    boolean reserveHorizontalGutter() {
        if (horizontalScrollIndicator == null || !horizontalScrollIndicator.enabled()) {
            return false;
        }
        GuiOverflowMode mode = effectiveOverflowX();
        return mode.permanentlyShowsScrollbar()
                || scrollbarGutter != GuiScrollbarGutter.AUTO
                && mode.programmaticallyScrollable(true);
    }

    GuiOverflowMode effectiveOverflowX() {
        return effectiveOverflow(overflowX, overflowY);
    }

    GuiOverflowMode effectiveOverflowY() {
        return effectiveOverflow(overflowY, overflowX);
    }

    /**
     * When the other axis is VISIBLE or CLIP, the axis keeps its own mode. Otherwise VISIBLE is
     * promoted to AUTO and CLIP to HIDDEN. With the defaults, or with overflowX VISIBLE and
     * overflowY AUTO, horizontal resolves to AUTO.
     */
    static GuiOverflowMode effectiveOverflow(
            GuiOverflowMode axis,
            GuiOverflowMode other
    ) {
        boolean otherScrollable = other != GuiOverflowMode.VISIBLE
                && other != GuiOverflowMode.CLIP;
        if (!otherScrollable) {
            return axis;
        }
        return switch (axis) {
            case VISIBLE -> GuiOverflowMode.AUTO;
            case CLIP -> GuiOverflowMode.HIDDEN;
            default -> axis;
        };
    }

    @Override
    protected boolean clipsChildren() {
        // Clips only when the base component clips and at least one effective axis clips.
        return super.clipsChildren()
                && (effectiveOverflowX().clips() || effectiveOverflowY().clips());
    }

    @Override
    protected void renderClippedChildren(GuiRenderContext context) {
        boolean clipX = effectiveOverflowX().clips();
        boolean clipY = effectiveOverflowY().clips();
        GuiBox viewport = scrollViewport();
        GuiCornerRadii radii = childClipRadii(viewport);
        // Rounded clipping applies only when both axes clip and some corner radius is non-zero. It
        // uses an offscreen layer when effects are available. Otherwise children are drawn once
        // per scissor band approximating the rounded shape.
        if (clipX && clipY && !radii.equals(GuiCornerRadii.ZERO)) {
            if (GuiEffectBackend.effectsAvailable()) {
                long layer = context.beginLayer(
                        GuiLayerBoundary.Kind.ROUNDED_OVERFLOW,
                        viewport,
                        radii,
                        1f
                );
                renderChildren(context);
                context.endLayer(
                        layer,
                        GuiLayerBoundary.Kind.ROUNDED_OVERFLOW,
                        viewport,
                        radii,
                        1f
                );
                return;
            }
            for (GuiBox band : GuiRoundedClipGeometry.bands(
                    viewport,
                    radii,
                    context.screenScale()
            )) {
                context.pushScissor(band);
                renderChildren(context);
                context.popScissor();
            }
            return;
        }
        // Plain case: one scissor limited to the clipping axes.
        context.pushAxisScissor(viewport, clipX, clipY);
        renderChildren(context);
        context.popScissor();
    }

    @Override
    protected boolean shouldRouteToChildren(float mouseX, float mouseY) {
        return containsChildClipPoint(mouseX, mouseY);
    }

    @Override
    protected boolean containsChildClipPoint(float mouseX, float mouseY) {
        if (!super.clipsChildren()) {
            return true;
        }
        GuiBox viewport = scrollViewport();
        boolean clipX = effectiveOverflowX().clips();
        boolean clipY = effectiveOverflowY().clips();
        // A rectangular bounds check runs only on axes that clip. The rounded-corner test runs
        // only when both axes clip, matching the rounded rendering path.
        if (clipX && (mouseX < viewport.x || mouseX > viewport.right())
                || clipY && (mouseY < viewport.y || mouseY > viewport.bottom())) {
            return false;
        }
        return !clipX || !clipY
                || GuiRoundedClipGeometry.contains(
                        viewport,
                        childClipRadii(viewport),
                        mouseX,
                        mouseY
                );
    }

    GuiCornerRadii childClipRadii(GuiBox viewport) {
        // The radii are inset from the border box to the viewport.
        GuiBorder border = GuiRenderPaintContext.border(resolvedStyle());
        return GuiRoundedClipGeometry.innerRadii(
                borderBounds(),
                viewport,
                border
        );
    }

    @Override
    protected float childOffsetX() {
        return -scrollOffsetX;
    }

    @Override
    protected float childOffsetY() {
        return -animatedProperties().scrollOffset;
    }

    @Override
    protected boolean framePreparationRequired() {
        // Comparing bit patterns treats any change in the float value as a difference, so frame
        // preparation runs until the animated offset equals the raw one.
        return Float.floatToIntBits(animatedProperties().scrollOffset)
                != Float.floatToIntBits(scrollOffset);
    }

    @Override
    protected void resolveBaseProperties(GuiPropertyValues properties) {
        super.resolveBaseProperties(properties);
        properties.scrollOffset = scrollOffset;
    }

    @Override
    protected void layoutChildren(GuiRenderContext context) {
        // Both layout paths finish by recomputing content size and clamping offsets, so the scroll
        // range always reflects the latest child boxes.
        super.layoutChildren(context);
        updateContentMetrics();
    }

    @Override
    protected void onModernLayoutComplete() {
        updateContentMetrics();
    }

    /**
     * Content size starts at the viewport size and grows to cover each visible child's outer box.
     * The box is converted to unscrolled coordinates by adding the offset and subtracting the
     * viewport origin. Example: bottom 150, viewport y 10, offset 40 gives a height of at least
     * 180.
     */
    void updateContentMetrics() {
        GuiBox viewport = childLayoutViewport();
        contentWidth = viewport.width;
        contentHeight = viewport.height;
        for (GuiComponent<?> child : childView()) {
            if (!child.visible()) {
                continue;
            }
            float horizontalExtent = child.layoutOuterBounds().right()
                    + scrollOffsetX - viewport.x;
            float extent = child.layoutOuterBounds().bottom() + scrollOffset()
                    - viewport.y;
            contentWidth = Math.max(contentWidth, horizontalExtent);
            contentHeight = Math.max(contentHeight, extent);
        }
        // Snap alignments, and a start target not already among them, may enlarge the content so
        // their snap offsets lie within range.
        for (Map.Entry<GuiComponent<?>, SnapAlignment> entry : snapAlignments.entrySet()) {
            reserveSnapExtent(
                    entry.getKey(),
                    entry.getValue().x(),
                    entry.getValue().y()
            );
        }
        if (startTarget != null && !snapAlignments.containsKey(startTarget.child())) {
            reserveSnapExtent(startTarget.child(), startTarget.x(), startTarget.y());
        }
        applyScrollAnchor();
        // The axis counts as overflowing only if content exceeds the viewport by more than 0.5. If
        // the effective mode does not allow programmatic scrolling, both offset and target reset
        // to 0. Otherwise both are clamped to the current maximum.
        if (!effectiveOverflowX().programmaticallyScrollable(
                contentWidth > scrollViewport().width + 0.5f
        )) {
            scrollOffsetX = 0f;
            scrollTargetX = 0f;
        } else {
            scrollOffsetX = clamp(scrollOffsetX, 0f, maxScrollOffsetX());
            scrollTargetX = clamp(scrollTargetX, 0f, maxScrollOffsetX());
        }
        if (!effectiveOverflowY().programmaticallyScrollable(
                contentHeight > scrollViewport().height + 0.5f
        )) {
            scrollOffset = 0f;
            scrollTarget = 0f;
        } else {
            scrollOffset = clamp(scrollOffset, 0f, maxScrollOffset());
            scrollTarget = clamp(scrollTarget, 0f, maxScrollOffset());
        }
        // The flag is cleared before scrolling, so the start target is applied once, after the
        // first metrics pass that sees it.
        if (startTargetPending && startTarget != null) {
            startTargetPending = false;
            scrollToChild(startTarget.child(), startTarget.x(), startTarget.y());
        }
    }

    void reserveSnapExtent(
            GuiComponent<?> child,
            GuiScrollSnapAlign horizontalAlignment,
            GuiScrollSnapAlign verticalAlignment
    ) {
        // Only visible direct children can reserve extent.
        if (child == null || child.parent() != this || !child.visible()) {
            return;
        }
        if (horizontalAlignment != GuiScrollSnapAlign.NONE) {
            float requiredOffset = snapCandidate(child, horizontalAlignment, true);
            // Guarantees the content is at least the viewport plus the required offset, for
            // example a 100-high viewport and a 250 offset give 350. Negative offsets add nothing.
            contentWidth = Math.max(
                    contentWidth,
                    scrollViewport().width + Math.max(0f, requiredOffset)
            );
        }
        if (verticalAlignment != GuiScrollSnapAlign.NONE) {
            float requiredOffset = snapCandidate(child, verticalAlignment, false);
            contentHeight = Math.max(
                    contentHeight,
                    scrollViewport().height + Math.max(0f, requiredOffset)
            );
        }
    }

    @Override
    protected boolean handlesMouseScroll(float mouseX, float mouseY) {
        // Wheel events are taken only when some axis has more than 0.5 of scroll range and the
        // pointer is inside the content area.
        return (maxScrollOffsetX() > 0.5f || maxScrollOffset() > 0.5f)
                && containsContentPoint(mouseX, mouseY);
    }

    @Override
    protected boolean onMouseScrolled(
            GuiRenderContext context,
            float mouseX,
            float mouseY,
            double horizontalAmount,
            double verticalAmount
    ) {
        float previousX = scrollTargetX;
        float previousY = scrollTarget;
        float deltaX = 0f;
        float deltaY = 0f;
        if (effectiveOverflowX().userScrollable(maxScrollOffsetX() > 0.5f)
                && horizontalAmount != 0.0) {
            // A positive wheel amount scrolls toward the start: an amount of 1 with a step of 24
            // gives a delta of -24.
            deltaX = -(float) horizontalAmount * horizontalScrollStep;
        }
        if (effectiveOverflowY().userScrollable(maxScrollOffset() > 0.5f)
                && verticalAmount != 0.0) {
            deltaY = -(float) verticalAmount * scrollStep;
        }
        scrollBy(deltaX, deltaY);
        boolean changedX = Math.abs(previousX - scrollTargetX) > 0.001f;
        boolean changedY = Math.abs(previousY - scrollTarget) > 0.001f;
        // Mandatory snapping first tries a target in the scroll direction and falls back to the
        // nearest one. Non-mandatory scrolling drops the active marker.
        if (scrollSnapType.strictness() == GuiScrollSnapType.Strictness.MANDATORY) {
            if (!snapToDirectionalTarget(deltaX, deltaY)) {
                snapToNearest();
            }
        } else {
            activeMarker = null;
        }
        // The event is consumed if either target moved by more than 0.001, or if the wheel moved
        // an axis whose overscroll is not AUTO. That lets such an axis swallow wheel input even at
        // its edge.
        return changedX || changedY || horizontalAmount != 0.0
                && overscrollX != GuiOverscrollBehavior.AUTO
                || verticalAmount != 0.0 && overscrollY != GuiOverscrollBehavior.AUTO;
    }

    @Override
    protected boolean isFocusable() {
        return true;
    }

    @Override
    protected boolean onKeyPressed(
            GuiRenderContext context,
            int keyCode,
            int scanCode,
            int modifiers
    ) {
        float previousTargetX = scrollTargetX;
        float previousTargetY = scrollTarget;
        // Bit 1 of the modifiers selects the horizontal axis for the page and edge keys.
        boolean shift = (modifiers & 1) != 0;
        GuiBox viewport = scrollViewport();
        // A page is the viewport size times pageMovementFactor: 160 × 0.875 = 140.
        float pageX = viewport.width * pageMovementFactor;
        float pageY = viewport.height * pageMovementFactor;
        // Each case reports handled when its axis has scroll range, even if the target was already
        // at the limit.
        boolean handled = switch (keyCode) {
            case 263 -> {
                scrollBy(-horizontalScrollStep, 0f);
                yield maxScrollOffsetX() > 0.5f;
            }
            case 262 -> {
                scrollBy(horizontalScrollStep, 0f);
                yield maxScrollOffsetX() > 0.5f;
            }
            case 264 -> {
                scrollBy(0f, scrollStep);
                yield maxScrollOffset() > 0.5f;
            }
            case 265 -> {
                scrollBy(0f, -scrollStep);
                yield maxScrollOffset() > 0.5f;
            }
            case 266 -> {
                scrollBy(shift ? -pageX : 0f, shift ? 0f : -pageY);
                yield shift ? maxScrollOffsetX() > 0.5f : maxScrollOffset() > 0.5f;
            }
            case 267 -> {
                scrollBy(shift ? pageX : 0f, shift ? 0f : pageY);
                yield shift ? maxScrollOffsetX() > 0.5f : maxScrollOffset() > 0.5f;
            }
            case 268 -> {
                // Edge keys keep the other axis's target unchanged, so only one axis jumps.
                scrollTo(shift ? 0f : scrollTargetX, shift ? scrollTarget : 0f);
                yield shift ? maxScrollOffsetX() > 0.5f : maxScrollOffset() > 0.5f;
            }
            case 269 -> {
                scrollTo(
                        shift ? maxScrollOffsetX() : scrollTargetX,
                        shift ? scrollTarget : maxScrollOffset()
                );
                yield shift ? maxScrollOffsetX() > 0.5f : maxScrollOffset() > 0.5f;
            }
            default -> false;
        };
        // The change in targets caused by the key serves as the direction for snapping.
        if (handled && scrollSnapType.strictness() == GuiScrollSnapType.Strictness.MANDATORY) {
            float deltaX = scrollTargetX - previousTargetX;
            float deltaY = scrollTarget - previousTargetY;
            if (!snapToDirectionalTarget(deltaX, deltaY)) {
                snapToNearest();
            }
        }
        return handled;
    }

    @Override
    protected void tick() {
        // Parsed as dragging OR (not smooth AND no active movement). Dragging always suspends
        // easing.
        if (draggingAxis != null || !scrollBehavior.smooth() && !smoothMovementActive()) {
            return;
        }
        // Each tick adds 0.05 s, capped at the duration. With 0.28 s, five ticks reach 0.25 and
        // the sixth caps at 0.28, so progress reaches exactly 1 and the offset lands on the
        // target.
        smoothElapsedSeconds = Math.min(
                smoothScrollDurationSeconds,
                smoothElapsedSeconds + 0.05
        );
        float progress = (float) (smoothElapsedSeconds / smoothScrollDurationSeconds);
        float eased = smoothScrollEasing.apply(clamp(progress, 0f, 1f));
        float nextX = smoothStartX + (scrollTargetX - smoothStartX) * eased;
        float nextY = smoothStartY + (scrollTarget - smoothStartY) * eased;
        applyCurrentScroll(nextX, nextY);
    }

    enum DragAxis {
        X,
        Y
    }

    record SnapAlignment(
            GuiScrollSnapAlign x,
            GuiScrollSnapAlign y
    ) {
    }

    record StartTarget(
            GuiComponent<?> child,
            GuiScrollSnapAlign x,
            GuiScrollSnapAlign y
    ) {
    }

    record SnapTarget(
            GuiComponent<?> child,
            float x,
            float y
    ) {
    }

    /**
     * Per-target marker data: the component it scrolls to, an identity from NEXT_MARKER_IDENTITY,
     * and a box owned by this entry.
     */
    static final class MarkerRuntime {
        final GuiComponent<?> target;
        final long identity;
        final GuiBox box = new GuiBox();

        MarkerRuntime(GuiComponent<?> target, long identity) {
            this.target = target;
            this.identity = identity;
        }
    }
}
