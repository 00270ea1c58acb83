/*
 * Draws and drives scroll-container chrome: the vertical and horizontal scrollbar track and thumb,
 * the corner square where they meet, and a group of marker dots with optional previous/next
 * buttons. Pointer input goes from handlesMouseClick, which decides ownership, to onMouseClicked.
 * That method jumps to a marker, steps one marker, or starts a thumb drag recorded in draggingAxis
 * and dragPointerOffset. onMouseDragged continues the drag, and onMouseReleased clears it and may
 * snap. Marker rectangles and the two button boxes are shared mutable state rebuilt by
 * updateMarkerGeometry, which hit tests and rendering call before reading them. Pseudo-element
 * styles are copied into reused GuiStyle fields, with fallback colors and radii used when no
 * pseudo style resolves.
 */
package com.lannonia.api.gui;

import com.lannonia.api.RenderColor;
import com.lannonia.api.gui.style.GuiComputedStyle;
import com.lannonia.api.gui.style.GuiPseudoElement;
import com.lannonia.api.gui.style.GuiStyleProperties;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/** Scroll indicators, marker chrome, marker rendering, rail navigation and drag interactions. */
abstract class ScrollContainerRenderState extends ScrollContainerState
{
    /**
     * Returns whether the scroll-container layer owns the event for the complete drag.
     */
    @Override
    protected boolean handlesMouseClick(float mouseX, float mouseY, int button)
    {
        // Only the primary button (0) is claimed; any other button is left to other handlers.
        if (button != 0) return false;
        // The previous/next button boxes tested below are positioned only by this rebuild, so it
        // must run before they are read.
        updateMarkerGeometry();
        if (this.markerAt(mouseX, mouseY) != null
                || this.previousMarkerButton.contains(mouseX, mouseY)
                || this.nextMarkerButton.contains(mouseX, mouseY))
        {
            return true;
        }

        GuiScrollIndicatorMetrics vertical = this.resolveScrollIndicatorMetrics();
        GuiScrollIndicatorMetrics horizontal = this.resolveHorizontalScrollIndicatorMetrics();
        // A press anywhere on a visible track is claimed, not only on the thumb, so a track click
        // can start a drag.
        return vertical.visible && vertical.trackBox.contains(mouseX, mouseY)
                || horizontal.visible && horizontal.trackBox.contains(mouseX, mouseY);
    }

    /**
     * Activates markers and rail buttons, or begins dragging the visible vertical/horizontal thumb.
     */
    @Override
    protected boolean onMouseClicked(GuiRenderContext context, float mouseX, float mouseY, int button)
    {
        // Markers are tested first, then the rail buttons, then the scrollbars, so where these
        // overlap the earlier one wins.
        MarkerRuntime marker = this.markerAt(mouseX, mouseY);
        if (marker != null)
        {
            this.scrollToMarker(marker);
            return true;
        }
        if (this.previousMarkerButton.contains(mouseX, mouseY))
        {
            // scrollMarkerRelative clamps the index, so pressing previous on the first marker
            // re-targets the first marker instead of failing.
            this.scrollMarkerRelative(-1);
            return true;
        }
        if (this.nextMarkerButton.contains(mouseX, mouseY))
        {
            this.scrollMarkerRelative(1);
            return true;
        }

        GuiScrollIndicatorMetrics vertical = this.resolveScrollIndicatorMetrics();
        if (vertical.visible && vertical.trackBox.contains(mouseX, mouseY))
        {
            this.draggingAxis = DragAxis.Y;
            // A press on the thumb keeps the grab point's distance from the thumb top so the thumb
            // does not jump. A press elsewhere on the track centres the thumb under the pointer: a
            // 40px thumb gives an offset of 20. The thumb is then dragged once with the press
            // position.
            this.dragPointerOffset = vertical.thumbBox.contains(mouseX, mouseY) ? mouseY - vertical.thumbBox.y : vertical.thumbBox.height * 0.5F;
            this.dragVerticalThumb(mouseY, vertical);
            return true;
        }

        // The horizontal indicator is only consulted after the vertical one missed, so a point
        // inside both tracks starts a vertical drag.
        GuiScrollIndicatorMetrics horizontal = this.resolveHorizontalScrollIndicatorMetrics();
        if (horizontal.visible && horizontal.trackBox.contains(mouseX, mouseY))
        {
            this.draggingAxis = DragAxis.X;
            this.dragPointerOffset = horizontal.thumbBox.contains(mouseX, mouseY) ? mouseX - horizontal.thumbBox.x : horizontal.thumbBox.width * 0.5F;
            this.dragHorizontalThumb(mouseX, horizontal);
            return true;
        }

        return false;
    }

    /**
     * Continues an active vertical or horizontal indicator drag.
     */
    @Override
    protected boolean onMouseDragged(GuiRenderContext context, float mouseX, float mouseY, int button, double dragX, double dragY)
    {
        // Drag events are consumed only while a drag started in onMouseClicked is active and the
        // primary button is held.
        if (button != 0 || this.draggingAxis == null) return false;
        // Metrics are re-resolved on every event, so the drag follows the current content size,
        // viewport and offset rather than values from the press.
        if (this.draggingAxis == DragAxis.X)
        {
            this.dragHorizontalThumb(mouseX, this.resolveHorizontalScrollIndicatorMetrics());
        }
        else
        {
            this.dragVerticalThumb(mouseY, this.resolveScrollIndicatorMetrics());
        }
        return true;
    }

    /**
     * Ends the active drag and snaps the released position when a snap type is set.
     */
    @Override
    protected boolean onMouseReleased(GuiRenderContext context, float mouseX, float mouseY, int button)
    {
        // The flag is read before draggingAxis is cleared, so the release is reported as handled
        // only for a drag this layer started.
        boolean handled = this.draggingAxis != null;
        this.draggingAxis = null;
        // Snapping follows only a thumb drag and only when the snap type's strictness is not NONE.
        if (handled && this.scrollSnapType.strictness() != GuiScrollSnapType.Strictness.NONE)
        {
            this.snapToNearest();
        }
        return handled;
    }

    /**
     * Draws native rails, the corner square and the ordered marker/navigation chrome.
     */
    @Override
    protected void renderOverlay(GuiRenderContext context)
    {
        GuiScrollIndicatorMetrics vertical = this.resolveScrollIndicatorMetrics();
        GuiScrollIndicatorMetrics horizontal = this.resolveHorizontalScrollIndicatorMetrics();
        // A visible metrics result already implies a non-null indicator, because the resolvers
        // return hidden for a null indicator; the extra check keeps the render call guarded on its
        // own.
        if (vertical.visible && this.scrollIndicator != null)
        {
            this.renderIndicator(context, vertical, this.scrollIndicator);
        }
        if (horizontal.visible && this.horizontalScrollIndicator != null)
        {
            this.renderIndicator(context, horizontal, this.horizontalScrollIndicator);
        }
        // The corner is drawn only when both bars show. In that case both indicators are non-null,
        // so the thickness and radius calls below cannot meet a null.
        if (vertical.visible && horizontal.visible)
        {
            float size = Math.max(this.scrollIndicator.thickness(), this.horizontalScrollIndicator.thickness());
            // The square starts at the vertical track's x and the horizontal track's y, and is
            // sized by the thicker bar: thicknesses 6 and 8 give an 8x8 corner.
            GuiBox corner = new GuiBox(vertical.trackBox.x, horizontal.trackBox.y, size, size);
            // Without a scrollbar-corner pseudo style, the corner uses the vertical indicator's
            // track color and the smaller of the two corner radii.
            this.applyPseudoStyle(this.scrollCornerStyle, this.pseudoElementStyle(GuiPseudoElement.SCROLLBAR_CORNER).orElse(null), this.scrollIndicator.trackColor(), Math.min(this.scrollIndicator.cornerRadius(), this.horizontalScrollIndicator.cornerRadius()));
            context.renderBox(corner, this.scrollCornerStyle);
        }
        // Markers are rendered after the rails, so their dots and buttons sit above the
        // scrollbars.
        this.renderScrollMarkers(context);
    }

    /**
     * Renders the marker group background, its dots and the two rail buttons.
     */
    void renderScrollMarkers(GuiRenderContext context)
    {
        List<MarkerRuntime> markers = this.updateMarkerGeometry();
        // Nothing is drawn when there are no registered markers or the group is absent or
        // disabled.
        if (markers.isEmpty() || this.scrollMarkerGroup == null || !this.scrollMarkerGroup.enabled())
            return;
        GuiBox groupBox = this.markerGroupBounds(markers);
        // Without a marker-group pseudo style, the group background is transparent with a radius
        // of 4.
        this.applyPseudoStyle(this.scrollMarkerGroupStyle, this.pseudoElementStyle(GuiPseudoElement.SCROLL_MARKER_GROUP).orElse(null), RenderColor.TRANSPARENT, 4F);
        context.renderBox(groupBox, this.scrollMarkerGroupStyle);

        int selected = this.selectedMarkerIndex(markers);
        for (int i = 0; i < markers.size(); i++)
        {
            // A per-index pseudo element such as scrollMarker("0") is preferred, then the generic
            // SCROLL_MARKER style, then the fallback passed below.
            GuiComputedStyle style = this.pseudoElementStyle(GuiPseudoElement.scrollMarker(Integer.toString(i))).or(() -> this.pseudoElementStyle(GuiPseudoElement.SCROLL_MARKER)).orElse(null);
            // The selected dot uses the full text color and the others use alpha 86. The radius of
            // half the marker size makes a round dot: size 8 gives radius 4.
            this.applyPseudoStyle(this.scrollMarkerStyle, style, i == selected ? this.resolvedStyle().color : this.resolvedStyle().color.withAlpha(86), this.scrollMarkerGroup.markerSize() * 0.5F);
            context.renderBox(markers.get(i).box, this.scrollMarkerStyle);
        }

        if (this.scrollMarkerGroup.buttons())
        {
            // Previous is shown as enabled only past the first marker and next only before the
            // last. Disabled buttons are still drawn and still hit-tested, and a click on one just
            // re-targets the clamped marker.
            this.renderMarkerButton(context, this.previousMarkerButton, "previous", selected > 0);
            this.renderMarkerButton(context, this.nextMarkerButton, "next", selected < markers.size() - 1);
        }
    }

    /**
     * Renders one rail button from inherited or button-specific marker pseudo-element style.
     */
    void renderMarkerButton(GuiRenderContext context, GuiBox box, String name, boolean enabled)
    {
        GuiComputedStyle style = this.pseudoElementStyle(GuiPseudoElement.scrollButton(name)).or(() -> this.pseudoElementStyle(GuiPseudoElement.SCROLL_BUTTON)).orElse(null);
        // Button background alpha is 52 when enabled and 24 when disabled, with a radius of 3 when
        // no pseudo style applies.
        this.applyPseudoStyle(this.scrollMarkerButtonStyle, style, this.resolvedStyle().color.withAlpha(enabled ? 52 : 24), 3F);
        context.renderBox(box, this.scrollMarkerButtonStyle);
        // The name string also picks the arrow direction, so it must be exactly "previous" for the
        // previous icon.
        this.renderMarkerButtonIcon(context, box, style, name.equals("previous"), enabled);
    }

    void renderMarkerButtonIcon(GuiRenderContext context, GuiBox box, GuiComputedStyle computed, boolean previous, boolean enabled)
    {
        // TOP and BOTTOM placements lay the group out as a row, so they use horizontal arrows;
        // every other placement uses vertical ones.
        boolean horizontal = this.scrollMarkerGroup.placement() == GuiScrollMarkerGroup.Placement.TOP
                || this.scrollMarkerGroup.placement() == GuiScrollMarkerGroup.Placement.BOTTOM;
        GuiSvgSource icon = horizontal
                ? previous ? MARKER_PREVIOUS_HORIZONTAL : MARKER_NEXT_HORIZONTAL
                : previous ? MARKER_PREVIOUS_VERTICAL : MARKER_NEXT_VERTICAL;
        // The icon is inset by 16% of the shorter side, but at least 1px. A 12x12 button gives an
        // inset of 1.92 and an icon of about 8.16 square.
        float inset = Math.max(1F, Math.min(box.width, box.height) * 0.16F);
        GuiBox iconBox = new GuiBox(box.x + inset, box.y + inset, Math.max(0F, box.width - inset * 2F), Math.max(0F, box.height - inset * 2F));
        GuiStyle iconStyle = new GuiStyle();
        iconStyle.color = computed == null ? this.resolvedStyle().color : computed.get(GuiStyleProperties.COLOR);
        // Icon opacity multiplies the container opacity, the pseudo-style opacity and 0.36 for a
        // disabled button.
        iconStyle.opacity = this.resolvedStyle().opacity * (computed == null ? 1F : computed.get(GuiStyleProperties.OPACITY).floatValue()) * (enabled ? 1F : 0.36F);
        context.renderImage(icon, iconBox, iconStyle, GuiImageFit.CONTAIN, 0F, false, false);
    }

    /**
     * Rebuilds compact marker-dot rectangles and adjacent rail-button rectangles in segment-append order.
     */
    List<MarkerRuntime> updateMarkerGeometry()
    {
        // The buttons are moved far off-screen with zero size before any early return, so
        // positions from an earlier layout do not linger when the group is disabled or empty.
        this.previousMarkerButton.set(-10_000F, -10_000F, 0F, 0F);
        this.nextMarkerButton.set(-10_000F, -10_000F, 0F, 0F);
        if (this.scrollMarkerGroup == null || !this.scrollMarkerGroup.enabled())
            return List.of();
        List<MarkerRuntime> markers = this.registeredMarkers();
        if (markers.isEmpty()) return markers;

        float size = this.scrollMarkerGroup.markerSize();
        float gap = this.scrollMarkerGroup.gap();
        boolean horizontal = this.scrollMarkerGroup.placement() == GuiScrollMarkerGroup.Placement.TOP || this.scrollMarkerGroup.placement() == GuiScrollMarkerGroup.Placement.BOTTOM;
        // Buttons take one slot at each end. For example, 3 markers with buttons give 5 slots, and
        // size 8 with gap 4 gives a total of 5*8 + 4*4 = 56.
        int slots = markers.size() + (this.scrollMarkerGroup.buttons() ? 2 : 0);
        float total = slots * size + Math.max(0, slots - 1) * gap;
        GuiBox bounds = this.borderBounds();
        // The strip is centred along its axis. A 200px-wide border box with a total of 56 starts
        // the cursor at x + 72.
        float cursor = horizontal ? bounds.x + (bounds.width - total) * 0.5F : bounds.y + (bounds.height - total) * 0.5F;
        float fixed;
        if (horizontal)
        {
            // The cross-axis coordinate is inset by offset from the top edge, or placed so that
            // the marker's far side sits offset above the bottom edge.
            fixed = this.scrollMarkerGroup.placement() == GuiScrollMarkerGroup.Placement.TOP
                    ? bounds.y + this.scrollMarkerGroup.offset()
                    : bounds.bottom() - this.scrollMarkerGroup.offset() - size;
        }
        else
        {
            // Any vertical placement other than LEFT is laid against the right edge.
            fixed = this.scrollMarkerGroup.placement() == GuiScrollMarkerGroup.Placement.LEFT
                    ? bounds.x + this.scrollMarkerGroup.offset()
                    : bounds.right() - this.scrollMarkerGroup.offset() - size;
        }

        // Boxes are laid out in the order previous, markers, next, which is the order markerBoxes
        // returns for the group bounds.
        if (this.scrollMarkerGroup.buttons())
        {
            setMarkerBox(this.previousMarkerButton, horizontal, cursor, fixed, size);
            cursor += size + gap;
        }
        for (MarkerRuntime marker : markers)
        {
            setMarkerBox(marker.box, horizontal, cursor, fixed, size);
            cursor += size + gap;
        }
        if (this.scrollMarkerGroup.buttons())
        {
            setMarkerBox(this.nextMarkerButton, horizontal, cursor, fixed, size);
        }
        return markers;
    }

    /**
     * Returns the markers of visible direct children that have a snap alignment.
     */
    List<MarkerRuntime> registeredMarkers()
    {
        // Marker order, and so the dot indices used for per-index styles, follows the iteration
        // order of the snapAlignments key set. Only visible direct children with both an alignment
        // and a runtime marker entry appear.
        return this.snapAlignments.keySet().stream()
                .filter(target -> target.parent() == this && target.visible())
                .map(this.scrollMarkers::get)
                .filter(Objects::nonNull)
                .toList();
    }

    static void setMarkerBox(GuiBox target, boolean horizontal, float cursor, float fixed, float size)
    {
        // In a row the cursor runs along x with y fixed; in a column the roles swap.
        target.set(horizontal ? cursor : fixed, horizontal ? fixed : cursor, size, size);
    }

    /**
     * Computes the padded bounds that contain the marker dots and buttons.
     */
    GuiBox markerGroupBounds(List<MarkerRuntime> markers)
    {
        float minX = Float.POSITIVE_INFINITY;
        float minY = Float.POSITIVE_INFINITY;
        float maxX = Float.NEGATIVE_INFINITY;
        float maxY = Float.NEGATIVE_INFINITY;
        for (GuiBox box : this.markerBoxes(markers))
        {
            minX = Math.min(minX, box.x);
            minY = Math.min(minY, box.y);
            maxX = Math.max(maxX, box.right());
            maxY = Math.max(maxY, box.bottom());
        }
        // The group is padded 3px on each side. It is called only after the marker list is checked
        // non-empty, so the infinite starting bounds are always replaced.
        return new GuiBox(minX - 3F, minY - 3F, maxX - minX + 6F, maxY - minY + 6F);
    }

    List<GuiBox> markerBoxes(List<MarkerRuntime> markers)
    {
        ArrayList<GuiBox> result = new ArrayList<>();
        // Button boxes are included, so the group background also covers the rail buttons.
        if (this.scrollMarkerGroup.buttons()) result.add(this.previousMarkerButton);
        for (MarkerRuntime marker : markers) result.add(marker.box);
        if (this.scrollMarkerGroup.buttons()) result.add(this.nextMarkerButton);
        return result;
    }

    MarkerRuntime markerAt(float x, float y)
    {
        // Geometry is rebuilt on every hit test, so marker boxes match the current border bounds.
        for (MarkerRuntime marker : this.updateMarkerGeometry())
        {
            if (marker.box.contains(x, y)) return marker;
        }
        return null;
    }

    /**
     * Identifies the nearest registered marker, preferring the explicit active target.
     */
    int selectedMarkerIndex(List<MarkerRuntime> markers)
    {
        // The marker last targeted by scrollToMarker wins while it is still registered, even if
        // another marker is nearer.
        if (this.activeMarker != null)
        {
            int activeIndex = markers.indexOf(this.activeMarker);
            if (activeIndex >= 0) return activeIndex;
        }
        // Otherwise the marker whose snap offsets are nearest the current offsets wins, summed
        // over its aligned axes. The strict < keeps the earlier index on ties, and index 0 is the
        // default.
        int selected = 0;
        float bestDistance = Float.POSITIVE_INFINITY;
        for (int i = 0; i < markers.size(); i++)
        {
            MarkerRuntime marker = markers.get(i);
            SnapAlignment alignment = this.snapAlignments.get(marker.target);
            float distance = 0F;
            if (alignment.x() != GuiScrollSnapAlign.NONE)
                distance += Math.abs(this.snapCandidate(marker.target, alignment.x(), true) - this.scrollOffsetX);
            if (alignment.y() != GuiScrollSnapAlign.NONE)
                distance += Math.abs(this.snapCandidate(marker.target, alignment.y(), false) - this.scrollOffset);
            if (distance < bestDistance)
            {
                bestDistance = distance;
                selected = i;
            }
        }
        return selected;
    }

    void scrollToMarker(MarkerRuntime marker)
    {
        SnapAlignment alignment = this.snapAlignments.get(marker.target);
        // A marker whose target has no snap alignment is ignored and leaves activeMarker
        // unchanged.
        if (alignment == null) return;
        this.activeMarker = marker;
        float targetX;
        float targetY;
        // An axis with NONE alignment keeps its current scroll target, so only the marker's
        // aligned axes move.
        if (alignment.x() == GuiScrollSnapAlign.NONE)
        {
            targetX = this.scrollTargetX;
        }
        else
        {
            targetX = this.markerNavigationOffset(marker, true);
        }
        if (alignment.y() == GuiScrollSnapAlign.NONE)
        {
            targetY = this.scrollTarget;
        }
        else
        {
            targetY = this.markerNavigationOffset(marker, false);
        }
        this.scrollTo(targetX, targetY);
    }

    /**
     * Resolves a centered marker destination, mapping the first and last markers to the scroll edges.
     */
    float markerNavigationOffset(MarkerRuntime marker, boolean horizontal)
    {
        // Navigation always uses CENTER alignment, whatever the marker's own alignment on this
        // axis.
        float candidate = this.snapCandidate(marker.target, GuiScrollSnapAlign.CENTER, horizontal);
        float minimum = Float.POSITIVE_INFINITY;
        float maximum = Float.NEGATIVE_INFINITY;
        for (MarkerRuntime registered : this.registeredMarkers())
        {
            SnapAlignment alignment = this.snapAlignments.get(registered.target);
            GuiScrollSnapAlign axisAlignment = horizontal ? alignment.x() : alignment.y();
            if (axisAlignment == GuiScrollSnapAlign.NONE) continue;
            float registeredCandidate = this.snapCandidate(registered.target, GuiScrollSnapAlign.CENTER, horizontal);
            minimum = Math.min(minimum, registeredCandidate);
            maximum = Math.max(maximum, registeredCandidate);
        }

        // Candidates within 0.5 of the extremes map to the scroll edges. With centres 50, 300 and
        // 550 and a maximum offset of 700, the first goes to 0, the last to 700 and the middle to
        // 300.
        if (candidate <= minimum + 0.5F) return 0F;
        if (candidate >= maximum - 0.5F)
            return horizontal ? this.maxScrollOffsetX() : this.maxScrollOffset();
        return candidate;
    }

    /**
     * Scrolls to the nearest marker in the dominant direction of the delta; returns false if there is none.
     */
    @Override
    boolean snapToDirectionalTarget(float deltaX, float deltaY)
    {
        List<MarkerRuntime> markers = this.registeredMarkers();
        // Deltas of 0.001 or less on both axes count as no direction.
        if (markers.isEmpty() || Math.abs(deltaX) <= 0.001F && Math.abs(deltaY) <= 0.001F)
            return false;
        // The larger magnitude picks the axis, and equal magnitudes go to the vertical axis.
        boolean horizontal = Math.abs(deltaX) > Math.abs(deltaY);
        float direction = Math.signum(horizontal ? deltaX : deltaY);
        float currentPrimary = horizontal ? this.scrollTargetX : this.scrollTarget;
        float currentSecondary = horizontal ? this.scrollTarget : this.scrollTargetX;
        MarkerRuntime best = null;
        float bestPrimaryDistance = Float.POSITIVE_INFINITY;
        float bestSecondaryDistance = Float.POSITIVE_INFINITY;
        for (MarkerRuntime marker : markers)
        {
            SnapAlignment alignment = this.snapAlignments.get(marker.target);
            GuiScrollSnapAlign primaryAlignment = horizontal ? alignment.x() : alignment.y();
            if (primaryAlignment == GuiScrollSnapAlign.NONE) continue;
            float primary = this.snapCandidate(marker.target, primaryAlignment, horizontal);
            float primaryDelta = primary - currentPrimary;
            // A candidate must lie ahead in the delta's direction and more than 0.5 away, so the
            // marker already at the current target is skipped.
            if (Math.signum(primaryDelta) != direction || Math.abs(primaryDelta) <= 0.5F) continue;
            GuiScrollSnapAlign secondaryAlignment = horizontal ? alignment.y() : alignment.x();
            float secondary = secondaryAlignment == GuiScrollSnapAlign.NONE
                    ? currentSecondary
                    : this.snapCandidate(marker.target, secondaryAlignment, !horizontal);
            float primaryDistance = Math.abs(primaryDelta);
            float secondaryDistance = Math.abs(secondary - currentSecondary);
            // The nearest marker on the primary axis wins. Primary distances within 0.01 count as
            // equal, and then the smaller secondary distance decides.
            if (primaryDistance < bestPrimaryDistance - 0.01F
                    || Math.abs(primaryDistance - bestPrimaryDistance) <= 0.01F
                    && secondaryDistance < bestSecondaryDistance)
            {
                best = marker;
                bestPrimaryDistance = primaryDistance;
                bestSecondaryDistance = secondaryDistance;
            }
        }
        if (best == null) return false;
        this.scrollToMarker(best);
        return true;
    }

    void scrollMarkerRelative(int direction)
    {
        List<MarkerRuntime> markers = this.updateMarkerGeometry();
        if (markers.isEmpty()) return;
        int selected = this.selectedMarkerIndex(markers);
        // The step is clamped to the list: with 4 markers and index 3 selected, a step of +1 stays
        // at 3.
        int next = Math.max(0, Math.min(markers.size() - 1, selected + direction));
        this.scrollToMarker(markers.get(next));
    }

    void renderIndicator(GuiRenderContext context, GuiScrollIndicatorMetrics metrics, GuiScrollIndicator indicator)
    {
        // The track is drawn before the thumb, so the thumb paints over it.
        this.applyPseudoStyle(this.scrollTrackStyle, this.pseudoElementStyle(GuiPseudoElement.SCROLLBAR_TRACK).orElse(null), indicator.trackColor(), indicator.cornerRadius());
        context.renderBox(metrics.trackBox, this.scrollTrackStyle);

        this.applyPseudoStyle(this.scrollThumbStyle, this.pseudoElementStyle(GuiPseudoElement.SCROLLBAR_THUMB).orElse(null), indicator.thumbColor(), indicator.cornerRadius());
        context.renderBox(metrics.thumbBox, this.scrollThumbStyle);
    }

    /**
     * Applies a reusable box style, resolved pseudo color/radius and combined logical/pseudo opacity.
     */
    void applyPseudoStyle(GuiStyle target, GuiComputedStyle computed, RenderColor fallback, float fallbackRadius)
    {
        // When a pseudo style resolves, its background color and radius replace the fallbacks
        // entirely.
        target.backgroundColor = computed == null ? fallback : computed.get(GuiStyleProperties.BACKGROUND_COLOR);
        target.cornerRadius = computed == null ? fallbackRadius : computed.get(GuiStyleProperties.CORNER_RADIUS).floatValue();
        // Opacity is always the container's resolved opacity, further multiplied by the pseudo
        // style's opacity when one exists.
        target.opacity = this.resolvedStyle().opacity * (computed == null ? 1F : computed.get(GuiStyleProperties.OPACITY).floatValue());
    }

    GuiScrollIndicatorMetrics resolveScrollIndicatorMetrics()
    {
        GuiOverflowMode mode = this.effectiveOverflowY();
        if (this.scrollIndicator == null
                || !this.scrollIndicator.enabled()
                || !mode.userScrollable(this.maxScrollOffset() > 0.5F))
            return GuiScrollIndicatorMetrics.hidden();
        // The animated offset is passed, so the thumb tracks scroll animation. Modes that
        // permanently show the scrollbar force it visible even when the content fits.
        return resolveScrollIndicatorMetrics(this.scrollViewport(), this.contentHeight, this.animatedProperties().scrollOffset, this.scrollIndicator, mode.permanentlyShowsScrollbar());
    }

    GuiScrollIndicatorMetrics resolveHorizontalScrollIndicatorMetrics()
    {
        GuiOverflowMode mode = this.effectiveOverflowX();
        if (this.horizontalScrollIndicator == null
                || !this.horizontalScrollIndicator.enabled()
                || !mode.userScrollable(this.maxScrollOffsetX() > 0.5F))
            return GuiScrollIndicatorMetrics.hidden();
        GuiBox viewport = this.scrollViewport();
        GuiScrollIndicator indicator = this.horizontalScrollIndicator;
        // The bar is hidden when the content fits within 0.5 of the viewport width, unless the
        // mode forces it.
        if (viewport.width <= 0F
                || !mode.permanentlyShowsScrollbar() && this.contentWidth <= viewport.width + 0.5F)
            return GuiScrollIndicatorMetrics.hidden();

        // The bar's thickness is capped by the viewport height, and the track is shortened by the
        // margin at both ends.
        float thickness = Math.min(indicator.thickness(), viewport.height);
        float trackWidth = Math.max(0F, viewport.width - indicator.margin() * 2F);
        if (trackWidth <= 0F || thickness <= 0F)
            return GuiScrollIndicatorMetrics.hidden();
        float x = viewport.x + indicator.margin();
        float y = indicator.edge() == GuiScrollIndicator.Edge.TOP
                ? viewport.y + indicator.margin()
                : viewport.bottom() - indicator.margin() - thickness;
        GuiBox track = new GuiBox(x, y, trackWidth, thickness);
        float visibleRatio = clamp(viewport.width / this.contentWidth, 0F, 1F);
        // The thumb width is at least 18px but never wider than the track. For example, a 196px
        // track showing 25% of the content gets a 49px thumb.
        float thumbWidth = Math.min(trackWidth, Math.max(18F, trackWidth * visibleRatio));
        // Horizontal progress is scrollOffsetX divided by maxScrollOffsetX, or 0 when there is no
        // horizontal overflow.
        float progress = this.maxScrollOffsetX() <= 0F ? 0F : this.scrollOffsetX / this.maxScrollOffsetX();
        GuiBox thumb = new GuiBox(
                x + Math.max(0F, trackWidth - thumbWidth) * clamp(progress, 0F, 1F),
                y,
                thumbWidth,
                thickness);
        return GuiScrollIndicatorMetrics.visible(track, thumb);
    }

    static GuiScrollIndicatorMetrics resolveScrollIndicatorMetrics(GuiBox viewport, float contentHeight, float scrollOffset, GuiScrollIndicator indicator)
    {
        // This overload never forces visibility, so it hides the bar whenever the content fits.
        return resolveScrollIndicatorMetrics(viewport, contentHeight, scrollOffset, indicator, false);
    }

    /**
     * Computes clamped indicator track/thumb geometry from viewport, content height and resolved progress.
     */
    static GuiScrollIndicatorMetrics resolveScrollIndicatorMetrics(GuiBox viewport, float contentHeight, float scrollOffset, GuiScrollIndicator indicator, boolean forceVisible)
    {
        // The bar is hidden for a missing or disabled indicator, an empty viewport, or content
        // within 0.5 of the viewport height unless visibility is forced.
        if (indicator == null || !indicator.enabled() || viewport.height <= 0F || !forceVisible && contentHeight <= viewport.height + 0.5F)
        {
            return GuiScrollIndicatorMetrics.hidden();
        }

        // The bar's thickness cannot exceed the viewport width.
        float thickness = Math.min(indicator.thickness(), viewport.width);
        float trackHeight = Math.max(0F, viewport.height - indicator.margin() * 2F);
        if (trackHeight <= 0F || thickness <= 0F)
        {
            return GuiScrollIndicatorMetrics.hidden();
        }

        float x = indicator.edge() == GuiScrollIndicator.Edge.LEFT
            ? viewport.x + indicator.margin()
            : viewport.right() - indicator.margin() - thickness;
        float y = viewport.y + indicator.margin();
        GuiBox trackBox = new GuiBox(x, y, thickness, trackHeight);

        // Example: viewport height 200, margin 2 and content 800 give a track of 196, a ratio of
        // 0.25 and a thumb of 49.
        float visibleRatio = Math.max(0F, Math.min(1F, viewport.height / contentHeight));
        float thumbHeight = Math.max(18F, trackHeight * visibleRatio);
        thumbHeight = Math.min(trackHeight, thumbHeight);

        float maxScroll = Math.max(0F, contentHeight - viewport.height);
        // Continuing the example: maxScroll is 600, so an offset of 300 gives progress 0.5.
        // Offsets outside 0..maxScroll are clamped.
        float progress = maxScroll <= 0F ? 0F : Math.max(0F, Math.min(1F, scrollOffset / maxScroll));
        float thumbTravel = Math.max(0F, trackHeight - thumbHeight);
        // The thumb travels 196 - 49 = 147, so progress 0.5 places its top at y + 73.5.
        GuiBox thumbBox = new GuiBox(x, y + thumbTravel * progress, thickness, thumbHeight);
        return GuiScrollIndicatorMetrics.visible(trackBox, thumbBox);
    }

}
