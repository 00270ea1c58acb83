/*
 * Collects style declarations into an insertion-ordered map keyed by property, then hands that map
 * to GuiStyleDeclarations when build is called. Every typed shortcut funnels into one of the two
 * set overloads. Plain and literal values are validated by their property and stored as the
 * property's copy, token bindings are checked against the property, and other GuiStyleValue kinds
 * are stored untouched. Setting a property twice keeps only the last value, and remove, clear and
 * the multi-property shortcuts all change the same map. Calls return this, so they chain in any
 * order before build.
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

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/** Fluent builder that collects multiple style declarations. */
public final class GuiStyleBuilder {
    /**
     * Holds at most one declaration per property. LinkedHashMap keeps first-insertion order, and
     * replacing an existing key's value does not move it, so set(COLOR, a), set(OPACITY, b),
     * set(COLOR, c) iterates COLOR then OPACITY. Removing a property and setting it again moves it
     * to the end.
     */
    private final Map<GuiStyleProperty<?>, GuiStyleValue<?>> values = new LinkedHashMap<>();

    /**
     * Stores a raw value as a literal declaration. The property must be non-null and validates the
     * value first, and the stored literal wraps property.copy(value) rather than the caller's
     * object, so the property decides how a mutable argument is detached. Because the put comes
     * after validate, a validation failure leaves any earlier declaration for this property in
     * place.
     */
    public <T> GuiStyleBuilder set(GuiStyleProperty<T> property, T value) {
        Objects.requireNonNull(property, "property").validate(value);
        values.put(property, GuiStyleValue.value(property.copy(value)));
        return this;
    }

    /**
     * Stores a ready-made GuiStyleValue. Literals are unwrapped and sent through the same
     * validate-then-copy path as the raw-value overload, so a literal ends up stored the same way
     * whichever overload received it; other value kinds keep the caller's instance.
     */
    @SuppressWarnings("unchecked")
    public <T> GuiStyleBuilder set(GuiStyleProperty<T> property, GuiStyleValue<T> value) {
        Objects.requireNonNull(property, "property");
        Objects.requireNonNull(value, "value");
        if (value instanceof GuiStyleValue.Literal<?> literal) {
            // The Literal<?> pattern loses the type parameter, so the inner value is cast through
            // the property's value type before validation instead of relying on the static T.
            T typed = property.valueType().cast(literal.value());
            property.validate(typed);
            values.put(property, GuiStyleValue.value(property.copy(typed)));
        } else {
            // A token binding is checked by the token itself against the target property before
            // storage; if that check throws, the put never runs and no entry is added or replaced.
            if (value instanceof GuiStyleValue.Token<T> token) {
                token.token().validateBinding(property);
            }
            // Non-literal values are stored as given, without validation or copying.
            values.put(property, value);
        }
        return this;
    }

    /**
     * Shorthand for set with a token value, so the binding check in set runs for every bound
     * token.
     */
    public <T> GuiStyleBuilder bind(GuiStyleProperty<T> property, GuiStyleToken<T> token) {
        return set(property, GuiStyleValue.token(token));
    }

    /**
     * Removing a property that was never set changes nothing; only a null property throws.
     */
    public GuiStyleBuilder remove(GuiStyleProperty<?> property) {
        values.remove(Objects.requireNonNull(property, "property"));
        return this;
    }

    /**
     * Empties the map, so a following build returns GuiStyleDeclarations.empty().
     */
    public GuiStyleBuilder clear() {
        values.clear();
        return this;
    }

    /**
     * Returns the current declaration for the property, or null when none is set, including after
     * remove or clear. The unchecked cast holds because both set overloads store under a
     * GuiStyleProperty<T> key either a literal built for that property or a caller-supplied
     * GuiStyleValue<T>.
     */
    @SuppressWarnings("unchecked")
    public <T> GuiStyleValue<T> declaration(GuiStyleProperty<T> property) {
        return (GuiStyleValue<T>) values.get(Objects.requireNonNull(property, "property"));
    }

    /**
     * Single-property shortcuts pass their argument straight to set(property, value), so
     * validation, copying and replacement work as described there; primitive float and int
     * arguments are boxed before validation.
     */
    public GuiStyleBuilder color(RenderColor value) { return set(GuiStyleProperties.COLOR, value); }
    public GuiStyleBuilder content(GuiGeneratedContent value) { return set(GuiStyleProperties.CONTENT, value); }
    /**
     * The varargs counter methods wrap their operations with List.of, which rejects a null array
     * or a null element before the property sees them; a call with no arguments stores an empty
     * list.
     */
    public GuiStyleBuilder counterReset(GuiCounterOperation... value) { return set(GuiStyleProperties.COUNTER_RESET, List.of(value)); }
    public GuiStyleBuilder counterSet(GuiCounterOperation... value) { return set(GuiStyleProperties.COUNTER_SET, List.of(value)); }
    public GuiStyleBuilder counterIncrement(GuiCounterOperation... value) { return set(GuiStyleProperties.COUNTER_INCREMENT, List.of(value)); }
    public GuiStyleBuilder listStyleType(GuiCounterStyle value) { return set(GuiStyleProperties.LIST_STYLE_TYPE, value); }
    public GuiStyleBuilder listStylePosition(GuiListStylePosition value) { return set(GuiStyleProperties.LIST_STYLE_POSITION, value); }
    public GuiStyleBuilder listStyleImage(GuiListMarkerImage value) { return set(GuiStyleProperties.LIST_STYLE_IMAGE, value); }
    public GuiStyleBuilder markerSide(GuiMarkerSide value) { return set(GuiStyleProperties.MARKER_SIDE, value); }
    public GuiStyleBuilder markerGap(float value) { return set(GuiStyleProperties.MARKER_GAP, value); }
    public GuiStyleBuilder quotes(GuiQuotePairs value) { return set(GuiStyleProperties.QUOTES, value); }
    public GuiStyleBuilder scrollMargin(GuiScrollInsets value) { return set(GuiStyleProperties.SCROLL_MARGIN, value); }
    /**
     * Applies one float to every side through GuiScrollInsets.uniform. Both overloads write
     * SCROLL_MARGIN, so whichever runs last wins.
     */
    public GuiStyleBuilder scrollMargin(float value) { return scrollMargin(GuiScrollInsets.uniform(value)); }
    public GuiStyleBuilder scrollSnapStop(GuiScrollSnapStop value) { return set(GuiStyleProperties.SCROLL_SNAP_STOP, value); }
    public GuiStyleBuilder backgroundColor(RenderColor value) { return set(GuiStyleProperties.BACKGROUND_COLOR, value); }
    public GuiStyleBuilder borderColor(RenderColor value) { return set(GuiStyleProperties.BORDER_COLOR, value); }
    public GuiStyleBuilder borderWidth(float value) { return set(GuiStyleProperties.BORDER_WIDTH, value); }
    public GuiStyleBuilder cornerRadius(float value) { return set(GuiStyleProperties.CORNER_RADIUS, value); }
    public GuiStyleBuilder opacity(float value) { return set(GuiStyleProperties.OPACITY, value); }
    /**
     * Writes X and then Y as two separate sets; if validating y throws, the new x is already
     * stored.
     */
    public GuiStyleBuilder position(float x, float y) { return set(GuiStyleProperties.X, x).set(GuiStyleProperties.Y, y); }
    /**
     * Sets five properties from two floats: raw WIDTH and HEIGHT, pixel LAYOUT_WIDTH and
     * LAYOUT_HEIGHT, and BOX_SIZING forced to BORDER_BOX. A boxSizing call made before size(100f,
     * 40f) is therefore overwritten with BORDER_BOX, while one made after it wins.
     */
    public GuiStyleBuilder size(float width, float height) {
        return set(GuiStyleProperties.WIDTH, width).set(GuiStyleProperties.HEIGHT, height)
                .set(GuiStyleProperties.LAYOUT_WIDTH, GuiLength.pixels(width))
                .set(GuiStyleProperties.LAYOUT_HEIGHT, GuiLength.pixels(height))
                .set(GuiStyleProperties.BOX_SIZING, GuiBoxSizing.BORDER_BOX);
    }
    /**
     * Unlike size(float, float), the length setters touch only LAYOUT_WIDTH or LAYOUT_HEIGHT,
     * leaving WIDTH, HEIGHT and BOX_SIZING as they were.
     */
    public GuiStyleBuilder width(GuiLength value) { return set(GuiStyleProperties.LAYOUT_WIDTH, value); }
    public GuiStyleBuilder height(GuiLength value) { return set(GuiStyleProperties.LAYOUT_HEIGHT, value); }
    /**
     * Routes through width and then height. A float size set earlier keeps its WIDTH, HEIGHT and
     * BORDER_BOX entries while only the layout lengths are replaced.
     */
    public GuiStyleBuilder size(GuiLength width, GuiLength height) { return width(width).height(height); }
    public GuiStyleBuilder minWidth(GuiLength value) { return set(GuiStyleProperties.MIN_WIDTH, value); }
    public GuiStyleBuilder maxWidth(GuiLength value) { return set(GuiStyleProperties.MAX_WIDTH, value); }
    public GuiStyleBuilder minHeight(GuiLength value) { return set(GuiStyleProperties.MIN_HEIGHT, value); }
    public GuiStyleBuilder maxHeight(GuiLength value) { return set(GuiStyleProperties.MAX_HEIGHT, value); }
    public GuiStyleBuilder boxSizing(GuiBoxSizing value) { return set(GuiStyleProperties.BOX_SIZING, value); }
    public GuiStyleBuilder aspectRatio(GuiAspectRatio value) { return set(GuiStyleProperties.ASPECT_RATIO, value); }
    public GuiStyleBuilder display(GuiDisplay value) { return set(GuiStyleProperties.DISPLAY, value); }
    public GuiStyleBuilder positionType(GuiPositionType value) { return set(GuiStyleProperties.POSITION_TYPE, value); }
    /**
     * One length goes on all four sides, written top, right, bottom, left. The four-argument form
     * stops at the first side that fails validation and keeps the sides written before it.
     */
    public GuiStyleBuilder inset(GuiLength value) { return inset(value, value, value, value); }
    public GuiStyleBuilder inset(GuiLength top, GuiLength right, GuiLength bottom, GuiLength left) {
        return set(GuiStyleProperties.INSET_TOP, top).set(GuiStyleProperties.INSET_RIGHT, right)
                .set(GuiStyleProperties.INSET_BOTTOM, bottom).set(GuiStyleProperties.INSET_LEFT, left);
    }
    public GuiStyleBuilder stackingIndex(int value) { return set(GuiStyleProperties.STACKING_INDEX, value); }
    public GuiStyleBuilder isolation(GuiIsolation value) { return set(GuiStyleProperties.ISOLATION, value); }
    public GuiStyleBuilder verticalAlign(GuiVerticalAlign value) { return set(GuiStyleProperties.VERTICAL_ALIGN, value); }
    public GuiStyleBuilder flexDirection(GuiFlexDirection value) { return set(GuiStyleProperties.FLEX_DIRECTION, value); }
    public GuiStyleBuilder flexWrap(GuiFlexWrap value) { return set(GuiStyleProperties.FLEX_WRAP, value); }
    public GuiStyleBuilder flexGrow(float value) { return set(GuiStyleProperties.FLEX_GROW, value); }
    public GuiStyleBuilder flexShrink(float value) { return set(GuiStyleProperties.FLEX_SHRINK, value); }
    public GuiStyleBuilder flexBasis(GuiLength value) { return set(GuiStyleProperties.FLEX_BASIS, value); }
    public GuiStyleBuilder order(int value) { return set(GuiStyleProperties.ORDER, value); }
    public GuiStyleBuilder justifyContent(GuiAlignment value) { return set(GuiStyleProperties.JUSTIFY_CONTENT, value); }
    public GuiStyleBuilder alignItems(GuiAlignment value) { return set(GuiStyleProperties.ALIGN_ITEMS, value); }
    public GuiStyleBuilder alignSelf(GuiAlignment value) { return set(GuiStyleProperties.ALIGN_SELF, value); }
    public GuiStyleBuilder alignContent(GuiAlignment value) { return set(GuiStyleProperties.ALIGN_CONTENT, value); }
    public GuiStyleBuilder rowGap(GuiLength value) { return set(GuiStyleProperties.ROW_GAP, value); }
    public GuiStyleBuilder columnGap(GuiLength value) { return set(GuiStyleProperties.COLUMN_GAP, value); }
    public GuiStyleBuilder gridTemplate(GuiGridTemplate value) { return set(GuiStyleProperties.GRID_TEMPLATE, value); }
    public GuiStyleBuilder gridPlacement(GuiGridPlacement value) { return set(GuiStyleProperties.GRID_PLACEMENT, value); }
    public GuiStyleBuilder gridAutoFlow(GuiGridAutoFlow value) { return set(GuiStyleProperties.GRID_AUTO_FLOW, value); }
    public GuiStyleBuilder justifyItems(GuiAlignment value) { return set(GuiStyleProperties.JUSTIFY_ITEMS, value); }
    public GuiStyleBuilder justifySelf(GuiAlignment value) { return set(GuiStyleProperties.JUSTIFY_SELF, value); }
    public GuiStyleBuilder tableLayout(GuiTableLayout value) { return set(GuiStyleProperties.TABLE_LAYOUT, value); }
    public GuiStyleBuilder borderCollapse(GuiBorderCollapse value) { return set(GuiStyleProperties.BORDER_COLLAPSE, value); }
    public GuiStyleBuilder borderSpacing(float value) { return set(GuiStyleProperties.BORDER_SPACING, value); }
    public GuiStyleBuilder captionSide(GuiCaptionSide value) { return set(GuiStyleProperties.CAPTION_SIDE, value); }
    public GuiStyleBuilder emptyCells(GuiEmptyCells value) { return set(GuiStyleProperties.EMPTY_CELLS, value); }
    public GuiStyleBuilder columnCount(int value) { return set(GuiStyleProperties.COLUMN_COUNT, value); }
    public GuiStyleBuilder columnWidth(GuiLength value) { return set(GuiStyleProperties.COLUMN_WIDTH, value); }
    public GuiStyleBuilder columnFill(GuiColumnFill value) { return set(GuiStyleProperties.COLUMN_FILL, value); }
    public GuiStyleBuilder columnRule(GuiBorderSide value) { return set(GuiStyleProperties.COLUMN_RULE, value); }
    public GuiStyleBuilder columnSpan(GuiColumnSpan value) { return set(GuiStyleProperties.COLUMN_SPAN, value); }
    public GuiStyleBuilder breakBefore(GuiBreakValue value) { return set(GuiStyleProperties.BREAK_BEFORE, value); }
    public GuiStyleBuilder breakAfter(GuiBreakValue value) { return set(GuiStyleProperties.BREAK_AFTER, value); }
    public GuiStyleBuilder breakInside(GuiBreakValue value) { return set(GuiStyleProperties.BREAK_INSIDE, value); }
    public GuiStyleBuilder widows(int value) { return set(GuiStyleProperties.WIDOWS, value); }
    public GuiStyleBuilder orphans(int value) { return set(GuiStyleProperties.ORPHANS, value); }
    public GuiStyleBuilder marginBreak(GuiMarginBreak value) { return set(GuiStyleProperties.MARGIN_BREAK, value); }
    /**
     * Trims surrounding whitespace before validation, so " main " is stored as "main". Null is
     * passed on unchanged, and the property decides whether to accept it.
     */
    public GuiStyleBuilder pageName(String value) { return set(GuiStyleProperties.PAGE_NAME, value == null ? null : value.trim()); }
    /**
     * Stored exactly as given, with no trimming, unlike pageName.
     */
    public GuiStyleBuilder anchorName(String value) { return set(GuiStyleProperties.ANCHOR_NAME, value); }
    public GuiStyleBuilder anchorPlacement(GuiAnchorPlacement value) { return set(GuiStyleProperties.ANCHOR_PLACEMENT, value); }
    /**
     * Writes TRANSLATE_X and TRANSLATE_Y, which are separate properties from the X and Y written
     * by position.
     */
    public GuiStyleBuilder translate(float x, float y) {
        return set(GuiStyleProperties.TRANSLATE_X, x).set(GuiStyleProperties.TRANSLATE_Y, y);
    }
    /**
     * Margin and padding use the same top, right, bottom, left order as inset; margin(4f) stores
     * 4.0 under each of the four margin properties.
     */
    public GuiStyleBuilder margin(float all) { return margin(all, all, all, all); }
    public GuiStyleBuilder margin(float top, float right, float bottom, float left) {
        return set(GuiStyleProperties.MARGIN_TOP, top).set(GuiStyleProperties.MARGIN_RIGHT, right)
                .set(GuiStyleProperties.MARGIN_BOTTOM, bottom).set(GuiStyleProperties.MARGIN_LEFT, left);
    }
    /**
     * Each side is its own property. After padding(8f), a call to padding(8f, 0f, 8f, 0f) rewrites
     * all four, but only right and left actually change to 0.
     */
    public GuiStyleBuilder padding(float all) { return padding(all, all, all, all); }
    public GuiStyleBuilder padding(float top, float right, float bottom, float left) {
        return set(GuiStyleProperties.PADDING_TOP, top).set(GuiStyleProperties.PADDING_RIGHT, right)
                .set(GuiStyleProperties.PADDING_BOTTOM, bottom).set(GuiStyleProperties.PADDING_LEFT, left);
    }
    /**
     * GAP is a float property distinct from the GuiLength ROW_GAP and COLUMN_GAP, so setting one
     * does not update the others.
     */
    public GuiStyleBuilder gap(float value) { return set(GuiStyleProperties.GAP, value); }
    public GuiStyleBuilder textScalePixels(float value) { return set(GuiStyleProperties.TEXT_SCALE_PIXELS, value); }
    public GuiStyleBuilder letterSpacing(float value) { return set(GuiStyleProperties.LETTER_SPACING, value); }
    /**
     * The argument is stored under LINE_HEIGHT_MULTIPLIER as a multiplier, not as a pixel length.
     */
    public GuiStyleBuilder lineHeight(float value) { return set(GuiStyleProperties.LINE_HEIGHT_MULTIPLIER, value); }
    public GuiStyleBuilder textPaint(GuiTextPaint value) { return set(GuiStyleProperties.TEXT_PAINT, value); }
    public GuiStyleBuilder textShadow(GuiShadow value) { return set(GuiStyleProperties.TEXT_EFFECT_SHADOW, value); }
    public GuiStyleBuilder textGlow(GuiGlow value) { return set(GuiStyleProperties.TEXT_EFFECT_GLOW, value); }
    /**
     * boxShadow writes BOX_SHADOW, a single shadow, while boxShadows writes the separate
     * BOX_SHADOWS list, so neither overwrites the other.
     */
    public GuiStyleBuilder boxShadow(GuiShadow value) { return set(GuiStyleProperties.BOX_SHADOW, value); }
    /**
     * List.copyOf detaches the stored list from the caller's list, so later edits to the argument
     * do not reach the declaration; it also rejects a null list or null elements.
     */
    public GuiStyleBuilder boxShadows(List<GuiBoxShadow> value) { return set(GuiStyleProperties.BOX_SHADOWS, List.copyOf(value)); }
    /**
     * The varargs form builds a List.of and delegates to the list overload, so both forms go
     * through the same copy and validation.
     */
    public GuiStyleBuilder boxShadows(GuiBoxShadow... value) { return boxShadows(List.of(value)); }
    public GuiStyleBuilder boxGlow(GuiGlow value) { return set(GuiStyleProperties.BOX_GLOW, value); }
    /**
     * Background layers follow the same copying rule. An empty call stores an empty list rather
     * than removing the property.
     */
    public GuiStyleBuilder backgroundLayers(List<GuiBackgroundLayer> value) { return set(GuiStyleProperties.BACKGROUND_LAYERS, List.copyOf(value)); }
    public GuiStyleBuilder backgroundLayers(GuiBackgroundLayer... value) { return backgroundLayers(List.of(value)); }
    public GuiStyleBuilder border(GuiBorder value) { return set(GuiStyleProperties.BORDER, value); }
    public GuiStyleBuilder outline(GuiOutline value) { return set(GuiStyleProperties.OUTLINE, value); }
    public GuiStyleBuilder boxDecorationBreak(GuiBoxDecorationBreak value) { return set(GuiStyleProperties.BOX_DECORATION_BREAK, value); }
    public GuiStyleBuilder gradient(GuiGradient value) { return set(GuiStyleProperties.GRADIENT, value); }
    public GuiStyleBuilder animatedBorder(GuiAnimatedBorder value) { return set(GuiStyleProperties.ANIMATED_BORDER, value); }
    public GuiStyleBuilder transform(GuiTransform value) { return set(GuiStyleProperties.TRANSFORM, value); }
    public GuiStyleBuilder transformOrigin(GuiTransformOrigin value) { return set(GuiStyleProperties.TRANSFORM_ORIGIN, value); }
    public GuiStyleBuilder transformBox(GuiTransformBox value) { return set(GuiStyleProperties.TRANSFORM_BOX, value); }
    public GuiStyleBuilder transformStyle(GuiTransformStyle value) { return set(GuiStyleProperties.TRANSFORM_STYLE, value); }
    public GuiStyleBuilder backfaceVisibility(GuiBackfaceVisibility value) { return set(GuiStyleProperties.BACKFACE_VISIBILITY, value); }
    public GuiStyleBuilder motionPath(GuiMotionPath value) { return set(GuiStyleProperties.MOTION_PATH, value); }
    public GuiStyleBuilder clipPath(GuiClipPath value) { return set(GuiStyleProperties.CLIP_PATH, value); }
    /**
     * Mask layers use the same copy-and-delegate pattern as shadows and background layers.
     */
    public GuiStyleBuilder maskLayers(List<GuiMaskLayer> value) { return set(GuiStyleProperties.MASK_LAYERS, List.copyOf(value)); }
    public GuiStyleBuilder maskLayers(GuiMaskLayer... value) { return maskLayers(List.of(value)); }
    public GuiStyleBuilder filters(GuiFilterChain value) { return set(GuiStyleProperties.FILTERS, value); }
    /**
     * filters and backdropFilters take the same GuiFilterChain type but write separate properties.
     */
    public GuiStyleBuilder backdropFilters(GuiFilterChain value) { return set(GuiStyleProperties.BACKDROP_FILTERS, value); }
    public GuiStyleBuilder caretStyle(GuiCaretStyle value) { return set(GuiStyleProperties.CARET_STYLE, value); }
    public GuiStyleBuilder direction(GuiDirection value) { return set(GuiStyleProperties.DIRECTION, value); }
    public GuiStyleBuilder visibility(GuiVisibility value) { return set(GuiStyleProperties.VISIBILITY, value); }
    public GuiStyleBuilder cursor(GuiCursor value) { return set(GuiStyleProperties.CURSOR, value); }

    /**
     * An empty builder yields GuiStyleDeclarations.empty() instead of constructing a new object.
     * Otherwise the constructor receives this builder's own map. build does not clear it, so the
     * builder can keep being changed and built again.
     */
    public GuiStyleDeclarations build() {
        return values.isEmpty() ? GuiStyleDeclarations.empty() : new GuiStyleDeclarations(values);
    }
}
