/*
 * Shared machinery for a CSS-like layout engine over GuiComponent trees: size resolution from
 * computed styles, leaf-level reuse caches, grid track and placement helpers, and alignment
 * arithmetic. Concrete subclasses supply measure, constrainedAutoHeight, layoutChildren and
 * layoutBlock, and the helpers here call back into measure and constrainedAutoHeight. Every style
 * lookup goes through style(), which throws if a component has no computed style, so the style
 * pass must run before layout. The three weak caches key reuse on three per-component generation
 * counters plus the exact inputs of the last pass. A component's entry is only taken while all of
 * these match bit for bit. Anchors, grid contexts, the render context and viewport are per-pass
 * state held by the instance.
 */
package com.lannonia.api.gui;

import com.lannonia.api.gui.layout.GuiAlignment;
import com.lannonia.api.gui.layout.GuiAspectRatio;
import com.lannonia.api.gui.layout.GuiBoxSizing;
import com.lannonia.api.gui.layout.GuiDisplay;
import com.lannonia.api.gui.layout.GuiGridAutoFlow;
import com.lannonia.api.gui.layout.GuiGridTrack;
import com.lannonia.api.gui.layout.GuiIntrinsicSize;
import com.lannonia.api.gui.layout.GuiLength;
import com.lannonia.api.gui.layout.GuiPositionType;
import com.lannonia.api.gui.style.GuiComputedStyle;
import com.lannonia.api.gui.style.GuiPropertySource;
import com.lannonia.api.gui.style.GuiStyleProperties;
import com.lannonia.api.gui.style.GuiStyleProperty;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Package-private base for layout engines; holds mutable per-instance state, so one instance
 * serves one layout run at a time.
 */
abstract class ModernGuiLayoutCore {
    /**
     * Tolerance used when deciding whether an offset is negligible, a box contains another, or a
     * track has any size.
     */
    static final float EPSILON = 0.0001F;
    /**
     * Upper bound on tracks created by ensureTracks and growOccupied, and on the column or row
     * scan in findGridSlot.
     */
    static final int MAX_IMPLICIT_TRACKS = 256;

    /**
     * Weak keys let detached components drop out of the caches without explicit removal.
     */
    final Map<GuiComponent<?>, MeasurementEntry> measureCache = new WeakHashMap<>();
    final Map<GuiComponent<?>, ArrangementEntry> arrangementCache = new WeakHashMap<>();
    final Map<GuiComponent<?>, BlockFlowEntry> blockFlowCache = new WeakHashMap<>();
    /**
     * Anchor name to border box, written by registerAnchor; a later registration of the same
     * trimmed name replaces the box but keeps its original insertion position.
     */
    final Map<String, GuiBox> anchors = new LinkedHashMap<>();
    /**
     * Identity-keyed so lookups in nextScope match the exact component instance, not an equal one.
     */
    final IdentityHashMap<GuiComponent<?>, GridContext> gridContexts = new IdentityHashMap<>();
    GuiRenderContext renderContext;
    GuiBox viewport;
    /**
     * Plain counters for statistics; arrangementReuses is bumped by each successful leaf or
     * block-flow reuse.
     */
    long layoutPasses;
    long measurements;
    long arrangementReuses;
    /**
     * When false, both reuse methods report a miss, while the remember methods still record
     * entries.
     */
    boolean arrangementReuseEnabled = true;

    abstract GuiIntrinsicSize measure(GuiComponent<?> component);

    abstract float constrainedAutoHeight(GuiComponent<?> component, float width);

    abstract void layoutChildren(GuiComponent<?> component, LayoutScope scope);

    abstract void layoutBlock(GuiComponent<?> component, LayoutScope scope);

    /**
     * Baseline offset from the top of a border box of the given size. Text asks the text component
     * for a baseline inside its content box and adds the top border and padding back. A childless
     * component with no finite preferred baseline uses the bottom edge of its content area.
     * Anything else uses the measured baseline, capped at the box height.
     */
    float baselineForSize(GuiComponent<?> component, float width, float height) {
        if (component instanceof TextComponent text) {
            float border = borderWidth(component);
            // Content box is the border box minus padding and both borders, floored at 0 so a tiny
            // box gives an empty content area rather than a negative one.
            float contentWidth = Math.max(0.0F, width - paddingWidth(component) - border * 2.0F);
            float contentHeight = Math.max(0.0F, height - paddingHeight(component) - border * 2.0F);
            return border + component.animatedProperties().paddingTop
                    + text.baselineForContentBox(renderContext, contentWidth, contentHeight, false);
        }
        // Childless and no finite preferred baseline: e.g. height 40, border 2 and bottom padding
        // 6 gives 32.
        if (component.childView().isEmpty()
                && !Float.isFinite(component.preferredBaseline(renderContext))) {
            return Math.max(0.0F, height - borderWidth(component)
                    - component.animatedProperties().paddingBottom);
        }
        return Math.min(height, measure(component).baseline());
    }

    /**
     * Returns the cursor Y after this leaf if the last block-flow placement can be reused, or NaN
     * on any miss; callers must test with Float.isNaN or isFinite. A hit still registers the
     * anchor, so anchor lookups stay correct without a full layout of the leaf.
     */
    float reuseBlockFlowLeaf(
            GuiComponent<?> component,
            GuiBox content,
            float cursorY,
            float gap,
            boolean listFormatting) {
        // Only static, childless, non-scroll components qualify, matching the rule
        // rememberBlockFlowLeaf uses when it stores entries.
        if (!arrangementReuseEnabled || !component.childView().isEmpty()
                || component instanceof ScrollContainerComponent
                || style(component).get(GuiStyleProperties.POSITION_TYPE) != GuiPositionType.STATIC) {
            return Float.NaN;
        }
        BlockFlowEntry cached = blockFlowCache.get(component);
        // Any generation bump, a different list-formatting flag, or a change in start cursor, gap
        // or content box invalidates the entry. Floats are compared bitwise through sameFloat.
        if (cached == null
                || cached.invalidationGeneration() != component.modernSubtreeInvalidationGeneration()
                || cached.layoutStyleGeneration() != component.modernLayoutStyleGeneration()
                || cached.animationSampleGeneration() != component.arrangementAnimationGeneration()
                || cached.listFormatting() != listFormatting
                || !sameFloat(cached.cursorY(), cursorY)
                || !sameFloat(cached.gap(), gap)
                || !sameBox(cached.content(), content)) {
            return Float.NaN;
        }
        arrangementReuses += 1L;
        registerAnchor(component);
        return cached.nextCursorY();
    }

    /**
     * Stores the inputs and resulting cursor of a block-flow leaf placement so reuseBlockFlowLeaf
     * can skip the work next pass. Non-qualifying components get their stale entry removed
     * instead.
     */
    void rememberBlockFlowLeaf(
            GuiComponent<?> component,
            GuiBox content,
            float cursorY,
            float gap,
            boolean listFormatting,
            float nextCursorY) {
        if (!component.childView().isEmpty()
                || component instanceof ScrollContainerComponent
                || style(component).get(GuiStyleProperties.POSITION_TYPE) != GuiPositionType.STATIC) {
            blockFlowCache.remove(component);
            return;
        }
        // The content box is copied so later mutation of the caller's GuiBox cannot alter the
        // cached key.
        blockFlowCache.put(component, new BlockFlowEntry(
                component.modernSubtreeInvalidationGeneration(),
                component.modernLayoutStyleGeneration(),
                component.arrangementAnimationGeneration(),
                new GuiBox(content.x, content.y, content.width, content.height),
                cursorY,
                gap,
                listFormatting,
                nextCursorY));
    }

    /**
     * Reuses a leaf's previous arrangement when its generations, display,
     * line/row/column indices and box are all identical to the cached entry.
     */
    boolean reuseLeafArrangement(
            GuiComponent<?> component,
            GuiDisplay display,
            GuiBox box,
            int lineIndex,
            int rowIndex,
            int columnIndex) {
        // Same eligibility as rememberLeafArrangement: only childless, non-scroll components are
        // ever cached. Unlike the block-flow path, position type is not checked here.
        if (!arrangementReuseEnabled || !component.childView().isEmpty()
                || component instanceof ScrollContainerComponent) {
            return false;
        }
        ArrangementEntry cached = arrangementCache.get(component);
        if (cached == null
                || cached.invalidationGeneration() != component.modernSubtreeInvalidationGeneration()
                || cached.layoutStyleGeneration() != component.modernLayoutStyleGeneration()
                || cached.animationSampleGeneration() != component.arrangementAnimationGeneration()
                || cached.display() != display
                || cached.lineIndex() != lineIndex
                || cached.rowIndex() != rowIndex
                || cached.columnIndex() != columnIndex
                || !sameBox(cached.box(), box)) {
            return false;
        }
        // A hit counts as a reuse and re-registers the anchor from the component's existing layout
        // bounds.
        arrangementReuses += 1L;
        registerAnchor(component);
        return true;
    }

    /**
     * Records the arrangement inputs after a leaf is placed; components that gained children or
     * are scroll containers lose any old entry.
     */
    void rememberLeafArrangement(
            GuiComponent<?> component,
            GuiDisplay display,
            GuiBox box,
            int lineIndex,
            int rowIndex,
            int columnIndex) {
        if (component.childView().isEmpty() && !(component instanceof ScrollContainerComponent)) {
            arrangementCache.put(component, new ArrangementEntry(
                    component.modernSubtreeInvalidationGeneration(),
                    component.modernLayoutStyleGeneration(),
                    component.arrangementAnimationGeneration(),
                    display,
                    new GuiBox(box.x, box.y, box.width, box.height),
                    lineIndex,
                    rowIndex,
                    columnIndex));
        } else {
            arrangementCache.remove(component);
        }
    }

    /**
     * Exact bitwise equality on all four edges; no EPSILON tolerance, so any tiny drift counts as
     * a change.
     */
    private static boolean sameBox(GuiBox left, GuiBox right) {
        return sameFloat(left.x, right.x)
                && sameFloat(left.y, right.y)
                && sameFloat(left.width, right.width)
                && sameFloat(left.height, right.height);
    }

    /**
     * Bit comparison makes NaN equal to NaN, which lets NaN-valued inputs still hit the cache, but
     * 0.0 and -0.0 compare unequal.
     */
    private static boolean sameFloat(float left, float right) {
        return Float.floatToIntBits(left) == Float.floatToIntBits(right);
    }

    /**
     * Resolves a border-box size. A finite forced width or height bypasses the style value for
     * that axis. The aspect ratio can derive one axis from the other. Width is clamped to min/max
     * before an auto height is computed from it, and height is clamped last. Both results are
     * floored at 0.
     */
    BoxSize resolveSize(
            GuiComponent<?> component,
            float availableWidth,
            float availableHeight,
            float forcedWidth,
            float forcedHeight,
            boolean shrinkToFit) {
        GuiComputedStyle style = style(component);
        GuiIntrinsicSize intrinsic = measure(component);
        // Decoration is padding plus both borders, added to definite lengths only under
        // CONTENT_BOX sizing.
        float decorationWidth = paddingWidth(component) + borderWidth(component) * 2.0F;
        float decorationHeight = paddingHeight(component) + borderWidth(component) * 2.0F;
        GuiBoxSizing boxSizing = style.get(GuiStyleProperties.BOX_SIZING);
        GuiLength widthValue = style.get(GuiStyleProperties.LAYOUT_WIDTH);
        GuiLength heightValue = style.get(GuiStyleProperties.LAYOUT_HEIGHT);
        boolean widthAuto = widthValue == GuiLength.Keyword.AUTO;
        boolean heightAuto = heightValue == GuiLength.Keyword.AUTO;
        float width = Float.isFinite(forcedWidth)
                ? forcedWidth
                : resolveDimension(widthValue, availableWidth, intrinsic.minWidth(),
                intrinsic.maxWidth(), decorationWidth, boxSizing,
                autoWidth(component, availableWidth, intrinsic, shrinkToFit));
        float height = Float.isFinite(forcedHeight)
                ? forcedHeight
                : resolveDimension(heightValue, availableHeight, intrinsic.minHeight(),
                intrinsic.maxHeight(), decorationHeight, boxSizing,
                autoHeight(component, availableHeight, intrinsic));
        GuiAspectRatio ratio = style.get(GuiStyleProperties.ASPECT_RATIO);
        // The ratio drives height only when width is set and height is auto. This flag is computed
        // before clamping so the final height follows the clamped width.
        boolean ratioControlsHeight = !ratio.automatic() && heightAuto && !widthAuto;
        // Width from height: ratio value 2 with height 50 gives width 100, before min/max width
        // clamping.
        if (!ratio.automatic() && widthAuto && !heightAuto && !Float.isFinite(forcedWidth)) {
            width = height * ratio.value();
        }
        float minWidth = resolveConstraint(style.get(GuiStyleProperties.MIN_WIDTH), availableWidth,
                intrinsic.minWidth(), intrinsic.maxWidth(), 0.0F, false, decorationWidth, boxSizing);
        float maxWidth = resolveConstraint(style.get(GuiStyleProperties.MAX_WIDTH), availableWidth,
                intrinsic.minWidth(), intrinsic.maxWidth(), Float.POSITIVE_INFINITY, true,
                decorationWidth, boxSizing);
        // Width must be final here because auto heights below depend on it.
        width = clamp(width, minWidth, maxWidth);
        // Height from width: clamped width 300 with ratio value 2 gives 150. This branch runs
        // whenever the flag is set, even if a forced height was given.
        if (ratioControlsHeight) {
            height = width / ratio.value();
        } else if (!Float.isFinite(forcedHeight) && heightAuto) {
            // Containers re-measure their content at the chosen width; a non-finite answer keeps
            // the height from resolveDimension.
            if (component instanceof ContainerComponent) {
                float constrained = constrainedAutoHeight(component, width);
                if (Float.isFinite(constrained)) {
                    height = constrained;
                }
            } else {
                // Non-container leaves such as wrapping text are asked for their height at the
                // width left after removing both borders, and the borders are then added back.
                float wrappedWidth = Math.max(0.0F, width - borderWidth(component) * 2.0F);
                height = Math.max(0.0F, component.preferredHeightForWidth(renderContext, wrappedWidth)
                        + borderWidth(component) * 2.0F);
            }
        }
        float minHeight = resolveConstraint(style.get(GuiStyleProperties.MIN_HEIGHT), availableHeight,
                intrinsic.minHeight(), intrinsic.maxHeight(), 0.0F, false, decorationHeight, boxSizing);
        float maxHeight = resolveConstraint(style.get(GuiStyleProperties.MAX_HEIGHT), availableHeight,
                intrinsic.minHeight(), intrinsic.maxHeight(), Float.POSITIVE_INFINITY, true,
                decorationHeight, boxSizing);
        // Min/max height is applied after any ratio or auto-height step, so the constraints take
        // precedence over the ratio.
        height = clamp(height, minHeight, maxHeight);
        return new BoxSize(Math.max(0.0F, width), Math.max(0.0F, height));
    }

    /**
     * Block-level displays, and retained components in AUTO width mode, fill the available width
     * (negative becomes 0). Others shrink to fit within the available width. With min 40 and max
     * 200, available 120 gives 120 and available 10 gives 40.
     */
    float autoWidth(GuiComponent<?> component, float available, GuiIntrinsicSize intrinsic, boolean shrinkToFit) {
        GuiDisplay display = display(component);
        if (display == GuiDisplay.BLOCK || display == GuiDisplay.FLOW_ROOT
                || display == GuiDisplay.FLEX || display == GuiDisplay.GRID) {
            return Math.max(0.0F, available);
        }
        if (display == GuiDisplay.RETAINED
                && component.layout().widthMode == GuiSizeMode.AUTO) {
            return Math.max(0.0F, available);
        }
        // The two orders differ only when intrinsic min exceeds max: shrink-to-fit lets the max
        // win, the other lets the min win.
        return shrinkToFit
                ? Math.min(Math.max(intrinsic.minWidth(), available), intrinsic.maxWidth())
                : Math.max(intrinsic.minWidth(), Math.min(intrinsic.maxWidth(), available));
    }

    /**
     * Retained components in AUTO height mode fill the available height. Every other component
     * uses its max-content height, and the available height is not consulted.
     */
    float autoHeight(GuiComponent<?> component, float available, GuiIntrinsicSize intrinsic) {
        if (display(component) == GuiDisplay.RETAINED
                && component.layout().heightMode == GuiSizeMode.AUTO) {
            return Math.max(0.0F, available);
        }
        return intrinsic.maxHeight();
    }

    /**
     * Falls back to the supplied auto value when the length does not resolve: AUTO, a fraction, or
     * a percentage or calc against a non-finite basis. Padding and border are added only to
     * resolved definite lengths under content-box sizing.
     */
    float resolveDimension(GuiLength value, float basis, float minContent, float maxContent,
            float decoration, GuiBoxSizing boxSizing, float auto) {
        float resolved = resolveLength(value, basis, minContent, maxContent, true);
        if (!Float.isFinite(resolved)) {
            resolved = auto;
        } else if (boxSizing == GuiBoxSizing.CONTENT_BOX && definite(value)) {
            resolved += decoration;
        }
        return Math.max(0.0F, resolved);
    }

    /**
     * Turns a min or max style into pixels. AUTO yields the caller's automatic value (0 for
     * minimums, infinity for maximums). An unresolvable value gives no limit for maximums and 0
     * for minimums.
     */
    float resolveConstraint(GuiLength value, float basis, float minContent, float maxContent,
            float automatic, boolean maximum, float decoration, GuiBoxSizing boxSizing) {
        if (value == GuiLength.Keyword.AUTO) {
            return automatic;
        }
        // The maximum flag doubles as automaticAsNaN, so an unresolvable max percentage reaches
        // the NaN branch below, while a min percentage resolves to 0.
        float resolved = resolveLength(value, basis, minContent, maxContent, maximum);
        if (!Float.isFinite(resolved)) {
            return maximum ? Float.POSITIVE_INFINITY : 0.0F;
        }
        if (boxSizing == GuiBoxSizing.CONTENT_BOX && definite(value)) {
            resolved += decoration;
        }
        return Math.max(0.0F, resolved);
    }

    /**
     * automaticAsNaN picks what an unresolvable percentage means. NaN lets sizing fall back to
     * auto and maximums impose no limit, and 0 suits minimums. A calc keeps its pixel part. With a basis of 200, 50%
     * gives 100, and 10px + 25% gives 60. Fractions are always NaN here.
     */
    float resolveLength(GuiLength value, float basis, float minContent, float maxContent, boolean automaticAsNaN) {
        return switch (value) {
            case GuiLength.Pixels pixels -> pixels.value();
            case GuiLength.Percentage percentage -> Float.isFinite(basis)
                    ? basis * percentage.value() / 100.0F
                    : automaticAsNaN ? Float.NaN : 0.0F;
            case GuiLength.Calculation calculation -> Float.isFinite(basis)
                    ? calculation.pixels() + basis * calculation.percent() / 100.0F
                    : automaticAsNaN ? Float.NaN : calculation.pixels();
            // The limit is resolved first and then clamped between min- and max-content. When the
            // limit is NaN, Math.max returns NaN and so does the whole result.
            case GuiLength.FitContent fit -> {
                float limit = resolveLength(fit.limit(), basis, minContent, maxContent, automaticAsNaN);
                yield Math.min(maxContent, Math.max(minContent, limit));
            }
            case GuiLength.Fraction ignored -> Float.NaN;
            case GuiLength.Keyword keyword -> switch (keyword) {
                case AUTO -> Float.NaN;
                case MIN_CONTENT -> minContent;
                case MAX_CONTENT -> maxContent;
            };
        };
    }

    /**
     * Flex base size along the main axis. With an AUTO basis it uses the width or height style, or
     * the max-content size when that does not resolve. An explicit basis resolves with
     * unresolvable percentages as 0, never NaN.
     */
    float resolveFlexBasis(GuiComponent<?> component, GuiIntrinsicSize intrinsic, GuiLength basis,
            float available, boolean horizontal) {
        if (basis == GuiLength.Keyword.AUTO) {
            GuiLength size = style(component).get(horizontal
                    ? GuiStyleProperties.LAYOUT_WIDTH : GuiStyleProperties.LAYOUT_HEIGHT);
            float resolved = resolveLength(size, available, horizontal ? intrinsic.minWidth() : intrinsic.minHeight(),
                    horizontal ? intrinsic.maxWidth() : intrinsic.maxHeight(), true);
            // Only a resolved size goes through flexBaseBorderSize; the max-content fallback is
            // returned as measured, without decoration added.
            return Float.isFinite(resolved)
                    ? flexBaseBorderSize(component, size, resolved, horizontal)
                    : horizontal ? intrinsic.maxWidth() : intrinsic.maxHeight();
        }
        float resolved = resolveLength(basis, available, horizontal ? intrinsic.minWidth() : intrinsic.minHeight(),
                horizontal ? intrinsic.maxWidth() : intrinsic.maxHeight(), false);
        return flexBaseBorderSize(component, basis, resolved, horizontal);
    }

    /**
     * Floors the resolved basis at 0, then adds main-axis padding and both borders for definite
     * content-box values. For example, 100px with padding 10+10 and border 2 gives 124.
     */
    float flexBaseBorderSize(GuiComponent<?> component, GuiLength value, float resolved, boolean horizontal) {
        float result = Math.max(0.0F, resolved);
        if (style(component).get(GuiStyleProperties.BOX_SIZING) == GuiBoxSizing.CONTENT_BOX
                && definite(value)) {
            result += (horizontal ? paddingWidth(component) : paddingHeight(component))
                    + borderWidth(component) * 2.0F;
        }
        return result;
    }

    /**
     * Track sizing is delegated to GuiGridTrackSizing in layout mode, fed with the item
     * contributions along the chosen axis.
     */
    float[] resolveTracks(List<GuiGridTrack> definitions, float available, float gap,
            List<GridItem> items, boolean columns) {
        return GuiGridTrackSizing.resolve(definitions, available, gap,
                gridContributions(items, columns), GuiGridTrackSizing.Mode.LAYOUT);
    }

    /**
     * Each item contributes its start index, span, and margin-inclusive min- and max-content size
     * along the chosen axis, in list order.
     */
    List<GuiGridTrackSizing.Contribution> gridContributions(List<GridItem> items, boolean columns) {
        List<GuiGridTrackSizing.Contribution> result = new ArrayList<>();
        for (GridItem item : items) {
            GuiIntrinsicSize intrinsic = measure(item.component);
            result.add(new GuiGridTrackSizing.Contribution(
                    columns ? item.column : item.row,
                    columns ? item.columnSpan : item.rowSpan,
                    columns ? outerWidth(item.component, intrinsic.minWidth())
                            : outerHeight(item.component, intrinsic.minHeight()),
                    columns ? outerWidth(item.component, intrinsic.maxWidth())
                            : outerHeight(item.component, intrinsic.maxHeight())));
        }
        return result;
    }

    /**
     * Flattens repeat() definitions recursively, so a repeat inside a repeat multiplies; a count
     * of 0 or less contributes nothing.
     */
    List<GuiGridTrack> expandedTracks(List<GuiGridTrack> source) {
        List<GuiGridTrack> result = new ArrayList<>();
        for (GuiGridTrack track : source) {
            if (track instanceof GuiGridTrack.Repeat repeat) {
                for (int count = 0; count < repeat.count(); count++) {
                    result.addAll(expandedTracks(repeat.tracks()));
                }
            } else {
                result.add(track);
            }
        }
        return result;
    }

    /**
     * Pads a copy of the list with the implicit track until it has at least max(1, required)
     * entries, capped at 256. Required 0 gives 1 track and 300 gives 256. A source already longer
     * is returned copied and unchanged.
     */
    List<GuiGridTrack> ensureTracks(List<GuiGridTrack> source, int required, GuiGridTrack implicit) {
        List<GuiGridTrack> result = new ArrayList<>(source);
        int target = Math.min(MAX_IMPLICIT_TRACKS, Math.max(1, required));
        while (result.size() < target) {
            result.add(implicit);
        }
        return result;
    }

    /**
     * Collects the children that take part in the parent's layout, in child order, with display:
     * contents children replaced by their own participants.
     */
    List<GuiComponent<?>> participants(GuiComponent<?> component) {
        List<GuiComponent<?>> result = new ArrayList<>();
        for (GuiComponent<?> child : component.childView()) {
            collectParticipant(child, result);
        }
        return result;
    }

    /**
     * Hidden subtrees are cleared and skipped. Contents components clear their own box but still
     * pass their children up. Everything else is added as is.
     */
    void collectParticipant(GuiComponent<?> component, List<GuiComponent<?>> result) {
        GuiDisplay display = display(component);
        if (display == GuiDisplay.NONE) {
            clearSubtree(component, GuiDisplay.NONE);
            return;
        }
        if (display == GuiDisplay.CONTENTS) {
            // The contents wrapper gets no box of its own, yet it is still measured so its layout
            // state is reset with an up-to-date intrinsic size.
            component.clearModernLayout(GuiDisplay.CONTENTS, measure(component));
            for (GuiComponent<?> child : component.childView()) {
                collectParticipant(child, result);
            }
            return;
        }
        result.add(component);
    }

    /**
     * Clears each child's whole subtree while leaving the component itself untouched.
     */
    void clearChildren(GuiComponent<?> component, GuiDisplay display) {
        for (GuiComponent<?> child : component.childView()) {
            clearSubtree(child, display);
        }
    }

    /**
     * Depth-first reset of the component and all its descendants, measuring each one on the way.
     */
    void clearSubtree(GuiComponent<?> component, GuiDisplay display) {
        component.clearModernLayout(display, measure(component));
        for (GuiComponent<?> child : component.childView()) {
            clearSubtree(child, display);
        }
    }

    /**
     * Builds the scope for a component's children. A non-static component becomes the containing
     * block for positioned descendants, and a scroll container becomes the scroll viewport. Its
     * content bounds are the new content box. Its grid context, if any, replaces the inherited
     * parent grid.
     */
    LayoutScope nextScope(GuiComponent<?> component, LayoutScope scope) {
        GuiBox positioned = style(component).get(GuiStyleProperties.POSITION_TYPE) != GuiPositionType.STATIC
                ? component.layoutContentBounds() : scope.positionedContainingBlock;
        GuiBox scroll = component instanceof ScrollContainerComponent
                ? component.layoutContentBounds() : scope.scrollViewport;
        GridContext grid = gridContexts.get(component);
        return new LayoutScope(positioned, scroll, component.layoutContentBounds(),
                grid == null ? scope.parentGrid : grid);
    }

    /**
     * Returns the component's child layout viewport shifted by its child offset,
     * or the viewport itself when the offset is negligible.
     */
    static GuiBox childContentBox(GuiComponent<?> component) {
        GuiBox content = component.childLayoutViewport();
        float offsetX = component.childOffsetX();
        float offsetY = component.childOffsetY();
        if (Math.abs(offsetX) <= EPSILON && Math.abs(offsetY) <= EPSILON) {
            return content;
        }
        return new GuiBox(content.x + offsetX, content.y + offsetY,
                content.width, content.height);
    }

    /**
     * Only non-blank names register, and the name is trimmed. The border bounds are copied so the
     * stored box stays fixed if the component's bounds change later.
     */
    void registerAnchor(GuiComponent<?> component) {
        String name = style(component).get(GuiStyleProperties.ANCHOR_NAME);
        if (name != null && !name.isBlank()) {
            anchors.put(name.trim(), new GuiBox(component.layoutBorderBounds().x,
                    component.layoutBorderBounds().y, component.layoutBorderBounds().width,
                    component.layoutBorderBounds().height));
        }
    }

    /**
     * Cache key and payload for reuseLeafArrangement; all fields must match for a hit.
     */
    record ArrangementEntry(long invalidationGeneration, long layoutStyleGeneration, long animationSampleGeneration,
            GuiDisplay display, GuiBox box, int lineIndex, int rowIndex, int columnIndex) {}

    /**
     * Cache entry for block-flow leaves: the inputs to the placement plus the cursor Y that
     * followed it.
     */
    record BlockFlowEntry(long invalidationGeneration, long layoutStyleGeneration, long animationSampleGeneration,
            GuiBox content, float cursorY, float gap, boolean listFormatting, float nextCursorY) {}

    GuiDisplay display(GuiComponent<?> component) {
        return style(component).get(GuiStyleProperties.DISPLAY);
    }

    /**
     * Fails fast with IllegalStateException rather than laying out a component with no computed
     * style.
     */
    GuiComputedStyle style(GuiComponent<?> component) {
        return component.computedStyle().orElseThrow(() -> new IllegalStateException(
                "Modern layout requires a computed style for " + component.getClass().getName()));
    }

    boolean inlineLevel(GuiComponent<?> component) {
        GuiDisplay display = display(component);
        return display == GuiDisplay.INLINE || display == GuiDisplay.INLINE_FLEX
                || display == GuiDisplay.INLINE_GRID;
    }

    boolean outOfFlow(GuiComponent<?> component) {
        GuiPositionType type = style(component).get(GuiStyleProperties.POSITION_TYPE);
        return type == GuiPositionType.ABSOLUTE || type == GuiPositionType.FIXED;
    }

    /**
     * Returns a fresh GuiInsets each call, taken from the animated margins, so callers may modify
     * it.
     */
    GuiInsets margins(GuiComponent<?> component) {
        GuiInsets margin = new GuiInsets();
        margin.set(component.animatedProperties().marginTop,
                component.animatedProperties().marginRight,
                component.animatedProperties().marginBottom,
                component.animatedProperties().marginLeft);
        return margin;
    }

    float paddingWidth(GuiComponent<?> component) {
        return component.animatedProperties().paddingLeft + component.animatedProperties().paddingRight;
    }

    float paddingHeight(GuiComponent<?> component) {
        return component.animatedProperties().paddingTop + component.animatedProperties().paddingBottom;
    }

    /**
     * Negative border widths count as 0; paddings and margins are used as given.
     */
    float borderWidth(GuiComponent<?> component) {
        return Math.max(0.0F, component.animatedProperties().borderWidth);
    }

    /**
     * Adds horizontal margins, which may be negative and so shrink the result.
     */
    float outerWidth(GuiComponent<?> component, float width) {
        return width + component.animatedProperties().marginLeft
                + component.animatedProperties().marginRight;
    }

    float outerHeight(GuiComponent<?> component, float height) {
        return height + component.animatedProperties().marginTop
                + component.animatedProperties().marginBottom;
    }

    /**
     * A gap style left at its initial value defers to the animated gap property. Otherwise the
     * length is resolved against the basis, with unresolvable percentages as 0. Either way the
     * result is at least 0.
     */
    float gap(GuiComponent<?> component, boolean row, float basis) {
        GuiComputedStyle computed = style(component);
        GuiStyleProperty<GuiLength> property = row
                ? GuiStyleProperties.ROW_GAP : GuiStyleProperties.COLUMN_GAP;
        if (computed.value(property).source() == GuiPropertySource.INITIAL) {
            return Math.max(0.0F, component.animatedProperties().gap);
        }
        return Math.max(0.0F, resolveLength(computed.get(property), basis, 0.0F, 0.0F, false));
    }

    /**
     * Returns NaN for AUTO or for a percentage with no finite basis, so callers can tell an unset
     * inset from a zero one.
     */
    float resolvedInset(GuiComponent<?> component, GuiStyleProperty<GuiLength> property, float basis) {
        GuiLength value = style(component).get(property);
        if (value == GuiLength.Keyword.AUTO) {
            return Float.NaN;
        }
        return resolveLength(value, basis, 0.0F, 0.0F, true);
    }

    /**
     * Pixels, percentages and calc count as definite; keywords, fractions and fit-content do not.
     */
    static boolean definite(GuiLength value) {
        return value instanceof GuiLength.Pixels || value instanceof GuiLength.Percentage
                || value instanceof GuiLength.Calculation;
    }

    /**
     * The minimum wins when bounds conflict: clamp(50, 80, 60) gives 80. A non-finite maximum
     * means no upper bound.
     */
    static float clamp(float value, float minimum, float maximum) {
        float upper = Float.isFinite(maximum) ? Math.max(minimum, maximum) : Float.POSITIVE_INFINITY;
        return Math.max(minimum, Math.min(value, upper));
    }

    /**
     * Containment with EPSILON slack on each edge, so rounding noise does not count as overflow.
     */
    static boolean contains(GuiBox outer, GuiBox inner) {
        return inner.x >= outer.x - EPSILON
                && inner.y >= outer.y - EPSILON
                && inner.right() <= outer.right() + EPSILON
                && inner.bottom() <= outer.bottom() + EPSILON;
    }

    /**
     * Negative free space gives offset 0, so overflowing content stays at the start. For example,
     * available 100 and size 40 gives 30 for CENTER and 60 for END.
     */
    static float alignOffset(GuiAlignment alignment, float available, float size) {
        return switch (alignment) {
            case CENTER, SPACE_AROUND, SPACE_EVENLY -> Math.max(0.0F, (available - size) * 0.5F);
            case END -> Math.max(0.0F, available - size);
            case AUTO, START, STRETCH, BASELINE, SPACE_BETWEEN -> 0.0F;
        };
    }

    /**
     * Swaps START and END for reversed axes; every other alignment passes through.
     */
    static GuiAlignment reverseStartEnd(GuiAlignment alignment) {
        return switch (alignment) {
            case START -> GuiAlignment.END;
            case END -> GuiAlignment.START;
            default -> alignment;
        };
    }

    /**
     * Returns a leading offset and a per-gap spacing for free space shared among count items. With
     * free 60, count 3 and base gap 5: SPACE_BETWEEN gives offset 0 and gap 35, SPACE_AROUND gives
     * offset 10 and gap 25, SPACE_EVENLY gives offset 15 and gap 20. SPACE_BETWEEN with one item
     * keeps the base gap.
     */
    static Distribution distribution(GuiAlignment alignment, float free, int count, float baseGap) {
        if (count <= 0) {
            return new Distribution(0.0F, baseGap);
        }
        return switch (alignment) {
            case START, STRETCH, BASELINE, AUTO -> new Distribution(0.0F, baseGap);
            case CENTER -> new Distribution(free * 0.5F, baseGap);
            case END -> new Distribution(free, baseGap);
            case SPACE_BETWEEN -> new Distribution(0.0F,
                    count > 1 ? baseGap + free / (count - 1) : baseGap);
            case SPACE_AROUND -> {
                float share = free / count;
                yield new Distribution(share * 0.5F, baseGap + share);
            }
            case SPACE_EVENLY -> {
                float share = free / (count + 1);
                yield new Distribution(share, baseGap + share);
            }
        };
    }

    /**
     * Running start positions of each track: start 10, tracks [50, 30], gap 5 gives [10, 65].
     */
    static float[] offsets(float start, float[] tracks, float gap) {
        float[] offsets = new float[tracks.length];
        float cursor = start;
        for (int index = 0; index < tracks.length; index++) {
            offsets[index] = cursor;
            cursor += tracks[index] + gap;
        }
        return offsets;
    }

    /**
     * Sums tracks in the half-open range [start, end) plus the gaps between them. Tracks [50, 30,
     * 20] with range 0 to 2 and gap 5 give 85, and an empty range gives 0.
     */
    static float spanSize(float[] tracks, int start, int end, float gap) {
        float result = 0.0F;
        for (int index = start; index < end; index++) {
            result += tracks[index];
        }
        return result + Math.max(0, end - start - 1) * gap;
    }

    /**
     * True when every track is within EPSILON of zero, including the case of no tracks at all.
     */
    static boolean tracksAreEmpty(float[] tracks) {
        for (float track : tracks) {
            if (track > EPSILON) {
                return false;
            }
        }
        return true;
    }

    /**
     * Finds a free top-left cell for an item of the given spans, returned as {row, column}. A
     * fixed row or column is scanned first along the other axis up to the track cap. Otherwise the
     * search walks cells in flow order from the start position. The occupied grid must have at
     * least one row, since its first row gives the column count. If nothing is found, it returns
     * {rows, 0}, one row past the grid.
     */
    static int[] findGridSlot(boolean[][] occupied, int rowSpan, int columnSpan,
            GuiGridAutoFlow flow, int startRow, int startColumn, int fixedRow, int fixedColumn) {
        int rows = occupied.length;
        int columns = occupied[0].length;
        if (fixedRow >= 0) {
            for (int column = Math.max(0, startColumn); column < MAX_IMPLICIT_TRACKS; column++) {
                if (slotFree(occupied, fixedRow, column, rowSpan, columnSpan)) {
                    return new int[] {fixedRow, column};
                }
            }
        }
        if (fixedColumn >= 0) {
            for (int row = Math.max(0, startRow); row < MAX_IMPLICIT_TRACKS; row++) {
                if (slotFree(occupied, row, fixedColumn, rowSpan, columnSpan)) {
                    return new int[] {row, fixedColumn};
                }
            }
        }
        for (int attempt = 0; attempt < 65536; attempt++) {
            int row;
            int column;
            if (flow.columnMajor()) {
                column = startColumn + (startRow + attempt) / Math.max(1, rows);
                row = (startRow + attempt) % Math.max(1, rows);
            } else {
                // Row-major walk: with 3 columns, start row 1 and start column 2, attempt 0 is (1,
                // 2) and attempt 1 wraps to (2, 0).
                row = startRow + (startColumn + attempt) / Math.max(1, columns);
                column = (startColumn + attempt) % Math.max(1, columns);
            }
            if (slotFree(occupied, row, column, rowSpan, columnSpan)) {
                return new int[] {row, column};
            }
        }
        return new int[] {rows, 0};
    }

    /**
     * Cells beyond the current grid count as free, so an item may be placed partly or wholly past
     * it; growOccupied must then be called before marking.
     */
    static boolean slotFree(boolean[][] occupied, int row, int column, int rowSpan, int columnSpan) {
        if (row < 0 || column < 0) {
            return false;
        }
        for (int y = row; y < row + rowSpan; y++) {
            for (int x = column; x < column + columnSpan; x++) {
                if (y < occupied.length && x < occupied[0].length && occupied[y][x]) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Returns the same array when no growth is needed. Otherwise it returns a larger copy of at
     * most 256 by 256. It never shrinks, so callers must use the returned array.
     */
    static boolean[][] growOccupied(boolean[][] occupied, int rows, int columns) {
        int targetRows = Math.min(MAX_IMPLICIT_TRACKS, Math.max(occupied.length, rows));
        int targetColumns = Math.min(MAX_IMPLICIT_TRACKS, Math.max(occupied[0].length, columns));
        if (targetRows == occupied.length && targetColumns == occupied[0].length) {
            return occupied;
        }
        boolean[][] grown = new boolean[targetRows][targetColumns];
        for (int row = 0; row < occupied.length; row++) {
            System.arraycopy(occupied[row], 0, grown[row], 0, occupied[row].length);
        }
        return grown;
    }

    /**
     * Writes are clipped to the grid, so span parts beyond the current size are silently not
     * marked.
     */
    static void markOccupied(boolean[][] occupied, int row, int column, int rowSpan, int columnSpan) {
        for (int y = row; y < Math.min(occupied.length, row + rowSpan); y++) {
            for (int x = column; x < Math.min(occupied[0].length, column + columnSpan); x++) {
                occupied[y][x] = true;
            }
        }
    }

}
