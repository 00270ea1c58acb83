/*
 * Computes box sizes, grid tracks and placement offsets from computed styles for a layout engine
 * whose subclasses supply measure, layoutChildren and layoutBlock. The helpers here call measure
 * back for intrinsic sizes. Sizing runs from a style length through resolveLength into
 * resolveDimension or resolveConstraint, then through clamp, adding padding and border only to
 * definite content-box lengths. Two weak-keyed caches let childless components skip
 * re-arrangement: each reuse method checks three generation counters and the exact inputs, and the
 * matching remember method records them after layout. Grid helpers flatten repeat tracks, pad
 * implicit tracks up to a cap, size tracks and place items on a boolean occupancy matrix.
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

abstract class ModernGuiLayoutCore {
  /**
   * Tolerance used for child offsets, empty tracks, fraction totals and box containment.
   */
  static final float EPSILON = 0.0001f;
  /**
   * Upper bound on the tracks that ensureTracks and growOccupied will produce, and on the row or
   * column scans in findGridSlot.
   */
  static final int MAX_IMPLICIT_TRACKS = 256;

  /**
   * Keys are held weakly, so an entry disappears once its component is no longer reachable
   * elsewhere. The block-flow cache below works the same way.
   */
  final Map<GuiComponent<?>, MeasurementEntry> measureCache = new WeakHashMap<>();
  final Map<GuiComponent<?>, ArrangementEntry> arrangementCache = new WeakHashMap<>();
  final Map<GuiComponent<?>, BlockFlowEntry> blockFlowCache = new WeakHashMap<>();
  /**
   * Insertion order is kept, and re-registering a name replaces its box without moving that name's
   * position.
   */
  final Map<String, GuiBox> anchors = new LinkedHashMap<>();
  /**
   * Keys are compared by reference identity rather than equals.
   */
  final IdentityHashMap<GuiComponent<?>, GridContext> gridContexts = new IdentityHashMap<>();
  GuiRenderContext renderContext;
  GuiBox viewport;
  long layoutPasses;
  long measurements;
  /**
   * Incremented once for each cache hit in reuseBlockFlowLeaf or reuseLeafArrangement.
   */
  long arrangementReuses;
  /**
   * When false, both reuse methods always miss, but the remember methods still store entries.
   */
  boolean arrangementReuseEnabled = true;

  /**
   * Returns intrinsic minimum and maximum sizes and a baseline. resolveSize, resolveTracks, the
   * subtree-clearing helpers and baselineForSize all depend on it.
   */
  abstract GuiIntrinsicSize measure(GuiComponent<?> parent);

  abstract void layoutChildren(GuiComponent<?> parent, LayoutScope scope);

  abstract void layoutBlock(GuiComponent<?> parent, LayoutScope scope);

  /**
   * Returns the cursor Y that followed this leaf in the last matching block-flow pass, or NaN on a
   * miss, so callers must test the result with Float.isNaN.
   */
  float reuseBlockFlowLeaf(
      GuiComponent<?> component,
      GuiBox content,
      float cursorY,
      float gap,
      boolean listFormatting) {
    // Only static-position components that have no children and are not scroll containers qualify.
    // This is the same rule rememberBlockFlowLeaf applies when deciding whether to store an entry.
    if (!arrangementReuseEnabled
        || !component.childView().isEmpty()
        || component instanceof ScrollContainerComponent
        || style(component).get(GuiStyleProperties.POSITION_TYPE) != GuiPositionType.STATIC) {
      return Float.NaN;
    }
    BlockFlowEntry entry = blockFlowCache.get(component);
    // Any change to the three generations, or to any input, is a miss. Floats are compared
    // bitwise, so a NaN cursor stored earlier still matches a NaN cursor now.
    if (entry == null
        || entry.invalidationGeneration()
            != component.modernSubtreeInvalidationGeneration()
        || entry.layoutStyleGeneration()
            != component.modernLayoutStyleGeneration()
        || entry.animationSampleGeneration()
            != component.arrangementAnimationGeneration()
        || entry.listFormatting() != listFormatting
        || !sameFloat(entry.cursorY(), cursorY)
        || !sameFloat(entry.gap(), gap)
        || !sameBox(entry.content(), content)) {
      return Float.NaN;
    }
    arrangementReuses++;
    // Layout is skipped on a hit, so the anchor is registered here from the component's current
    // border bounds.
    registerAnchor(component);
    return entry.nextCursorY();
  }

  void rememberBlockFlowLeaf(
      GuiComponent<?> component,
      GuiBox content,
      float cursorY,
      float gap,
      boolean listFormatting,
      float nextCursorY) {
    // An ineligible component has its old entry dropped, so a later reuse call cannot hit on stale
    // data.
    if (!component.childView().isEmpty()
        || component instanceof ScrollContainerComponent
        || style(component).get(GuiStyleProperties.POSITION_TYPE)
            != GuiPositionType.STATIC) {
      blockFlowCache.remove(component);
      return;
    }
    // The content box is copied, so later changes to the caller's box do not alter the stored key.
    blockFlowCache.put(
        component,
        new BlockFlowEntry(
            component.modernSubtreeInvalidationGeneration(),
            component.modernLayoutStyleGeneration(),
            component.arrangementAnimationGeneration(),
            new GuiBox(
                content.x, content.y, content.width, content.height),
            cursorY,
            gap,
            listFormatting,
            nextCursorY));
  }

  /**
   * Returns true when the leaf was already arranged with the same display, box and line, row and
   * column indices, meaning the caller may skip placing it. Unlike the block-flow variant,
   * position type is not checked here.
   */
  boolean reuseLeafArrangement(
      GuiComponent<?> component,
      GuiDisplay display,
      GuiBox box,
      int lineIndex,
      int rowIndex,
      int columnIndex) {
    if (!arrangementReuseEnabled
        || !component.childView().isEmpty()
        || component instanceof ScrollContainerComponent) {
      return false;
    }
    ArrangementEntry entry = arrangementCache.get(component);
    if (entry == null
        || entry.invalidationGeneration()
            != component.modernSubtreeInvalidationGeneration()
        || entry.layoutStyleGeneration()
            != component.modernLayoutStyleGeneration()
        || entry.animationSampleGeneration()
            != component.arrangementAnimationGeneration()
        || entry.display() != display
        || entry.lineIndex() != lineIndex
        || entry.rowIndex() != rowIndex
        || entry.columnIndex() != columnIndex
        || !sameBox(entry.box(), box)) {
      return false;
    }
    arrangementReuses++;
    registerAnchor(component);
    return true;
  }

  void rememberLeafArrangement(
      GuiComponent<?> component,
      GuiDisplay display,
      GuiBox box,
      int lineIndex,
      int rowIndex,
      int columnIndex) {
    // A component that gained children or is a scroll container has its entry dropped, so a later
    // reuse call cannot hit on stale data.
    if (!component.childView().isEmpty()
        || component instanceof ScrollContainerComponent) {
      arrangementCache.remove(component);
      return;
    }
    arrangementCache.put(
        component,
        new ArrangementEntry(
            component.modernSubtreeInvalidationGeneration(),
            component.modernLayoutStyleGeneration(),
            component.arrangementAnimationGeneration(),
            display,
            new GuiBox(box.x, box.y, box.width, box.height),
            lineIndex,
            rowIndex,
            columnIndex));
  }

  /**
   * Two boxes match only when all four fields agree bitwise.
   */
  private static boolean sameBox(GuiBox first, GuiBox second) {
    return sameFloat(first.x, second.x)
        && sameFloat(first.y, second.y)
        && sameFloat(first.width, second.width)
        && sameFloat(first.height, second.height);
  }

  // Bitwise comparison: NaN matches NaN, and 0 and -0 are told apart.
  private static boolean sameFloat(float first, float second) {
    return Float.floatToIntBits(first) == Float.floatToIntBits(second);
  }

  /**
   * Resolves the border-box size in a fixed order. The width comes from a forced value or the
   * style, or is derived from the height through the aspect ratio, and is then clamped. The height
   * comes from a forced value, from the ratio applied to the clamped width, or from the
   * component's height-for-width, and is then clamped. Example: width 300px, height auto,
   * border-box, ratio 2 gives width 300, then height 300 / 2 = 150.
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
    // The inset counts padding plus both borders. It is added only to definite lengths under
    // content-box sizing.
    float insetWidth =
        paddingWidth(component) + borderWidth(component) * 2f;
    float insetHeight =
        paddingHeight(component) + borderWidth(component) * 2f;
    GuiBoxSizing sizing = style.get(GuiStyleProperties.BOX_SIZING);
    GuiLength rawWidth = style.get(GuiStyleProperties.LAYOUT_WIDTH);
    GuiLength rawHeight = style.get(GuiStyleProperties.LAYOUT_HEIGHT);
    boolean widthAuto = rawWidth == GuiLength.Keyword.AUTO;
    boolean heightAuto = rawHeight == GuiLength.Keyword.AUTO;
    float width =
        Float.isFinite(forcedWidth)
            ? forcedWidth
            : resolveDimension(
                rawWidth,
                availableWidth,
                intrinsic.minWidth(),
                intrinsic.maxWidth(),
                insetWidth,
                sizing,
                autoWidth(component, availableWidth, intrinsic, shrinkToFit));
    float height =
        Float.isFinite(forcedHeight)
            ? forcedHeight
            : resolveDimension(
                rawHeight,
                availableHeight,
                intrinsic.minHeight(),
                intrinsic.maxHeight(),
                insetHeight,
                sizing,
                autoHeight(component, availableHeight, intrinsic));
    GuiAspectRatio ratio = style.get(GuiStyleProperties.ASPECT_RATIO);
    // This flag is set before the width is clamped, so the derived height later uses the clamped
    // width.
    boolean heightAutoFromRatio =
        !ratio.automatic() && heightAuto && !widthAuto;
    // The width is derived from the height before the height has been clamped.
    if (!ratio.automatic() && widthAuto && !heightAuto && !Float.isFinite(forcedWidth)) {
      width = height * ratio.value();
    }
    float minWidth =
        resolveConstraint(
            style.get(GuiStyleProperties.MIN_WIDTH),
            availableWidth,
            intrinsic.minWidth(),
            intrinsic.maxWidth(),
            0f,
            false,
            insetWidth,
            sizing);
    float maxWidth =
        resolveConstraint(
            style.get(GuiStyleProperties.MAX_WIDTH),
            availableWidth,
            intrinsic.minWidth(),
            intrinsic.maxWidth(),
            Float.POSITIVE_INFINITY,
            true,
            insetWidth,
            sizing);
    // When min-width exceeds max-width, clamp lets the minimum win.
    width = clamp(width, minWidth, maxWidth);
    if (heightAutoFromRatio) {
      height = width / ratio.value();
    } else if (!Float.isFinite(forcedHeight)
        && heightAuto
        && !(component instanceof ContainerComponent)) {
      // Only the borders are subtracted here; padding is left inside the width passed to
      // preferredHeightForWidth. Containers are skipped because their auto height is not taken
      // from this call.
      float contentWidth =
          Math.max(0f, width - borderWidth(component) * 2f);
      float contentHeight =
          component.preferredHeightForWidth(renderContext, contentWidth);
      height =
          Math.max(0f, contentHeight + borderWidth(component) * 2f);
    }
    float minHeight =
        resolveConstraint(
            style.get(GuiStyleProperties.MIN_HEIGHT),
            availableHeight,
            intrinsic.minHeight(),
            intrinsic.maxHeight(),
            0f,
            false,
            insetHeight,
            sizing);
    float maxHeight =
        resolveConstraint(
            style.get(GuiStyleProperties.MAX_HEIGHT),
            availableHeight,
            intrinsic.minHeight(),
            intrinsic.maxHeight(),
            Float.POSITIVE_INFINITY,
            true,
            insetHeight,
            sizing);
    height = clamp(height, minHeight, maxHeight);
    // A final floor of 0 guards against negative results, for example from a negative forced size.
    return new BoxSize(Math.max(0f, width), Math.max(0f, height));
  }

  /**
   * Block, flow-root, flex and grid boxes, and retained boxes in AUTO width mode, fill the
   * available width. Other boxes are sized between their intrinsic minimum and maximum. The two
   * branches differ only when the minimum exceeds the maximum: with min 50, max 30 and available
   * 40, shrink-to-fit gives 30 while the other branch gives 50.
   */
  float autoWidth(
      GuiComponent<?> component,
      float availableWidth,
      GuiIntrinsicSize intrinsic,
      boolean shrinkToFit) {
    GuiDisplay display = display(component);
    if (display == GuiDisplay.BLOCK
        || display == GuiDisplay.FLOW_ROOT
        || display == GuiDisplay.FLEX
        || display == GuiDisplay.GRID) {
      return Math.max(0f, availableWidth);
    }
    if (display == GuiDisplay.RETAINED
        && component.layout().widthMode == GuiSizeMode.AUTO) {
      return Math.max(0f, availableWidth);
    }
    if (shrinkToFit) {
      return Math.min(
          Math.max(intrinsic.minWidth(), availableWidth), intrinsic.maxWidth());
    }
    return Math.max(intrinsic.minWidth(), Math.min(intrinsic.maxWidth(), availableWidth));
  }

  /**
   * Retained boxes in AUTO height mode fill the available height; all other boxes take their
   * max-content height.
   */
  float autoHeight(GuiComponent<?> component, float availableHeight, GuiIntrinsicSize intrinsic) {
    if (display(component) == GuiDisplay.RETAINED
        && component.layout().heightMode == GuiSizeMode.AUTO) {
      return Math.max(0f, availableHeight);
    }
    return intrinsic.maxHeight();
  }

  /**
   * A NaN result means auto, a fraction, or a percentage with no finite basis, and falls back to
   * the automatic size. Example: 100px under content-box with padding 10+10 and border 2 becomes
   * 100 + 20 + 4 = 124.
   */
  float resolveDimension(
      GuiLength value,
      float percentBasis,
      float minContent,
      float maxContent,
      float inset,
      GuiBoxSizing sizing,
      float automatic) {
    float resolved = resolveLength(value, percentBasis, minContent, maxContent, true);
    if (!Float.isFinite(resolved)) {
      resolved = automatic;
    } else if (sizing == GuiBoxSizing.CONTENT_BOX && definite(value)) {
      resolved += inset;
    }
    return Math.max(0f, resolved);
  }

  /**
   * Auto returns the supplied default, 0 for minimums and +infinity for maximums. An unresolvable
   * length falls back the same way. Example: min-width 50% against an infinite basis yields 0.
   */
  float resolveConstraint(
      GuiLength value,
      float percentBasis,
      float minContent,
      float maxContent,
      float automatic,
      boolean maximum,
      float inset,
      GuiBoxSizing sizing) {
    if (value == GuiLength.Keyword.AUTO) {
      return automatic;
    }
    float resolved = resolveLength(value, percentBasis, minContent, maxContent, maximum);
    if (!Float.isFinite(resolved)) {
      return maximum ? Float.POSITIVE_INFINITY : 0f;
    }
    if (sizing == GuiBoxSizing.CONTENT_BOX && definite(value)) {
      resolved += inset;
    }
    return Math.max(0f, resolved);
  }

  /**
   * Auto and fractions always give NaN. Percentages and calc need a finite basis; otherwise
   * automaticAsNaN chooses between NaN and a fallback of 0 or calc's pixel part. Fit-content
   * clamps its limit into the content range, so fit-content(300px) with min 80 and max 200 gives
   * 200.
   */
  float resolveLength(
      GuiLength value,
      float percentBasis,
      float minContent,
      float maxContent,
      boolean automaticAsNaN) {
    return switch (value) {
      case GuiLength.Pixels pixels -> pixels.value();
      case GuiLength.Percentage percentage ->
          Float.isFinite(percentBasis)
              ? percentBasis * percentage.value() / 100f
              : automaticAsNaN ? Float.NaN : 0f;
      case GuiLength.Calculation calculation -> Float.isFinite(percentBasis)
          ? calculation.pixels() + percentBasis * calculation.percent() / 100f
          : automaticAsNaN ? Float.NaN : calculation.pixels();
      case GuiLength.FitContent fitContent -> {
        float limit =
            resolveLength(
                fitContent.limit(), percentBasis, minContent, maxContent, automaticAsNaN);
        yield Math.min(maxContent, Math.max(minContent, limit));
      }
      case GuiLength.Keyword.AUTO -> Float.NaN;
      case GuiLength.Keyword.MIN_CONTENT -> minContent;
      case GuiLength.Keyword.MAX_CONTENT -> maxContent;
      case GuiLength.Fraction ignored -> Float.NaN;
    };
  }

  /**
   * With an auto basis, the main-axis width or height style is used if it resolves; otherwise the
   * max-content size is used. An explicit basis is resolved with automaticAsNaN false, so a
   * percentage against an indefinite main size becomes 0.
   */
  float resolveFlexBasis(
      GuiComponent<?> component,
      GuiIntrinsicSize intrinsic,
      GuiLength basis,
      float availableMain,
      boolean horizontal) {
    if (basis == GuiLength.Keyword.AUTO) {
      GuiLength size =
          style(component)
              .get(
                  horizontal
                      ? GuiStyleProperties.LAYOUT_WIDTH
                      : GuiStyleProperties.LAYOUT_HEIGHT);
      float value =
          resolveLength(
              size,
              availableMain,
              horizontal ? intrinsic.minWidth() : intrinsic.minHeight(),
              horizontal ? intrinsic.maxWidth() : intrinsic.maxHeight(),
              true);
      return Float.isFinite(value)
          ? flexBaseBorderSize(component, size, value, horizontal)
          : horizontal ? intrinsic.maxWidth() : intrinsic.maxHeight();
    }
    float value =
        resolveLength(
            basis,
            availableMain,
            horizontal ? intrinsic.minWidth() : intrinsic.minHeight(),
            horizontal ? intrinsic.maxWidth() : intrinsic.maxHeight(),
            false);
    return flexBaseBorderSize(component, basis, value, horizontal);
  }

  /**
   * Under content-box, a definite basis is widened by the main-axis padding and both borders to
   * get a border-box size. Negative values are floored at 0 first.
   */
  float flexBaseBorderSize(
      GuiComponent<?> component, GuiLength basis, float resolved, boolean horizontal) {
    float size = Math.max(0f, resolved);
    GuiComputedStyle style = style(component);
    if (style.get(GuiStyleProperties.BOX_SIZING) == GuiBoxSizing.CONTENT_BOX
        && definite(basis)) {
      size +=
          (horizontal ? paddingWidth(component) : paddingHeight(component))
              + borderWidth(component) * 2f;
    }
    return size;
  }

  /**
   * Each track starts at its minimum breadth. Intrinsic tracks grow to the max-content size of
   * single-span items starting in them, capped by a finite maximum. Space left after tracks and
   * gaps goes to fraction tracks by weight. Example: available 300, gap 10, tracks [100px, 1fr,
   * 2fr]: used = 20 + 100, leaving 180, so the tracks become 100, 60 and 120.
   */
  float[] resolveTracks(
      List<GuiGridTrack> definitions,
      float available,
      float gap,
      List<GridItem> items,
      boolean columns) {
    float[] result = new float[definitions.size()];
    float[] fractions = new float[definitions.size()];
    float used = Math.max(0, definitions.size() - 1) * gap;
    for (int index = 0; index < definitions.size(); index++) {
      TrackBreadth breadth =
          trackBreadth(definitions.get(index), available);
      result[index] = breadth.minimum;
      fractions[index] = breadth.fraction;
      if (breadth.intrinsic) {
        for (GridItem item : items) {
          int trackStart = columns ? item.column : item.row;
          int trackSpan = columns ? item.columnSpan : item.rowSpan;
          // Items spanning several tracks do not contribute to intrinsic track sizing.
          if (trackStart == index && trackSpan == 1) {
            GuiIntrinsicSize intrinsic = measure(item.component);
            float value = columns ? intrinsic.maxWidth() : intrinsic.maxHeight();
            result[index] = Math.max(result[index], value);
          }
        }
        if (Float.isFinite(breadth.maximum)) {
          result[index] = Math.min(result[index], breadth.maximum);
        }
      }
      used += result[index];
    }
    float remaining = Math.max(0f, available - used);
    float totalFraction = 0f;
    for (float fraction : fractions) {
      totalFraction += fraction;
    }
    if (totalFraction > EPSILON) {
      for (int index = 0; index < result.length; index++) {
        result[index] += remaining * fractions[index] / totalFraction;
      }
    } else if (!tracksAreEmpty(result) && remaining > EPSILON) {
      int autoTracks = 0;
      for (GuiGridTrack track : definitions) {
        if (track instanceof GuiGridTrack.Breadth breadth
            && breadth.breadth() == GuiLength.Keyword.AUTO) {
          autoTracks++;
        }
      }
      // With no auto tracks, the extra is 0, which also avoids dividing by zero.
      float extra = autoTracks == 0 ? 0f : remaining / autoTracks;
      for (int index = 0; index < result.length; index++) {
        if (definitions.get(index) instanceof GuiGridTrack.Breadth breadth
            && breadth.breadth() == GuiLength.Keyword.AUTO) {
          result[index] += extra;
        }
      }
    }
    return result;
  }

  /**
   * Converts one track into a minimum, a maximum, a fraction weight and an intrinsic flag. Keyword
   * tracks and minmax with a keyword maximum are intrinsic and unbounded. Content sizes are passed
   * as 0, so content keywords resolve to 0 as fixed minimums.
   */
  TrackBreadth trackBreadth(GuiGridTrack track, float available) {
    return switch (track) {
      case GuiGridTrack.Breadth breadth -> {
        GuiLength value = breadth.breadth();
        if (value instanceof GuiLength.Fraction fraction) {
          yield new TrackBreadth(0f, Float.POSITIVE_INFINITY, fraction.value(), false);
        }
        if (value == GuiLength.Keyword.AUTO
            || value == GuiLength.Keyword.MIN_CONTENT
            || value == GuiLength.Keyword.MAX_CONTENT) {
          yield new TrackBreadth(0f, Float.POSITIVE_INFINITY, 0f, true);
        }
        // A percentage against an indefinite size resolves to 0 here, because automaticAsNaN is
        // false.
        float fixed = Math.max(0f, resolveLength(value, available, 0f, 0f, false));
        yield new TrackBreadth(fixed, Float.POSITIVE_INFINITY, 0f, false);
      }
      case GuiGridTrack.MinMax minMax -> {
        float minimum = Math.max(0f, resolveLength(minMax.minimum(), available, 0f, 0f, false));
        if (minMax.maximum() instanceof GuiLength.Fraction fraction) {
          yield new TrackBreadth(minimum, Float.POSITIVE_INFINITY, fraction.value(), false);
        }
        boolean intrinsic = minMax.maximum() instanceof GuiLength.Keyword;
        float maximum =
            intrinsic
                ? Float.POSITIVE_INFINITY
                : Math.max(minimum, resolveLength(minMax.maximum(), available, minimum, minimum, false));
        yield new TrackBreadth(minimum, maximum, 0f, intrinsic);
      }
      // Repeat entries must already have been flattened by expandedTracks before this is called.
      case GuiGridTrack.Repeat ignored ->
          throw new IllegalStateException("repeat tracks must be expanded first");
    };
  }

  /**
   * Nested repeats are flattened recursively. A count of 0 or less contributes nothing. Example:
   * repeat(2, [a, repeat(2, [b])]) becomes a b b a b b.
   */
  List<GuiGridTrack> expandedTracks(List<GuiGridTrack> source) {
    List<GuiGridTrack> tracks = new ArrayList<>();
    for (GuiGridTrack track : source) {
      if (track instanceof GuiGridTrack.Repeat repeat) {
        for (int repetition = 0; repetition < repeat.count(); repetition++) {
          tracks.addAll(expandedTracks(repeat.tracks()));
        }
      } else {
        tracks.add(track);
      }
    }
    return tracks;
  }

  /**
   * Pads a copy of the list with the implicit track up to the required count. The target is at
   * least 1 and at most MAX_IMPLICIT_TRACKS. A longer source list is never truncated.
   */
  List<GuiGridTrack> ensureTracks(
      List<GuiGridTrack> source, int required, GuiGridTrack implicitTrack) {
    List<GuiGridTrack> tracks = new ArrayList<>(source);
    int target = Math.min(MAX_IMPLICIT_TRACKS, Math.max(1, required));
    while (tracks.size() < target) {
      tracks.add(implicitTrack);
    }
    return tracks;
  }

  /**
   * Returns the components that take part in this parent's layout, in child order.
   */
  List<GuiComponent<?>> participants(GuiComponent<?> parent) {
    List<GuiComponent<?>> result = new ArrayList<>();
    for (GuiComponent<?> child : parent.childView()) {
      collectParticipant(child, result);
    }
    return result;
  }

  void collectParticipant(
      GuiComponent<?> component, List<GuiComponent<?>> result) {
    GuiDisplay display = display(component);
    // A display:none subtree is cleared and excluded from layout entirely.
    if (display == GuiDisplay.NONE) {
      clearSubtree(component, GuiDisplay.NONE);
      return;
    }
    // A display:contents box clears only its own layout, and its children are promoted into the
    // parent's participant list recursively.
    if (display == GuiDisplay.CONTENTS) {
      component.clearModernLayout(GuiDisplay.CONTENTS, measure(component));
      for (GuiComponent<?> child : component.childView()) {
        collectParticipant(child, result);
      }
      return;
    }
    result.add(component);
  }

  void clearChildren(GuiComponent<?> parent, GuiDisplay display) {
    for (GuiComponent<?> child : parent.childView()) {
      clearSubtree(child, display);
    }
  }

  /**
   * Clears the component and every descendant, passing each one its measured size.
   */
  void clearSubtree(GuiComponent<?> component, GuiDisplay display) {
    component.clearModernLayout(display, measure(component));
    for (GuiComponent<?> child : component.childView()) {
      clearSubtree(child, display);
    }
  }

  /**
   * Builds the scope for this component's descendants. A non-static component becomes their
   * positioned containing block, a scroll container becomes their scroll viewport, and a component
   * with its own grid context replaces the inherited one. Because it reads layoutContentBounds,
   * the component must be laid out before this is called.
   */
  LayoutScope nextScope(GuiComponent<?> component, LayoutScope scope) {
    GuiBox positioned =
        style(component).get(GuiStyleProperties.POSITION_TYPE) != GuiPositionType.STATIC
            ? component.layoutContentBounds()
            : scope.positionedContainingBlock;
    GuiBox scroll =
        component instanceof ScrollContainerComponent
            ? component.layoutContentBounds()
            : scope.scrollViewport;
    GridContext grid = gridContexts.get(component);
    return new LayoutScope(
        positioned,
        scroll,
        component.layoutContentBounds(),
        grid == null ? scope.parentGrid : grid);
  }

  static GuiBox childContentBox(GuiComponent<?> component) {
    GuiBox content = component.childLayoutViewport();
    float offsetX = component.childOffsetX();
    float offsetY = component.childOffsetY();
    // With a negligible offset, the viewport instance itself is returned rather than a copy.
    if (Math.abs(offsetX) <= EPSILON && Math.abs(offsetY) <= EPSILON) {
      return content;
    }
    return new GuiBox(
        content.x + offsetX, content.y + offsetY, content.width, content.height);
  }

  /**
   * A null or blank anchor name is ignored. Names are trimmed, and the last component registered
   * under a name wins. The border box is copied into a new GuiBox.
   */
  void registerAnchor(GuiComponent<?> component) {
    String name = style(component).get(GuiStyleProperties.ANCHOR_NAME);
    if (name == null || name.isBlank()) {
      return;
    }
    anchors.put(
        name.trim(),
        new GuiBox(
            component.layoutBorderBounds().x,
            component.layoutBorderBounds().y,
            component.layoutBorderBounds().width,
            component.layoutBorderBounds().height));
  }

  /**
   * A leaf's arrangement cache key: the generations at store time plus the display, box and track
   * indices it was placed with.
   */
  record ArrangementEntry(
      long invalidationGeneration,
      long layoutStyleGeneration,
      long animationSampleGeneration,
      GuiDisplay display,
      GuiBox box,
      int lineIndex,
      int rowIndex,
      int columnIndex) {}

  /**
   * A block-flow cache key plus its result, nextCursorY, which is the cursor position after the
   * leaf.
   */
  record BlockFlowEntry(
      long invalidationGeneration,
      long layoutStyleGeneration,
      long animationSampleGeneration,
      GuiBox content,
      float cursorY,
      float gap,
      boolean listFormatting,
      float nextCursorY) {}

  GuiDisplay display(GuiComponent<?> component) {
    return style(component).get(GuiStyleProperties.DISPLAY);
  }

  /**
   * Throws IllegalStateException when no computed style exists, so every helper here requires one
   * on each component it touches.
   */
  GuiComputedStyle style(GuiComponent<?> component) {
    return component
        .computedStyle()
        .orElseThrow(
            () ->
                new IllegalStateException(
                    "Modern layout requires a computed style for "
                        + component.getClass().getName()));
  }

  /**
   * True only for inline, inline-flex and inline-grid displays.
   */
  boolean inlineLevel(GuiComponent<?> component) {
    GuiDisplay display = display(component);
    return display == GuiDisplay.INLINE
        || display == GuiDisplay.INLINE_FLEX
        || display == GuiDisplay.INLINE_GRID;
  }

  /**
   * True only for absolute and fixed positioning; relative and static boxes stay in flow.
   */
  boolean outOfFlow(GuiComponent<?> component) {
    GuiPositionType position = style(component).get(GuiStyleProperties.POSITION_TYPE);
    return position == GuiPositionType.ABSOLUTE
        || position == GuiPositionType.FIXED;
  }

  /**
   * Builds a new GuiInsets on each call from the animated margin values.
   */
  GuiInsets margins(GuiComponent<?> component) {
    GuiInsets insets = new GuiInsets();
    insets.set(
        component.animatedProperties().marginTop,
        component.animatedProperties().marginRight,
        component.animatedProperties().marginBottom,
        component.animatedProperties().marginLeft);
    return insets;
  }

  float paddingWidth(GuiComponent<?> component) {
    return component.animatedProperties().paddingLeft
        + component.animatedProperties().paddingRight;
  }

  float paddingHeight(GuiComponent<?> component) {
    return component.animatedProperties().paddingTop
        + component.animatedProperties().paddingBottom;
  }

  /**
   * A negative animated border width counts as 0; padding is used as given.
   */
  float borderWidth(GuiComponent<?> component) {
    return Math.max(0f, component.animatedProperties().borderWidth);
  }

  /**
   * For text, the baseline is the border plus the top padding plus the text baseline inside the
   * content box. A childless box with no finite preferred baseline uses the bottom of its padding
   * area. Any other box uses its measured baseline, capped at the given height.
   */
  float baselineForSize(GuiComponent<?> component, float width, float height) {
    if (component instanceof TextComponent text) {
      float border = borderWidth(component);
      float contentWidth = Math.max(0.0F, width - paddingWidth(component) - border * 2.0F);
      float contentHeight = Math.max(0.0F, height - paddingHeight(component) - border * 2.0F);
      return border + component.animatedProperties().paddingTop
          + text.baselineForContentBox(renderContext, contentWidth, contentHeight, false);
    }
    if (component.childView().isEmpty()
        && !Float.isFinite(component.preferredBaseline(renderContext))) {
      return Math.max(0.0F, height - borderWidth(component)
          - component.animatedProperties().paddingBottom);
    }
    return Math.min(height, measure(component).baseline());
  }

  // A child's contribution: a positive width or FIXED mode wins over its measured size.
  float outerWidth(GuiComponent<?> component, float value) {
    // Example: width 0 in AUTO mode with value 120 and margins 5 and 5 gives 130.
    return (component.width() > 0f || component.layout().widthMode == GuiSizeMode.FIXED
            ? component.width() : value)
        + component.animatedProperties().marginLeft
        + component.animatedProperties().marginRight;
  }

  /**
   * The same rule as outerWidth, applied to height and the vertical margins.
   */
  float outerHeight(GuiComponent<?> component, float value) {
    return (component.height() > 0f || component.layout().heightMode == GuiSizeMode.FIXED
            ? component.height() : value)
        + component.animatedProperties().marginTop
        + component.animatedProperties().marginBottom;
  }

  /**
   * A gap still at its initial style value falls back to the animated gap property. Otherwise the
   * length is resolved against the basis, with an indefinite percentage giving 0. Negative gaps
   * become 0.
   */
  float gap(GuiComponent<?> component, boolean row, float basis) {
    GuiComputedStyle style = style(component);
    GuiStyleProperty<GuiLength> property =
        row ? GuiStyleProperties.ROW_GAP : GuiStyleProperties.COLUMN_GAP;
    if (style.value(property).source() == GuiPropertySource.INITIAL) {
      return Math.max(0f, component.animatedProperties().gap);
    }
    return Math.max(0f, resolveLength(style.get(property), basis, 0f, 0f, false));
  }

  /**
   * Returns NaN for auto and for a percentage or calc that cannot be resolved without a finite
   * basis, so callers can tell an unset inset from a zero one.
   */
  float resolvedInset(
      GuiComponent<?> component, GuiStyleProperty<GuiLength> property, float basis) {
    GuiLength value = style(component).get(property);
    if (value == GuiLength.Keyword.AUTO) {
      return Float.NaN;
    }
    return resolveLength(value, basis, 0f, 0f, true);
  }

  /**
   * Only pixel, percentage and calc lengths are definite; keywords, fit-content and fractions are
   * not.
   */
  static boolean definite(GuiLength value) {
    return value instanceof GuiLength.Pixels
        || value instanceof GuiLength.Percentage
        || value instanceof GuiLength.Calculation;
  }

  /**
   * The minimum wins when the maximum is smaller. An infinite or NaN maximum means there is no
   * upper bound. Example: clamp(50, 80, 60) returns 80.
   */
  static float clamp(float value, float minimum, float maximum) {
    float upper =
        Float.isFinite(maximum)
            ? Math.max(minimum, maximum)
            : Float.POSITIVE_INFINITY;
    return Math.max(minimum, Math.min(value, upper));
  }

  /**
   * Edges may overhang by up to EPSILON and still count as contained.
   */
  static boolean contains(GuiBox outer, GuiBox inner) {
    return inner.x >= outer.x - EPSILON
        && inner.y >= outer.y - EPSILON
        && inner.right() <= outer.right() + EPSILON
        && inner.bottom() <= outer.bottom() + EPSILON;
  }

  /**
   * The offset never goes below 0, so an item larger than the free space stays at the start.
   * Example: free 100 and size 40 give 60 for END and 30 for CENTER.
   */
  static float alignOffset(GuiAlignment alignment, float free, float size) {
    return switch (alignment) {
      case START, STRETCH, BASELINE, SPACE_BETWEEN -> 0f;
      case END -> Math.max(0f, free - size);
      case CENTER, SPACE_AROUND, SPACE_EVENLY -> Math.max(0f, free - size) * 0.5f;
      case AUTO -> 0f;
    };
  }

  /**
   * Swaps only START and END; every other alignment is returned unchanged.
   */
  static GuiAlignment reverseStartEnd(GuiAlignment alignment) {
    return switch (alignment) {
      case START -> GuiAlignment.END;
      case END -> GuiAlignment.START;
      default -> alignment;
    };
  }

  /**
   * Returns a start offset and a per-item gap. Example: free 90, three items, base gap 10.
   * Space-between gives start 0 and gap 55, space-around gives 15 and 40, and space-evenly gives
   * 22.5 and 32.5. Free space is used as given, so a negative value moves the start back.
   */
  static Distribution distribution(
      GuiAlignment alignment, float free, int count, float baseGap) {
    if (count <= 0) {
      return new Distribution(0f, baseGap);
    }
    return switch (alignment) {
      case START, STRETCH, BASELINE -> new Distribution(0f, baseGap);
      case END -> new Distribution(free, baseGap);
      case CENTER -> new Distribution(free * 0.5f, baseGap);
      case SPACE_BETWEEN ->
          new Distribution(0f, count > 1 ? baseGap + free / (count - 1) : baseGap);
      case SPACE_AROUND -> {
        float extra = free / count;
        yield new Distribution(extra * 0.5f, baseGap + extra);
      }
      case SPACE_EVENLY -> {
        float extra = free / (count + 1);
        yield new Distribution(extra, baseGap + extra);
      }
      case AUTO -> new Distribution(0f, baseGap);
    };
  }

  /**
   * Example: start 5, sizes [10, 20] and gap 4 give offsets [5, 19].
   */
  static float[] offsets(float start, float[] sizes, float gap) {
    float[] result = new float[sizes.length];
    float cursor = start;
    for (int index = 0; index < sizes.length; index++) {
      result[index] = cursor;
      cursor += sizes[index] + gap;
    }
    return result;
  }

  /**
   * End is exclusive, and gaps are counted only between the spanned tracks. Example: tracks [50,
   * 60, 70], range 0 to 2 with gap 10 gives 120.
   */
  static float spanSize(float[] tracks, int start, int end, float gap) {
    float result = 0f;
    for (int index = start; index < end; index++) {
      result += tracks[index];
    }
    return result + Math.max(0, end - start - 1) * gap;
  }

  /**
   * An empty array counts as empty.
   */
  static boolean tracksAreEmpty(float[] tracks) {
    for (float size : tracks) {
      if (size > EPSILON) {
        return false;
      }
    }
    return true;
  }

  /**
   * Returns {row, column} for an item's top-left cell. A requested row scans columns from
   * startColumn, and a requested column scans rows from startRow; the row branch runs first.
   * Otherwise an auto-flow cursor walks from the start position in row-major or column-major
   * order. Example: row-major, 3 columns, start (1, 2): attempt 0 tries (1, 2) and attempt 1 tries
   * (2, 0).
   */
  static int[] findGridSlot(
      boolean[][] occupied,
      int rowSpan,
      int columnSpan,
      GuiGridAutoFlow flow,
      int startRow,
      int startColumn,
      int requestedRow,
      int requestedColumn) {
    int rows = occupied.length;
    // The matrix must have at least one row.
    int columns = occupied[0].length;
    if (requestedRow >= 0) {
      for (int column = Math.max(0, startColumn); column < MAX_IMPLICIT_TRACKS; column++) {
        if (slotFree(occupied, requestedRow, column, rowSpan, columnSpan)) {
          return new int[] {requestedRow, column};
        }
      }
    }
    if (requestedColumn >= 0) {
      for (int row = Math.max(0, startRow); row < MAX_IMPLICIT_TRACKS; row++) {
        if (slotFree(occupied, row, requestedColumn, rowSpan, columnSpan)) {
          return new int[] {row, requestedColumn};
        }
      }
    }
    // Cells beyond the matrix count as free, so a result may lie outside it. If every attempt
    // fails, the row just past the last one is returned.
    for (int attempt = 0; attempt < 256 * 256; attempt++) {
      int row;
      int column;
      if (flow.columnMajor()) {
        column = startColumn + (startRow + attempt) / Math.max(1, rows);
        row = (startRow + attempt) % Math.max(1, rows);
      } else {
        row = startRow + (startColumn + attempt) / Math.max(1, columns);
        column = (startColumn + attempt) % Math.max(1, columns);
      }
      if (slotFree(occupied, row, column, rowSpan, columnSpan)) {
        return new int[] {row, column};
      }
    }
    return new int[] {rows, 0};
  }

  static boolean slotFree(
      boolean[][] occupied, int row, int column, int rowSpan, int columnSpan) {
    // Negative coordinates are never free; cells past the matrix edges always are.
    if (row < 0 || column < 0) {
      return false;
    }
    for (int y = row; y < row + rowSpan; y++) {
      for (int x = column; x < column + columnSpan; x++) {
        if (y < occupied.length
            && x < occupied[0].length
            && occupied[y][x]) {
          return false;
        }
      }
    }
    return true;
  }

  /**
   * Never shrinks and never exceeds MAX_IMPLICIT_TRACKS in either direction. The source array
   * itself is returned when no growth is needed; otherwise its rows are copied into a larger
   * array.
   */
  static boolean[][] growOccupied(boolean[][] source, int targetRows, int targetColumns) {
    targetRows = Math.min(MAX_IMPLICIT_TRACKS, Math.max(source.length, targetRows));
    targetColumns = Math.min(MAX_IMPLICIT_TRACKS, Math.max(source[0].length, targetColumns));
    if (targetRows == source.length && targetColumns == source[0].length) {
      return source;
    }
    boolean[][] expanded = new boolean[targetRows][targetColumns];
    for (int row = 0; row < source.length; row++) {
      System.arraycopy(source[row], 0, expanded[row], 0, source[row].length);
    }
    return expanded;
  }

  /**
   * Cells outside the matrix are skipped, so the span is clipped to the current size.
   */
  static void markOccupied(
      boolean[][] occupied, int row, int column, int rowSpan, int columnSpan) {
    for (int y = row; y < Math.min(occupied.length, row + rowSpan); y++) {
      for (int x = column; x < Math.min(occupied[0].length, column + columnSpan); x++) {
        occupied[y][x] = true;
      }
    }
  }
}
