/*
 * Keeps each component's style, layout, paint and compositor state, plus the records that tell
 * later passes what changed. Inline declaration writes and removals update the inline builder and
 * its token bindings, then go through invalidateModernStyle. That method records dirty categories
 * on the component, takes a new generation from a shared counter and pushes generations and
 * categories up the parent chain. A computed style arrives through modernComputedStyle, and layout
 * results arrive through applyModernLayout or clearModernLayout, becoming fragments used for hit
 * testing. Compositor queries walk from the component to the root and combine each ancestor's
 * resolved transform, motion path and descendant transform in a fixed order, which input mapping
 * undoes in reverse.
 */
package com.lannonia.api.gui;

import com.lannonia.api.gui.effects.GuiClipPath;
import com.lannonia.api.gui.effects.GuiFilter;
import com.lannonia.api.gui.effects.GuiTransform;
import com.lannonia.api.gui.effects.GuiTransformBox;
import com.lannonia.api.gui.effects.GuiTransformStyle;
import com.lannonia.api.gui.layout.GuiBoxSizing;
import com.lannonia.api.gui.layout.GuiDisplay;
import com.lannonia.api.gui.layout.GuiIntrinsicSize;
import com.lannonia.api.gui.layout.GuiLayoutFragment;
import com.lannonia.api.gui.layout.GuiLength;
import com.lannonia.api.gui.pagination.GuiFragmentTree;
import com.lannonia.api.gui.paint.GuiBackgroundBox;
import com.lannonia.api.gui.paint.GuiBoxShadow;
import com.lannonia.api.gui.style.GuiComputedStyle;
import com.lannonia.api.gui.style.GuiDirtyCategory;
import com.lannonia.api.gui.style.GuiIsolation;
import com.lannonia.api.gui.style.GuiPseudoClass;
import com.lannonia.api.gui.style.GuiPseudoElement;
import com.lannonia.api.gui.style.GuiStyleBuilder;
import com.lannonia.api.gui.style.GuiStyleDeclarations;
import com.lannonia.api.gui.style.GuiStyleProperties;
import com.lannonia.api.gui.style.GuiStyleProperty;
import com.lannonia.api.gui.style.GuiStyleValue;
import com.lannonia.api.gui.style.GuiVisibility;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

/** Modern style, layout, paint, compositor and dirty state kept outside the public component body. */
abstract class GuiComponentModernState<T extends GuiComponent<T>> extends GuiComponentState<T> {
    /**
     * Bindings for inline declarations; each inline write, copy or removal passes the affected
     * property through replace.
     */
    private final GuiStyleTokenBindings modernTokenBindings = new GuiStyleTokenBindings();
    /**
     * Bindings for the cached default declarations; replaced as a whole each time
     * modernComponentDefaults rebuilds its cache.
     */
    private final GuiStyleTokenBindings modernDefaultTokenBindings = new GuiStyleTokenBindings();

    /**
     * Returns early when the stored declaration is a literal equal to the new value, so writing 4f
     * twice costs one invalidation, not two. A previous non-literal declaration never takes that
     * shortcut. Otherwise it stores the value, updates the token bindings and marks COMPUTED_STYLE
     * plus the property's own categories dirty.
     */
    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})

    protected final <V> void writeModernInline(GuiStyleProperty<V> property, V value) {
        GuiStyleValue<V> previous = modernInlineStyle.declaration(property);
        if (previous instanceof GuiStyleValue.Literal<?> literal && Objects.equals(literal.value(), value)) {
            return;
        }
        modernInlineStyle.set(property, value);
        modernTokenBindings.replace(this, property, GuiStyleValue.value(value));
        invalidateModernStyle("inline declaration changed: " + property.name(), styleInvalidation(property));
    }

 /**
  * Copies an already-built style value, which may be non-literal, with no equality shortcut, so it
  * always invalidates. The unchecked casts hold only if the caller pairs the property with a value
  * of the same type.
  */
 @SuppressWarnings("unchecked")
 <V> void copyModernInlineDeclaration(GuiStyleProperty<?> property, GuiStyleValue<?> value) {
  GuiStyleProperty<V> typedProperty = (GuiStyleProperty<V>) property;
  GuiStyleValue<V> typedValue = (GuiStyleValue<V>) value;
  modernInlineStyle.set(typedProperty, typedValue);
  modernTokenBindings.replace(this, typedProperty, typedValue);
  invalidateModernStyle("inline declaration changed: " + typedProperty.name(), styleInvalidation(typedProperty));
 }

 /**
  * Always includes COMPUTED_STYLE and adds the property's own categories; the EnumSet drops
  * duplicates, so a property declaring {COMPUTED_STYLE, LAYOUT} yields two categories.
  */
 private static GuiDirtyCategory[] styleInvalidation(GuiStyleProperty<?> property) {
  EnumSet<GuiDirtyCategory> categories = EnumSet.of(GuiDirtyCategory.COMPUTED_STYLE);
  categories.addAll(property.invalidation());
  return categories.toArray(GuiDirtyCategory[]::new);
 }

 final void removeModernInlineDeclaration(GuiStyleProperty<?> property) {
  Objects.requireNonNull(property, "property");
  // Removing a property that was never declared is a no-op, so it causes no invalidation.
  if (modernInlineStyle.declaration(property) == null) {
   return;
  }
  modernInlineStyle.remove(property);
  modernTokenBindings.replace(this, property, null);
  invalidateModernStyle("inline declaration removed: " + property.name(), styleInvalidation(property));
 }

 /**
  * Built from the inline builder on every call; unlike the defaults, nothing is cached here.
  */
 final GuiStyleDeclarations modernInlineDeclarations() {
  return modernInlineStyle.build();
 }

 /**
  * The cache is reused only while modernDefaultsGeneration is unchanged, so any code that edits
  * the layout or style fields read below must advance that generation or this method returns the
  * older defaults.
  */
 final GuiStyleDeclarations modernComponentDefaults() {
  if (cachedModernDefaults != null && cachedModernDefaultsGeneration == modernDefaultsGeneration) {
   return cachedModernDefaults;
  }
  // FIXED maps to clamped pixels (a width of -5 becomes 0px), AUTO to auto and PREFERRED to
  // max-content.
  GuiLength defaultWidth = switch (layout.widthMode) {
   case FIXED -> GuiLength.pixels(Math.max(0f, layout.width));
   case AUTO -> GuiLength.auto();
   case PREFERRED -> GuiLength.maxContent();
  };
  GuiLength defaultHeight = switch (layout.heightMode) {
   case FIXED -> GuiLength.pixels(Math.max(0f, layout.height));
   case AUTO -> GuiLength.auto();
   // Text components with a PREFERRED height get auto rather than max-content; other components
   // get max-content.
   case PREFERRED -> this instanceof TextComponent ? GuiLength.auto() : GuiLength.maxContent();
  };
  // Sizes, padding, border width and corner radius are floored at zero, opacity is clamped to [0,
  // 1] (1.4 becomes 1), and text scale and line height are floored at 0.1. Position, translation,
  // margins and letter spacing pass through, so negative margins survive.
  GuiStyleBuilder defaults = new GuiStyleBuilder()
   .set(GuiStyleProperties.DISPLAY, modernDefaultDisplay)
   .set(GuiStyleProperties.X, layout.x)
   .set(GuiStyleProperties.Y, layout.y)
   .set(GuiStyleProperties.TRANSLATE_X, translateX)
   .set(GuiStyleProperties.TRANSLATE_Y, translateY)
   .set(GuiStyleProperties.WIDTH, Math.max(0f, layout.width))
   .set(GuiStyleProperties.HEIGHT, Math.max(0f, layout.height))
   .set(GuiStyleProperties.LAYOUT_WIDTH, defaultWidth)
   .set(GuiStyleProperties.LAYOUT_HEIGHT, defaultHeight)
   .set(GuiStyleProperties.BOX_SIZING, GuiBoxSizing.BORDER_BOX)
   .set(GuiStyleProperties.STACKING_INDEX, layout.zIndex)
   .set(GuiStyleProperties.MARGIN_TOP, layout.margin.top)
   .set(GuiStyleProperties.MARGIN_RIGHT, layout.margin.right)
   .set(GuiStyleProperties.MARGIN_BOTTOM, layout.margin.bottom)
   .set(GuiStyleProperties.MARGIN_LEFT, layout.margin.left)
   .set(GuiStyleProperties.PADDING_TOP, Math.max(0f, layout.padding.top))
   .set(GuiStyleProperties.PADDING_RIGHT, Math.max(0f, layout.padding.right))
   .set(GuiStyleProperties.PADDING_BOTTOM, Math.max(0f, layout.padding.bottom))
   .set(GuiStyleProperties.PADDING_LEFT, Math.max(0f, layout.padding.left))
   .set(GuiStyleProperties.COLOR, style.color)
   .set(GuiStyleProperties.BACKGROUND_COLOR, style.backgroundColor)
   .set(GuiStyleProperties.BACKGROUND_LAYERS, style.backgroundLayers)
   .set(GuiStyleProperties.BORDER_COLOR, style.borderColor)
   .set(GuiStyleProperties.BORDER_WIDTH, Math.max(0f, style.borderWidth))
   .set(GuiStyleProperties.CORNER_RADIUS, Math.max(0f, style.cornerRadius))
   .set(GuiStyleProperties.BORDER, style.border)
   .set(GuiStyleProperties.OUTLINE, style.outline)
   .set(GuiStyleProperties.BOX_DECORATION_BREAK, style.boxDecorationBreak)
   .set(GuiStyleProperties.OPACITY, Math.max(0.0f, Math.min(1.0f, style.opacity)))
   .set(GuiStyleProperties.TEXT_SCALE_PIXELS, Math.max(0.1f, style.textScalePixels))
   .set(GuiStyleProperties.LETTER_SPACING, style.letterSpacing)
   .set(GuiStyleProperties.LINE_HEIGHT_MULTIPLIER, Math.max(0.1f, style.lineHeightMultiplier))
   .set(GuiStyleProperties.TEXT_PAINT, style.textPaint)
   .set(GuiStyleProperties.TEXT_EFFECT_SHADOW, style.textEffectShadow)
   .set(GuiStyleProperties.TEXT_EFFECT_GLOW, style.textEffectGlow)
   .set(GuiStyleProperties.CARET_STYLE, style.caretStyle)
   .set(GuiStyleProperties.BOX_SHADOW, style.shadow)
   .set(GuiStyleProperties.BOX_SHADOWS, style.shadows)
   .set(GuiStyleProperties.BOX_GLOW, style.glow)
   .set(GuiStyleProperties.GRADIENT, style.gradient)
   .set(GuiStyleProperties.ANIMATED_BORDER, style.animatedBorder);
  defaults
   .set(GuiStyleProperties.TRANSFORM, style.transform)
   .set(GuiStyleProperties.TRANSFORM_ORIGIN, style.transformOrigin)
   .set(GuiStyleProperties.TRANSFORM_BOX, style.transformBox)
   .set(GuiStyleProperties.TRANSFORM_STYLE, style.transformStyle)
   .set(GuiStyleProperties.BACKFACE_VISIBILITY, style.backfaceVisibility)
   .set(GuiStyleProperties.MOTION_PATH, style.motionPath)
   .set(GuiStyleProperties.CLIP_PATH, style.clipPath)
   .set(GuiStyleProperties.MASK_LAYERS, style.masks)
   .set(GuiStyleProperties.FILTERS, style.filters)
   .set(GuiStyleProperties.BACKDROP_FILTERS, style.backdropFilters);
  defaults.set(GuiStyleProperties.ISOLATION, style.isolation);
  // Gap is taken from a scratch GuiPropertyValues filled by resolveBaseProperties, then floored at
  // zero.
  GuiPropertyValues baseValues = new GuiPropertyValues();
  resolveBaseProperties(baseValues);
  defaults.set(GuiStyleProperties.GAP, Math.max(0f, baseValues.gap));
  // The subclass hook runs after every base entry is set.
  defineModernDefaults(defaults);
  cachedModernDefaults = defaults.build();
  // Token bindings are rebuilt from the finished declarations before the generation is recorded;
  // if anything earlier throws, the generation still differs and the next call rebuilds.
  modernDefaultTokenBindings.replaceAll(this, cachedModernDefaults);
  cachedModernDefaultsGeneration = modernDefaultsGeneration;
  return cachedModernDefaults;
 }

 /**
  * Stores the style as both the base and the current computed style. It clears SELECTOR and
  * COMPUTED_STYLE, then adds back the reported categories, so a changed set that contains
  * COMPUTED_STYLE leaves it dirty. A null set only clears. The subtree summary is left as is until
  * clearModernDirty or rebuildModernDirtyTree recomputes it.
  */
 final void modernComputedStyle(GuiComputedStyle computedStyle, Set<GuiDirtyCategory> changedCategories) {
  modernBaseComputedStyle = Objects.requireNonNull(computedStyle, "computedStyle");
  modernComputedStyle = computedStyle;
  int nextStackingIndex = computedStyle.get(GuiStyleProperties.STACKING_INDEX);
  // A new stacking index changes paint order among siblings, so the parent is told to re-sort its
  // children.
  if (modernStackingIndex != nextStackingIndex) {
   modernStackingIndex = nextStackingIndex;
   if (parent != null) {
    parent.invalidateChildOrder();
   }
  }
  modernDirty.remove(GuiDirtyCategory.SELECTOR);
  modernDirty.remove(GuiDirtyCategory.COMPUTED_STYLE);
  if (changedCategories != null) {
   modernDirty.addAll(changedCategories);
   if (!changedCategories.isEmpty()) {
    // Long.MIN_VALUE sits below every other long, resetting the prepared generation whenever any
    // category changed.
    preparedInvalidationGeneration = Long.MIN_VALUE;
   }
   // The layout style generation moves only for INTRINSIC_SIZE or LAYOUT changes; a PAINT-only
   // change leaves it as is.
   if (changedCategories.contains(GuiDirtyCategory.INTRINSIC_SIZE) || changedCategories.contains(GuiDirtyCategory.LAYOUT)) {
    modernLayoutStyleGeneration++;
   }
  }
 }


 /**
  * Both arguments must be non-null; a second call for the same pseudo-element replaces the stored
  * style.
  */
 final void pseudoElementStyle(GuiPseudoElement pseudoElement, GuiComputedStyle computedStyle) {
  pseudoElementStyles.put(
   Objects.requireNonNull(pseudoElement, "pseudoElement"),
   Objects.requireNonNull(computedStyle, "computedStyle"));
 }

 /**
  * The generated box is only deactivated, not removed from children or the box map, so
  * ensurePseudoElementBox can reactivate the same instance later.
  */
 final void clearPseudoElementStyle(GuiPseudoElement pseudoElement) {
  pseudoElementStyles.remove(pseudoElement);
  GuiPseudoElementComponent box = pseudoElementBoxes.get(pseudoElement);
  if (box != null) {
   box.generatedActive(false);
  }
 }

 /**
  * Returns a snapshot; later style changes do not show through it.
  */
 final Set<GuiPseudoElement> activePseudoElements() {
  return Set.copyOf(pseudoElementStyles.keySet());
 }

 /**
  * Only tree-abiding pseudo-elements get a retained box. An existing box is reactivated and
  * returned, so repeated calls add no duplicates.
  */
 final GuiPseudoElementComponent ensurePseudoElementBox(GuiPseudoElement pseudoElement) {
  if (!Objects.requireNonNull(pseudoElement, "pseudoElement").treeAbiding()) {
   throw new IllegalArgumentException("Pseudo-element does not create a retained box: " + pseudoElement);
  }
  GuiPseudoElementComponent existing = pseudoElementBoxes.get(pseudoElement);
  if (existing != null) {
   existing.generatedActive(true);
   return existing;
  }
  GuiPseudoElementComponent created = new GuiPseudoElementComponent(component(), pseudoElement);
  // The parent link is set directly, because the box is placed into children by index below.
  created.parent = component();
  // MARKER goes first, BEFORE right after the marker if one exists, and AFTER at the end. With
  // children [marker, a, b], BEFORE is inserted at 1 and AFTER at 3.
  int position = switch (pseudoElement.kind()) {
   case MARKER -> 0;
   case BEFORE -> indexOfPseudo(GuiPseudoElement.MARKER) < 0
    ? 0
    : indexOfPseudo(GuiPseudoElement.MARKER) + 1;
   case AFTER -> children.size();
   default -> throw new IllegalArgumentException("Unsupported generated pseudo-element: " + pseudoElement);
  };
  children.add(position, created);
  pseudoElementBoxes.put(pseudoElement, created);
  // Inserting a box shifts source positions, so the render order must be rebuilt.
  invalidateChildOrder();
  return created;
 }

 /** Clears local dirty flags and rebuilds the subtree dirty summary up the ancestor chain. */
 final void clearModernDirty() {
  modernDirty.clear();
  // Each ancestor recomputes its summary from its children's current summaries; sibling summaries
  // are reused as they stand.
  rebuildModernSubtreeDirty();
 }

 /**
  * Only intrinsic-size or layout changes anywhere in the subtree need a layout tree; paint or
  * composite changes alone do not.
  */
 final boolean requiresModernLayoutTree() {
  return modernSubtreeDirty.contains(GuiDirtyCategory.INTRINSIC_SIZE)
   || modernSubtreeDirty.contains(GuiDirtyCategory.LAYOUT);
 }

 /**
  * Post-order: children are rebuilt first so their summaries are current before this node unions
  * them. It walks downward only, unlike rebuildModernSubtreeDirty, which climbs to the root.
  */
 final void rebuildModernDirtyTree() {
  for (GuiComponent<?> child : children) {
   child.rebuildModernDirtyTree();
  }
  modernSubtreeDirty.clear();
  modernSubtreeDirty.addAll(modernDirty);
  for (GuiComponent<?> child : children) {
   modernSubtreeDirty.addAll(child.modernSubtreeDirty);
  }
 }

 /** Resets retained modern style state for this component and its source subtree. */
 final void clearModernStyleTree() {
  // Dirty flags are not touched here. The stacking index falls back to the layout z-index, the
  // intrinsic size is zeroed, and generated boxes are deactivated but kept.
  preparedInvalidationGeneration = Long.MIN_VALUE;
  modernComputedStyle = null;
  modernBaseComputedStyle = null;
  modernVisibility = GuiVisibility.VISIBLE;
  modernLayoutDisplay = GuiDisplay.RETAINED;
  modernStackingIndex = layout.zIndex;
  modernLayoutFragments = List.of();
  modernFragmentTree = GuiFragmentTree.EMPTY;
  modernFragmentVisible = true;
  modernIntrinsicSize = new GuiIntrinsicSize(0f, 0f, 0f, 0f, 0f);
  pseudoElementStyles.clear();
  for (GuiPseudoElementComponent box : pseudoElementBoxes.values()) {
   box.generatedActive(false);
  }
  // Recursion follows the source children view.
  for (GuiComponent<?> child : sourceChildView()) {
   child.clearModernStyleTree();
  }
 }

 /** Visible only when shown, style-visible, displayed and inside a visible fragment. */
 final boolean styleVisible() {
  return visible
   && modernVisibility == GuiVisibility.VISIBLE
   && modernLayoutDisplay != GuiDisplay.NONE
   && modernFragmentVisible;
 }

 /** Stores the fragment tree produced by layout. */
 final void publishFragmentTree(GuiFragmentTree tree) {
  modernFragmentTree = Objects.requireNonNull(tree, "tree");
 }

 /** Clears fragment trees across this subtree and makes every component fragment-visible again. */
 final void clearFragmentTree() {
  // Fragment visibility is reset on the whole subtree here; fragmentVisible below changes only
  // this component.
  modernFragmentTree = GuiFragmentTree.EMPTY;
  modernFragmentVisible = true;
  for (GuiComponent<?> child : childView()) {
   child.clearFragmentTree();
  }
 }

 final void fragmentVisible(boolean visible) {
  modernFragmentVisible = visible;
 }

 /** Marks runtime layout dependencies dirty without mutating a normative CSS computed value. */
 protected final void invalidateModernLayout(String reason) {
  // LAYOUT and PAINT alone do not advance the style invalidation generation, so no selector
  // cascade follows.
  invalidateModernStyle(Objects.requireNonNull(reason, "reason"), GuiDirtyCategory.LAYOUT, GuiDirtyCategory.PAINT);
 }

 final void applyModernLayout(GuiBox border, GuiIntrinsicSize intrinsic, GuiDisplay display,
           float baseline, int lineIndex, int rowIndex, int columnIndex) {
  // Display and intrinsic size are recorded before any early return, so a NONE result still
  // updates them.
  modernLayoutDisplay = Objects.requireNonNull(display, "display");
  modernIntrinsicSize = Objects.requireNonNull(intrinsic, "intrinsic");
  // For NONE the previous box bounds are kept, but with no fragments the hit tests below report no
  // hits once a computed style exists.
  if (display == GuiDisplay.NONE) {
   modernLayoutFragments = List.of();
   return;
  }
  if (display == GuiDisplay.CONTENTS) {
   // CSS display:contents does not create the owner's box; only its descendants are laid out.
   applyResolvedBoxes(border);
   // Under contents the content rects equal the border rect with no inset, and no fragment is
   // produced, so this component itself is never hit once it has a computed style.
   layoutContentBounds.set(border.x, border.y, border.width, border.height);
   float visualX = visualTranslateX();
   float visualY = visualTranslateY();
   contentBounds.set(border.x + visualX, border.y + visualY, border.width, border.height);
   modernLayoutFragments = List.of();
   return;
  }
  applyResolvedBoxes(border);
  // Border width comes from the animated properties. Example: border box (10, 20, 100, 50), border
  // 2, padding 5 on every side gives layout content (17, 27, 86, 36); widths and heights are
  // floored at zero.
  float borderInset = Math.max(0f, animatedProperties.borderWidth);
  GuiInsets padding = animatedInsets(false);
  layoutContentBounds.set(
   border.x + borderInset + padding.left,
   border.y + borderInset + padding.top,
   Math.max(0f, border.width - borderInset * 2f - padding.horizontal()),
   Math.max(0f, border.height - borderInset * 2f - padding.vertical()));
  // The visual offset is the gap between the painted and layout border boxes. The painted content
  // rect shifts by it, while the layout content rect stays unshifted for layout.
  float visualX = visualTranslateX();
  float visualY = visualTranslateY();
  contentBounds.set(layoutContentBounds.x + visualX, layoutContentBounds.y + visualY,
   layoutContentBounds.width, layoutContentBounds.height);
  // The fragment holds new GuiRect copies, so later changes to the mutable boxes do not alter it.
  // Its baseline is shifted by the same vertical visual offset.
  modernLayoutFragments = List.of(new GuiLayoutFragment(component(),
   new GuiRect(borderBounds.x, borderBounds.y, borderBounds.width, borderBounds.height),
   new GuiRect(contentBounds.x, contentBounds.y, contentBounds.width, contentBounds.height),
   baseline + visualTranslateY(),
   lineIndex,
   rowIndex,
   columnIndex));
 }

 /** Clears only layout-owned geometry and fragments; modern style and interaction remain intact. */
 final void clearModernLayout(GuiDisplay display, GuiIntrinsicSize intrinsic) {
  // Zeroes both the layout and painted boxes and empties the fragments, so fragment-based hit
  // tests miss until layout runs again.
  modernLayoutDisplay = Objects.requireNonNull(display, "display");
  modernIntrinsicSize = Objects.requireNonNull(intrinsic, "intrinsic");
  modernLayoutFragments = List.of();
  layoutBorderBounds.set(0, 0, 0, 0);
  layoutContentBounds.set(0, 0, 0, 0);
  layoutOuterBounds.set(0, 0, 0, 0);
  borderBounds.set(0, 0, 0, 0);
  contentBounds.set(0, 0, 0, 0);
  outerBounds.set(0, 0, 0, 0);
 }

 final boolean containsBorderPoint(float pointX, float pointY) {
  // Before any computed style exists, hit testing falls back to the single painted border box;
  // afterwards only fragments count, so an empty fragment list never hits.
  if (modernComputedStyle == null) {
   return borderBounds.contains(pointX, pointY);
  }
  for (GuiLayoutFragment fragment : modernLayoutFragments) {
   if (fragment.borderBox().contains(pointX, pointY)) {
    return true;
   }
  }
  return false;
 }

 final boolean containsContentPoint(float pointX, float pointY) {
  // Same rule as the border test, against content boxes.
  if (modernComputedStyle == null) {
   return contentBounds.contains(pointX, pointY);
  }
  for (GuiLayoutFragment fragment : modernLayoutFragments) {
   if (fragment.contentBox().contains(pointX, pointY)) {
    return true;
   }
  }
  return false;
 }

 /** Maps global coordinates through active visual transforms into this component's layout space. */
 final GuiTransform.Point mapGlobalInputPoint(float x, float y) {
  // The chain runs from this component to the root, and the loop below walks it in reverse, from
  // the root down.
  ArrayList<GuiComponent<?>> ancestry = new ArrayList<>();
  for (GuiComponent<?> cursor = component(); cursor != null; cursor = cursor.parent) {
   ancestry.add(cursor);
  }
  GuiTransform.Point point = new GuiTransform.Point(x, y);
  for (int index = ancestry.size() - 1; index >= 0; index--) {
   GuiComponent<?> component = ancestry.get(index);
   GuiStyle resolved = component.resolvedStyle;
   // For each component the steps are undone in the reverse of compositorVisualBounds: motion path
   // first, then transform, then, for ancestors only, the descendant transform. With only a root
   // translate of 10px in x, global (15, 5) maps to (5, 5).
   Optional<GuiTransform.Affine> motion = resolved.motionPath
    .resolveAffine(component.transformReferenceRect());
   if (motion.isPresent()) {
    point = motion.orElseThrow().inverse(point.x(), point.y());
   }
   Optional<GuiTransform.Projective> transform = resolved.transform.resolveProjective(
    component.transformReferenceRect(), resolved.transformOrigin);
   if (transform.isPresent()) {
    point = transform.orElseThrow().inverse(point.x(), point.y());
   }
   // Descendants transform their parent's coordinate system, so undo this
   // ancestor's child coordinate modifier before moving further down.
   if (component != this) {
    Optional<GuiTransform.Projective> descendantTransform =
     component.compositorDescendantTransform();
    if (descendantTransform.isPresent()) {
     point = descendantTransform.orElseThrow().inverse(point.x(), point.y());
    }
   }
  }
  return point;
 }

 final GuiStyle compositorStyle() { return resolvedStyle; }

 /**
  * The scale is clamped to [0, 1]. At 0.9999 or above no copy is made and normal opacity applies,
  * but the transform is stored either way.
  */
 final void setTransitionPaintState(float opacityScale, GuiTransform.Affine transform) {
  float scale = GuiAnimationMath.clamp01(opacityScale);
  transitionPaintTransform = transform;
  if (scale >= 0.9999f) {
   transitionResolvedStyle = null;
   return;
  }
  // The copy is a snapshot taken now. Example: resolved opacity 0.8 and scale 0.5 give 0.4.
  transitionResolvedStyle = resolvedStyle.copy();
  transitionResolvedStyle.opacity *= scale;
 }

 final void clearTransitionPaintState() {
  transitionResolvedStyle = null;
  transitionPaintTransform = null;
 }

 final float transitionPaintOpacity() {
  // Recovers the scale as a ratio, so 0.4 over 0.8 returns 0.5. A resolved opacity at or below
  // 1.0E-5 returns 1 to avoid dividing by nearly zero. The divisor is read live, so a later change
  // to the resolved opacity changes the result.
  return transitionResolvedStyle == null || resolvedStyle.opacity <= 1.0E-5f
   ? 1f
   : transitionResolvedStyle.opacity / resolvedStyle.opacity;
 }

 final Optional<GuiTransform.Affine> transitionPaintTransform() {
  return Optional.ofNullable(transitionPaintTransform);
 }

 /**
  * Returns a copy of the painted border box, including any visual translation.
  */
 final GuiRect compositorBounds() {
  return new GuiRect(borderBounds.x, borderBounds.y, borderBounds.width, borderBounds.height);
 }

 final GuiRect compositorClipReferenceBounds(GuiClipPath.ReferenceBox referenceBox) {
  return clipReferenceRect(referenceBox);
 }

 /**
  * Combines the visual transforms from this component up to the root into one
  * projective matrix; motion-path affines are promoted to projective form.
  * Empty when any transform cannot be resolved.
  */
 final Optional<GuiTransform.Projective> compositorVisualTransform() {
  // The combined matrix starts as identity; the loop multiplies each level on the left, so this
  // component's transform applies first and the root's last.
  GuiTransform.Projective combined = new GuiTransform.Projective(
   1f, 0f, 0f,
   0f, 1f, 0f,
   0f, 0f, 1f);
  for (GuiComponent<?> component = component(); component != null;
    component = component.parent) {
   GuiStyle resolved = component.resolvedStyle;
   GuiTransform.Projective local = new GuiTransform.Projective(
    1f, 0f, 0f, 0f, 1f, 0f, 0f, 0f, 1f);
   // A transform of none stays identity.
   if (!resolved.transform.isNone()) {
    Optional<GuiTransform.Projective> transform = resolved.transform
     .resolveProjective(component.transformReferenceRect(), resolved.transformOrigin);
    if (transform.isEmpty()) {
     return Optional.empty();
    }
    local = transform.orElseThrow();
   }
   if (!resolved.motionPath.isNone()) {
    Optional<GuiTransform.Affine> motion = resolved.motionPath
     .resolveAffine(component.transformReferenceRect());
    if (motion.isEmpty()) {
     return Optional.empty();
    }
    GuiTransform.Affine affine = motion.orElseThrow();
    // The affine is laid out row-major, with a, c and tx in the first row, so x' = a*x + c*y + tx.
    GuiTransform.Projective motionProjective = new GuiTransform.Projective(
     affine.a(), affine.c(), affine.tx(),
     affine.b(), affine.d(), affine.ty(),
     0f, 0f, 1f);
    // Motion is multiplied on the left, so it applies after the component's own transform.
    local = motionProjective.multiply(local);
   }
   // An ancestor's descendant transform maps child coordinates first,
   // before the ancestor's own visual transform is applied.
   if (component != this) {
    Optional<GuiTransform.Projective> descendantTransform =
     component.compositorDescendantTransform();
    if (descendantTransform.isEmpty()) {
     return Optional.empty();
    }
    // Multiplying on the right makes the ancestor's descendant transform act on the point before
    // that ancestor's own transform and motion.
    local = local.multiply(descendantTransform.orElseThrow());
   }
   combined = local.multiply(combined);
  }
  return Optional.of(combined);
 }

 /** Bounding box of the border box after all ancestor transforms; falls back to the untransformed bounds. */
 final GuiRect compositorVisualBounds() {
  GuiRect source = compositorBounds();
  // An empty or negative box is returned untransformed.
  if (source.width() <= 0 || source.height() <= 0) {
   return source;
  }
  ArrayList<GuiComponent<?>> ancestry = new ArrayList<>();
  for (GuiComponent<?> cursor = component(); cursor != null; cursor = cursor.parent) {
   ancestry.add(cursor);
  }
  // The four corners are mapped separately and then bounded. Example: a 10x10 box at the origin
  // rotated 45 degrees about its center spans about (-2.07, -2.07, 14.14, 14.14).
  float[] xs = { source.x(), source.right(), source.right(), source.x() };
  float[] ys = { source.y(), source.y(), source.bottom(), source.bottom() };
  float minX = Float.POSITIVE_INFINITY, minY = Float.POSITIVE_INFINITY;
  float maxX = Float.NEGATIVE_INFINITY, maxY = Float.NEGATIVE_INFINITY;
  try {
   for (int corner = 0; corner < 4; corner++) {
    GuiTransform.Point point = new GuiTransform.Point(xs[corner], ys[corner]);
    // Forward order from this component to the root: descendant transform for ancestors, then
    // transform, then motion path, the exact reverse of mapGlobalInputPoint.
    for (GuiComponent<?> component : ancestry) {
     GuiStyle resolved = component.resolvedStyle;
     if (component != this) {
      Optional<GuiTransform.Projective> descendantTransform =
       component.compositorDescendantTransform();
      if (descendantTransform.isEmpty()) {
       return source;
      }
      point = descendantTransform.orElseThrow().transform(point.x(), point.y());
     }
     Optional<GuiTransform.Projective> transform = resolved.transform
      .resolveProjective(component.transformReferenceRect(), resolved.transformOrigin);
     if (transform.isPresent()) {
      point = transform.orElseThrow().transform(point.x(), point.y());
     }
     Optional<GuiTransform.Affine> motion = resolved.motionPath
      .resolveAffine(component.transformReferenceRect());
     if (motion.isPresent()) {
      point = motion.orElseThrow().transform(point.x(), point.y());
     }
    }
    minX = Math.min(minX, point.x());
    minY = Math.min(minY, point.y());
    maxX = Math.max(maxX, point.x());
    maxY = Math.max(maxY, point.y());
   }
  } catch (IllegalStateException missingAnchor) {
   return source;
  }
  // Any non-finite extreme falls back to the untransformed box rather than producing an unusable
  // rect.
  if (!Float.isFinite(minX) || !Float.isFinite(minY) || !Float.isFinite(maxX) || !Float.isFinite(maxY)) {
   return source;
  }
  return new GuiRect(minX, minY, Math.max(0f, maxX - minX), Math.max(0f, maxY - minY));
 }

 /** Union of this subtree's visual bounds, expanded by shadows and filters. */
 final GuiRect compositorSubtreeEffectBounds() {
  GuiRect bounds = compositorVisualBounds();
  float support = 0f;
  if (resolvedStyle.shadow != null) {
   GuiShadow shadow = resolvedStyle.shadow;
   // Reach of the single shadow is three blurs plus spread plus the larger offset. Blur 4, spread
   // 2 and offset (3, -5) give 12 + 2 + 5 = 19. This spread is not floored at zero.
   support = shadow.blur() * 3f + shadow.spread()
    + Math.max(Math.abs(shadow.offsetX()), Math.abs(shadow.offsetY()));
  }
  // Inset shadows are skipped because they paint inside the box; list shadows floor spread at
  // zero, and the largest reach wins.
  for (GuiBoxShadow shadow : resolvedStyle.shadows) {
   if (!shadow.inset()) {
    support = Math.max(support, shadow.blur() * 3f + Math.max(0f, shadow.spread())
     + Math.max(Math.abs(shadow.offsetX()), Math.abs(shadow.offsetY())));
   }
  }
  // Shadow support grows with the scale of the transformed bounds.
  float visualScale = Math.max(bounds.width() / Math.max(1f, borderBounds.width),
   bounds.height() / Math.max(1f, borderBounds.height));
  // The scale is the visual-to-layout size ratio, floored at 1 so shrinking transforms never
  // reduce the margin. A 100px box drawn 200px wide doubles a reach of 19 to 38. The negated reach
  // is passed to inset.
  bounds = bounds.inset(-support * Math.max(1f, visualScale));
  // Each eligible child's own effect bounds, recursively computed, are unioned in before filters
  // run, so filter growth covers the children too.
  for (GuiComponent<?> child : compositorChildren()) {
   if (child.paintEligible()) {
    GuiRect childBounds = child.compositorSubtreeEffectBounds();
    float left = Math.min(bounds.x(), childBounds.x());
    float top = Math.min(bounds.y(), childBounds.y());
    bounds = new GuiRect(left, top, Math.max(bounds.right(), childBounds.right()) - left,
     Math.max(bounds.bottom(), childBounds.bottom()) - top);
   }
  }
  // Blur grows the rect by three radii; a drop shadow grows it by three blurs plus its larger
  // offset.
  for (GuiFilter filter : resolvedStyle.filters.filters()) {
   if (filter instanceof GuiFilter.Blur blur) {
    bounds = bounds.inset(-blur.radius() * 3f);
   } else if (filter instanceof GuiFilter.DropShadow shadow) {
    bounds = bounds.inset(-shadow.blur() * 3f
     - Math.max(Math.abs(shadow.x()), Math.abs(shadow.y())));
   }
  }
  return bounds;
 }

 /** Transform applied to this component's retained children; identity by default. */
 Optional<GuiTransform.Projective> compositorDescendantTransform() {
  // Identity by default. Subclasses may return another matrix or empty, and empty makes both
  // compositorVisualTransform and compositorVisualBounds give up on the transformed result.
  return Optional.of(new GuiTransform.Projective(
   1f, 0f, 0f, 0f, 1f, 0f, 0f, 0f, 1f));
 }

 final List<GuiComponent<?>> compositorChildren() {
  // Render order is refreshed first, so the list follows paint order, not source order, and drops
  // children that are not style-visible.
  ensureChildOrder();
  ArrayList<GuiComponent<?>> visibleChildren = new ArrayList<>(children.size());
  for (GuiComponent<?> child : renderOrderedChildren) {
   if (child.styleVisible()) {
    visibleChildren.add(child);
   }
  }
  return List.copyOf(visibleChildren);
 }

 final String compositorName() {
  // Falls back to the simple class name when the id is null or blank.
  return id == null || id.isBlank() ? getClass().getSimpleName() : id;
 }

 final boolean compositorEstablishesStackingContext() {
  // The root always qualifies. Opacity counts only below 0.9999, so 0.99995 is treated as opaque.
  // Any transform, motion path, clip, mask, filter, backdrop filter, isolation, non-zero z-index
  // or preserve-3d starts a new context.
  return parent == null
   || effectiveZIndex() != 0
   || resolvedStyle.opacity < 0.9999f
   || resolvedStyle.isolation == GuiIsolation.ISOLATE
   || !resolvedStyle.transform.isNone()
   || !resolvedStyle.motionPath.isNone()
   || resolvedStyle.clipPath != null
   || !resolvedStyle.masks.isEmpty()
   || !resolvedStyle.filters.isEmpty()
   || !resolvedStyle.backdropFilters.isEmpty()
   || resolvedStyle.transformStyle == GuiTransformStyle.PRESERVE_3D;
 }

 /** Prevents responders from receiving events outside the component's active clip path. */
 boolean effectAllowsInput(float x, float y) {
  if (resolvedStyle.clipPath == null) {
   return true;
  }
  // The clip shape is tested against the rect of the box it names.
  GuiRect reference = clipReferenceRect(resolvedStyle.clipPath.referenceBox());
  return resolvedStyle.clipPath.contains(reference, x, y);
 }

 GuiBox transformReferenceBox() {
  // CONTENT_BOX uses the content box; every other transform box uses the border box. The live box
  // is returned, so callers that keep it should copy it, as transformReferenceRect does.
  return resolvedStyle.transformBox == GuiTransformBox.CONTENT_BOX
   ? contentBounds : borderBounds;
 }

 GuiRect transformReferenceRect() {
  GuiBox box = transformReferenceBox();
  return new GuiRect(box.x, box.y, box.width, box.height);
 }

 GuiRect clipReferenceRect(GuiClipPath.ReferenceBox referenceBox) {
  // The border and content boxes are read directly, while the padding box is derived by the paint
  // context.
  GuiBox box = switch (referenceBox) {
   case BORDER_BOX -> borderBounds;
   // The padding box is the border box inset by each side's border width.
   case PADDING_BOX -> GuiRenderPaintContext.backgroundBox(borderBounds, contentBounds,
    GuiRenderPaintContext.border(resolvedStyle), GuiBackgroundBox.PADDING_BOX);
   case CONTENT_BOX -> contentBounds;
  };
  return new GuiRect(box.x, box.y, box.width, box.height);
 }

 /** Built-in interaction, form and structural pseudo-class predicates. */
 boolean matchesBuiltInStyleState(GuiPseudoClass pseudoClass) {
  return switch (pseudoClass) {
   case HOVER -> interaction.hovered;
   case ACTIVE -> interaction.pressed;
   case FOCUS -> interaction.focused;
   case FOCUS_VISIBLE -> interaction.focused && interaction.focusVisible;
   // This recurses through every source descendant, so the cost grows with subtree size.
   case FOCUS_WITHIN -> interaction.focused || hasFocusedSourceDescendant();
   case ENABLED -> enabled;
   case DISABLED -> !enabled;
   case READ_WRITE -> isEditableControl() && !readOnly;
   case READ_ONLY -> isEditableControl() && readOnly;
   case PLACEHOLDER_SHOWN -> hasEmptyEditableValue();
   // Only toggle switches can be checked or unchecked; any other component matches neither.
   case CHECKED -> this instanceof ToggleSwitchComponent toggle && toggle.value();
   case UNCHECKED -> this instanceof ToggleSwitchComponent toggle && !toggle.value();
   case INDETERMINATE -> indeterminate;
   case REQUIRED -> isFormControl() && required;
   case OPTIONAL -> isFormControl() && !required;
   case VALID -> isFormControl() && validity == GuiValidity.VALID;
   case INVALID -> isFormControl() && validity == GuiValidity.INVALID;
   case USER_VALID -> isFormControl() && interaction.userInteracted && validity == GuiValidity.VALID;
   case USER_INVALID -> isFormControl() && interaction.userInteracted && validity == GuiValidity.INVALID;
   case IN_RANGE -> rangeState == GuiRangeState.IN_RANGE;
   case OUT_OF_RANGE -> rangeState == GuiRangeState.OUT_OF_RANGE;
   case OPEN -> styleOpen();
   case MODAL -> this instanceof DialogModalComponent dialog && dialog.modal();
   case ROOT -> parent == null;
   case EMPTY -> children().isEmpty();
   // The root reports -1, so it is never a first child.
   case FIRST_CHILD -> sourceSiblingIndex() == 0;
   // Both this and ONLY_CHILD use the parent's children() list, the same list that source and type
   // indices search.
   case LAST_CHILD -> {
    List<GuiComponent<?>> siblings = parent == null ? List.of() : parent.children();
    yield !siblings.isEmpty() && siblings.getLast() == this;
   }
   case ONLY_CHILD -> parent != null && parent.children().size() == 1;
   case FIRST_OF_TYPE -> typeSiblingIndex() == 0;
   case LAST_OF_TYPE -> {
    List<GuiComponent<?>> sameType = sameTypeSiblings();
    yield !sameType.isEmpty() && sameType.getLast() == this;
   }
   // The root matches neither only-of-type nor, through its empty list, last-of-type.
   case ONLY_OF_TYPE -> parent != null && sameTypeSiblings().size() == 1;
  };
 }

 /**
  * Subclasses return true to match the OPEN pseudo-class; by default it never matches.
  */
 protected boolean styleOpen() {
  return false;
 }

 boolean isEditableControl() {
  return this instanceof TextInputComponent
   || this instanceof MultilineTextInputComponent;
 }

 boolean isFormControl() {
  // Any component carrying a range state counts as a form control even if it is not editable.
  return isEditableControl()
   || this instanceof ToggleSwitchComponent
   || rangeState != GuiRangeState.NONE;
 }

 /**
  * Depth-first over source children; returns at the first focused descendant.
  */
 boolean hasFocusedSourceDescendant() {
  for (GuiComponent<?> child : sourceChildView()) {
   if (child.interaction.focused || child.hasFocusedSourceDescendant()) {
    return true;
   }
  }
  return false;
 }

 boolean hasEmptyEditableValue() {
  // Only the two text input types can show a placeholder; every other component reports false.
  if (this instanceof TextInputComponent input) {
   return input.value().isEmpty();
  }
  if (this instanceof MultilineTextInputComponent input) {
   return input.value().isEmpty();
  }
  return false;
 }

 int sourceSiblingIndex() {
  // -1 for the root, or when this component is missing from its parent's list.
  return parent == null ? -1 : parent.children().indexOf(this);
 }

 int typeSiblingIndex() {
  return sameTypeSiblings().indexOf(this);
 }

 List<GuiComponent<?>> sameTypeSiblings() {
  if (parent == null) {
   return List.of();
  }
  // Type means the exact runtime class, so a subclass instance is not counted with siblings of its
  // superclass.
  return parent.children().stream()
   .filter(sibling -> sibling.getClass() == getClass())
   .toList();
 }

 int indexOfPseudo(GuiPseudoElement pseudoElement) {
  GuiPseudoElementComponent box = pseudoElementBoxes.get(pseudoElement);
  // -1 when no box exists or the box is no longer among the children.
  return box == null ? -1 : children.indexOf(box);
 }

 /**
  * Every call draws a new generation from the shared counter, including calls whose categories are
  * all null. A null or empty category array is treated as COMPUTED_STYLE alone. Null entries are
  * skipped, and if nothing remains the dirty summary is left unchanged.
  */
 @Override
 void invalidateModernStyle(String reason, GuiDirtyCategory... categories) {
  long generation = NEXT_MODERN_INVALIDATION_GENERATION.incrementAndGet();
  // With state providers present, this component and every ancestor are flagged before anything is
  // published.
  if (!stateProviders.isEmpty()) {
   for (GuiComponent<?> cursor = component(); cursor != null; cursor = cursor.parent) {
    cursor.modernStyleHasOpaqueProviders = true;
   }
  }
  // The general invalidation generation is published for every call, whatever the categories.
  publishModernInvalidation(generation);
  lastModernInvalidationReason = reason;
  if (categories == null || categories.length == 0) {
   modernLocalStyleInvalidationGeneration = generation;
   modernDirty.add(GuiDirtyCategory.COMPUTED_STYLE);
   publishModernDirty(EnumSet.of(GuiDirtyCategory.COMPUTED_STYLE));
   publishModernStyleInvalidation(generation);
   return;
  }
  EnumSet<GuiDirtyCategory> changed = EnumSet.noneOf(GuiDirtyCategory.class);
  for (GuiDirtyCategory category : categories) {
   if (category != null) {
    modernDirty.add(category);
    changed.add(category);
   }
  }
  publishModernDirty(changed);
  // Only selector/computed dirty bits advance the style invalidation generation.
  // Animation, layout, paint and composite-only invalidations remain retained in
  // modernDirty but do not force a selector cascade.
  if (changed.contains(GuiDirtyCategory.SELECTOR) || changed.contains(GuiDirtyCategory.COMPUTED_STYLE)) {
   modernLocalStyleInvalidationGeneration = generation;
   publishModernStyleInvalidation(generation);
  }
 }

 /** Latest invalidation generation published anywhere in this subtree. */
 final long modernSubtreeInvalidationGeneration() {
  return modernInvalidationGeneration;
 }

 /** Latest style invalidation generation published anywhere in this subtree. */
 final long modernSubtreeStyleInvalidationGeneration() {
  return modernStyleInvalidationGeneration;
 }

 final long arrangementAnimationGeneration() {
  return arrangementAnimationGeneration;
 }

 final long modernLayoutStyleGeneration() {
  return modernLayoutStyleGeneration;
 }

 /**
  * Generations only grow, so the climb stops at the first ancestor already holding this value or a
  * newer one; everything above it was updated by that newer publish.
  */
 void publishModernInvalidation(long generation) {
  if (generation <= modernInvalidationGeneration) {
   return;
  }
  modernInvalidationGeneration = generation;
  if (parent != null) {
   parent.publishModernInvalidation(generation);
  }
 }

 /** Propagates the style invalidation generation to ancestors. */
 void publishModernStyleInvalidation(long generation) {
  // Same early stop as the general generation, applied to the style generation.
  if (generation <= modernStyleInvalidationGeneration) {
   return;
  }
  modernStyleInvalidationGeneration = generation;
  if (parent != null) {
   parent.publishModernStyleInvalidation(generation);
  }
 }

 void publishModernDirty(Set<GuiDirtyCategory> categories) {
  // Stops once this node already holds every category; ancestors' summaries include this node's,
  // so nothing above it would change.
  if (categories.isEmpty() || modernSubtreeDirty.containsAll(categories)) {
   return;
  }
  modernSubtreeDirty.addAll(categories);
  if (parent != null) {
   parent.publishModernDirty(categories);
  }
 }

 /**
  * Recomputes from local flags plus the children's current summaries, then repeats at each
  * ancestor, so a cleared flag is dropped along the whole path to the root.
  */
 void rebuildModernSubtreeDirty() {
  modernSubtreeDirty.clear();
  modernSubtreeDirty.addAll(modernDirty);
  for (GuiComponent<?> child : children) {
   modernSubtreeDirty.addAll(child.modernSubtreeDirty);
  }
  if (parent != null) {
   parent.rebuildModernSubtreeDirty();
  }
 }

 @Override
 void invalidateModernStyleDescendants(String reason) {
  // Only descendants are marked here; this component keeps its own dirty state.
  for (GuiComponent<?> child : sourceChildView()) {
   child.invalidateModernStyleSubtree(reason);
  }
 }

 void invalidateModernStyleSubtree(String reason) {
  // Every node in the subtree gets its own new generation and is marked for both selector matching
  // and style computation.
  invalidateModernStyle(reason, GuiDirtyCategory.SELECTOR, GuiDirtyCategory.COMPUTED_STYLE);
  for (GuiComponent<?> child : sourceChildView()) {
   child.invalidateModernStyleSubtree(reason);
  }
 }

 void invalidateChildOrder() {
  // Only a flag; ensureChildOrder rebuilds the render order on the next compositorChildren call.
  childOrderDirty = true;
 }

 float visualTranslateX() {
  // Painted minus layout position: a painted x of 30 over a layout x of 20 gives 10.
  return borderBounds.x - layoutBorderBounds.x;
 }

 float visualTranslateY() {
  return borderBounds.y - layoutBorderBounds.y;
 }

 /**
  * In absolute, stack and column modes the width is the parent content width minus the animated x
  * and horizontal margins, floored at zero. In row mode it runs from origin plus x to the parent's
  * right edge, minus margins and the room the following siblings need. A right edge of 300, origin
  * 100, x 0, margins 10 and a trailing 80 give 110.
  */
 @Override
 float autoWidth(GuiRenderContext context, GuiBox parentContentBox, GuiInsets margin,
           float originX, float originY, ContainerLayout layoutMode) {
  return switch (layoutMode) {
   case ABSOLUTE, STACK, FLOW_COLUMN ->
    Math.max(0f, parentContentBox.width - animatedProperties.x - margin.horizontal());
   case FLOW_ROW -> Math.max(0f, parentContentBox.right()
    - (originX + animatedProperties.x) - margin.horizontal()
    - trailingFlowRowWidth(context));
  };
 }

 /**
  * Mirrors autoWidth on the vertical axis, with column flow reserving space for the following
  * siblings.
  */
 @Override
 float autoHeight(GuiRenderContext context, GuiBox parentContentBox, GuiInsets margin,
           float originX, float originY, ContainerLayout layoutMode) {
  return switch (layoutMode) {
   case ABSOLUTE, STACK, FLOW_ROW ->
    Math.max(0f, parentContentBox.height - animatedProperties.y - margin.vertical());
   case FLOW_COLUMN -> Math.max(0f, parentContentBox.bottom()
    - (originY + animatedProperties.y) - margin.vertical()
    - trailingFlowColumnHeight(context));
  };
 }

 /**
  * Only siblings after this component count, and hidden ones are skipped. Each adds one gap plus
  * its animated x and outer width, so two trailing widths of 40 and 30 with gap 5 reserve 80. If
  * this component is not in the parent's list, nothing is reserved.
  */
 float trailingFlowRowWidth(GuiRenderContext context) {
  if (parent == null) {
   return 0f;
  }
  boolean foundSelf = false;
  float reserved = 0f;
  for (GuiComponent<?> sibling : parent.children) {
   if (!foundSelf) {
    if (sibling == this) {
     foundSelf = true;
    }
    continue;
   }
   if (!sibling.visible) {
    continue;
   }
   reserved += parent.childGap();
   reserved += sibling.animatedProperties.x + measuredOuterWidth(context, sibling);
  }
  return Math.max(0f, reserved);
 }

 /**
  * Vertical counterpart of trailingFlowRowWidth, summing gaps, animated y and outer heights.
  */
 float trailingFlowColumnHeight(GuiRenderContext context) {
  if (parent == null) {
   return 0f;
  }
  boolean foundSelf = false;
  float reserved = 0f;
  for (GuiComponent<?> sibling : parent.children) {
   if (!foundSelf) {
    if (sibling == this) {
     foundSelf = true;
    }
    continue;
   }
   if (!sibling.visible) {
    continue;
   }
   reserved += parent.childGap();
   reserved += sibling.animatedProperties.y + measuredOuterHeight(context, sibling);
  }
  return Math.max(0f, reserved);
 }

 static float measuredOuterWidth(GuiRenderContext context, GuiComponent<?> child) {
  // A positive current width, or any width in FIXED mode even zero, is used as is; otherwise the
  // preferred width is measured. Margins are added after, so width 50 with margins 4 and 6 gives
  // 60.
  float width = child.width() > 0f || child.layout.widthMode == GuiSizeMode.FIXED
   ? child.width()
   : child.preferredWidth(context);
  return width + child.layout.margin.left + child.layout.margin.right;
 }

 static float measuredOuterHeight(GuiRenderContext context, GuiComponent<?> child) {
  // Height counterpart of measuredOuterWidth, using the top and bottom margins.
  float height = child.height() > 0f || child.layout.heightMode == GuiSizeMode.FIXED
   ? child.height()
   : child.preferredHeight(context);
  return height + child.layout.margin.top + child.layout.margin.bottom;
 }

}
