/*
 * Provides the fluent setters that every component inherits for identity, selector inputs, box
 * geometry, flex, grid, table, multi-column, paging, anchoring and stacking, each returning self()
 * so calls chain. Most setters only store an inline value through writeModernInline. The position,
 * translate and numeric size setters also mirror the value into the legacy layout record or
 * fields. While writingState() is true, those setters instead record into
 * activeStateStyle().properties. Changes to selector inputs (ID, classes, attributes, explicit
 * states, state providers) call invalidateModernStyle with the SELECTOR and COMPUTED_STYLE
 * categories. ID lookup walks the retained child tree recursively and refuses to choose between
 * duplicates.
 */
package com.lannonia.api.gui;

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
import com.lannonia.api.gui.paint.GuiBorderSide;
import com.lannonia.api.gui.style.GuiDirtyCategory;
import com.lannonia.api.gui.style.GuiPseudoClass;
import com.lannonia.api.gui.style.GuiStateProvider;
import com.lannonia.api.gui.style.GuiStyleAttribute;
import com.lannonia.api.gui.style.GuiStyleBuilder;
import com.lannonia.api.gui.style.GuiStyleProperties;
import com.lannonia.api.gui.style.GuiStyleState;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

/** Style, identity, layout, transform, defaults, and metadata DSL shared by all components. */
abstract class GuiComponentLayoutApi<T extends GuiComponent<T>> extends GuiComponentModernState<T> {
   /** Sets the stable child identifier used by {@link #findById(String)}. Null or blank clears it. */
   public T id(String id) {
      // The ID is trimmed, and a blank result becomes null, so null, "" and "   " all clear it.
      String normalized = id == null ? null : id.trim();
      if (normalized != null && normalized.isEmpty()) normalized = null;
      // Invalidation runs only when the normalized value really differs, so id("menu") followed by
      // id(" menu ") leaves the style caches alone.
      if (!Objects.equals(this.id, normalized)) {
         this.id = normalized;
         // The ID takes part in selector matching, so both selector results and the computed style
         // become stale.
         invalidateModernStyle("component ID changed", GuiDirtyCategory.SELECTOR, GuiDirtyCategory.COMPUTED_STYLE);
      }
      return self();
   }

   /** Returns the stable identifier used to find this component within its retained subtree. */
   public String id() {
      return id;
   }

   /**
    * Finds the unique component in this retained subtree, including this component, with the
    * requested identifier.
    */
   public final Optional<GuiComponent<?>> findById(String id) {
      // A null argument throws NullPointerException and a blank one throws
      // IllegalArgumentException before any search, so a blank lookup can never match a component
      // whose ID was cleared to null.
      String expected = requireId(id);
      // Every match in the subtree is collected, not just the first; the initial capacity of two
      // covers the common found-once case and the first duplicate.
      ArrayList<GuiComponent<?>> matches = new ArrayList<>(2);
      collectById(expected, matches);
      // IDs must be unique across this component and all its retained descendants; a duplicate is
      // an error here rather than a first-wins result.
      if (matches.size() > 1) {
         throw new IllegalStateException("Duplicate component ID in retained subtree: " + expected);
      }
      // Zero matches gives an empty Optional, and exactly one gives that component.
      return matches.stream().findFirst();
   }

   /** Finds a unique typed descendant without an unchecked cast at the call site. */
   public final <C extends GuiComponent<?>> Optional<C> findById(String id, Class<C> componentType) {
      // The class is checked before the tree is searched, so a null type fails even when the ID is
      // absent.
      Objects.requireNonNull(componentType, "componentType");
      return findById(id).map(component -> {
         // A found component of the wrong type throws ClassCastException naming both classes, so
         // an empty result always means "no such ID" and never "wrong type".
         if (!componentType.isInstance(component)) {
            throw new ClassCastException("Component ID '" + id + "' is " + component.getClass().getName()
                  + ", not " + componentType.getName());
         }
         return componentType.cast(component);
      });
   }

   /**
    * Walks pre-order: this component first, then each child in list order. The walk does not stop
    * at the first hit, so a duplicate anywhere below is still reported.
    */
   void collectById(String expected, List<GuiComponent<?>> matches) {
      // The expected value is non-null and trimmed, so a component whose id is null never matches.
      if (expected.equals(id)) matches.add(component());
      for (GuiComponent<?> child : children) child.collectById(expected, matches);
   }

   /**
    * Shared check for lookups: returns the trimmed ID or throws on null or blank.
    */
   static String requireId(String id) {
      String expected = Objects.requireNonNull(id, "id").trim();
      if (expected.isEmpty()) throw new IllegalArgumentException("Component ID must not be blank");
      return expected;
   }

   /** Sets the view-transition name. Null or blank clears it. */
   public T viewTransitionName(String name) {
      // Normalized the same way as id(...), but no style invalidation is triggered.
      String normalized = name == null ? null : name.trim();
      viewTransitionName = normalized == null || normalized.isEmpty() ? null : normalized;
      return self();
   }

   /** Returns the view-transition name, or null if none is set. */
   public final String viewTransitionName() {
      return viewTransitionName;
   }

   /** Adds selector classes. Blank class names are rejected. */
   public T styleClass(String... classes) {
      // Both the array and each element are null-checked; each name is trimmed before it is
      // stored.
      Objects.requireNonNull(classes, "classes");
      boolean changed = false;
      for (String styleClass : classes) {
         Objects.requireNonNull(styleClass, "styleClass");
         String normalized = styleClass.trim();
         if (normalized.isEmpty()) {
            throw new IllegalArgumentException("Style class must not be blank");
         }
         // Set.add returns false for a class already present, so changed stays false when every
         // name was a duplicate and no invalidation happens.
         changed |= styleClasses.add(normalized);
      }
      if (changed) {
         invalidateModernStyle("style class added", GuiDirtyCategory.SELECTOR, GuiDirtyCategory.COMPUTED_STYLE);
      }
      return self();
   }

   public T removeStyleClass(String styleClass) {
      // The argument is trimmed first, so removeStyleClass(" btn ") removes "btn". Invalidation
      // happens only if something was removed.
      if (styleClasses.remove(Objects.requireNonNull(styleClass, "styleClass").trim())) {
         invalidateModernStyle("style class removed", GuiDirtyCategory.SELECTOR, GuiDirtyCategory.COMPUTED_STYLE);
      }
      return self();
   }

   public Set<String> styleClasses() {
      // Returns an unmodifiable snapshot: later additions do not show in it, and callers cannot
      // change the component through it.
      return Set.copyOf(styleClasses);
   }

   /** Sets a typed style attribute; a null value removes it. */
   public <V> T styleAttribute(GuiStyleAttribute<V> attribute, V value) {
      Objects.requireNonNull(attribute, "attribute");
      // The runtime type check guards against values that slip past generics through raw or
      // unchecked calls.
      if (value != null && !attribute.type().isInstance(value)) {
         throw new IllegalArgumentException("Attribute " + attribute.name() + " requires " + attribute.type().getName());
      }
      // A null value removes the entry. The previous value is compared with the new one, so
      // removing an absent attribute (null vs null) or putting an equal value does not invalidate.
      Object previous = value == null ? styleAttributes.remove(attribute) : styleAttributes.put(attribute, value);
      if (!Objects.equals(previous, value)) {
         invalidateModernStyle("style attribute changed", GuiDirtyCategory.SELECTOR, GuiDirtyCategory.COMPUTED_STYLE);
      }
      return self();
   }

   public <V> Optional<V> styleAttribute(GuiStyleAttribute<V> attribute) {
      Object value = styleAttributes.get(Objects.requireNonNull(attribute, "attribute"));
      // The stored Object is cast through the attribute's declared type, which the setter already
      // enforced.
      return value == null ? Optional.empty() : Optional.of(attribute.type().cast(value));
   }

   public T styleState(GuiPseudoClass pseudoClass, boolean active) {
      // Routes the standard pseudo-class through the string overload by name, so standard and
      // custom states share one map and one invalidation path.
      return styleState(GuiStyleState.standard(Objects.requireNonNull(pseudoClass, "pseudoClass")).name(), active);
   }

   public T styleState(String state, boolean active) {
      // The map key is the name produced by GuiStyleState.custom(state), not the raw argument.
      String normalized = GuiStyleState.custom(state).name();
      // put returns null for a state never set, so the first explicit false still counts as a
      // change (null vs false) and invalidates.
      Boolean previous = explicitStyleStates.put(normalized, active);
      if (!Objects.equals(previous, active)) {
         invalidateModernStyle("style state changed: " + normalized, GuiDirtyCategory.SELECTOR, GuiDirtyCategory.COMPUTED_STYLE);
         // A descendant selector may depend on this ancestor's dynamic state.
         invalidateModernStyleDescendants("ancestor style state changed");
      }
      return self();
   }

   public T stateProvider(GuiStateProvider provider) {
      stateProviders.add(Objects.requireNonNull(provider, "provider"));
      // Invalidation is unconditional here, unlike the setters above that compare old and new
      // values.
      invalidateModernStyle("state provider added", GuiDirtyCategory.SELECTOR, GuiDirtyCategory.COMPUTED_STYLE);
      return self();
   }

   public T x(float x) {
      // While a state style is being written, the value lands only in that state's property set;
      // the layout record and inline style are untouched.
      if (writingState()) {
         activeStateStyle().properties.set(GuiProperty.X, x);
      } else {
         // Outside state mode, the value is kept both in the legacy layout record and as a modern
         // inline property.
         layout.x = x;
         writeModernInline(GuiStyleProperties.X, x);
      }
      return self();
   }

   public T y(float y) {
      if (writingState()) {
         activeStateStyle().properties.set(GuiProperty.Y, y);
      } else {
         layout.y = y;
         writeModernInline(GuiStyleProperties.Y, y);
      }
      return self();
   }

   public T position(float x, float y) {
      // Chains x then y, so in state mode both coordinates land in the same active state style.
      return x(x).y(y);
   }

   public T translateX(float translateX) {
      if (writingState()) {
         activeStateStyle().properties.set(GuiProperty.TRANSLATE_X, translateX);
      } else {
         this.translateX = translateX;
         writeModernInline(GuiStyleProperties.TRANSLATE_X, translateX);
      }
      return self();
   }

   public T translateY(float translateY) {
      if (writingState()) {
         activeStateStyle().properties.set(GuiProperty.TRANSLATE_Y, translateY);
      } else {
         this.translateY = translateY;
         writeModernInline(GuiStyleProperties.TRANSLATE_Y, translateY);
      }
      return self();
   }

   public T translate(float translateX, float translateY) {
      return translateX(translateX).translateY(translateY);
   }

   /** Fixed width. Zero/negative delegates to preferred sizing. */
   public T width(float width) {
      if (writingState()) {
         activeStateStyle().properties.set(GuiProperty.WIDTH, width);
      } else {
         layout.width = width;
         // A positive width is FIXED, and zero or negative falls back to PREFERRED. Example:
         // width(-5) stores layout.width = -5, WIDTH = 0 after clamping, and LAYOUT_WIDTH =
         // max-content.
         layout.widthMode = width > 0 ? GuiSizeMode.FIXED : GuiSizeMode.PREFERRED;
         writeModernInline(GuiStyleProperties.WIDTH, Math.max(0.0F, width));
         writeModernInline(GuiStyleProperties.LAYOUT_WIDTH, width > 0 ? GuiLength.pixels(width) : GuiLength.maxContent());
         // Every numeric width call also forces border-box sizing on the inline style, replacing
         // any earlier boxSizing(...) value.
         writeModernInline(GuiStyleProperties.BOX_SIZING, GuiBoxSizing.BORDER_BOX);
      }
      return self();
   }

   /** Fixed height. Zero/negative delegates to preferred sizing. */
   public T height(float height) {
      if (writingState()) {
         activeStateStyle().properties.set(GuiProperty.HEIGHT, height);
      } else {
         layout.height = height;
         // Mirrors width(float): height(0) gives PREFERRED mode, HEIGHT 0 and LAYOUT_HEIGHT
         // max-content.
         layout.heightMode = height > 0 ? GuiSizeMode.FIXED : GuiSizeMode.PREFERRED;
         writeModernInline(GuiStyleProperties.HEIGHT, Math.max(0.0F, height));
         writeModernInline(GuiStyleProperties.LAYOUT_HEIGHT, height > 0 ? GuiLength.pixels(height) : GuiLength.maxContent());
         writeModernInline(GuiStyleProperties.BOX_SIZING, GuiBoxSizing.BORDER_BOX);
      }
      return self();
   }

   public T size(float width, float height) {
      return width(width).height(height);
   }

   public T autoWidth() {
      // This ignores writingState() and always writes the layout record and inline style. It
      // differs from width(0), which gives PREFERRED mode and max-content rather than AUTO and
      // auto.
      layout.width = 0;
      layout.widthMode = GuiSizeMode.AUTO;
      writeModernInline(GuiStyleProperties.LAYOUT_WIDTH, GuiLength.auto());
      return self();
   }

   public T autoHeight() {
      layout.height = 0;
      layout.heightMode = GuiSizeMode.AUTO;
      writeModernInline(GuiStyleProperties.LAYOUT_HEIGHT, GuiLength.auto());
      return self();
   }

   public T autoSize() {
      return autoWidth().autoHeight();
   }

   /** Sets the layout width as a length. */
   public T width(GuiLength width) {
      // The length overloads write only the modern inline property. layout.width, widthMode and
      // box sizing keep whatever the numeric setter last stored.
      writeModernInline(GuiStyleProperties.LAYOUT_WIDTH, Objects.requireNonNull(width, "width"));
      return self();
   }

   public T height(GuiLength height) {
      writeModernInline(GuiStyleProperties.LAYOUT_HEIGHT, Objects.requireNonNull(height, "height"));
      return self();
   }

   public T size(GuiLength width, GuiLength height) {
      return width(width).height(height);
   }

   public T minWidth(GuiLength width) {
      writeModernInline(GuiStyleProperties.MIN_WIDTH, Objects.requireNonNull(width, "width"));
      return self();
   }

   public T maxWidth(GuiLength width) {
      writeModernInline(GuiStyleProperties.MAX_WIDTH, Objects.requireNonNull(width, "width"));
      return self();
   }

   public T minHeight(GuiLength height) {
      writeModernInline(GuiStyleProperties.MIN_HEIGHT, Objects.requireNonNull(height, "height"));
      return self();
   }

   public T maxHeight(GuiLength height) {
      writeModernInline(GuiStyleProperties.MAX_HEIGHT, Objects.requireNonNull(height, "height"));
      return self();
   }

   public T boxSizing(GuiBoxSizing boxSizing) {
      writeModernInline(GuiStyleProperties.BOX_SIZING, Objects.requireNonNull(boxSizing, "boxSizing"));
      return self();
   }

   public T aspectRatio(GuiAspectRatio aspectRatio) {
      writeModernInline(GuiStyleProperties.ASPECT_RATIO, Objects.requireNonNull(aspectRatio, "aspectRatio"));
      return self();
   }

   public T display(GuiDisplay display) {
      writeModernInline(GuiStyleProperties.DISPLAY, Objects.requireNonNull(display, "display"));
      return self();
   }

   protected final void defaultDisplay(GuiDisplay display) {
      // Stored as the component's default rather than inline, so inline display(...) and
      // stylesheet values can still override it.
      modernDefaultDisplay = Objects.requireNonNull(display, "display");
      invalidateModernDefaults();
   }

   /** Hook for subclasses to add their default styles; adds none by default. */
   @Override
   protected void defineModernDefaults(GuiStyleBuilder defaults) {
   }

   /** Drops the cached component defaults and marks the computed style dirty. */
   protected final void invalidateModernDefaults() {
      // Bumping the generation and dropping the cache makes the next defaults read rebuild through
      // defineModernDefaults. Only COMPUTED_STYLE is dirtied because selector matching does not
      // depend on defaults.
      modernDefaultsGeneration++;
      cachedModernDefaults = null;
      invalidateModernStyle("component defaults changed", GuiDirtyCategory.COMPUTED_STYLE);
   }

   public T listStyleType(GuiCounterStyle style) {
      writeModernInline(GuiStyleProperties.LIST_STYLE_TYPE, Objects.requireNonNull(style, "style"));
      return self();
   }
   public T listStylePosition(GuiListStylePosition position) {
      writeModernInline(GuiStyleProperties.LIST_STYLE_POSITION, Objects.requireNonNull(position, "position"));
      return self();
   }
   public T listStyleImage(GuiListMarkerImage image) {
      // Unlike its sibling setters, this accepts null and stores it as the inline value.
      writeModernInline(GuiStyleProperties.LIST_STYLE_IMAGE, image);
      return self();
   }
   public T markerSide(GuiMarkerSide side) {
      writeModernInline(GuiStyleProperties.MARKER_SIDE, Objects.requireNonNull(side, "side"));
      return self();
   }
   public T markerGap(float gap) {
      writeModernInline(GuiStyleProperties.MARKER_GAP, gap);
      return self();
   }
   public T quotes(GuiQuotePairs quotes) {
      writeModernInline(GuiStyleProperties.QUOTES, Objects.requireNonNull(quotes, "quotes"));
      return self();
   }
   public T scrollMargin(GuiScrollInsets margin) {
      writeModernInline(GuiStyleProperties.SCROLL_MARGIN, Objects.requireNonNull(margin, "margin"));
      return self();
   }
   public T scrollMargin(float all) {
      // Expands one number to equal insets on every side through GuiScrollInsets.uniform.
      return scrollMargin(GuiScrollInsets.uniform(all));
   }
   public T scrollSnapStop(GuiScrollSnapStop stop) {
      writeModernInline(GuiStyleProperties.SCROLL_SNAP_STOP, Objects.requireNonNull(stop, "stop"));
      return self();
   }

   public T position(GuiPositionType positionType) {
      writeModernInline(GuiStyleProperties.POSITION_TYPE, Objects.requireNonNull(positionType, "positionType"));
      return self();
   }

   public T inset(GuiLength all) {
      // The same GuiLength instance is written to all four sides.
      return inset(all, all, all, all);
   }

   public T inset(GuiLength top, GuiLength right, GuiLength bottom, GuiLength left) {
      // Sides are written in top, right, bottom, left order, each null-checked just before its
      // write.
      writeModernInline(GuiStyleProperties.INSET_TOP, Objects.requireNonNull(top, "top"));
      writeModernInline(GuiStyleProperties.INSET_RIGHT, Objects.requireNonNull(right, "right"));
      writeModernInline(GuiStyleProperties.INSET_BOTTOM, Objects.requireNonNull(bottom, "bottom"));
      writeModernInline(GuiStyleProperties.INSET_LEFT, Objects.requireNonNull(left, "left"));
      return self();
   }

   public T verticalAlign(GuiVerticalAlign verticalAlign) {
      writeModernInline(GuiStyleProperties.VERTICAL_ALIGN, Objects.requireNonNull(verticalAlign, "verticalAlign"));
      return self();
   }

   public T flexDirection(GuiFlexDirection direction) {
      writeModernInline(GuiStyleProperties.FLEX_DIRECTION, Objects.requireNonNull(direction, "direction"));
      return self();
   }

   public T flexWrap(GuiFlexWrap wrap) {
      writeModernInline(GuiStyleProperties.FLEX_WRAP, Objects.requireNonNull(wrap, "wrap"));
      return self();
   }

   public T flexGrow(float grow) {
      writeModernInline(GuiStyleProperties.FLEX_GROW, grow);
      return self();
   }

   public T flexShrink(float shrink) {
      writeModernInline(GuiStyleProperties.FLEX_SHRINK, shrink);
      return self();
   }

   public T flexBasis(GuiLength basis) {
      writeModernInline(GuiStyleProperties.FLEX_BASIS, Objects.requireNonNull(basis, "basis"));
      return self();
   }

   public T order(int order) {
      writeModernInline(GuiStyleProperties.ORDER, order);
      return self();
   }

   public T justifyContent(GuiAlignment alignment) {
      writeModernInline(GuiStyleProperties.JUSTIFY_CONTENT, Objects.requireNonNull(alignment, "alignment"));
      return self();
   }

   public T alignItems(GuiAlignment alignment) {
      writeModernInline(GuiStyleProperties.ALIGN_ITEMS, Objects.requireNonNull(alignment, "alignment"));
      return self();
   }

   public T alignSelf(GuiAlignment alignment) {
      writeModernInline(GuiStyleProperties.ALIGN_SELF, Objects.requireNonNull(alignment, "alignment"));
      return self();
   }

   public T alignContent(GuiAlignment alignment) {
      writeModernInline(GuiStyleProperties.ALIGN_CONTENT, Objects.requireNonNull(alignment, "alignment"));
      return self();
   }

   public T rowGap(GuiLength gap) {
      writeModernInline(GuiStyleProperties.ROW_GAP, Objects.requireNonNull(gap, "gap"));
      return self();
   }

   public T columnGap(GuiLength gap) {
      writeModernInline(GuiStyleProperties.COLUMN_GAP, Objects.requireNonNull(gap, "gap"));
      return self();
   }

   public T gridTemplate(GuiGridTemplate template) {
      writeModernInline(GuiStyleProperties.GRID_TEMPLATE, Objects.requireNonNull(template, "template"));
      return self();
   }

   public T gridPlacement(GuiGridPlacement placement) {
      writeModernInline(GuiStyleProperties.GRID_PLACEMENT, Objects.requireNonNull(placement, "placement"));
      return self();
   }

   public T gridAutoFlow(GuiGridAutoFlow flow) {
      writeModernInline(GuiStyleProperties.GRID_AUTO_FLOW, Objects.requireNonNull(flow, "flow"));
      return self();
   }

   public T justifyItems(GuiAlignment alignment) {
      writeModernInline(GuiStyleProperties.JUSTIFY_ITEMS, Objects.requireNonNull(alignment, "alignment"));
      return self();
   }

   public T justifySelf(GuiAlignment alignment) {
      writeModernInline(GuiStyleProperties.JUSTIFY_SELF, Objects.requireNonNull(alignment, "alignment"));
      return self();
   }

   public T tableLayout(GuiTableLayout layout) {
      writeModernInline(GuiStyleProperties.TABLE_LAYOUT, Objects.requireNonNull(layout, "layout"));
      return self();
   }

   public T borderCollapse(GuiBorderCollapse collapse) {
      writeModernInline(GuiStyleProperties.BORDER_COLLAPSE, Objects.requireNonNull(collapse, "collapse"));
      return self();
   }

   public T borderSpacing(float spacing) {
      writeModernInline(GuiStyleProperties.BORDER_SPACING, spacing);
      return self();
   }

   public T captionSide(GuiCaptionSide side) {
      writeModernInline(GuiStyleProperties.CAPTION_SIDE, Objects.requireNonNull(side, "side"));
      return self();
   }

   public T emptyCells(GuiEmptyCells value) {
      writeModernInline(GuiStyleProperties.EMPTY_CELLS, Objects.requireNonNull(value, "value"));
      return self();
   }

   public T columnCount(int count) {
      writeModernInline(GuiStyleProperties.COLUMN_COUNT, count);
      return self();
   }

   public T columnWidth(GuiLength width) {
      writeModernInline(GuiStyleProperties.COLUMN_WIDTH, Objects.requireNonNull(width, "width"));
      return self();
   }

   public T columnFill(GuiColumnFill fill) {
      writeModernInline(GuiStyleProperties.COLUMN_FILL, Objects.requireNonNull(fill, "fill"));
      return self();
   }

   public T columnRule(GuiBorderSide rule) {
      writeModernInline(GuiStyleProperties.COLUMN_RULE, Objects.requireNonNull(rule, "rule"));
      return self();
   }

   public T columnSpan(GuiColumnSpan span) {
      writeModernInline(GuiStyleProperties.COLUMN_SPAN, Objects.requireNonNull(span, "span"));
      return self();
   }

   public T breakBefore(GuiBreakValue value) {
      writeModernInline(GuiStyleProperties.BREAK_BEFORE, Objects.requireNonNull(value, "value"));
      return self();
   }

   public T breakAfter(GuiBreakValue value) {
      writeModernInline(GuiStyleProperties.BREAK_AFTER, Objects.requireNonNull(value, "value"));
      return self();
   }

   public T breakInside(GuiBreakValue value) {
      writeModernInline(GuiStyleProperties.BREAK_INSIDE, Objects.requireNonNull(value, "value"));
      return self();
   }

   public T widows(int lines) {
      writeModernInline(GuiStyleProperties.WIDOWS, lines);
      return self();
   }

   public T orphans(int lines) {
      writeModernInline(GuiStyleProperties.ORPHANS, lines);
      return self();
   }

   public T marginBreak(GuiMarginBreak value) {
      writeModernInline(GuiStyleProperties.MARGIN_BREAK, Objects.requireNonNull(value, "value"));
      return self();
   }

   public T pageName(String name) {
      String normalized = name == null ? null : name.trim();
      // A null or blank page name is stored as a null inline value, after trimming.
      writeModernInline(GuiStyleProperties.PAGE_NAME, normalized == null || normalized.isEmpty() ? null : normalized);
      return self();
   }

   public T anchorName(String name) {
      // Unlike pageName, a blank anchor name is rejected instead of cleared.
      String normalized = Objects.requireNonNull(name, "name").trim();
      if (normalized.isEmpty()) throw new IllegalArgumentException("anchor name must not be blank");
      writeModernInline(GuiStyleProperties.ANCHOR_NAME, normalized);
      return self();
   }

   public T anchorPlacement(GuiAnchorPlacement placement) {
      writeModernInline(GuiStyleProperties.ANCHOR_PLACEMENT, Objects.requireNonNull(placement, "placement"));
      return self();
   }

   public T anchor(GuiAnchor anchor) {
      // Anchor only updates the legacy layout record; no inline style property is written.
      this.layout.anchor = Objects.requireNonNull(anchor, "anchor");
      return self();
   }

   public T centered() {
      // Shorthand for anchor(GuiAnchor.CENTER) without the null check.
      this.layout.anchor = GuiAnchor.CENTER;
      return self();
   }

   public T zIndex(int zIndex) {
      // The parent re-sorts its children only when the value actually changes and a parent exists.
      // STACKING_INDEX is still written on every call.
      if (this.layout.zIndex != zIndex) {
         this.layout.zIndex = zIndex;
         if (parent != null) parent.invalidateChildOrder();
      }
      writeModernInline(GuiStyleProperties.STACKING_INDEX, zIndex);
      return self();
   }

   /** Sets the keyboard focus order. */
   public T tabIndex(int tabIndex) {
      // A plain field store, with no style invalidation and no notification to the parent.
      this.tabIndex = tabIndex;
      return self();
   }

   public int tabIndex() {
      return tabIndex;
   }

}
