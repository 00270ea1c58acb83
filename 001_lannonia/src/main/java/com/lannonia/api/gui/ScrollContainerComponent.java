/*
 * Implements a clipping container that shifts its children by horizontal and vertical scroll
 * offsets. The offsets are driven by the wheel, the keyboard, scrollbar thumb drags, scroll-marker
 * clicks and programmatic calls. Each input path sets a target offset, then either applies it at
 * once or leaves tick to ease the current offset toward it over the smooth-scroll duration. After
 * every layout pass, updateContentMetrics measures the children, reserves room for snap positions,
 * shifts the offsets to follow the scroll anchor, clamps them to the new maximums and consumes any
 * pending start target. Per-child snap alignments drive snapping, directional mandatory snapping
 * and the marker dots, which are keyed by the same children.
 */
package com.lannonia.api.gui;

import com.lannonia.api.RenderColor;
import com.lannonia.api.gui.layout.GuiLength;
import com.lannonia.api.gui.paint.GuiBorder;
import com.lannonia.api.gui.paint.GuiCornerRadii;
import com.lannonia.api.gui.style.GuiComputedStyle;
import com.lannonia.api.gui.style.GuiPseudoElement;
import com.lannonia.api.gui.style.GuiStyleProperties;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

/**
 * A clipped, wheel-scrollable container with scroll snapping.
 */
public final class ScrollContainerComponent extends ContainerComponent {
    /**
     * Lower bound on thumb length along its track, so very long content still gives a grabbable
     * thumb; the thumb is still capped at the track length itself.
     */
    private static final float MIN_THUMB_LENGTH = 18.0F;
    /**
     * Shared by every instance, so each newly registered snap child gets an identity that differs
     * from every other, even across containers.
     */
    private static final AtomicLong NEXT_MARKER_IDENTITY = new AtomicLong(1L);
    /**
     * Chevron icons for the marker previous/next buttons; the left/right pair is used when the
     * marker group sits at TOP or BOTTOM, and the up/down pair otherwise.
     */
    private static final GuiSvgSource MARKER_PREVIOUS_HORIZONTAL = GuiIcons.chevronLeft();
    private static final GuiSvgSource MARKER_NEXT_HORIZONTAL = GuiIcons.chevronRight();
    private static final GuiSvgSource MARKER_PREVIOUS_VERTICAL = GuiIcons.chevronUp();
    private static final GuiSvgSource MARKER_NEXT_VERTICAL = GuiIcons.chevronDown();
    /**
     * Base vertical offset; the public getter reads the animated property instead, which
     * resolveBaseProperties seeds from this field.
     */
    private float scrollOffset;
    private float scrollOffsetX;
    /**
     * Target offsets mark where input wants to end up; the current offsets jump to them for
     * non-smooth behavior, or tick eases toward them.
     */
    private float scrollTarget;
    private float scrollTargetX;
    private float scrollStep = 24.0F;
    private float horizontalScrollStep = 24.0F;
    /**
     * Fraction of the viewport length moved by page up/down, so with 0.875 a 200px-tall viewport
     * pages by 175px.
     */
    private float pageMovementFactor = 0.875F;
    /**
     * Measured content extent, never smaller than the layout viewport; recomputed after layout and
     * used as the basis of both maximum offsets.
     */
    private float contentWidth;
    private float contentHeight;
    private GuiScrollBehavior scrollBehavior = GuiScrollBehavior.AUTO;
    private double smoothScrollDurationSeconds = 0.28D;
    private GuiEasing smoothScrollEasing = GuiEasing.EASE_OUT;
    /**
     * Offsets at the start of the current smooth movement, and the time elapsed since then; tick
     * interpolates from these to the targets.
     */
    private float smoothStartX;
    private float smoothStartY;
    private double smoothElapsedSeconds;
    private GuiScrollInsets scrollPadding = GuiScrollInsets.ZERO;
    private GuiScrollbarGutter scrollbarGutter = GuiScrollbarGutter.AUTO;
    /**
     * Both indicators stay null until configured, or until a SCROLL overflow mode or a show method
     * creates a default one.
     */
    private GuiScrollIndicator scrollIndicator;
    private GuiScrollIndicator horizontalScrollIndicator;
    private GuiOverflowMode overflowX = GuiOverflowMode.HIDDEN;
    private GuiOverflowMode overflowY = GuiOverflowMode.AUTO;
    private GuiOverscrollBehavior overscrollX = GuiOverscrollBehavior.AUTO;
    private GuiOverscrollBehavior overscrollY = GuiOverscrollBehavior.AUTO;
    private GuiScrollSnapType scrollSnapType = GuiScrollSnapType.NONE;
    /**
     * Insertion-ordered snap registrations; this order fixes the marker order and, because the
     * nearest-snap loops compare with a strict less-than, equal distances go to the earlier child.
     */
    private final Map<GuiComponent<?>, SnapAlignment> snapAlignments = new LinkedHashMap<>();
    /**
     * Start target is applied once, after the next layout in which the pending flag is set.
     */
    private StartTarget startTarget;
    private boolean startTargetPending;
    /**
     * Explicit anchor, the anchor used last time, and its last content position; NaN means no
     * baseline yet, so the first layout after a change only records a position and does not shift.
     */
    private GuiComponent<?> scrollAnchor;
    private GuiComponent<?> resolvedAnchor;
    private float previousAnchorX = Float.NaN;
    private float previousAnchorY = Float.NaN;
    /**
     * Non-null while a thumb drag is in progress, which also pauses tick; dragPointerOffset is the
     * pointer's distance from the thumb's leading edge at grab time.
     */
    private DragAxis draggingAxis;
    private float dragPointerOffset;
    /**
     * Reused style objects that applyPseudoStyle rewrites on every render before drawing.
     */
    private final GuiStyle scrollTrackStyle = new GuiStyle();
    private final GuiStyle scrollThumbStyle = new GuiStyle();
    private final GuiStyle scrollCornerStyle = new GuiStyle();
    private final GuiStyle scrollMarkerGroupStyle = new GuiStyle();
    private final GuiStyle scrollMarkerStyle = new GuiStyle();
    private final GuiStyle scrollMarkerButtonStyle = new GuiStyle();
    /**
     * Scratch boxes reused by the two viewport methods; each call overwrites the previously
     * returned box, so a caller must not hold on to one across calls.
     */
    private final GuiBox layoutViewportScratch = new GuiBox();
    private final GuiBox scrollViewportScratch = new GuiBox();
    private GuiScrollMarkerGroup scrollMarkerGroup;
    /**
     * Marker runtime per snap child, created on first registration so a child keeps the same
     * identity when its alignment is registered again.
     */
    private final Map<GuiComponent<?>, MarkerRuntime> scrollMarkers = new LinkedHashMap<>();
    /**
     * Marker last navigated to, or chosen by combined snapping; it overrides distance-based
     * selection and is cleared by non-mandatory wheel scrolling.
     */
    private MarkerRuntime activeMarker;
    /**
     * Hit boxes of the previous/next marker buttons; updateMarkerGeometry parks them far
     * off-screen at zero size whenever buttons are not laid out, so contains checks fail.
     */
    private GuiBox previousMarkerButton = new GuiBox();
    private GuiBox nextMarkerButton = new GuiBox();

    public ScrollContainerComponent() {
        // Clipping starts on; overflow() later recomputes it from the two axis modes.
        clipChildren(true);
    }

    public ScrollContainerComponent scrollStep(float scrollStep) {
        // Negative steps clamp to zero, and a zero step makes wheel and arrow input move nothing
        // on that axis.
        this.scrollStep = Math.max(0.0F, scrollStep);
        return this;
    }

    public ScrollContainerComponent horizontalScrollStep(float scrollStep) {
        this.horizontalScrollStep = Math.max(0.0F, scrollStep);
        return this;
    }

    public ScrollContainerComponent scrollBehavior(GuiScrollBehavior behavior) {
        // null resets the behavior to AUTO rather than being stored.
        this.scrollBehavior = behavior == null ? GuiScrollBehavior.AUTO : behavior;
        return this;
    }

    public ScrollContainerComponent smoothScroll(double durationSeconds, GuiEasing easing) {
        // Rejects NaN, infinities, zero and negatives, since tick divides the elapsed time by this
        // duration.
        if (!Double.isFinite(durationSeconds) || durationSeconds <= 0.0D) {
            throw new IllegalArgumentException("Smooth-scroll duration must be finite and positive");
        }
        this.smoothScrollDurationSeconds = durationSeconds;
        this.smoothScrollEasing = easing == null ? GuiEasing.EASE_OUT : easing;
        return this;
    }

    public double smoothScrollDurationSeconds() {
        return smoothScrollDurationSeconds;
    }

    public GuiEasing smoothScrollEasing() {
        return smoothScrollEasing;
    }

    public ScrollContainerComponent pageMovementFactor(float factor) {
        if (!Float.isFinite(factor)) {
            throw new IllegalArgumentException("Page movement factor must be finite");
        }
        // The finiteness check runs first; the clamp then limits the factor to 0..1, so 1.5
        // becomes 1.
        this.pageMovementFactor = clamp(factor, 0.0F, 1.0F);
        return this;
    }

    public ScrollContainerComponent scrollPadding(GuiScrollInsets insets) {
        this.scrollPadding = insets == null ? GuiScrollInsets.ZERO : insets;
        return this;
    }

    public ScrollContainerComponent scrollPadding(float all) {
        return scrollPadding(GuiScrollInsets.uniform(all));
    }

    public ScrollContainerComponent scrollbarGutter(GuiScrollbarGutter gutter) {
        this.scrollbarGutter = gutter == null ? GuiScrollbarGutter.AUTO : gutter;
        return this;
    }

    public GuiScrollbarGutter scrollbarGutter() {
        return scrollbarGutter;
    }

    public ScrollContainerComponent scrollMarkerGroup(GuiScrollMarkerGroup group) {
        // The group is stored as a copy and the getter hands out another copy, so edits to either
        // object do not reach the container.
        this.scrollMarkerGroup = group == null ? null : group.copy();
        return this;
    }

    public GuiScrollMarkerGroup scrollMarkerGroup() {
        return scrollMarkerGroup == null ? null : scrollMarkerGroup.copy();
    }

    /**
     * Exposes the retained marker identities.
     *
     * @return immutable map of marker-targeted children to stable runtime identities
     */
    public Map<GuiComponent<?>, Long> scrollMarkerIdentities() {
        // Built in registration order; Map.copyOf then gives an unmodifiable map whose iteration
        // order is not specified.
        LinkedHashMap<GuiComponent<?>, Long> result = new LinkedHashMap<>();
        for (Map.Entry<GuiComponent<?>, MarkerRuntime> entry : scrollMarkers.entrySet()) {
            result.put(entry.getKey(), entry.getValue().identity);
        }
        return Map.copyOf(result);
    }

    public ScrollContainerComponent overflow(GuiOverflowMode x, GuiOverflowMode y) {
        // Here null means VISIBLE, unlike the other setters, which fall back to their defaults.
        overflowX = x == null ? GuiOverflowMode.VISIBLE : x;
        overflowY = y == null ? GuiOverflowMode.VISIBLE : y;
        // A SCROLL axis gets a default indicator if none exists, the horizontal one placed on the
        // bottom edge.
        if (overflowY == GuiOverflowMode.SCROLL && scrollIndicator == null) {
            scrollIndicator = new GuiScrollIndicator();
        }
        if (overflowX == GuiOverflowMode.SCROLL && horizontalScrollIndicator == null) {
            horizontalScrollIndicator = new GuiScrollIndicator().edge(GuiScrollIndicator.Edge.BOTTOM);
        }
        // Clipping is on when either axis clips.
        clipChildren(overflowX.clips() || overflowY.clips());
        return this;
    }

    public ScrollContainerComponent overflowX(GuiOverflowMode mode) {
        // Both single-axis setters route through overflow, so indicator creation and the clipping
        // flag are handled in one place.
        return overflow(mode, overflowY);
    }

    public ScrollContainerComponent overflowY(GuiOverflowMode mode) {
        return overflow(overflowX, mode);
    }

    public GuiOverflowMode overflowX() {
        return overflowX;
    }

    public GuiOverflowMode overflowY() {
        return overflowY;
    }

    public ScrollContainerComponent overscrollBehavior(GuiOverscrollBehavior x,
                                                       GuiOverscrollBehavior y) {
        // Any non-AUTO overscroll makes wheel input on that axis count as consumed even when the
        // offset cannot move; see the return of onMouseScrolled.
        overscrollX = x == null ? GuiOverscrollBehavior.AUTO : x;
        overscrollY = y == null ? GuiOverscrollBehavior.AUTO : y;
        return this;
    }

    public ScrollContainerComponent scrollSnapType(GuiScrollSnapType value) {
        this.scrollSnapType = value == null ? GuiScrollSnapType.NONE : value;
        return this;
    }

    public ScrollContainerComponent snapChild(GuiComponent<?> child,
                                              GuiScrollSnapAlign x,
                                              GuiScrollSnapAlign y) {
        if (child == null) {
            return this;
        }
        // Registering a child again replaces its alignment but keeps its marker runtime, because
        // computeIfAbsent only creates one the first time.
        snapAlignments.put(child, new SnapAlignment(x == null ? GuiScrollSnapAlign.NONE : x,
                y == null ? GuiScrollSnapAlign.NONE : y));
        scrollMarkers.computeIfAbsent(child, target -> new MarkerRuntime(target,
                NEXT_MARKER_IDENTITY.getAndIncrement()));
        return this;
    }

    public ScrollContainerComponent scrollStartTarget(GuiComponent<?> child,
                                                      GuiScrollSnapAlign x,
                                                      GuiScrollSnapAlign y) {
        // null clears the start target; a non-null one is armed and consumed at the end of the
        // next updateContentMetrics.
        startTarget = child == null ? null
                : new StartTarget(child, x == null ? GuiScrollSnapAlign.NONE : x,
                y == null ? GuiScrollSnapAlign.NONE : y);
        startTargetPending = startTarget != null;
        return this;
    }

    public ScrollContainerComponent scrollAnchor(GuiComponent<?> child) {
        scrollAnchor = child;
        // Clearing the resolved anchor and its baseline makes the next layout record a fresh
        // position instead of shifting by the gap between two different anchors.
        resolvedAnchor = null;
        previousAnchorX = Float.NaN;
        previousAnchorY = Float.NaN;
        return this;
    }

    @Override
    public ScrollContainerComponent layout(ContainerLayout childLayout) {
        // Covariant overrides from here through cornerRadius delegate to the superclass and return
        // this, so chained calls keep the scroll container type.
        super.layout(childLayout);
        return this;
    }

    @Override
    public ScrollContainerComponent gap(float gap) {
        super.gap(gap);
        return this;
    }

    @Override
    public ScrollContainerComponent position(float x, float y) {
        super.position(x, y);
        return this;
    }

    @Override
    public ScrollContainerComponent translateX(float translateX) {
        super.translateX(translateX);
        return this;
    }

    @Override
    public ScrollContainerComponent translateY(float translateY) {
        super.translateY(translateY);
        return this;
    }

    @Override
    public ScrollContainerComponent translate(float translateX, float translateY) {
        super.translate(translateX, translateY);
        return this;
    }

    @Override
    public ScrollContainerComponent size(float width, float height) {
        super.size(width, height);
        return this;
    }

    @Override
    public ScrollContainerComponent autoWidth() {
        super.autoWidth();
        return this;
    }

    @Override
    public ScrollContainerComponent autoHeight() {
        super.autoHeight();
        return this;
    }

    @Override
    public ScrollContainerComponent autoSize() {
        super.autoSize();
        return this;
    }

    @Override
    public ScrollContainerComponent padding(float all) {
        super.padding(all);
        return this;
    }

    @Override
    public ScrollContainerComponent padding(float vertical, float horizontal) {
        super.padding(vertical, horizontal);
        return this;
    }

    @Override
    public ScrollContainerComponent padding(float top, float right, float bottom, float left) {
        super.padding(top, right, bottom, left);
        return this;
    }

    @Override
    public ScrollContainerComponent backgroundColor(RenderColor color) {
        super.backgroundColor(color);
        return this;
    }

    @Override
    public ScrollContainerComponent width(GuiLength width) {
        super.width(width);
        return this;
    }

    @Override
    public ScrollContainerComponent height(GuiLength height) {
        super.height(height);
        return this;
    }

    @Override
    public ScrollContainerComponent size(GuiLength width, GuiLength height) {
        super.size(width, height);
        return this;
    }

    @Deprecated(forRemoval = false)
    @Override
    public ScrollContainerComponent backgroundColor(int argb) {
        // Converts the packed ARGB value and routes it through the RenderColor overload.
        return backgroundColor(RenderColor.argb(argb));
    }

    @Override
    public ScrollContainerComponent shadow(GuiShadow shadow) {
        super.shadow(shadow);
        return this;
    }

    @Override
    public ScrollContainerComponent glow(GuiGlow glow) {
        super.glow(glow);
        return this;
    }

    @Override
    public ScrollContainerComponent gradient(GuiGradient gradient) {
        super.gradient(gradient);
        return this;
    }

    @Override
    public ScrollContainerComponent animatedBorder(GuiAnimatedBorder animatedBorder) {
        super.animatedBorder(animatedBorder);
        return this;
    }

    @Override
    public ScrollContainerComponent transitionAll(double durationSeconds, GuiEasing easing) {
        super.transitionAll(durationSeconds, easing);
        return this;
    }

    @Override
    public ScrollContainerComponent transitionAll(double durationSeconds,
                                                  double delaySeconds,
                                                  GuiEasing easing) {
        super.transitionAll(durationSeconds, delaySeconds, easing);
        return this;
    }

    @Override
    public ScrollContainerComponent transition(double durationSeconds,
                                               GuiEasing easing,
                                               GuiProperty<?>... properties) {
        super.transition(durationSeconds, easing, properties);
        return this;
    }

    @Override
    public ScrollContainerComponent transition(double durationSeconds,
                                               double delaySeconds,
                                               GuiEasing easing,
                                               GuiProperty<?>... properties) {
        super.transition(durationSeconds, delaySeconds, easing, properties);
        return this;
    }

    @Override
    public ScrollContainerComponent transition(double durationSeconds,
                                               GuiEasing easing,
                                               GuiPropertyGroup... groups) {
        super.transition(durationSeconds, easing, groups);
        return this;
    }

    @Override
    public ScrollContainerComponent transition(double durationSeconds,
                                               double delaySeconds,
                                               GuiEasing easing,
                                               GuiPropertyGroup... groups) {
        super.transition(durationSeconds, delaySeconds, easing, groups);
        return this;
    }

    @Override
    public ScrollContainerComponent hovered(
            Consumer<ContainerComponent> consumer) {
        super.hovered(consumer);
        return this;
    }

    @Override
    public ScrollContainerComponent pressed(
            Consumer<ContainerComponent> consumer) {
        super.pressed(consumer);
        return this;
    }

    @Override
    public ScrollContainerComponent focused(
            Consumer<ContainerComponent> consumer) {
        super.focused(consumer);
        return this;
    }

    @Override
    public ScrollContainerComponent disabled(
            Consumer<ContainerComponent> consumer) {
        super.disabled(consumer);
        return this;
    }

    @Override
    public ScrollContainerComponent animation(String name, GuiKeyframes keyframes) {
        super.animation(name, keyframes);
        return this;
    }

    @Override
    public ScrollContainerComponent play(String name) {
        super.play(name);
        return this;
    }

    @Override
    public ScrollContainerComponent pause(String name) {
        super.pause(name);
        return this;
    }

    @Override
    public ScrollContainerComponent resume(String name) {
        super.resume(name);
        return this;
    }

    @Override
    public ScrollContainerComponent cancel(String name) {
        super.cancel(name);
        return this;
    }

    @Override
    public ScrollContainerComponent borderColor(RenderColor color) {
        super.borderColor(color);
        return this;
    }

    @Deprecated(forRemoval = false)
    @Override
    public ScrollContainerComponent borderColor(int argb) {
        return borderColor(RenderColor.argb(argb));
    }

    @Override
    public ScrollContainerComponent borderWidth(float borderWidth) {
        super.borderWidth(borderWidth);
        return this;
    }

    @Override
    public ScrollContainerComponent cornerRadius(float cornerRadius) {
        super.cornerRadius(cornerRadius);
        return this;
    }

    public ScrollContainerComponent scrollIndicator(GuiScrollIndicator scrollIndicator) {
        // Stores a copy so later changes to the caller's indicator have no effect.
        this.scrollIndicator = scrollIndicator == null ? null : scrollIndicator.copy();
        return this;
    }

    public ScrollContainerComponent horizontalScrollIndicator(GuiScrollIndicator scrollIndicator) {
        this.horizontalScrollIndicator = scrollIndicator == null ? null : scrollIndicator.copy();
        // The horizontal bar supports only TOP or BOTTOM; any other edge on the stored copy is
        // replaced with BOTTOM, and the caller's object is left unchanged.
        if (this.horizontalScrollIndicator != null
                && this.horizontalScrollIndicator.edge() != GuiScrollIndicator.Edge.TOP
                && this.horizontalScrollIndicator.edge() != GuiScrollIndicator.Edge.BOTTOM) {
            this.horizontalScrollIndicator.edge(GuiScrollIndicator.Edge.BOTTOM);
        }
        return this;
    }

    public ScrollContainerComponent showScrollIndicator(boolean enabled) {
        // Creates a default indicator lazily, so the scrollbar can be enabled before it is
        // configured.
        if (scrollIndicator == null) {
            scrollIndicator = new GuiScrollIndicator();
        }
        scrollIndicator.enabled(enabled);
        return this;
    }

    public ScrollContainerComponent showHorizontalScrollIndicator(boolean enabled) {
        if (horizontalScrollIndicator == null) {
            horizontalScrollIndicator = new GuiScrollIndicator()
                    .edge(GuiScrollIndicator.Edge.BOTTOM);
        }
        horizontalScrollIndicator.enabled(enabled);
        return this;
    }

    public float scrollOffset() {
        // Returns the resolved animated value, which can differ from the base field while a state
        // style or transition drives SCROLL_OFFSET; the horizontal getter reads its field
        // directly.
        return animatedProperties().scrollOffset;
    }

    public float scrollOffsetX() {
        return scrollOffsetX;
    }

    /**
     * Package-private access to the retained targets, which can be ahead of the current offsets
     * during smooth movement.
     */
    float retainedScrollTargetX() {
        return scrollTargetX;
    }

    float retainedScrollTargetY() {
        return scrollTarget;
    }

    public ScrollContainerComponent scrollOffset(float scrollOffset) {
        // While a state style is being written, the value is stored, unclamped, as that state's
        // SCROLL_OFFSET property; otherwise the base offset changes at once.
        if (writingState()) {
            activeStateStyle().properties.set(GuiProperty.SCROLL_OFFSET, scrollOffset);
        } else {
            // Clamped to 0..max, or forced to 0 when the effective mode does not allow
            // programmatic scrolling; with a maximum of 300, a request of 450 stores 300.
            this.scrollOffset = effectiveOverflowY().programmaticallyScrollable(
                    maxScrollOffset() > 0.5F)
                    ? clamp(scrollOffset, 0.0F, maxScrollOffset()) : 0.0F;
            // The target is synced so tick does not pull the offset back toward an older target.
            this.scrollTarget = this.scrollOffset;
        }
        return this;
    }

    public ScrollContainerComponent scrollOffsetX(float scrollOffset) {
        this.scrollOffsetX = effectiveOverflowX().programmaticallyScrollable(
                maxScrollOffsetX() > 0.5F)
                ? clamp(scrollOffset, 0.0F, maxScrollOffsetX()) : 0.0F;
        this.scrollTargetX = this.scrollOffsetX;
        return this;
    }

    public ScrollContainerComponent scrollPosition(float x, float y) {
        // Both axes are applied immediately, X first, without smooth movement.
        return scrollOffsetX(x).scrollOffset(y);
    }

    public ScrollContainerComponent scrollTo(float x, float y) {
        return scrollTo(x, y, scrollBehavior);
    }

    public ScrollContainerComponent scrollTo(float x, float y, GuiScrollBehavior behavior) {
        GuiScrollBehavior resolved = behavior == null ? GuiScrollBehavior.AUTO : behavior;
        // Sampled before the targets change, because the check compares current offsets with the
        // old targets.
        boolean continuingSmoothMovement = smoothMovementActive();
        scrollTargetX = effectiveOverflowX().programmaticallyScrollable(
                maxScrollOffsetX() > 0.5F)
                ? clamp(x, 0.0F, maxScrollOffsetX()) : 0.0F;
        scrollTarget = effectiveOverflowY().programmaticallyScrollable(
                maxScrollOffset() > 0.5F)
                ? clamp(y, 0.0F, maxScrollOffset()) : 0.0F;
        if (resolved.smooth()) {
            // A movement already in flight keeps its start point and elapsed time, so the retarget
            // continues on the same timeline instead of restarting from zero.
            if (!continuingSmoothMovement) {
                smoothStartX = scrollOffsetX;
                smoothStartY = scrollOffset;
                smoothElapsedSeconds = 0.0D;
            }
        } else {
            // Non-smooth behavior jumps straight to the clamped targets.
            applyCurrentScroll(scrollTargetX, scrollTarget);
        }
        return this;
    }

    private boolean smoothMovementActive() {
        // Active only while time remains and at least one axis is more than 0.01 from its target.
        return smoothElapsedSeconds < smoothScrollDurationSeconds
                && (Math.abs(scrollOffsetX - scrollTargetX) > 0.01F
                || Math.abs(scrollOffset - scrollTarget) > 0.01F);
    }

    public ScrollContainerComponent scrollBy(float x, float y) {
        // Relative to the target rather than the current offset, so repeated input during easing
        // accumulates: target 100 plus two steps of 24 gives 148 even if the offset is still near
        // 110.
        return scrollTo(scrollTargetX + x, scrollTarget + y, scrollBehavior);
    }

    public ScrollContainerComponent scrollToChild(GuiComponent<?> child,
                                                  GuiScrollSnapAlign x,
                                                  GuiScrollSnapAlign y) {
        // Only direct children can be scrolled to; anything else is a no-op.
        if (child == null || child.parent() != this) {
            return this;
        }
        GuiScrollSnapAlign resolvedX = x == null ? GuiScrollSnapAlign.NONE : x;
        GuiScrollSnapAlign resolvedY = y == null ? GuiScrollSnapAlign.NONE : y;
        // An axis aligned NONE keeps its current target.
        float targetX = scrollTargetX;
        float targetY = scrollTarget;
        if (resolvedX != GuiScrollSnapAlign.NONE) {
            targetX = snapCandidate(child, resolvedX, true);
        }
        if (resolvedY != GuiScrollSnapAlign.NONE) {
            targetY = snapCandidate(child, resolvedY, false);
        }
        // Uses the configured scroll behavior, so this may ease rather than jump.
        return scrollTo(targetX, targetY);
    }

    public float maxScrollOffset() {
        // Content height minus the scroll viewport height, floored at zero; 900 of content in a
        // 300-tall viewport gives 600.
        return Math.max(0.0F, contentHeight - scrollViewport().height);
    }

    public float maxScrollOffsetX() {
        return Math.max(0.0F, contentWidth - scrollViewport().width);
    }

    @Override
    protected GuiBox childLayoutViewport() {
        // Layout measures from the layout content bounds and scrolling from the current content
        // bounds, but both shrink by the same gutters.
        return gutterViewport(layoutContentBounds(), layoutViewportScratch);
    }

    private GuiBox scrollViewport() {
        return gutterViewport(contentBounds(), scrollViewportScratch);
    }

    /**
     * Each reserved gutter removes thickness plus twice the margin on the indicator's edge, and
     * STABLE_BOTH_EDGES removes the same on the opposite edge too; thickness 6 and margin 2 take
     * 10 from the right, or 10 from each side, turning width 300 into 280.
     */
    private GuiBox gutterViewport(GuiBox source, GuiBox target) {
        float left = 0.0F;
        float right = 0.0F;
        float top = 0.0F;
        float bottom = 0.0F;
        if (reserveVerticalGutter()) {
            float size = scrollIndicator.thickness() + scrollIndicator.margin() * 2.0F;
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
                    + horizontalScrollIndicator.margin() * 2.0F;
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
        // Width and height are floored at zero when gutters exceed the source size.
        target.set(source.x + left, source.y + top,
                Math.max(0.0F, source.width - left - right),
                Math.max(0.0F, source.height - top - bottom));
        return target;
    }

    private boolean reserveVerticalGutter() {
        if (scrollIndicator == null || !scrollIndicator.enabled()) {
            return false;
        }
        GuiOverflowMode mode = effectiveOverflowY();
        // Reserved when the mode always shows a scrollbar, or when the gutter is not AUTO and the
        // mode can scroll; passing true means the reservation does not depend on whether content
        // currently overflows.
        return mode.permanentlyShowsScrollbar()
                || scrollbarGutter != GuiScrollbarGutter.AUTO
                && mode.programmaticallyScrollable(true);
    }

    private boolean reserveHorizontalGutter() {
        if (horizontalScrollIndicator == null || !horizontalScrollIndicator.enabled()) {
            return false;
        }
        GuiOverflowMode mode = effectiveOverflowX();
        return mode.permanentlyShowsScrollbar()
                || scrollbarGutter != GuiScrollbarGutter.AUTO
                && mode.programmaticallyScrollable(true);
    }

    private GuiOverflowMode effectiveOverflowX() {
        return effectiveOverflow(overflowX, overflowY);
    }

    private GuiOverflowMode effectiveOverflowY() {
        return effectiveOverflow(overflowY, overflowX);
    }

    /**
     * When the other axis is VISIBLE or CLIP, this axis keeps its mode; otherwise VISIBLE becomes
     * AUTO and CLIP becomes HIDDEN, so overflow(VISIBLE, AUTO) treats X as AUTO.
     */
    private static GuiOverflowMode effectiveOverflow(GuiOverflowMode axis, GuiOverflowMode other) {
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
        // Requires both the base clipping flag and at least one effectively clipping axis.
        return super.clipsChildren()
                && (effectiveOverflowX().clips() || effectiveOverflowY().clips());
    }

    @Override
    protected void renderClippedChildren(GuiRenderContext context) {
        boolean clipX = effectiveOverflowX().clips();
        boolean clipY = effectiveOverflowY().clips();
        GuiBox viewport = scrollViewport();
        GuiCornerRadii radii = childClipRadii(viewport);
        // With both axes clipped and rounded inner corners, the children are drawn once per band
        // from GuiRoundedClipGeometry, each band under its own scissor, so rectangles approximate
        // the rounded clip.
        if (clipX && clipY && !radii.equals(GuiCornerRadii.ZERO)) {
            for (GuiBox band : GuiRoundedClipGeometry.bands(
                    viewport, radii, context.screenScale())) {
                context.pushScissor(band);
                renderChildren(context);
                context.popScissor();
            }
            return;
        }
        // Otherwise one scissor clips only the axes that clip, leaving the other axis open.
        context.pushAxisScissor(viewport, clipX, clipY);
        renderChildren(context);
        context.popScissor();
    }

    @Override
    protected boolean shouldRouteToChildren(float mouseX, float mouseY) {
        // Input reaches children only where they are visible through the clip.
        return containsChildClipPoint(mouseX, mouseY);
    }

    @Override
    protected boolean containsChildClipPoint(float mouseX, float mouseY) {
        // Without clipping, every point is reachable.
        if (!super.clipsChildren()) {
            return true;
        }
        GuiBox viewport = scrollViewport();
        boolean clipX = effectiveOverflowX().clips();
        boolean clipY = effectiveOverflowY().clips();
        // Points outside the viewport on a clipping axis are rejected; only when both axes clip
        // are the rounded corners tested as well.
        if (clipX && (mouseX < viewport.x || mouseX > viewport.right())
                || clipY && (mouseY < viewport.y || mouseY > viewport.bottom())) {
            return false;
        }
        return !clipX || !clipY
                || GuiRoundedClipGeometry.contains(
                viewport, childClipRadii(viewport), mouseX, mouseY);
    }

    private GuiCornerRadii childClipRadii(GuiBox viewport) {
        // Uses the explicit border when set, otherwise builds a solid one from the resolved width,
        // color and radius; the inner radii follow from the border bounds and the viewport.
        GuiBorder border = resolvedStyle().border == null
                ? GuiBorder.solid(resolvedStyle().borderWidth,
                resolvedStyle().borderColor,
                resolvedStyle().cornerRadius)
                : resolvedStyle().border.resolve(false);
        return GuiRoundedClipGeometry.innerRadii(borderBounds(), viewport, border);
    }

    @Override
    protected float childOffsetX() {
        // Children are drawn shifted opposite to the offsets; the vertical shift uses the animated
        // value.
        return -scrollOffsetX;
    }

    @Override
    protected float childOffsetY() {
        return -animatedProperties().scrollOffset;
    }

    @Override
    protected void resolveBaseProperties(GuiPropertyValues properties) {
        super.resolveBaseProperties(properties);
        // Seeds the animated property with the base offset; the public getter and childOffsetY
        // read this value when no state or transition overrides it.
        properties.scrollOffset = scrollOffset;
    }

    @Override
    protected void layoutChildren(GuiRenderContext context) {
        super.layoutChildren(context);
        // Metrics are recomputed after either layout path finishes.
        updateContentMetrics();
    }

    @Override
    protected void onModernLayoutComplete() {
        updateContentMetrics();
    }

    private void updateContentMetrics() {
        // Content starts at the viewport size; child extents are turned back into content
        // coordinates by adding the current offsets, since laid-out bounds are already shifted. A
        // child bottom at 250, with viewport y 50 and offset 100, gives extent 300.
        GuiBox viewport = childLayoutViewport();
        contentWidth = viewport.width;
        contentHeight = viewport.height;
        for (GuiComponent<?> child : childView()) {
            if (!child.visible()) {
                continue;
            }
            float horizontalExtent = child.layoutOuterBounds().right()
                    + scrollOffsetX - viewport.x;
            float extent = child.layoutOuterBounds().bottom()
                    + scrollOffset() - viewport.y;
            contentWidth = Math.max(contentWidth, horizontalExtent);
            contentHeight = Math.max(contentHeight, extent);
        }
        // Snap children then grow the content so their snap offsets stay reachable, including a
        // start target that is not a snap child.
        for (Map.Entry<GuiComponent<?>, SnapAlignment> entry : snapAlignments.entrySet()) {
            reserveSnapExtent(entry.getKey(), entry.getValue().x(), entry.getValue().y());
        }
        if (startTarget != null && !snapAlignments.containsKey(startTarget.child())) {
            reserveSnapExtent(startTarget.child(), startTarget.x(), startTarget.y());
        }
        // The anchor is applied after the content size is known, so its shift is clamped against
        // the new maximum.
        applyScrollAnchor();

        // An axis that cannot scroll resets offset and target to 0; otherwise both clamp to the
        // new maximum, so content shrinking to 500 in a 300 viewport turns offset 550 into 200.
        if (!effectiveOverflowX().programmaticallyScrollable(contentWidth > scrollViewport().width + 0.5F)) {
            scrollOffsetX = 0.0F;
            scrollTargetX = 0.0F;
        } else {
            scrollOffsetX = clamp(scrollOffsetX, 0.0F, maxScrollOffsetX());
            scrollTargetX = clamp(scrollTargetX, 0.0F, maxScrollOffsetX());
        }
        if (!effectiveOverflowY().programmaticallyScrollable(contentHeight > scrollViewport().height + 0.5F)) {
            scrollOffset = 0.0F;
            scrollTarget = 0.0F;
        } else {
            scrollOffset = clamp(scrollOffset, 0.0F, maxScrollOffset());
            scrollTarget = clamp(scrollTarget, 0.0F, maxScrollOffset());
        }
        if (startTargetPending && startTarget != null) {
            // The flag is cleared before scrolling, so the start target is applied only once.
            startTargetPending = false;
            scrollToChild(startTarget.child(), startTarget.x(), startTarget.y());
        }
    }

    private void reserveSnapExtent(GuiComponent<?> child,
                                   GuiScrollSnapAlign x,
                                   GuiScrollSnapAlign y) {
        // Only visible direct children reserve extent.
        if (child == null || child.parent() != this || !child.visible()) {
            return;
        }
        // Content grows to the viewport size plus the needed offset; a START-aligned child needing
        // offset 800 in a 300 viewport forces content of at least 1100, even when the child ends
        // sooner.
        if (x != GuiScrollSnapAlign.NONE) {
            float requiredOffset = snapCandidate(child, x, true);
            contentWidth = Math.max(contentWidth,
                    scrollViewport().width + Math.max(0.0F, requiredOffset));
        }
        if (y != GuiScrollSnapAlign.NONE) {
            float requiredOffset = snapCandidate(child, y, false);
            contentHeight = Math.max(contentHeight,
                    scrollViewport().height + Math.max(0.0F, requiredOffset));
        }
    }

    @Override
    protected boolean handlesMouseScroll(float mouseX, float mouseY) {
        // The wheel is claimed only when some axis has more than half a pixel to scroll and the
        // pointer is inside the content area.
        return (maxScrollOffsetX() > 0.5F || maxScrollOffset() > 0.5F)
                && containsContentPoint(mouseX, mouseY);
    }

    @Override
    protected boolean onMouseScrolled(GuiRenderContext context,
                                      float mouseX,
                                      float mouseY,
                                      double horizontalAmount,
                                      double verticalAmount) {
        // Targets are recorded so the return value can tell whether anything moved.
        float previousX = scrollTargetX;
        float previousY = scrollTarget;
        float deltaX = 0.0F;
        float deltaY = 0.0F;
        if (effectiveOverflowX().userScrollable(maxScrollOffsetX() > 0.5F)
                && horizontalAmount != 0.0D) {
            // Wheel amounts are negated and scaled by the step, so amount 1 with step 24 moves the
            // target 24 toward the start.
            deltaX = -(float) horizontalAmount * horizontalScrollStep;
        }
        if (effectiveOverflowY().userScrollable(maxScrollOffset() > 0.5F)
                && verticalAmount != 0.0D) {
            deltaY = -(float) verticalAmount * scrollStep;
        }
        scrollBy(deltaX, deltaY);
        boolean changedX = Math.abs(previousX - scrollTargetX) > 0.001F;
        boolean changedY = Math.abs(previousY - scrollTarget) > 0.001F;
        // Mandatory snapping jumps to the next snap point in the wheel's direction, or falls back
        // to the nearest one; other modes release the active marker so selection follows position.
        if (scrollSnapType.strictness() == GuiScrollSnapType.Strictness.MANDATORY) {
            if (!snapToDirectionalTarget(deltaX, deltaY)) {
                snapToNearest();
            }
        } else {
            activeMarker = null;
        }
        // Consumed when either target moved, or when a non-AUTO overscroll axis received input.
        return changedX || changedY
                || horizontalAmount != 0.0D && overscrollX != GuiOverscrollBehavior.AUTO
                || verticalAmount != 0.0D && overscrollY != GuiOverscrollBehavior.AUTO;
    }

    @Override
    protected boolean isFocusable() {
        return true;
    }

    @Override
    protected boolean onKeyPressed(GuiRenderContext context,
                                   int keyCode,
                                   int scanCode,
                                   int modifiers) {
        float previousTargetX = scrollTargetX;
        float previousTargetY = scrollTarget;
        // Bit 1 of the modifiers is read as shift, which redirects page, home and end to the
        // horizontal axis.
        boolean shift = (modifiers & 1) != 0;
        GuiBox viewport = scrollViewport();
        // Page sizes come from the viewport before any movement.
        float pageX = viewport.width * pageMovementFactor;
        float pageY = viewport.height * pageMovementFactor;
        // Each key reports handled only when its axis can scroll, so keys fall through otherwise.
        boolean handled = switch (keyCode) {
            // left arrow
            case 263 -> {
                scrollBy(-horizontalScrollStep, 0.0F);
                yield maxScrollOffsetX() > 0.5F;
            }
            // right arrow
            case 262 -> {
                scrollBy(horizontalScrollStep, 0.0F);
                yield maxScrollOffsetX() > 0.5F;
            }
            // up arrow
            case 265 -> {
                scrollBy(0.0F, -scrollStep);
                yield maxScrollOffset() > 0.5F;
            }
            // down arrow
            case 264 -> {
                scrollBy(0.0F, scrollStep);
                yield maxScrollOffset() > 0.5F;
            }
            // page up
            case 266 -> {
                scrollBy(shift ? -pageX : 0.0F, shift ? 0.0F : -pageY);
                yield shift ? maxScrollOffsetX() > 0.5F : maxScrollOffset() > 0.5F;
            }
            // page down
            case 267 -> {
                scrollBy(shift ? pageX : 0.0F, shift ? 0.0F : pageY);
                yield shift ? maxScrollOffsetX() > 0.5F : maxScrollOffset() > 0.5F;
            }
            // home
            case 268 -> {
                // Home with shift sends X to 0 and keeps the Y target; without shift it sends Y to
                // 0 and keeps X.
                scrollTo(shift ? 0.0F : scrollTargetX, shift ? scrollTarget : 0.0F);
                yield shift ? maxScrollOffsetX() > 0.5F : maxScrollOffset() > 0.5F;
            }
            // end
            case 269 -> {
                // End mirrors home, using each axis's maximum offset.
                scrollTo(shift ? maxScrollOffsetX() : scrollTargetX,
                        shift ? scrollTarget : maxScrollOffset());
                yield shift ? maxScrollOffsetX() > 0.5F : maxScrollOffset() > 0.5F;
            }
            default -> false;
        };
        if (handled && scrollSnapType.strictness() == GuiScrollSnapType.Strictness.MANDATORY) {
            // The net change in targets gives the direction used for mandatory directional
            // snapping.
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
        // Skipped during a thumb drag; otherwise it runs when the behavior is smooth or a movement
        // is still active.
        if (draggingAxis != null || !scrollBehavior.smooth() && !smoothMovementActive()) {
            return;
        }
        // Elapsed time advances a fixed 0.05 s per tick, capped at the duration; with 0.28 s,
        // progress reaches 1 on the sixth tick.
        smoothElapsedSeconds = Math.min(smoothScrollDurationSeconds,
                smoothElapsedSeconds + 0.05D);
        float progress = (float) (smoothElapsedSeconds / smoothScrollDurationSeconds);
        float eased = smoothScrollEasing.apply(clamp(progress, 0.0F, 1.0F));
        // Interpolates each axis by eased progress; start 0, target 200 and eased 0.5 give 100.
        float nextX = smoothStartX + (scrollTargetX - smoothStartX) * eased;
        float nextY = smoothStartY + (scrollTarget - smoothStartY) * eased;
        // At full progress the offset equals the target, and the movement stops being active.
        applyCurrentScroll(nextX, nextY);
    }

    @Override
    protected boolean handlesMouseClick(float mouseX, float mouseY, int button) {
        // Only the primary button is handled.
        if (button != 0) {
            return false;
        }
        // Marker and button boxes are rebuilt first, because they derive from the current border
        // bounds.
        updateMarkerGeometry();
        if (markerAt(mouseX, mouseY) != null || previousMarkerButton.contains(mouseX, mouseY)
                || nextMarkerButton.contains(mouseX, mouseY)) {
            return true;
        }
        // Clicks on the visible track of either scrollbar are also claimed.
        GuiScrollIndicatorMetrics vertical = resolveScrollIndicatorMetrics();
        GuiScrollIndicatorMetrics horizontal = resolveHorizontalScrollIndicatorMetrics();
        return vertical.visible && vertical.trackBox.contains(mouseX, mouseY)
                || horizontal.visible && horizontal.trackBox.contains(mouseX, mouseY);
    }

    @Override
    protected boolean onMouseClicked(GuiRenderContext context, float mouseX, float mouseY, int button) {
        // markerAt rebuilds the geometry, which also positions the previous/next buttons checked
        // next.
        MarkerRuntime marker = markerAt(mouseX, mouseY);
        if (marker != null) {
            scrollToMarker(marker);
            return true;
        }
        if (previousMarkerButton.contains(mouseX, mouseY)) {
            scrollMarkerRelative(-1);
            return true;
        }
        if (nextMarkerButton.contains(mouseX, mouseY)) {
            scrollMarkerRelative(1);
            return true;
        }
        GuiScrollIndicatorMetrics vertical = resolveScrollIndicatorMetrics();
        if (vertical.visible && vertical.trackBox.contains(mouseX, mouseY)) {
            draggingAxis = DragAxis.Y;
            // A press inside the thumb keeps the grab point; a press elsewhere on the track
            // centers the thumb under the pointer, so a 40px thumb gets offset 20.
            dragPointerOffset = vertical.thumbBox.contains(mouseX, mouseY)
                    ? mouseY - vertical.thumbBox.y : vertical.thumbBox.height * 0.5F;
            dragVerticalThumb(mouseY, vertical);
            return true;
        }
        GuiScrollIndicatorMetrics horizontal = resolveHorizontalScrollIndicatorMetrics();
        if (horizontal.visible && horizontal.trackBox.contains(mouseX, mouseY)) {
            draggingAxis = DragAxis.X;
            dragPointerOffset = horizontal.thumbBox.contains(mouseX, mouseY)
                    ? mouseX - horizontal.thumbBox.x : horizontal.thumbBox.width * 0.5F;
            dragHorizontalThumb(mouseX, horizontal);
            return true;
        }
        return false;
    }

    @Override
    protected boolean onMouseDragged(GuiRenderContext context,
                                     float mouseX,
                                     float mouseY,
                                     int button,
                                     double dragX,
                                     double dragY) {
        // Drags count only with the left button after a track press.
        if (button != 0 || draggingAxis == null) {
            return false;
        }
        if (draggingAxis == DragAxis.X) {
            dragHorizontalThumb(mouseX, resolveHorizontalScrollIndicatorMetrics());
        } else {
            dragVerticalThumb(mouseY, resolveScrollIndicatorMetrics());
        }
        return true;
    }

    @Override
    protected boolean onMouseReleased(GuiRenderContext context, float mouseX, float mouseY, int button) {
        boolean handled = draggingAxis != null;
        draggingAxis = null;
        // Ending a drag snaps to the nearest point for any strictness other than NONE.
        if (handled && scrollSnapType.strictness() != GuiScrollSnapType.Strictness.NONE) {
            snapToNearest();
        }
        return handled;
    }

    @Override
    protected void renderOverlay(GuiRenderContext context) {
        GuiScrollIndicatorMetrics vertical = resolveScrollIndicatorMetrics();
        GuiScrollIndicatorMetrics horizontal = resolveHorizontalScrollIndicatorMetrics();
        if (vertical.visible && scrollIndicator != null) {
            renderIndicator(context, vertical, scrollIndicator);
        }
        if (horizontal.visible && horizontalScrollIndicator != null) {
            renderIndicator(context, horizontal, horizontalScrollIndicator);
        }
        if (vertical.visible && horizontal.visible) {
            // With both bars visible, a square is filled at the vertical track's x and the
            // horizontal track's y, sized by the thicker bar.
            float size = Math.max(scrollIndicator.thickness(), horizontalScrollIndicator.thickness());
            GuiBox corner = new GuiBox(vertical.trackBox.x, horizontal.trackBox.y, size, size);
            applyPseudoStyle(scrollCornerStyle,
                    pseudoElementStyle(GuiPseudoElement.SCROLLBAR_CORNER).orElse(null),
                    scrollIndicator.trackColor(),
                    Math.min(scrollIndicator.cornerRadius(), horizontalScrollIndicator.cornerRadius()));
            context.renderBox(corner, scrollCornerStyle);
        }
        renderScrollMarkers(context);
    }

    private void renderScrollMarkers(GuiRenderContext context) {
        List<MarkerRuntime> markers = updateMarkerGeometry();
        // Nothing is drawn without markers or an enabled group.
        if (markers.isEmpty() || scrollMarkerGroup == null || !scrollMarkerGroup.enabled()) {
            return;
        }
        GuiBox groupBox = markerGroupBounds(markers);
        applyPseudoStyle(scrollMarkerGroupStyle,
                pseudoElementStyle(GuiPseudoElement.SCROLL_MARKER_GROUP).orElse(null),
                RenderColor.TRANSPARENT, 4.0F);
        context.renderBox(groupBox, scrollMarkerGroupStyle);
        int selected = selectedMarkerIndex(markers);
        for (int index = 0; index < markers.size(); index++) {
            // Each marker first uses its per-index pseudo style, then the general marker style;
            // the selected one gets full color, and the others alpha 86.
            GuiComputedStyle style = pseudoElementStyle(
                    GuiPseudoElement.scrollMarker(Integer.toString(index)))
                    .or(() -> pseudoElementStyle(GuiPseudoElement.SCROLL_MARKER))
                    .orElse(null);
            applyPseudoStyle(scrollMarkerStyle, style,
                    index == selected ? resolvedStyle().color : resolvedStyle().color.withAlpha(86),
                    scrollMarkerGroup.markerSize() * 0.5F);
            context.renderBox(markers.get(index).box, scrollMarkerStyle);
        }
        if (scrollMarkerGroup.buttons()) {
            // Previous is enabled unless the first marker is selected, and next unless the last
            // one is.
            renderMarkerButton(context, previousMarkerButton, "previous", selected > 0);
            renderMarkerButton(context, nextMarkerButton, "next",
                    selected < markers.size() - 1);
        }
    }

    private void renderMarkerButton(GuiRenderContext context,
                                    GuiBox box,
                                    String name,
                                    boolean enabled) {
        GuiComputedStyle style = pseudoElementStyle(GuiPseudoElement.scrollButton(name))
                .or(() -> pseudoElementStyle(GuiPseudoElement.SCROLL_BUTTON))
                .orElse(null);
        applyPseudoStyle(scrollMarkerButtonStyle, style,
                resolvedStyle().color.withAlpha(enabled ? 52 : 24), 3.0F);
        context.renderBox(box, scrollMarkerButtonStyle);
        // The name decides whether the previous or next chevron is drawn.
        renderMarkerButtonIcon(context, box, style, name.equals("previous"), enabled);
    }

    private void renderMarkerButtonIcon(GuiRenderContext context,
                                        GuiBox box,
                                        GuiComputedStyle computed,
                                        boolean previous,
                                        boolean enabled) {
        boolean horizontal = scrollMarkerGroup.placement() == GuiScrollMarkerGroup.Placement.TOP
                || scrollMarkerGroup.placement() == GuiScrollMarkerGroup.Placement.BOTTOM;
        GuiSvgSource icon = horizontal
                ? previous ? MARKER_PREVIOUS_HORIZONTAL : MARKER_NEXT_HORIZONTAL
                : previous ? MARKER_PREVIOUS_VERTICAL : MARKER_NEXT_VERTICAL;
        // The icon is inset by 16% of the box's shorter side, at least 1; a 30px box gets a 4.8px
        // inset and a 20.4px icon.
        float inset = Math.max(1.0F, Math.min(box.width, box.height) * 0.16F);
        GuiBox iconBox = new GuiBox(box.x + inset, box.y + inset,
                Math.max(0.0F, box.width - inset * 2.0F),
                Math.max(0.0F, box.height - inset * 2.0F));
        GuiStyle iconStyle = new GuiStyle();
        // Color and opacity come from the computed style when present, and a disabled button's
        // opacity is scaled by 0.36.
        iconStyle.color = computed == null
                ? resolvedStyle().color : computed.get(GuiStyleProperties.COLOR);
        iconStyle.opacity = resolvedStyle().opacity
                * (computed == null ? 1.0F
                : computed.get(GuiStyleProperties.OPACITY).floatValue())
                * (enabled ? 1.0F : 0.36F);
        context.renderImage(icon, iconBox, iconStyle, GuiImageFit.CONTAIN,
                0.0F, false, false);
    }

    private List<MarkerRuntime> updateMarkerGeometry() {
        // Buttons are parked before any early return, so stale boxes cannot catch clicks.
        previousMarkerButton.set(-10000.0F, -10000.0F, 0.0F, 0.0F);
        nextMarkerButton.set(-10000.0F, -10000.0F, 0.0F, 0.0F);
        if (scrollMarkerGroup == null || !scrollMarkerGroup.enabled()) {
            return List.of();
        }
        List<MarkerRuntime> markers = registeredMarkers();
        if (markers.isEmpty()) {
            return markers;
        }
        float size = scrollMarkerGroup.markerSize();
        float gap = scrollMarkerGroup.gap();
        boolean horizontal = scrollMarkerGroup.placement() == GuiScrollMarkerGroup.Placement.TOP
                || scrollMarkerGroup.placement() == GuiScrollMarkerGroup.Placement.BOTTOM;
        // Buttons take a slot at each end; 3 markers with buttons make 5 slots, so size 8 and gap
        // 4 give 56, centered at 72 into a 200-wide box.
        int slots = markers.size() + (scrollMarkerGroup.buttons() ? 2 : 0);
        float total = slots * size + Math.max(0, slots - 1) * gap;
        GuiBox bounds = borderBounds();
        float cursor;
        float fixed;
        if (horizontal) {
            cursor = bounds.x + (bounds.width - total) * 0.5F;
            // The cross-axis coordinate is measured inward by the group offset from the chosen
            // edge, minus the size on the bottom or right edge.
            fixed = scrollMarkerGroup.placement() == GuiScrollMarkerGroup.Placement.TOP
                    ? bounds.y + scrollMarkerGroup.offset()
                    : bounds.bottom() - scrollMarkerGroup.offset() - size;
        } else {
            cursor = bounds.y + (bounds.height - total) * 0.5F;
            fixed = scrollMarkerGroup.placement() == GuiScrollMarkerGroup.Placement.LEFT
                    ? bounds.x + scrollMarkerGroup.offset()
                    : bounds.right() - scrollMarkerGroup.offset() - size;
        }
        if (scrollMarkerGroup.buttons()) {
            setMarkerBox(previousMarkerButton, horizontal, cursor, fixed, size);
            cursor += size + gap;
        }
        for (MarkerRuntime marker : markers) {
            setMarkerBox(marker.box, horizontal, cursor, fixed, size);
            cursor += size + gap;
        }
        if (scrollMarkerGroup.buttons()) {
            setMarkerBox(nextMarkerButton, horizontal, cursor, fixed, size);
        }
        return markers;
    }

    private List<MarkerRuntime> registeredMarkers() {
        // Only snap children that are still visible direct children appear, in registration order;
        // children without a runtime are dropped.
        return snapAlignments.keySet().stream()
                .filter(target -> target.parent() == this && target.visible())
                .map(scrollMarkers::get)
                .filter(Objects::nonNull)
                .toList();
    }

    private static void setMarkerBox(GuiBox target,
                                     boolean horizontal,
                                     float cursor,
                                     float fixed,
                                     float size) {
        // Horizontal groups advance along x at a fixed y, and vertical ones the reverse.
        target.set(horizontal ? cursor : fixed, horizontal ? fixed : cursor, size, size);
    }

    private GuiBox markerGroupBounds(List<MarkerRuntime> markers) {
        // The group box is the union of all marker and button boxes, padded by 3 on every side.
        float minX = Float.POSITIVE_INFINITY;
        float minY = Float.POSITIVE_INFINITY;
        float maxX = Float.NEGATIVE_INFINITY;
        float maxY = Float.NEGATIVE_INFINITY;
        for (GuiBox box : markerBoxes(markers)) {
            minX = Math.min(minX, box.x);
            minY = Math.min(minY, box.y);
            maxX = Math.max(maxX, box.right());
            maxY = Math.max(maxY, box.bottom());
        }
        return new GuiBox(minX - 3.0F, minY - 3.0F,
                maxX - minX + 6.0F, maxY - minY + 6.0F);
    }

    private List<GuiBox> markerBoxes(List<MarkerRuntime> markers) {
        ArrayList<GuiBox> result = new ArrayList<>();
        if (scrollMarkerGroup.buttons()) {
            result.add(previousMarkerButton);
        }
        for (MarkerRuntime marker : markers) {
            result.add(marker.box);
        }
        if (scrollMarkerGroup.buttons()) {
            result.add(nextMarkerButton);
        }
        return result;
    }

    private MarkerRuntime markerAt(float x, float y) {
        for (MarkerRuntime marker : updateMarkerGeometry()) {
            if (marker.box.contains(x, y)) {
                return marker;
            }
        }
        return null;
    }

    private int selectedMarkerIndex(List<MarkerRuntime> markers) {
        // The active marker wins while it is still listed; otherwise the marker whose snap offsets
        // are closest to the current offsets, summed over its aligned axes, is chosen, and ties go
        // to the earlier one.
        if (activeMarker != null) {
            int activeIndex = markers.indexOf(activeMarker);
            if (activeIndex >= 0) {
                return activeIndex;
            }
        }
        int selected = 0;
        float bestDistance = Float.POSITIVE_INFINITY;
        for (int index = 0; index < markers.size(); index++) {
            MarkerRuntime marker = markers.get(index);
            // Never null, because the markers come from the snap alignment keys.
            SnapAlignment alignment = snapAlignments.get(marker.target);
            float distance = 0.0F;
            if (alignment.x() != GuiScrollSnapAlign.NONE) {
                distance += Math.abs(snapCandidate(marker.target, alignment.x(), true)
                        - scrollOffsetX);
            }
            if (alignment.y() != GuiScrollSnapAlign.NONE) {
                distance += Math.abs(snapCandidate(marker.target, alignment.y(), false)
                        - scrollOffset);
            }
            if (distance < bestDistance) {
                bestDistance = distance;
                selected = index;
            }
        }
        return selected;
    }

    private void scrollToMarker(MarkerRuntime marker) {
        SnapAlignment alignment = snapAlignments.get(marker.target);
        if (alignment == null) {
            return;
        }
        activeMarker = marker;
        // Axes without alignment keep their current target.
        float targetX = alignment.x() == GuiScrollSnapAlign.NONE
                ? scrollTargetX : markerNavigationOffset(marker, true);
        float targetY = alignment.y() == GuiScrollSnapAlign.NONE
                ? scrollTarget : markerNavigationOffset(marker, false);
        scrollTo(targetX, targetY);
    }

    /**
     * Navigation centers the child, except that the markers with the lowest and highest centered
     * offsets (within 0.5) map to 0 and the maximum, so both ends of the content stay reachable.
     */
    private float markerNavigationOffset(MarkerRuntime marker, boolean horizontal) {
        float candidate = snapCandidate(marker.target, GuiScrollSnapAlign.CENTER, horizontal);
        float minimum = Float.POSITIVE_INFINITY;
        float maximum = Float.NEGATIVE_INFINITY;
        for (MarkerRuntime registered : registeredMarkers()) {
            SnapAlignment alignment = snapAlignments.get(registered.target);
            GuiScrollSnapAlign axisAlignment = horizontal ? alignment.x() : alignment.y();
            if (axisAlignment == GuiScrollSnapAlign.NONE) {
                continue;
            }
            float registeredCandidate = snapCandidate(registered.target,
                    GuiScrollSnapAlign.CENTER, horizontal);
            minimum = Math.min(minimum, registeredCandidate);
            maximum = Math.max(maximum, registeredCandidate);
        }
        if (candidate <= minimum + 0.5F) {
            return 0.0F;
        }
        if (candidate >= maximum - 0.5F) {
            return horizontal ? maxScrollOffsetX() : maxScrollOffset();
        }
        return candidate;
    }

    private boolean snapToDirectionalTarget(float deltaX, float deltaY) {
        List<MarkerRuntime> markers = registeredMarkers();
        // Returns false when there are no markers or no movement, so the caller falls back to
        // nearest snapping.
        if (markers.isEmpty() || Math.abs(deltaX) <= 0.001F && Math.abs(deltaY) <= 0.001F) {
            return false;
        }
        // The axis with the larger delta is primary; a marker qualifies only if its snap offset
        // lies ahead in that direction by more than 0.5.
        boolean horizontal = Math.abs(deltaX) > Math.abs(deltaY);
        float direction = Math.signum(horizontal ? deltaX : deltaY);
        float currentPrimary = horizontal ? scrollTargetX : scrollTarget;
        float currentSecondary = horizontal ? scrollTarget : scrollTargetX;
        MarkerRuntime best = null;
        float bestPrimaryDistance = Float.POSITIVE_INFINITY;
        float bestSecondaryDistance = Float.POSITIVE_INFINITY;
        for (MarkerRuntime marker : markers) {
            SnapAlignment alignment = snapAlignments.get(marker.target);
            GuiScrollSnapAlign primaryAlignment = horizontal ? alignment.x() : alignment.y();
            if (primaryAlignment == GuiScrollSnapAlign.NONE) {
                continue;
            }
            float primary = snapCandidate(marker.target, primaryAlignment, horizontal);
            float primaryDelta = primary - currentPrimary;
            if (Math.signum(primaryDelta) != direction || Math.abs(primaryDelta) <= 0.5F) {
                continue;
            }
            GuiScrollSnapAlign secondaryAlignment = horizontal ? alignment.y() : alignment.x();
            // An unaligned secondary axis counts as zero distance, so primary ties within 0.01 go
            // to the marker needing the least sideways movement.
            float secondary = secondaryAlignment == GuiScrollSnapAlign.NONE
                    ? currentSecondary
                    : snapCandidate(marker.target, secondaryAlignment, !horizontal);
            float primaryDistance = Math.abs(primaryDelta);
            float secondaryDistance = Math.abs(secondary - currentSecondary);
            if (primaryDistance < bestPrimaryDistance - 0.01F
                    || Math.abs(primaryDistance - bestPrimaryDistance) <= 0.01F
                    && secondaryDistance < bestSecondaryDistance) {
                best = marker;
                bestPrimaryDistance = primaryDistance;
                bestSecondaryDistance = secondaryDistance;
            }
        }
        if (best == null) {
            return false;
        }
        scrollToMarker(best);
        return true;
    }

    void scrollMarkerRelative(int direction) {
        List<MarkerRuntime> markers = updateMarkerGeometry();
        if (markers.isEmpty()) {
            return;
        }
        int selected = selectedMarkerIndex(markers);
        // Clamped at both ends without wrapping, so -1 from the first marker stays on it.
        int next = Math.max(0, Math.min(markers.size() - 1, selected + direction));
        scrollToMarker(markers.get(next));
    }

    private record SnapAlignment(GuiScrollSnapAlign x, GuiScrollSnapAlign y) {
    }

    /**
     * Combined offsets for both axes, together with the child they came from.
     */
    private record SnapTarget(GuiComponent<?> child, float x, float y) {
    }

    private record StartTarget(GuiComponent<?> child,
                               GuiScrollSnapAlign x,
                               GuiScrollSnapAlign y) {
    }

    /**
     * The identity is fixed at creation, while the box is rewritten on every geometry update.
     */
    private static final class MarkerRuntime {
        private final GuiComponent<?> target;
        private final long identity;
        private final GuiBox box = new GuiBox();

        private MarkerRuntime(GuiComponent<?> target, long identity) {
            this.target = target;
            this.identity = identity;
        }
    }

    private void renderIndicator(GuiRenderContext context,
                                 GuiScrollIndicatorMetrics metrics,
                                 GuiScrollIndicator indicator) {
        // Track and thumb use their pseudo-element styles when defined, else the indicator's
        // colors and radius.
        applyPseudoStyle(scrollTrackStyle,
                pseudoElementStyle(GuiPseudoElement.SCROLLBAR_TRACK).orElse(null),
                indicator.trackColor(), indicator.cornerRadius());
        context.renderBox(metrics.trackBox, scrollTrackStyle);
        applyPseudoStyle(scrollThumbStyle,
                pseudoElementStyle(GuiPseudoElement.SCROLLBAR_THUMB).orElse(null),
                indicator.thumbColor(), indicator.cornerRadius());
        context.renderBox(metrics.thumbBox, scrollThumbStyle);
    }

    private void applyPseudoStyle(GuiStyle target,
                                  GuiComputedStyle computed,
                                  RenderColor fallback,
                                  float fallbackRadius) {
        // Without a computed style, the fallback color and radius apply at the container's
        // opacity; with one, all three come from it, and its opacity multiplies the container's.
        target.backgroundColor = computed == null
                ? fallback : computed.get(GuiStyleProperties.BACKGROUND_COLOR);
        target.cornerRadius = computed == null
                ? fallbackRadius : computed.get(GuiStyleProperties.CORNER_RADIUS).floatValue();
        target.opacity = resolvedStyle().opacity * (computed == null
                ? 1.0F : computed.get(GuiStyleProperties.OPACITY).floatValue());
    }

    GuiScrollIndicatorMetrics resolveScrollIndicatorMetrics() {
        GuiOverflowMode mode = effectiveOverflowY();
        // Hidden without an enabled indicator, or when the mode does not let the user scroll the
        // current overflow.
        if (scrollIndicator == null || !scrollIndicator.enabled()
                || !mode.userScrollable(maxScrollOffset() > 0.5F)) {
            return GuiScrollIndicatorMetrics.hidden();
        }
        // The animated offset positions the thumb, so it follows state-driven scrolling.
        return resolveScrollIndicatorMetrics(scrollViewport(), contentHeight,
                animatedProperties().scrollOffset, scrollIndicator,
                mode.permanentlyShowsScrollbar());
    }

    GuiScrollIndicatorMetrics resolveHorizontalScrollIndicatorMetrics() {
        GuiOverflowMode mode = effectiveOverflowX();
        if (horizontalScrollIndicator == null || !horizontalScrollIndicator.enabled()
                || !mode.userScrollable(maxScrollOffsetX() > 0.5F)) {
            return GuiScrollIndicatorMetrics.hidden();
        }
        GuiBox viewport = scrollViewport();
        GuiScrollIndicator indicator = horizontalScrollIndicator;
        // Hidden for a zero-width viewport, or when content does not overflow and the mode does
        // not force a scrollbar.
        if (viewport.width <= 0.0F || !mode.permanentlyShowsScrollbar()
                && contentWidth <= viewport.width + 0.5F) {
            return GuiScrollIndicatorMetrics.hidden();
        }
        // Thickness is capped at the viewport height, and the track is inset by the margin at both
        // ends.
        float thickness = Math.min(indicator.thickness(), viewport.height);
        float trackWidth = Math.max(0.0F, viewport.width - indicator.margin() * 2.0F);
        if (trackWidth <= 0.0F || thickness <= 0.0F) {
            return GuiScrollIndicatorMetrics.hidden();
        }
        float x = viewport.x + indicator.margin();
        float y = indicator.edge() == GuiScrollIndicator.Edge.TOP
                ? viewport.y + indicator.margin()
                : viewport.bottom() - indicator.margin() - thickness;
        GuiBox track = new GuiBox(x, y, trackWidth, thickness);
        // A 300 viewport over 1200 of content gives ratio 0.25, so a 296 track gets a 74 thumb;
        // offset 450 of 900 puts it halfway along its 222 of travel, at 111.
        float visibleRatio = clamp(viewport.width / contentWidth, 0.0F, 1.0F);
        float thumbWidth = Math.min(trackWidth,
                Math.max(MIN_THUMB_LENGTH, trackWidth * visibleRatio));
        float progress = maxScrollOffsetX() <= 0.0F ? 0.0F
                : scrollOffsetX / maxScrollOffsetX();
        GuiBox thumb = new GuiBox(x + Math.max(0.0F, trackWidth - thumbWidth)
                * clamp(progress, 0.0F, 1.0F), y, thumbWidth, thickness);
        return GuiScrollIndicatorMetrics.visible(track, thumb);
    }

    static GuiScrollIndicatorMetrics resolveScrollIndicatorMetrics(GuiBox viewport,
                                                                   float contentHeight,
                                                                   float scrollOffset,
                                                                   GuiScrollIndicator indicator) {
        // Convenience overload that never forces the bar to show.
        return resolveScrollIndicatorMetrics(viewport, contentHeight, scrollOffset,
                indicator, false);
    }

    static GuiScrollIndicatorMetrics resolveScrollIndicatorMetrics(GuiBox viewport,
                                                                   float contentHeight,
                                                                   float scrollOffset,
                                                                   GuiScrollIndicator indicator,
                                                                   boolean forceVisible) {
        // forceVisible skips the overflow check, for modes that always show a scrollbar.
        if (indicator == null || !indicator.enabled() || viewport.height <= 0.0F
                || !forceVisible && contentHeight <= viewport.height + 0.5F) {
            return GuiScrollIndicatorMetrics.hidden();
        }
        float thickness = Math.min(indicator.thickness(), viewport.width);
        float trackHeight = Math.max(0.0F, viewport.height - indicator.margin() * 2.0F);
        if (trackHeight <= 0.0F || thickness <= 0.0F) {
            return GuiScrollIndicatorMetrics.hidden();
        }
        float x = indicator.edge() == GuiScrollIndicator.Edge.LEFT
                ? viewport.x + indicator.margin()
                : viewport.right() - indicator.margin() - thickness;
        float y = viewport.y + indicator.margin();
        GuiBox trackBox = new GuiBox(x, y, thickness, trackHeight);

        // A 200 track over 4000 of content gives a 10px thumb, raised to the 18px minimum.
        float visibleRatio = Math.max(0.0F, Math.min(1.0F, viewport.height / contentHeight));
        float thumbHeight = Math.max(MIN_THUMB_LENGTH, trackHeight * visibleRatio);
        thumbHeight = Math.min(trackHeight, thumbHeight);
        float maxScroll = Math.max(0.0F, contentHeight - viewport.height);
        float progress = maxScroll <= 0.0F
                ? 0.0F
                : Math.max(0.0F, Math.min(1.0F, scrollOffset / maxScroll));
        float thumbTravel = Math.max(0.0F, trackHeight - thumbHeight);
        GuiBox thumbBox = new GuiBox(x, y + thumbTravel * progress, thickness, thumbHeight);
        return GuiScrollIndicatorMetrics.visible(trackBox, thumbBox);
    }

    public ScrollContainerComponent snapToNearest() {
        // Public entry point; a no-op when snapping is off.
        if (scrollSnapType.strictness() == GuiScrollSnapType.Strictness.NONE) {
            return this;
        }
        // Smooth behavior measures from the targets, where motion will land, rather than from the
        // current offsets.
        float referenceX = scrollBehavior.smooth() ? scrollTargetX : scrollOffsetX;
        float referenceY = scrollBehavior.smooth() ? scrollTarget : scrollOffset;
        if (scrollSnapType.axis() == GuiScrollSnapType.Axis.BOTH) {
            // BOTH snaps the two axes to a single child chosen by normalized distance, and records
            // it as the active marker.
            SnapTarget nearest = nearestCombinedSnapTarget(referenceX, referenceY);
            if (nearest != null) {
                // An ALWAYS stop between the current offset and the chosen snap can take its
                // place.
                scrollTargetX = clamp(firstRequiredStop(scrollOffsetX, nearest.x, true),
                        0.0F, maxScrollOffsetX());
                scrollTarget = clamp(firstRequiredStop(scrollOffset, nearest.y, false),
                        0.0F, maxScrollOffset());
                activeMarker = scrollMarkers.get(nearest.child);
                if (!scrollBehavior.smooth()) {
                    applyCurrentScroll(scrollTargetX, scrollTarget);
                }
            }
            return this;
        }
        float bestX = referenceX;
        float bestY = referenceY;
        float bestXDistance = Float.POSITIVE_INFINITY;
        float bestYDistance = Float.POSITIVE_INFINITY;
        // Single-axis types choose the nearest candidate independently per axis, possibly from
        // different children.
        for (Map.Entry<GuiComponent<?>, SnapAlignment> entry : snapAlignments.entrySet()) {
            GuiComponent<?> child = entry.getKey();
            if (child.parent() != this || !child.visible()) {
                continue;
            }
            SnapAlignment alignment = entry.getValue();
            if (scrollSnapType.axis() != GuiScrollSnapType.Axis.Y
                    && alignment.x() != GuiScrollSnapAlign.NONE) {
                float candidate = snapCandidate(child, alignment.x(), true);
                float distance = Math.abs(candidate - referenceX);
                if (distance < bestXDistance) {
                    bestXDistance = distance;
                    bestX = candidate;
                }
            }
            if (scrollSnapType.axis() != GuiScrollSnapType.Axis.X
                    && alignment.y() != GuiScrollSnapAlign.NONE) {
                float candidate = snapCandidate(child, alignment.y(), false);
                float distance = Math.abs(candidate - referenceY);
                if (distance < bestYDistance) {
                    bestYDistance = distance;
                    bestY = candidate;
                }
            }
        }
        // Mandatory always snaps; proximity snaps only within a quarter of the snap viewport, so a
        // 400 width allows up to 100.
        if (scrollSnapType.strictness() == GuiScrollSnapType.Strictness.MANDATORY
                || bestXDistance <= snapViewportWidth() * 0.25F) {
            scrollTargetX = clamp(firstRequiredStop(
                    scrollOffsetX, bestX, true), 0.0F, maxScrollOffsetX());
        }
        if (scrollSnapType.strictness() == GuiScrollSnapType.Strictness.MANDATORY
                || bestYDistance <= snapViewportHeight() * 0.25F) {
            scrollTarget = clamp(firstRequiredStop(
                    scrollOffset, bestY, false), 0.0F, maxScrollOffset());
        }
        if (!scrollBehavior.smooth()) {
            applyCurrentScroll(scrollTargetX, scrollTarget);
        }
        return this;
    }

    private SnapTarget nearestCombinedSnapTarget(float referenceX, float referenceY) {
        SnapTarget nearest = null;
        float bestDistance = Float.POSITIVE_INFINITY;
        // Distances are normalized by the snap viewport sizes, floored at 1 to avoid dividing by
        // zero, so 100px across a 400 width counts as 0.25.
        float width = Math.max(1.0F, snapViewportWidth());
        float height = Math.max(1.0F, snapViewportHeight());
        for (Map.Entry<GuiComponent<?>, SnapAlignment> entry : snapAlignments.entrySet()) {
            GuiComponent<?> child = entry.getKey();
            if (child.parent() != this || !child.visible()) {
                continue;
            }
            SnapAlignment alignment = entry.getValue();
            // An unaligned axis counts as zero distance.
            float x = alignment.x() == GuiScrollSnapAlign.NONE
                    ? referenceX : snapCandidate(child, alignment.x(), true);
            float y = alignment.y() == GuiScrollSnapAlign.NONE
                    ? referenceY : snapCandidate(child, alignment.y(), false);
            float normalizedX = (x - referenceX) / width;
            float normalizedY = (y - referenceY) / height;
            float distance = normalizedX * normalizedX + normalizedY * normalizedY;
            if (distance < bestDistance) {
                bestDistance = distance;
                nearest = new SnapTarget(child, x, y);
            }
        }
        return nearest;
    }

    private void applyScrollAnchor() {
        // Uses the explicit anchor, or else picks one automatically; a different anchor resets the
        // baseline.
        GuiComponent<?> anchor = scrollAnchor != null ? scrollAnchor : automaticAnchor();
        if (anchor != resolvedAnchor) {
            resolvedAnchor = anchor;
            previousAnchorX = Float.NaN;
            previousAnchorY = Float.NaN;
        }
        if (anchor == null || anchor.parent() != this || !anchor.visible()) {
            return;
        }
        // Anchor positions are in content coordinates; if the anchor moved since the last layout,
        // offsets and targets shift by the same delta, so 40px inserted above it turns offset 100
        // into 140.
        float anchorX = anchor.layoutOuterBounds().x + scrollOffsetX;
        float anchorY = anchor.layoutOuterBounds().y + scrollOffset();
        if (Float.isFinite(previousAnchorX) && Float.isFinite(previousAnchorY)) {
            float deltaX = anchorX - previousAnchorX;
            float deltaY = anchorY - previousAnchorY;
            if (Math.abs(deltaX) > 0.001F || Math.abs(deltaY) > 0.001F) {
                applyCurrentScroll(scrollOffsetX + deltaX, scrollOffset + deltaY);
                scrollTargetX += deltaX;
                scrollTarget += deltaY;
            }
        }
        previousAnchorX = anchorX;
        previousAnchorY = anchorY;
    }

    /**
     * Chooses the visible, non-pseudo child that intersects the viewport with the lowest score,
     * where row distance is weighted by viewport width.
     */
    private GuiComponent<?> automaticAnchor() {
        GuiBox viewport = scrollViewport();
        GuiComponent<?> best = null;
        float bestDistance = Float.POSITIVE_INFINITY;
        for (GuiComponent<?> child : childView()) {
            if (!child.visible() || child instanceof GuiPseudoElementComponent) {
                continue;
            }
            GuiBox box = child.layoutOuterBounds();
            if (box.right() < viewport.x || box.bottom() < viewport.y
                    || box.x > viewport.right() || box.y > viewport.bottom()) {
                continue;
            }
            // In a 300-wide viewport, a child 10 down scores 3000 and loses to one 200 right on
            // the top row, which scores 200.
            float distance = Math.max(0.0F, box.y - viewport.y) * viewport.width
                    + Math.max(0.0F, box.x - viewport.x);
            if (distance < bestDistance) {
                bestDistance = distance;
                best = child;
            }
        }
        return best;
    }

    private float snapViewportX() {
        GuiBox viewport = scrollViewport();
        // The snap area is the scroll viewport inset by the scroll padding, with the start inset
        // limited to the viewport size.
        return viewport.x + Math.min(scrollPadding.left(), viewport.width);
    }

    private float snapViewportY() {
        GuiBox viewport = scrollViewport();
        return viewport.y + Math.min(scrollPadding.top(), viewport.height);
    }

    private float snapViewportWidth() {
        GuiBox viewport = scrollViewport();
        // Width minus left and right padding, floored at zero.
        return Math.max(0.0F, viewport.width - scrollPadding.left() - scrollPadding.right());
    }

    private float snapViewportHeight() {
        GuiBox viewport = scrollViewport();
        return Math.max(0.0F, viewport.height - scrollPadding.top() - scrollPadding.bottom());
    }

    private float snapCandidate(GuiComponent<?> child,
                                GuiScrollSnapAlign alignment,
                                boolean horizontal) {
        // The child's scroll margin enlarges its box, and its start is converted to content
        // coordinates before snapOffset turns it into an offset.
        GuiScrollInsets margin = child.computedStyle()
                .map(style -> style.get(GuiStyleProperties.SCROLL_MARGIN))
                .orElse(GuiScrollInsets.ZERO);
        GuiBox box = child.layoutOuterBounds();
        float start = horizontal
                ? box.x + scrollOffsetX - margin.left()
                : box.y + scrollOffset() - margin.top();
        float size = horizontal
                ? box.width + margin.left() + margin.right()
                : box.height + margin.top() + margin.bottom();
        return snapOffset(start, size,
                horizontal ? snapViewportX() : snapViewportY(),
                horizontal ? snapViewportWidth() : snapViewportHeight(),
                alignment);
    }

    /**
     * Swaps the requested offset for the nearest ALWAYS stop lying strictly between it and current
     * in the same direction, so one move cannot skip it; from 0 toward 900, a stop at 400 returns
     * 400.
     */
    private float firstRequiredStop(float current, float requested, boolean horizontal) {
        if (Float.compare(current, requested) == 0) {
            return requested;
        }
        float direction = Math.signum(requested - current);
        float selected = requested;
        float selectedDistance = Math.abs(requested - current);
        for (Map.Entry<GuiComponent<?>, SnapAlignment> entry : snapAlignments.entrySet()) {
            GuiComponent<?> child = entry.getKey();
            var stop = child.computedStyle()
                    .map(style -> style.get(GuiStyleProperties.SCROLL_SNAP_STOP))
                    .orElse(GuiScrollSnapStop.NORMAL);
            if (stop != GuiScrollSnapStop.ALWAYS) {
                continue;
            }
            GuiScrollSnapAlign alignment = horizontal
                    ? entry.getValue().x() : entry.getValue().y();
            if (alignment == GuiScrollSnapAlign.NONE) {
                continue;
            }
            if (child.parent() != this || !child.visible()) {
                continue;
            }
            float candidate = snapCandidate(child, alignment, horizontal);
            float delta = candidate - current;
            float distance = Math.abs(delta);
            if (Math.signum(delta) == direction
                    && distance > 0.001F && distance < selectedDistance) {
                selected = candidate;
                selectedDistance = distance;
            }
        }
        return selected;
    }

    private void applyCurrentScroll(float x, float y) {
        // Clamps to the current maximums; targets are left unchanged.
        scrollOffsetX = clamp(x, 0.0F, maxScrollOffsetX());
        scrollOffset = clamp(y, 0.0F, maxScrollOffset());
    }

    private static float approach(float current, float target) {
        float difference = target - current;
        return Math.abs(difference) <= 0.05F ? target : current + difference * 0.32F;
    }

    /**
     * The thumb's leading edge follows the pointer minus the grab offset; track y 10, travel 160,
     * pointer 110 and grab 20 give progress 0.5, half the maximum, applied immediately.
     */
    private void dragVerticalThumb(float mouseY, GuiScrollIndicatorMetrics metrics) {
        if (!metrics.visible) {
            return;
        }
        float travel = metrics.trackBox.height - metrics.thumbBox.height;
        float progress = travel <= 0.0F
                ? 0.0F
                : (mouseY - dragPointerOffset - metrics.trackBox.y) / travel;
        scrollOffset(clamp(progress, 0.0F, 1.0F) * maxScrollOffset());
    }

    private void dragHorizontalThumb(float mouseX, GuiScrollIndicatorMetrics metrics) {
        if (!metrics.visible) {
            return;
        }
        float travel = metrics.trackBox.width - metrics.thumbBox.width;
        float progress = travel <= 0.0F
                ? 0.0F
                : (mouseX - dragPointerOffset - metrics.trackBox.x) / travel;
        scrollOffsetX(clamp(progress, 0.0F, 1.0F) * maxScrollOffsetX());
    }

    /**
     * Converts a child's content position into the offset that puts its start, center or end at
     * the viewport's; a child at 500 of size 100 in a 300 viewport gives 500, 400 or 300.
     */
    private static float snapOffset(float childStart,
                                    float childSize,
                                    float viewportStart,
                                    float viewportSize,
                                    GuiScrollSnapAlign alignment) {
        float contentPosition = childStart - viewportStart;
        return switch (alignment) {
            case NONE, START -> contentPosition;
            case CENTER -> contentPosition - (viewportSize - childSize) * 0.5F;
            case END -> contentPosition - (viewportSize - childSize);
        };
    }

    private static float clamp(float value, float minimum, float maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }

    /**
     * Axis whose thumb is being dragged.
     */
    private enum DragAxis {
        X,
        Y
    }
}
