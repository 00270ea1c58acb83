/*
 * Defines the built-in style properties as static constants. Each one is built through a small set
 * of private factory helpers that all end in property(), which passes a name, value type, default,
 * inheritance flag, interpolation kind, validator predicate, copier function and dirty categories
 * to the GuiStyleProperty constructor. The helpers capture recurring shapes: finite Float scalars,
 * non-negative scalars, GuiLength layout sizes, GuiAlignment values, immutable lists, and
 * properties that default to null and accept any value. Every constant is then gathered, in
 * declaration order, into one unmodifiable list that values() returns. Because static initializers
 * run top to bottom, that list has to stay below every constant it names.
 */
package com.lannonia.api.gui.style;

import com.lannonia.api.RenderColor;
import com.lannonia.api.gui.GuiAnimatedBorder;
import com.lannonia.api.gui.GuiCaretStyle;
import com.lannonia.api.gui.GuiCounterOperation;
import com.lannonia.api.gui.GuiCounterStyle;
import com.lannonia.api.gui.GuiGeneratedContent;
import com.lannonia.api.gui.GuiGlow;
import com.lannonia.api.gui.GuiGradient;
import com.lannonia.api.gui.GuiListMarkerImage;
import com.lannonia.api.gui.GuiListStylePosition;
import com.lannonia.api.gui.GuiMarkerSide;
import com.lannonia.api.gui.GuiQuotePairs;
import com.lannonia.api.gui.GuiScrollInsets;
import com.lannonia.api.gui.GuiScrollSnapStop;
import com.lannonia.api.gui.GuiShadow;
import com.lannonia.api.gui.GuiTextPaint;
import com.lannonia.api.gui.effects.GuiBackfaceVisibility;
import com.lannonia.api.gui.effects.GuiClipPath;
import com.lannonia.api.gui.effects.GuiFilterChain;
import com.lannonia.api.gui.effects.GuiMaskLayer;
import com.lannonia.api.gui.effects.GuiMotionPath;
import com.lannonia.api.gui.effects.GuiTransform;
import com.lannonia.api.gui.effects.GuiTransformBox;
import com.lannonia.api.gui.effects.GuiTransformOrigin;
import com.lannonia.api.gui.effects.GuiTransformStyle;
import com.lannonia.api.gui.layout.GuiAlignment;
import com.lannonia.api.gui.layout.GuiAnchorPlacement;
import com.lannonia.api.gui.layout.GuiAspectRatio;
import com.lannonia.api.gui.layout.GuiBorderCollapse;
import com.lannonia.api.gui.layout.GuiBoxSizing;
import com.lannonia.api.gui.layout.GuiBreakValue;
import com.lannonia.api.gui.layout.GuiCaptionSide;
import com.lannonia.api.gui.layout.GuiColumnFill;
import com.lannonia.api.gui.layout.GuiColumnSpan;
import com.lannonia.api.gui.layout.GuiDisplay;
import com.lannonia.api.gui.layout.GuiEmptyCells;
import com.lannonia.api.gui.layout.GuiFlexDirection;
import com.lannonia.api.gui.layout.GuiFlexWrap;
import com.lannonia.api.gui.layout.GuiGridAutoFlow;
import com.lannonia.api.gui.layout.GuiGridPlacement;
import com.lannonia.api.gui.layout.GuiGridTemplate;
import com.lannonia.api.gui.layout.GuiLength;
import com.lannonia.api.gui.layout.GuiMarginBreak;
import com.lannonia.api.gui.layout.GuiPositionType;
import com.lannonia.api.gui.layout.GuiTableLayout;
import com.lannonia.api.gui.layout.GuiVerticalAlign;
import com.lannonia.api.gui.paint.GuiBackgroundLayer;
import com.lannonia.api.gui.paint.GuiBorder;
import com.lannonia.api.gui.paint.GuiBorderSide;
import com.lannonia.api.gui.paint.GuiBoxDecorationBreak;
import com.lannonia.api.gui.paint.GuiBoxShadow;
import com.lannonia.api.gui.paint.GuiOutline;

import java.util.List;
import java.util.function.Function;
import java.util.function.Predicate;

/** Built-in style properties. */
public final class GuiStyleProperties {

    /**
     * X and Y are plain scalars, so any finite Float passes, negatives included, and a change
     * lists only LAYOUT. For example, -12.5F is accepted, while Float.NaN and
     * Float.POSITIVE_INFINITY are rejected by finite.
     */
    public static final GuiStyleProperty<Float> X = scalar("x", 0F, false, GuiDirtyCategory.LAYOUT);
    public static final GuiStyleProperty<Float> Y = scalar("y", 0F, false, GuiDirtyCategory.LAYOUT);
    /**
     * The translate offsets use the same finite check as X and Y. Their only dirty category is
     * COMPOSITE, with no LAYOUT, so they are kept apart from the positional pair above.
     */
    public static final GuiStyleProperty<Float> TRANSLATE_X = scalar("translateX", 0F, false, GuiDirtyCategory.COMPOSITE);
    public static final GuiStyleProperty<Float> TRANSLATE_Y = scalar("translateY", 0F, false, GuiDirtyCategory.COMPOSITE);
    /**
     * nonNegativeScalar accepts zero and any positive finite value, so -1F fails the value >= 0F
     * test. Since -0F >= 0F is true in Java, negative zero passes. WIDTH and HEIGHT both list
     * INTRINSIC_SIZE and LAYOUT.
     */
    public static final GuiStyleProperty<Float> WIDTH = nonNegativeScalar(
            "width", 0F, false, GuiDirtyCategory.INTRINSIC_SIZE, GuiDirtyCategory.LAYOUT);
    public static final GuiStyleProperty<Float> HEIGHT = nonNegativeScalar(
            "height", 0F, false, GuiDirtyCategory.INTRINSIC_SIZE, GuiDirtyCategory.LAYOUT);

    /**
     * Margins go through scalar rather than nonNegativeScalar, so negative margins are valid
     * values, unlike the padding sides below.
     */
    public static final GuiStyleProperty<Float> MARGIN_TOP = scalar("marginTop", 0F, false, GuiDirtyCategory.LAYOUT);
    public static final GuiStyleProperty<Float> MARGIN_RIGHT = scalar("marginRight", 0F, false, GuiDirtyCategory.LAYOUT);
    public static final GuiStyleProperty<Float> MARGIN_BOTTOM = scalar("marginBottom", 0F, false, GuiDirtyCategory.LAYOUT);
    public static final GuiStyleProperty<Float> MARGIN_LEFT = scalar("marginLeft", 0F, false, GuiDirtyCategory.LAYOUT);

    /**
     * The four padding sides and GAP share the same non-negative rule and the same INTRINSIC_SIZE
     * plus LAYOUT categories. Editing nonNegativeScalar changes every one of them together.
     */
    public static final GuiStyleProperty<Float> PADDING_TOP = nonNegativeScalar(
            "paddingTop", 0F, false, GuiDirtyCategory.INTRINSIC_SIZE, GuiDirtyCategory.LAYOUT);
    public static final GuiStyleProperty<Float> PADDING_RIGHT = nonNegativeScalar(
            "paddingRight", 0F, false, GuiDirtyCategory.INTRINSIC_SIZE, GuiDirtyCategory.LAYOUT);
    public static final GuiStyleProperty<Float> PADDING_BOTTOM = nonNegativeScalar(
            "paddingBottom", 0F, false, GuiDirtyCategory.INTRINSIC_SIZE, GuiDirtyCategory.LAYOUT);
    public static final GuiStyleProperty<Float> PADDING_LEFT = nonNegativeScalar(
            "paddingLeft", 0F, false, GuiDirtyCategory.INTRINSIC_SIZE, GuiDirtyCategory.LAYOUT);
    public static final GuiStyleProperty<Float> GAP = nonNegativeScalar(
            "gap", 0F, false, GuiDirtyCategory.INTRINSIC_SIZE, GuiDirtyCategory.LAYOUT);
    /**
     * Enum-like properties built directly through property() pair DISCRETE interpolation with a
     * validator that rejects only null, and keep the instance as it is through
     * Function.identity(). DISPLAY lists all three of INTRINSIC_SIZE, LAYOUT and PAINT.
     */
    public static final GuiStyleProperty<GuiDisplay> DISPLAY = property("display",
            GuiDisplay.class, GuiDisplay.RETAINED, false, GuiStyleInterpolation.DISCRETE,
            value -> value != null, Function.identity(), GuiDirtyCategory.INTRINSIC_SIZE,
            GuiDirtyCategory.LAYOUT, GuiDirtyCategory.PAINT);
    public static final GuiStyleProperty<GuiBoxSizing> BOX_SIZING = property("boxSizing",
            GuiBoxSizing.class, GuiBoxSizing.CONTENT_BOX, false, GuiStyleInterpolation.DISCRETE,
            value -> value != null, Function.identity(), GuiDirtyCategory.INTRINSIC_SIZE,
            GuiDirtyCategory.LAYOUT);
    /**
     * The size constraints all start at GuiLength.auto() and take layoutLength's CUSTOM
     * interpolation with INTRINSIC_SIZE and LAYOUT. Each minimum and maximum is a property of its
     * own.
     */
    public static final GuiStyleProperty<GuiLength> LAYOUT_WIDTH = layoutLength("layoutWidth", GuiLength.auto());
    public static final GuiStyleProperty<GuiLength> LAYOUT_HEIGHT = layoutLength("layoutHeight", GuiLength.auto());
    public static final GuiStyleProperty<GuiLength> MIN_WIDTH = layoutLength("minWidth", GuiLength.auto());
    public static final GuiStyleProperty<GuiLength> MAX_WIDTH = layoutLength("maxWidth", GuiLength.auto());
    public static final GuiStyleProperty<GuiLength> MIN_HEIGHT = layoutLength("minHeight", GuiLength.auto());
    public static final GuiStyleProperty<GuiLength> MAX_HEIGHT = layoutLength("maxHeight", GuiLength.auto());
    public static final GuiStyleProperty<GuiAspectRatio> ASPECT_RATIO = property("aspectRatio",
            GuiAspectRatio.class, GuiAspectRatio.AUTO, false, GuiStyleInterpolation.DISCRETE,
            value -> value != null, Function.identity(), GuiDirtyCategory.INTRINSIC_SIZE,
            GuiDirtyCategory.LAYOUT);
    /**
     * POSITION_TYPE lists LAYOUT together with COMPOSITE, the same pair that STACKING_INDEX uses
     * below.
     */
    public static final GuiStyleProperty<GuiPositionType> POSITION_TYPE = property("positionType",
            GuiPositionType.class, GuiPositionType.STATIC, false,
            GuiStyleInterpolation.DISCRETE, value -> value != null, Function.identity(),
            GuiDirtyCategory.LAYOUT, GuiDirtyCategory.COMPOSITE);
    /**
     * The four inset sides share the auto default and the fixed categories of layoutLength.
     */
    public static final GuiStyleProperty<GuiLength> INSET_TOP = layoutLength("insetTop", GuiLength.auto());
    public static final GuiStyleProperty<GuiLength> INSET_RIGHT = layoutLength("insetRight", GuiLength.auto());
    public static final GuiStyleProperty<GuiLength> INSET_BOTTOM = layoutLength("insetBottom", GuiLength.auto());
    public static final GuiStyleProperty<GuiLength> INSET_LEFT = layoutLength("insetLeft", GuiLength.auto());
    /**
     * STACKING_INDEX is an Integer whose validator only rejects null, so both negative and
     * positive indices pass. It defaults to 0.
     */
    public static final GuiStyleProperty<Integer> STACKING_INDEX = property("stackingIndex",
            Integer.class, 0, false, GuiStyleInterpolation.DISCRETE, value -> value != null,
            Function.identity(), GuiDirtyCategory.LAYOUT, GuiDirtyCategory.COMPOSITE);
    public static final GuiStyleProperty<GuiIsolation> ISOLATION = property("isolation",
            GuiIsolation.class, GuiIsolation.AUTO, false, GuiStyleInterpolation.DISCRETE,
            value -> value != null, Function.identity(), GuiDirtyCategory.COMPOSITE);
    /**
     * The default is the single object that GuiVerticalAlign.baseline() returns once, while this
     * class is being initialized.
     */
    public static final GuiStyleProperty<GuiVerticalAlign> VERTICAL_ALIGN = property("verticalAlign",
            GuiVerticalAlign.class, GuiVerticalAlign.baseline(), false,
            GuiStyleInterpolation.DISCRETE, value -> value != null, Function.identity(),
            GuiDirtyCategory.INTRINSIC_SIZE, GuiDirtyCategory.LAYOUT);
    /**
     * The list-marker group is the first set of properties here created with the inherited flag
     * set to true. LIST_STYLE_TYPE lists all three categories because PAINT is added.
     */
    public static final GuiStyleProperty<GuiCounterStyle> LIST_STYLE_TYPE = property("listStyleType",
            GuiCounterStyle.class, GuiCounterStyle.DECIMAL, true, GuiStyleInterpolation.DISCRETE,
            value -> value != null, Function.identity(), GuiDirtyCategory.INTRINSIC_SIZE,
            GuiDirtyCategory.LAYOUT, GuiDirtyCategory.PAINT);
    public static final GuiStyleProperty<GuiListStylePosition> LIST_STYLE_POSITION = property(
            "listStylePosition", GuiListStylePosition.class, GuiListStylePosition.OUTSIDE, true,
            GuiStyleInterpolation.DISCRETE, value -> value != null, Function.identity(),
            GuiDirtyCategory.INTRINSIC_SIZE, GuiDirtyCategory.LAYOUT);
    /**
     * LIST_STYLE_IMAGE goes through nullable, so its default is null and its validator accepts any
     * value, null included.
     */
    public static final GuiStyleProperty<GuiListMarkerImage> LIST_STYLE_IMAGE = nullable(
            "listStyleImage", GuiListMarkerImage.class, true, GuiStyleInterpolation.DISCRETE,
            Function.identity(), GuiDirtyCategory.INTRINSIC_SIZE, GuiDirtyCategory.LAYOUT,
            GuiDirtyCategory.PAINT);
    public static final GuiStyleProperty<GuiMarkerSide> MARKER_SIDE = property("markerSide",
            GuiMarkerSide.class, GuiMarkerSide.MATCH_SELF, true, GuiStyleInterpolation.DISCRETE,
            value -> value != null, Function.identity(), GuiDirtyCategory.LAYOUT);
    /**
     * MARKER_GAP is inherited and non-negative with a default of 6F, so 0F passes and -0.5F fails.
     */
    public static final GuiStyleProperty<Float> MARKER_GAP = nonNegativeScalar("markerGap", 6F, true,
            GuiDirtyCategory.INTRINSIC_SIZE, GuiDirtyCategory.LAYOUT);
    /**
     * SCROLL_MARGIN uses CUSTOM interpolation with a GuiScrollInsets.ZERO default, and a change
     * lists only LAYOUT.
     */
    public static final GuiStyleProperty<GuiScrollInsets> SCROLL_MARGIN = property("scrollMargin",
            GuiScrollInsets.class, GuiScrollInsets.ZERO, false, GuiStyleInterpolation.CUSTOM,
            value -> value != null, Function.identity(), GuiDirtyCategory.LAYOUT);
    public static final GuiStyleProperty<GuiScrollSnapStop> SCROLL_SNAP_STOP = property(
            "scrollSnapStop", GuiScrollSnapStop.class, GuiScrollSnapStop.NORMAL, false,
            GuiStyleInterpolation.DISCRETE, value -> value != null, Function.identity(),
            GuiDirtyCategory.LAYOUT);
    public static final GuiStyleProperty<GuiFlexDirection> FLEX_DIRECTION = property("flexDirection",
            GuiFlexDirection.class, GuiFlexDirection.ROW, false, GuiStyleInterpolation.DISCRETE,
            value -> value != null, Function.identity(), GuiDirtyCategory.INTRINSIC_SIZE,
            GuiDirtyCategory.LAYOUT);
    public static final GuiStyleProperty<GuiFlexWrap> FLEX_WRAP = property("flexWrap",
            GuiFlexWrap.class, GuiFlexWrap.NOWRAP, false, GuiStyleInterpolation.DISCRETE,
            value -> value != null, Function.identity(), GuiDirtyCategory.INTRINSIC_SIZE,
            GuiDirtyCategory.LAYOUT);
    /**
     * FLEX_GROW defaults to 0F and FLEX_SHRINK to 1F. Both must be non-negative, so a grow of 2F
     * passes and -1F is rejected.
     */
    public static final GuiStyleProperty<Float> FLEX_GROW = nonNegativeScalar(
            "flexGrow", 0F, false, GuiDirtyCategory.INTRINSIC_SIZE, GuiDirtyCategory.LAYOUT);
    public static final GuiStyleProperty<Float> FLEX_SHRINK = nonNegativeScalar(
            "flexShrink", 1F, false, GuiDirtyCategory.INTRINSIC_SIZE, GuiDirtyCategory.LAYOUT);
    /**
     * FLEX_BASIS starts at auto and uses the same length handling as the size constraints.
     */
    public static final GuiStyleProperty<GuiLength> FLEX_BASIS = layoutLength("flexBasis", GuiLength.auto());
    /**
     * ORDER, like STACKING_INDEX, only has to be non-null, so -3 is a valid order. A change lists
     * only LAYOUT.
     */
    public static final GuiStyleProperty<Integer> ORDER = property("order",
            Integer.class, 0, false, GuiStyleInterpolation.DISCRETE, value -> value != null,
            Function.identity(), GuiDirtyCategory.LAYOUT);
    /**
     * alignment forwards the categories its caller passes, and each alignment property here passes
     * only LAYOUT. The defaults differ: START for justifyContent, STRETCH for alignItems,
     * alignContent and justifyItems, and AUTO for the two self variants.
     */
    public static final GuiStyleProperty<GuiAlignment> JUSTIFY_CONTENT = alignment(
            "justifyContent", GuiAlignment.START, GuiDirtyCategory.LAYOUT);
    public static final GuiStyleProperty<GuiAlignment> ALIGN_ITEMS = alignment(
            "alignItems", GuiAlignment.STRETCH, GuiDirtyCategory.LAYOUT);
    public static final GuiStyleProperty<GuiAlignment> ALIGN_SELF = alignment(
            "alignSelf", GuiAlignment.AUTO, GuiDirtyCategory.LAYOUT);
    public static final GuiStyleProperty<GuiAlignment> ALIGN_CONTENT = alignment(
            "alignContent", GuiAlignment.STRETCH, GuiDirtyCategory.LAYOUT);
    /**
     * ROW_GAP and COLUMN_GAP hold a GuiLength that defaults to pixels(0F) rather than auto. They
     * are separate from the Float GAP declared above.
     */
    public static final GuiStyleProperty<GuiLength> ROW_GAP = layoutLength("rowGap", GuiLength.pixels(0F));
    public static final GuiStyleProperty<GuiLength> COLUMN_GAP = layoutLength("columnGap", GuiLength.pixels(0F));
    /**
     * GRID_TEMPLATE starts at GuiGridTemplate.EMPTY and, unlike GRID_PLACEMENT and GRID_AUTO_FLOW,
     * also lists INTRINSIC_SIZE.
     */
    public static final GuiStyleProperty<GuiGridTemplate> GRID_TEMPLATE = property("gridTemplate",
            GuiGridTemplate.class, GuiGridTemplate.EMPTY, false, GuiStyleInterpolation.DISCRETE,
            value -> value != null, Function.identity(), GuiDirtyCategory.INTRINSIC_SIZE,
            GuiDirtyCategory.LAYOUT);
    public static final GuiStyleProperty<GuiGridPlacement> GRID_PLACEMENT = property(
            "gridPlacement", GuiGridPlacement.class, GuiGridPlacement.AUTO, false,
            GuiStyleInterpolation.DISCRETE, value -> value != null, Function.identity(),
            GuiDirtyCategory.LAYOUT);
    public static final GuiStyleProperty<GuiGridAutoFlow> GRID_AUTO_FLOW = property(
            "gridAutoFlow", GuiGridAutoFlow.class, GuiGridAutoFlow.ROW, false,
            GuiStyleInterpolation.DISCRETE, value -> value != null, Function.identity(),
            GuiDirtyCategory.LAYOUT);
    public static final GuiStyleProperty<GuiAlignment> JUSTIFY_ITEMS = alignment(
            "justifyItems", GuiAlignment.STRETCH, GuiDirtyCategory.LAYOUT);
    public static final GuiStyleProperty<GuiAlignment> JUSTIFY_SELF = alignment(
            "justifySelf", GuiAlignment.AUTO, GuiDirtyCategory.LAYOUT);
    public static final GuiStyleProperty<GuiTableLayout> TABLE_LAYOUT = property("tableLayout",
            GuiTableLayout.class, GuiTableLayout.AUTO, false, GuiStyleInterpolation.DISCRETE,
            value -> value != null, Function.identity(), GuiDirtyCategory.INTRINSIC_SIZE,
            GuiDirtyCategory.LAYOUT);
    /**
     * BORDER_COLLAPSE adds PAINT to the size and layout categories the other table properties
     * carry.
     */
    public static final GuiStyleProperty<GuiBorderCollapse> BORDER_COLLAPSE = property(
            "borderCollapse", GuiBorderCollapse.class, GuiBorderCollapse.SEPARATE, false,
            GuiStyleInterpolation.DISCRETE, value -> value != null, Function.identity(),
            GuiDirtyCategory.INTRINSIC_SIZE, GuiDirtyCategory.LAYOUT, GuiDirtyCategory.PAINT);
    /**
     * BORDER_SPACING is a non-negative Float with a default of 2F, so 0F is accepted and -2F is
     * rejected.
     */
    public static final GuiStyleProperty<Float> BORDER_SPACING = nonNegativeScalar(
            "borderSpacing", 2F, false, GuiDirtyCategory.INTRINSIC_SIZE, GuiDirtyCategory.LAYOUT);
    public static final GuiStyleProperty<GuiCaptionSide> CAPTION_SIDE = property("captionSide",
            GuiCaptionSide.class, GuiCaptionSide.TOP, false, GuiStyleInterpolation.DISCRETE,
            value -> value != null, Function.identity(), GuiDirtyCategory.LAYOUT);
    /**
     * EMPTY_CELLS lists only PAINT, so changing it does not list a layout category.
     */
    public static final GuiStyleProperty<GuiEmptyCells> EMPTY_CELLS = property("emptyCells",
            GuiEmptyCells.class, GuiEmptyCells.SHOW, false, GuiStyleInterpolation.DISCRETE,
            value -> value != null, Function.identity(), GuiDirtyCategory.PAINT);
    /**
     * COLUMN_COUNT accepts the closed range 0 to 256: 0 (the default) and 256 pass, while -1 and
     * 257 fail. The null test comes first, so the unboxing comparisons never run on null.
     */
    public static final GuiStyleProperty<Integer> COLUMN_COUNT = property("columnCount",
            Integer.class, 0, false, GuiStyleInterpolation.DISCRETE,
            value -> value != null && value >= 0 && value <= 256, Function.identity(),
            GuiDirtyCategory.INTRINSIC_SIZE, GuiDirtyCategory.LAYOUT);
    public static final GuiStyleProperty<GuiLength> COLUMN_WIDTH = layoutLength("columnWidth", GuiLength.auto());
    public static final GuiStyleProperty<GuiColumnFill> COLUMN_FILL = property("columnFill",
            GuiColumnFill.class, GuiColumnFill.BALANCE, false, GuiStyleInterpolation.DISCRETE,
            value -> value != null, Function.identity(), GuiDirtyCategory.LAYOUT);
    /**
     * COLUMN_RULE reuses GuiBorderSide with a NONE default and lists only PAINT.
     */
    public static final GuiStyleProperty<GuiBorderSide> COLUMN_RULE = property("columnRule",
            GuiBorderSide.class, GuiBorderSide.NONE, false, GuiStyleInterpolation.DISCRETE,
            value -> value != null, Function.identity(), GuiDirtyCategory.PAINT);
    public static final GuiStyleProperty<GuiColumnSpan> COLUMN_SPAN = property("columnSpan",
            GuiColumnSpan.class, GuiColumnSpan.NONE, false, GuiStyleInterpolation.DISCRETE,
            value -> value != null, Function.identity(), GuiDirtyCategory.LAYOUT);
    /**
     * BREAK_BEFORE, BREAK_AFTER and BREAK_INSIDE are configured identically apart from their
     * names.
     */
    public static final GuiStyleProperty<GuiBreakValue> BREAK_BEFORE = property("breakBefore",
            GuiBreakValue.class, GuiBreakValue.AUTO, false, GuiStyleInterpolation.DISCRETE,
            value -> value != null, Function.identity(), GuiDirtyCategory.LAYOUT);
    public static final GuiStyleProperty<GuiBreakValue> BREAK_AFTER = property("breakAfter",
            GuiBreakValue.class, GuiBreakValue.AUTO, false, GuiStyleInterpolation.DISCRETE,
            value -> value != null, Function.identity(), GuiDirtyCategory.LAYOUT);
    public static final GuiStyleProperty<GuiBreakValue> BREAK_INSIDE = property("breakInside",
            GuiBreakValue.class, GuiBreakValue.AUTO, false, GuiStyleInterpolation.DISCRETE,
            value -> value != null, Function.identity(), GuiDirtyCategory.LAYOUT);
    /**
     * WIDOWS and ORPHANS require at least 1 and default to 2, so 1 passes and 0 fails. The null
     * check short-circuits before the comparison unboxes the value.
     */
    public static final GuiStyleProperty<Integer> WIDOWS = property("widows",
            Integer.class, 2, false, GuiStyleInterpolation.DISCRETE,
            value -> value != null && value >= 1, Function.identity(), GuiDirtyCategory.LAYOUT);
    public static final GuiStyleProperty<Integer> ORPHANS = property("orphans",
            Integer.class, 2, false, GuiStyleInterpolation.DISCRETE,
            value -> value != null && value >= 1, Function.identity(), GuiDirtyCategory.LAYOUT);
    public static final GuiStyleProperty<GuiMarginBreak> MARGIN_BREAK = property("marginBreak",
            GuiMarginBreak.class, GuiMarginBreak.AUTO, false, GuiStyleInterpolation.DISCRETE,
            value -> value != null, Function.identity(), GuiDirtyCategory.LAYOUT);
    /**
     * PAGE_NAME is nullable, so any value passes and the default is null. Its copier trims the
     * string, turning "  main " into "main", and passes null through unchanged.
     */
    public static final GuiStyleProperty<String> PAGE_NAME = nullable("pageName", String.class, false,
            GuiStyleInterpolation.DISCRETE, value -> value == null ? null : value.trim(),
            GuiDirtyCategory.LAYOUT);
    /**
     * The ANCHOR_NAME copier returns its input as it is, so surrounding whitespace is kept, unlike
     * PAGE_NAME.
     */
    public static final GuiStyleProperty<String> ANCHOR_NAME = nullable("anchorName", String.class, false,
            GuiStyleInterpolation.DISCRETE, value -> value, GuiDirtyCategory.LAYOUT);
    /**
     * ANCHOR_PLACEMENT defaults to null and accepts any value, including null.
     */
    public static final GuiStyleProperty<GuiAnchorPlacement> ANCHOR_PLACEMENT = nullable("anchorPlacement",
            GuiAnchorPlacement.class, false, GuiStyleInterpolation.DISCRETE, Function.identity(),
            GuiDirtyCategory.LAYOUT);

    /**
     * COLOR is inherited, interpolates continuously and defaults to WHITE. BACKGROUND_COLOR and
     * BORDER_COLOR below are not inherited and default to TRANSPARENT.
     */
    public static final GuiStyleProperty<RenderColor> COLOR = property("color",
            RenderColor.class, RenderColor.WHITE, true, GuiStyleInterpolation.CONTINUOUS,
            value -> value != null, Function.identity(), GuiDirtyCategory.PAINT);
    public static final GuiStyleProperty<RenderColor> BACKGROUND_COLOR = property("backgroundColor",
            RenderColor.class, RenderColor.TRANSPARENT, false,
            GuiStyleInterpolation.CONTINUOUS, value -> value != null, Function.identity(),
            GuiDirtyCategory.PAINT);
    /**
     * As a listProperty, BACKGROUND_LAYERS defaults to an empty List.of() and rejects a null list.
     * It is copied with List.copyOf, which gives an unmodifiable list and throws
     * NullPointerException if any element is null.
     */
    public static final GuiStyleProperty<List<GuiBackgroundLayer>> BACKGROUND_LAYERS =
            listProperty("backgroundLayers", GuiDirtyCategory.PAINT);
    public static final GuiStyleProperty<RenderColor> BORDER_COLOR = property("borderColor",
            RenderColor.class, RenderColor.TRANSPARENT, false,
            GuiStyleInterpolation.CONTINUOUS, value -> value != null, Function.identity(),
            GuiDirtyCategory.PAINT);
    /**
     * BORDER_WIDTH lists all three categories, while CORNER_RADIUS below lists only PAINT,
     * although both are non-negative scalars.
     */
    public static final GuiStyleProperty<Float> BORDER_WIDTH = nonNegativeScalar("borderWidth", 0F,
            false, GuiDirtyCategory.INTRINSIC_SIZE, GuiDirtyCategory.LAYOUT, GuiDirtyCategory.PAINT);
    public static final GuiStyleProperty<Float> CORNER_RADIUS = nonNegativeScalar("cornerRadius", 0F,
            false, GuiDirtyCategory.PAINT);
    /**
     * BORDER and OUTLINE default to null with CUSTOM interpolation. BORDER lists size, layout and
     * paint, while OUTLINE lists only PAINT.
     */
    public static final GuiStyleProperty<GuiBorder> BORDER = nullable("border",
            GuiBorder.class, false, GuiStyleInterpolation.CUSTOM, Function.identity(),
            GuiDirtyCategory.INTRINSIC_SIZE, GuiDirtyCategory.LAYOUT, GuiDirtyCategory.PAINT);
    public static final GuiStyleProperty<GuiOutline> OUTLINE = nullable("outline",
            GuiOutline.class, false, GuiStyleInterpolation.CUSTOM, Function.identity(),
            GuiDirtyCategory.PAINT);
    public static final GuiStyleProperty<GuiBoxDecorationBreak> BOX_DECORATION_BREAK = property(
            "boxDecorationBreak", GuiBoxDecorationBreak.class, GuiBoxDecorationBreak.SLICE, false,
            GuiStyleInterpolation.DISCRETE, value -> value != null, Function.identity(),
            GuiDirtyCategory.PAINT);
    /**
     * OPACITY accepts the closed range 0 to 1: 0F and 1F pass, while 1.01F and -0.01F fail. NaN is
     * rejected by finite before the range comparisons run.
     */
    public static final GuiStyleProperty<Float> OPACITY = property("opacity", Float.class, 1F, false,
            GuiStyleInterpolation.CONTINUOUS,
            value -> finite(value) && value >= 0F && value <= 1F,
            Function.identity(), GuiDirtyCategory.COMPOSITE);
    /**
     * The transform group, from TRANSFORM down to BACKDROP_FILTERS, lists only COMPOSITE.
     * TRANSFORM, TRANSFORM_ORIGIN, MOTION_PATH and both filter chains use CUSTOM interpolation,
     * and the box, style and backface settings use DISCRETE.
     */
    public static final GuiStyleProperty<GuiTransform> TRANSFORM = property("transform",
            GuiTransform.class, GuiTransform.NONE, false, GuiStyleInterpolation.CUSTOM,
            value -> value != null, Function.identity(), GuiDirtyCategory.COMPOSITE);
    public static final GuiStyleProperty<GuiTransformOrigin> TRANSFORM_ORIGIN = property(
            "transformOrigin", GuiTransformOrigin.class, GuiTransformOrigin.CENTER, false,
            GuiStyleInterpolation.CUSTOM, value -> value != null, Function.identity(),
            GuiDirtyCategory.COMPOSITE);
    public static final GuiStyleProperty<GuiTransformBox> TRANSFORM_BOX = property("transformBox",
            GuiTransformBox.class, GuiTransformBox.BORDER_BOX, false,
            GuiStyleInterpolation.DISCRETE, value -> value != null, Function.identity(),
            GuiDirtyCategory.COMPOSITE);
    public static final GuiStyleProperty<GuiTransformStyle> TRANSFORM_STYLE = property(
            "transformStyle", GuiTransformStyle.class, GuiTransformStyle.FLAT, false,
            GuiStyleInterpolation.DISCRETE, value -> value != null, Function.identity(),
            GuiDirtyCategory.COMPOSITE);
    public static final GuiStyleProperty<GuiBackfaceVisibility> BACKFACE_VISIBILITY = property(
            "backfaceVisibility", GuiBackfaceVisibility.class, GuiBackfaceVisibility.VISIBLE,
            false, GuiStyleInterpolation.DISCRETE, value -> value != null, Function.identity(),
            GuiDirtyCategory.COMPOSITE);
    public static final GuiStyleProperty<GuiMotionPath> MOTION_PATH = property("motionPath",
            GuiMotionPath.class, GuiMotionPath.NONE, false, GuiStyleInterpolation.CUSTOM,
            value -> value != null, Function.identity(), GuiDirtyCategory.COMPOSITE);
    /**
     * CLIP_PATH defaults to null, accepts any value and interpolates discretely.
     */
    public static final GuiStyleProperty<GuiClipPath> CLIP_PATH = nullable("clipPath",
            GuiClipPath.class, false, GuiStyleInterpolation.DISCRETE, Function.identity(),
            GuiDirtyCategory.COMPOSITE);
    /**
     * MASK_LAYERS follows the same list rules as BACKGROUND_LAYERS but lists COMPOSITE instead of
     * PAINT.
     */
    public static final GuiStyleProperty<List<GuiMaskLayer>> MASK_LAYERS = listProperty(
            "maskLayers", GuiDirtyCategory.COMPOSITE);
    /**
     * FILTERS and BACKDROP_FILTERS are independent properties that share the GuiFilterChain.NONE
     * default.
     */
    public static final GuiStyleProperty<GuiFilterChain> FILTERS = property("filters",
            GuiFilterChain.class, GuiFilterChain.NONE, false, GuiStyleInterpolation.CUSTOM,
            value -> value != null, Function.identity(), GuiDirtyCategory.COMPOSITE);
    public static final GuiStyleProperty<GuiFilterChain> BACKDROP_FILTERS = property(
            "backdropFilters", GuiFilterChain.class, GuiFilterChain.NONE, false,
            GuiStyleInterpolation.CUSTOM, value -> value != null, Function.identity(),
            GuiDirtyCategory.COMPOSITE);

    /**
     * TEXT_SCALE_PIXELS must be strictly positive and finite, so 0F is rejected and 0.5F is
     * accepted. It is inherited and defaults to 18F.
     */
    public static final GuiStyleProperty<Float> TEXT_SCALE_PIXELS = property("textScalePixels",
            Float.class, 18F, true, GuiStyleInterpolation.CONTINUOUS,
            value -> finite(value) && value > 0F, Function.identity(),
            GuiDirtyCategory.INTRINSIC_SIZE, GuiDirtyCategory.LAYOUT, GuiDirtyCategory.PAINT);
    /**
     * LETTER_SPACING goes through scalar, so negative spacing such as -1F is valid. It is
     * inherited and lists all three categories.
     */
    public static final GuiStyleProperty<Float> LETTER_SPACING = scalar("letterSpacing", 0F, true,
            GuiDirtyCategory.INTRINSIC_SIZE, GuiDirtyCategory.LAYOUT, GuiDirtyCategory.PAINT);
    /**
     * LINE_HEIGHT_MULTIPLIER, like TEXT_SCALE_PIXELS, requires a finite value above zero, with a
     * default of 1F.
     */
    public static final GuiStyleProperty<Float> LINE_HEIGHT_MULTIPLIER = property(
            "lineHeightMultiplier", Float.class, 1F, true, GuiStyleInterpolation.CONTINUOUS,
            value -> finite(value) && value > 0F, Function.identity(),
            GuiDirtyCategory.INTRINSIC_SIZE, GuiDirtyCategory.LAYOUT, GuiDirtyCategory.PAINT);
    /**
     * TEXT_PAINT is inherited and nullable, and its identity copier keeps the given instance.
     */
    public static final GuiStyleProperty<GuiTextPaint> TEXT_PAINT = nullable("textPaint",
            GuiTextPaint.class, true, GuiStyleInterpolation.CUSTOM, Function.identity(),
            GuiDirtyCategory.PAINT);
    /**
     * The shadow, glow, gradient and animated-border properties use a copier that calls the
     * value's own copy() and passes null through, rather than the identity copier used elsewhere.
     */
    public static final GuiStyleProperty<GuiShadow> TEXT_EFFECT_SHADOW = nullable("textEffectShadow",
            GuiShadow.class, true, GuiStyleInterpolation.CUSTOM,
            value -> value == null ? null : value.copy(), GuiDirtyCategory.PAINT);
    public static final GuiStyleProperty<GuiGlow> TEXT_EFFECT_GLOW = nullable("textEffectGlow",
            GuiGlow.class, true, GuiStyleInterpolation.CUSTOM,
            value -> value == null ? null : value.copy(), GuiDirtyCategory.PAINT);
    /**
     * CARET_STYLE is inherited, must be non-null, uses CUSTOM interpolation and lists only PAINT.
     */
    public static final GuiStyleProperty<GuiCaretStyle> CARET_STYLE = property("caretStyle",
            GuiCaretStyle.class, GuiCaretStyle.DEFAULT, true, GuiStyleInterpolation.CUSTOM,
            value -> value != null, Function.identity(), GuiDirtyCategory.PAINT);
    /**
     * BOX_SHADOW holds one nullable GuiShadow, separate from BOX_SHADOWS, which is a list of
     * GuiBoxShadow built by listProperty.
     */
    public static final GuiStyleProperty<GuiShadow> BOX_SHADOW = nullable("boxShadow",
            GuiShadow.class, false, GuiStyleInterpolation.CUSTOM,
            value -> value == null ? null : value.copy(), GuiDirtyCategory.PAINT);
    public static final GuiStyleProperty<List<GuiBoxShadow>> BOX_SHADOWS = listProperty(
            "boxShadows", GuiDirtyCategory.PAINT);
    public static final GuiStyleProperty<GuiGlow> BOX_GLOW = nullable("boxGlow",
            GuiGlow.class, false, GuiStyleInterpolation.CUSTOM,
            value -> value == null ? null : value.copy(), GuiDirtyCategory.PAINT);
    public static final GuiStyleProperty<GuiGradient> GRADIENT = nullable("gradient",
            GuiGradient.class, false, GuiStyleInterpolation.CUSTOM,
            value -> value == null ? null : value.copy(), GuiDirtyCategory.PAINT);
    public static final GuiStyleProperty<GuiAnimatedBorder> ANIMATED_BORDER = nullable(
            "animatedBorder", GuiAnimatedBorder.class, false, GuiStyleInterpolation.CUSTOM,
            value -> value == null ? null : value.copy(), GuiDirtyCategory.PAINT);
    /**
     * DIRECTION is inherited, defaults to LEFT_TO_RIGHT and lists all three categories. QUOTES
     * below has the same settings with a CURLY default.
     */
    public static final GuiStyleProperty<GuiDirection> DIRECTION = property("direction",
            GuiDirection.class, GuiDirection.LEFT_TO_RIGHT, true,
            GuiStyleInterpolation.DISCRETE, value -> value != null, Function.identity(),
            GuiDirtyCategory.INTRINSIC_SIZE, GuiDirtyCategory.LAYOUT, GuiDirtyCategory.PAINT);
    public static final GuiStyleProperty<GuiQuotePairs> QUOTES = property("quotes",
            GuiQuotePairs.class, GuiQuotePairs.CURLY, true, GuiStyleInterpolation.DISCRETE,
            value -> value != null, Function.identity(), GuiDirtyCategory.INTRINSIC_SIZE,
            GuiDirtyCategory.LAYOUT, GuiDirtyCategory.PAINT);
    /**
     * VISIBILITY and CURSOR are both inherited, discrete and PAINT-only.
     */
    public static final GuiStyleProperty<GuiVisibility> VISIBILITY = property("visibility",
            GuiVisibility.class, GuiVisibility.VISIBLE, true, GuiStyleInterpolation.DISCRETE,
            value -> value != null, Function.identity(), GuiDirtyCategory.PAINT);
    public static final GuiStyleProperty<GuiCursor> CURSOR = property("cursor",
            GuiCursor.class, GuiCursor.AUTO, true, GuiStyleInterpolation.DISCRETE,
            value -> value != null, Function.identity(), GuiDirtyCategory.PAINT);
    /**
     * CONTENT is not inherited, defaults to NONE and lists size, layout and paint.
     */
    public static final GuiStyleProperty<GuiGeneratedContent> CONTENT = property("content",
            GuiGeneratedContent.class, GuiGeneratedContent.NONE, false,
            GuiStyleInterpolation.DISCRETE, value -> value != null, Function.identity(),
            GuiDirtyCategory.INTRINSIC_SIZE, GuiDirtyCategory.LAYOUT, GuiDirtyCategory.PAINT);

    /**
     * The three counter properties are lists whose element type, GuiCounterOperation, is inferred
     * from the field type. Each shares the same three categories and the copyOf copier.
     */
    public static final GuiStyleProperty<List<GuiCounterOperation>> COUNTER_RESET = listProperty(
            "counterReset", GuiDirtyCategory.INTRINSIC_SIZE, GuiDirtyCategory.LAYOUT,
            GuiDirtyCategory.PAINT);
    public static final GuiStyleProperty<List<GuiCounterOperation>> COUNTER_SET = listProperty(
            "counterSet", GuiDirtyCategory.INTRINSIC_SIZE, GuiDirtyCategory.LAYOUT,
            GuiDirtyCategory.PAINT);
    public static final GuiStyleProperty<List<GuiCounterOperation>> COUNTER_INCREMENT =
            listProperty("counterIncrement", GuiDirtyCategory.INTRINSIC_SIZE,
                    GuiDirtyCategory.LAYOUT, GuiDirtyCategory.PAINT);

    /**
     * VALUES holds the constants in declaration order and has to stay below all of them. A
     * constant declared after it would still be null when List.of runs, and List.of throws
     * NullPointerException on a null element, which would fail class initialization. A new
     * property only appears in values() once it is added here.
     */
    private static final List<GuiStyleProperty<?>> VALUES = List.of(
            X, Y, TRANSLATE_X, TRANSLATE_Y, WIDTH, HEIGHT, MARGIN_TOP, MARGIN_RIGHT,
            MARGIN_BOTTOM, MARGIN_LEFT, PADDING_TOP, PADDING_RIGHT, PADDING_BOTTOM,
            PADDING_LEFT, GAP, DISPLAY, BOX_SIZING, LAYOUT_WIDTH, LAYOUT_HEIGHT,
            MIN_WIDTH, MAX_WIDTH, MIN_HEIGHT, MAX_HEIGHT, ASPECT_RATIO, POSITION_TYPE,
            INSET_TOP, INSET_RIGHT, INSET_BOTTOM, INSET_LEFT, STACKING_INDEX, ISOLATION,
            VERTICAL_ALIGN, LIST_STYLE_TYPE, LIST_STYLE_POSITION, LIST_STYLE_IMAGE,
            MARKER_SIDE, MARKER_GAP, SCROLL_MARGIN, SCROLL_SNAP_STOP, FLEX_DIRECTION,
            FLEX_WRAP, FLEX_GROW, FLEX_SHRINK, FLEX_BASIS, ORDER, JUSTIFY_CONTENT,
            ALIGN_ITEMS, ALIGN_SELF, ALIGN_CONTENT, ROW_GAP, COLUMN_GAP,
            GRID_TEMPLATE, GRID_PLACEMENT, GRID_AUTO_FLOW, JUSTIFY_ITEMS, JUSTIFY_SELF,
            TABLE_LAYOUT, BORDER_COLLAPSE, BORDER_SPACING, CAPTION_SIDE, EMPTY_CELLS,
            COLUMN_COUNT, COLUMN_WIDTH, COLUMN_FILL, COLUMN_RULE, COLUMN_SPAN,
            BREAK_BEFORE, BREAK_AFTER, BREAK_INSIDE, WIDOWS, ORPHANS, MARGIN_BREAK,
            PAGE_NAME, ANCHOR_NAME, ANCHOR_PLACEMENT, COLOR, BACKGROUND_COLOR,
            BACKGROUND_LAYERS, BORDER_COLOR, BORDER_WIDTH, CORNER_RADIUS, BORDER,
            OUTLINE, BOX_DECORATION_BREAK, OPACITY, TRANSFORM, TRANSFORM_ORIGIN,
            TRANSFORM_BOX, TRANSFORM_STYLE, BACKFACE_VISIBILITY, MOTION_PATH, CLIP_PATH,
            MASK_LAYERS, FILTERS, BACKDROP_FILTERS, TEXT_SCALE_PIXELS, LETTER_SPACING,
            LINE_HEIGHT_MULTIPLIER, TEXT_PAINT, TEXT_EFFECT_SHADOW, TEXT_EFFECT_GLOW,
            CARET_STYLE, BOX_SHADOW, BOX_SHADOWS, BOX_GLOW, GRADIENT, ANIMATED_BORDER,
            DIRECTION, QUOTES, VISIBILITY, CURSOR, CONTENT, COUNTER_RESET, COUNTER_SET,
            COUNTER_INCREMENT);

    /**
     * The private constructor stops the class from being instantiated, so it serves only as a
     * holder for constants.
     */
    private GuiStyleProperties() {
    }

    /**
     * Returns the same unmodifiable list on every call, so callers cannot add or remove
     * properties. Mutating calls throw UnsupportedOperationException.
     */
    public static List<GuiStyleProperty<?>> values() {
        return VALUES;
    }

    /**
     * Builds a Float property with CONTINUOUS interpolation, uses finite as the validator through
     * a method reference, and forwards the varargs categories unchanged.
     */
    private static GuiStyleProperty<Float> scalar(
            String name,
            float defaultValue,
            boolean inherited,
            GuiDirtyCategory... invalidation
    ) {
        return property(name, Float.class, defaultValue, inherited,
                GuiStyleInterpolation.CONTINUOUS, GuiStyleProperties::finite,
                Function.identity(), invalidation);
    }

    /**
     * Builds the same shape as scalar but adds value >= 0F after finite. Because finite has
     * already rejected null, the comparison's unboxing is safe.
     */
    private static GuiStyleProperty<Float> nonNegativeScalar(
            String name,
            float defaultValue,
            boolean inherited,
            GuiDirtyCategory... invalidation
    ) {
        return property(name, Float.class, defaultValue, inherited,
                GuiStyleInterpolation.CONTINUOUS,
                value -> finite(value) && value >= 0F, Function.identity(), invalidation);
    }

    /**
     * The element type E is inferred from the field being assigned. The type token comes from
     * listClass, the default is an empty immutable list, interpolation is CUSTOM, and List::copyOf
     * is the copier.
     */
    private static <E> GuiStyleProperty<List<E>> listProperty(
            String name,
            GuiDirtyCategory... invalidation
    ) {
        return property(name, GuiStyleProperties.<E>listClass(), List.of(), false,
                GuiStyleInterpolation.CUSTOM, value -> value != null, List::copyOf,
                invalidation);
    }

    /**
     * Unlike alignment and the scalar helpers, layoutLength takes no categories: it always passes
     * INTRINSIC_SIZE and LAYOUT.
     */
    private static GuiStyleProperty<GuiLength> layoutLength(String name, GuiLength defaultValue) {
        return property(name, GuiLength.class, defaultValue, false,
                GuiStyleInterpolation.CUSTOM, value -> value != null, Function.identity(),
                GuiDirtyCategory.INTRINSIC_SIZE, GuiDirtyCategory.LAYOUT);
    }

    /**
     * Builds a discrete, non-null GuiAlignment property with the caller's default and categories.
     */
    private static GuiStyleProperty<GuiAlignment> alignment(
            String name,
            GuiAlignment defaultValue,
            GuiDirtyCategory... invalidation
    ) {
        return property(name, GuiAlignment.class, defaultValue, false,
                GuiStyleInterpolation.DISCRETE, value -> value != null,
                Function.identity(), invalidation);
    }

    /**
     * Casts the raw List.class to Class<List<E>>. Because of erasure there is one Class object for
     * every element type, so this token cannot tell List<GuiMaskLayer> from List<GuiBoxShadow>.
     * The annotation silences the unchecked and raw-type warnings the cast raises.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static <E> Class<List<E>> listClass() {
        return (Class) List.class;
    }

    /**
     * Fixes the default to null and uses an always-true validator, so null and any value of type T
     * pass. The caller still chooses the interpolation and the copier.
     */
    private static <T> GuiStyleProperty<T> nullable(
            String name,
            Class<T> type,
            boolean inherited,
            GuiStyleInterpolation interpolation,
            Function<T, T> copier,
            GuiDirtyCategory... invalidation
    ) {
        return property(name, type, null, inherited, interpolation, value -> true,
                copier, invalidation);
    }

    /**
     * Every helper ends here. It forwards its arguments, in the same order, to the
     * GuiStyleProperty constructor, so a change to that constructor's signature only has to be
     * made in this one call.
     */
    private static <T> GuiStyleProperty<T> property(
            String name,
            Class<T> type,
            T defaultValue,
            boolean inherited,
            GuiStyleInterpolation interpolation,
            Predicate<T> validator,
            Function<T, T> copier,
            GuiDirtyCategory... invalidation
    ) {
        return new GuiStyleProperty<>(name, type, defaultValue, inherited, interpolation,
                validator, copier, invalidation);
    }

    /**
     * Returns false for null before unboxing, and Float.isFinite rejects NaN and both infinities.
     * For example, 3F gives true, while null and Float.NaN give false.
     */
    private static boolean finite(Float value) {
        return value != null && Float.isFinite(value);
    }
}
