/*
 * Keeps the CSS-style state of a GUI component: inline declarations, defaults built from its
 * layout and style fields, the computed style it receives, and dirty categories that are pushed up
 * to ancestors. Writes go through invalidateModernStyle, which stamps a global generation and
 * records dirty categories on this node and each ancestor until one already holds them. Later,
 * modernComputedStyle and applyModernLayout store the style and layout results, and the clear
 * methods rebuild the subtree dirty sets. Hit tests, pseudo-class matching and the compositor
 * queries then read those results, walking the parent chain to combine each ancestor's transform,
 * motion path and descendant transform.
 */
package com.lannonia.api.gui;

import com.lannonia.api.gui.effects.GuiClipPath;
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
import com.lannonia.api.gui.paint.GuiBorder;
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

import java.util.List;
import java.util.Objects;
import java.util.Set;

/**
 * Generic over the concrete component type, and relies on state fields declared in
 * GuiComponentState and its subclasses.
 */
abstract class GuiComponentModernState<T extends GuiComponent<T>> extends GuiComponentState<T> {
    // CSS-shaped style cache, dependency dirty flags, computed style, and pagination fragments.
    @Override
    protected final <V> void writeModernInline(GuiStyleProperty<V> property, V value) {
        // An unchanged literal returns early, so setting the same value twice raises no
        // invalidation and does not advance any generation.
        GuiStyleValue<V> previous = modernInlineStyle.declaration(property);
        if (previous instanceof GuiStyleValue.Literal<?> literal
                && Objects.equals(literal.value(), value)) {
            return;
        }
        modernInlineStyle.set(property, value);
        invalidateModernStyle(
                "inline declaration changed: " + property.name(),
                styleInvalidation(property));
    }

    @SuppressWarnings("unchecked")
    <V> void copyModernInlineDeclaration(GuiStyleProperty<?> property, GuiStyleValue<?> value) {
        GuiStyleProperty<V> typedProperty = (GuiStyleProperty<V>) property;
        GuiStyleValue<V> typedValue = (GuiStyleValue<V>) value;
        modernInlineStyle.set(typedProperty, typedValue);
        invalidateModernStyle(
                "inline declaration changed: " + typedProperty.name(),
                styleInvalidation(typedProperty));
    }

    /**
     * Always includes COMPUTED_STYLE and adds the property's own categories. The EnumSet drops
     * duplicates, so a property that lists {COMPUTED_STYLE, LAYOUT} yields just those two, in enum
     * order.
     */
    private static GuiDirtyCategory[] styleInvalidation(GuiStyleProperty<?> property) {
        java.util.EnumSet<GuiDirtyCategory> categories = java.util.EnumSet.of(
                GuiDirtyCategory.COMPUTED_STYLE);
        categories.addAll(property.invalidation());
        return categories.toArray(GuiDirtyCategory[]::new);
    }

    final GuiStyleDeclarations modernInlineDeclarations() {
        // Builds a new declarations object on each call; nothing here caches it.
        return modernInlineStyle.build();
    }

    final GuiStyleDeclarations modernComponentDefaults() {
        // The cache is valid only while the generation it was built at still matches
        // modernDefaultsGeneration, so bumping that counter forces a rebuild on the next call.
        if (cachedModernDefaults != null
                && cachedModernDefaultsGeneration == modernDefaultsGeneration) {
            return cachedModernDefaults;
        }
        // FIXED clamps negative sizes, so a width of -5 becomes pixels(0). PREFERRED maps to
        // max-content.
        GuiLength defaultWidth = switch (layout.widthMode) {
            case FIXED -> GuiLength.pixels(Math.max(0f, layout.width));
            case AUTO -> GuiLength.auto();
            case PREFERRED -> GuiLength.maxContent();
        };
        GuiLength defaultHeight = switch (layout.heightMode) {
            case FIXED -> GuiLength.pixels(Math.max(0f, layout.height));
            case AUTO -> GuiLength.auto();
            // Text components get auto height under PREFERRED, not max-content, unlike the width
            // branch.
            case PREFERRED -> this instanceof TextComponent ? GuiLength.auto() : GuiLength.maxContent();
        };
        // Raw WIDTH and HEIGHT, paddings, border width and corner radius are clamped at zero.
        // Opacity is clamped to [0,1], and text scale and line height to at least 0.1. Margins,
        // position and translate pass through unclamped.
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
                .set(GuiStyleProperties.OPACITY, Math.max(0f, Math.min(1f, style.opacity)))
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
        defaults.set(GuiStyleProperties.TRANSFORM, style.transform)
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
        // The gap comes from resolveBaseProperties, not from a field, and is clamped at zero like
        // the other sizes.
        GuiPropertyValues baseValues = new GuiPropertyValues();
        resolveBaseProperties(baseValues);
        defaults.set(GuiStyleProperties.GAP, Math.max(0f, baseValues.gap));
        // Subclasses add or override defaults after the base set, so their values win for any
        // property they set again.
        defineModernDefaults(defaults);
        cachedModernDefaults = defaults.build();
        cachedModernDefaultsGeneration = modernDefaultsGeneration;
        return cachedModernDefaults;
    }

    final void modernComputedStyle(GuiComputedStyle computedStyle,
                                   Set<GuiDirtyCategory> changedCategories) {
        // Both the base and the current computed style start as the same object. Null is rejected
        // before either field changes.
        modernBaseComputedStyle = Objects.requireNonNull(computedStyle, "computedStyle");
        modernComputedStyle = computedStyle;
        int nextStackingIndex = computedStyle.get(GuiStyleProperties.STACKING_INDEX);
        // The parent's child order depends on stacking indexes, so it is marked for re-sorting
        // only when the index actually changes.
        if (modernStackingIndex != nextStackingIndex) {
            modernStackingIndex = nextStackingIndex;
            if (parent != null) {
                parent.invalidateChildOrder();
            }
        }
        // The dirty set is replaced, not merged: a null changedCategories leaves this node with no
        // own dirty flags.
        modernDirty.clear();
        if (changedCategories != null) {
            modernDirty.addAll(changedCategories);
            if (!changedCategories.isEmpty()) {
                // Any real change drops preparedInvalidationGeneration to Long.MIN_VALUE, at or
                // below every other long value.
                preparedInvalidationGeneration = Long.MIN_VALUE;
            }
            if (changedCategories.contains(GuiDirtyCategory.INTRINSIC_SIZE)
                    || changedCategories.contains(GuiDirtyCategory.LAYOUT)) {
                // Only intrinsic-size or layout changes advance the layout style generation. A
                // paint-only change leaves it as it is.
                modernLayoutStyleGeneration++;
            }
        }
    }

    final void pseudoElementStyle(
            GuiPseudoElement pseudoElement,
            GuiComputedStyle computedStyle
    ) {
        // Both arguments are null-checked before the map changes, so a failed call leaves the
        // stored styles untouched.
        pseudoElementStyles.put(
                Objects.requireNonNull(pseudoElement, "pseudoElement"),
                Objects.requireNonNull(computedStyle, "computedStyle"));
    }

    final void clearPseudoElementStyle(GuiPseudoElement pseudoElement) {
        // The generated box stays in children; it is only marked inactive, so a later
        // ensurePseudoElementBox can reuse it.
        pseudoElementStyles.remove(pseudoElement);
        GuiPseudoElementComponent box = pseudoElementBoxes.get(pseudoElement);
        if (box != null) {
            box.generatedActive(false);
        }
    }

    final Set<GuiPseudoElement> activePseudoElements() {
        // Returns an immutable snapshot, so later style changes do not show through it.
        return Set.copyOf(pseudoElementStyles.keySet());
    }

    /**
     * Creates or reactivates the retained child box for a tree-abiding pseudo-element. Each
     * pseudo-element gets at most one box, kept in pseudoElementBoxes.
     */
    final GuiPseudoElementComponent ensurePseudoElementBox(GuiPseudoElement pseudoElement) {
        Objects.requireNonNull(pseudoElement, "pseudoElement");
        if (!pseudoElement.treeAbiding()) {
            throw new IllegalArgumentException(
                    "Pseudo-element does not create a retained box: " + pseudoElement);
        }
        GuiPseudoElementComponent existing = pseudoElementBoxes.get(pseudoElement);
        if (existing != null) {
            existing.generatedActive(true);
            return existing;
        }
        GuiPseudoElementComponent created =
                new GuiPseudoElementComponent(component(), pseudoElement);
        created.parent = component();
        // MARKER goes first, BEFORE goes just after the marker if one exists, and AFTER goes last.
        // For example, with children [marker, a, b], BEFORE is inserted at index 1; with no marker
        // box it goes to index 0.
        int index = switch (pseudoElement.kind()) {
            case MARKER -> 0;
            case BEFORE -> {
                int markerIndex = indexOfPseudo(GuiPseudoElement.MARKER);
                yield markerIndex < 0 ? 0 : markerIndex + 1;
            }
            case AFTER -> children.size();
            default -> throw new IllegalArgumentException(
                    "Unsupported generated pseudo-element: " + pseudoElement);
        };
        // Inserting shifts the indexes of later children, so child order is invalidated right
        // after.
        children.add(index, created);
        pseudoElementBoxes.put(pseudoElement, created);
        invalidateChildOrder();
        return created;
    }

    final void clearModernDirty() {
        modernDirty.clear();
        // Rebuilds this node's subtree set from its children's current sets, then walks up so each
        // ancestor drops flags that no longer exist below it.
        rebuildModernSubtreeDirty();
    }

    final boolean requiresModernLayoutTree() {
        // True when this node or any descendant, as recorded in the subtree set, still needs
        // intrinsic sizing or layout.
        return modernSubtreeDirty.contains(GuiDirtyCategory.INTRINSIC_SIZE)
                || modernSubtreeDirty.contains(GuiDirtyCategory.LAYOUT);
    }

    final void clearModernLayoutDirtyTree() {
        // Descendant flags are cleared first, then this subtree and every ancestor rebuild their
        // subtree sets.
        clearModernLayoutDirtyDescendants();
        // rebuildModernSubtreeDirty does not recurse into children, so the post-order rebuild must
        // run first to refresh every descendant's set before the ancestors are recomputed.
        rebuildModernDirtyTree();
        rebuildModernSubtreeDirty();
    }

    /**
     * Strips only the intrinsic-size and layout flags, and the layout animation sample mark, from
     * the whole subtree. Style and paint flags stay, and subtree sets are left stale until a
     * rebuild.
     */
    void clearModernLayoutDirtyDescendants() {
        layoutAnimationSampled = false;
        modernDirty.remove(GuiDirtyCategory.INTRINSIC_SIZE);
        modernDirty.remove(GuiDirtyCategory.LAYOUT);
        for (GuiComponent<?> child : children) {
            child.clearModernLayoutDirtyDescendants();
        }
    }

    final void rebuildModernDirtyTree() {
        // Children are rebuilt before the parent reads their sets, so each node sees fresh data
        // from below.
        for (GuiComponent<?> child : children) {
            child.rebuildModernDirtyTree();
        }
        modernSubtreeDirty.clear();
        modernSubtreeDirty.addAll(modernDirty);
        for (GuiComponent<?> child : children) {
            modernSubtreeDirty.addAll(child.modernSubtreeDirty);
        }
    }

    /**
     * Resets all style-derived state to its pre-style values: visible, retained display, stacking
     * index from layout.zIndex, no fragments and zero intrinsic size. The reset then recurses over
     * source children.
     */
    final void clearModernStyleTree() {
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
        // Generated boxes are deactivated, not removed, which matches clearPseudoElementStyle.
        for (GuiPseudoElementComponent box : pseudoElementBoxes.values()) {
            box.generatedActive(false);
        }
        for (GuiComponent<?> child : sourceChildView()) {
            child.clearModernStyleTree();
        }
    }

    final boolean styleVisible() {
        // Visible only when the component flag, the computed visibility, the layout display and
        // the pagination fragment flag all allow it. Any single one can hide the component.
        return visible
                && modernVisibility == GuiVisibility.VISIBLE
                && modernLayoutDisplay != GuiDisplay.NONE
                && modernFragmentVisible;
    }

    final void publishFragmentTree(GuiFragmentTree tree) {
        modernFragmentTree = Objects.requireNonNull(tree, "tree");
    }

    final void clearFragmentTree() {
        // Resets every child in childView as well, so stale fragment trees and hidden fragment
        // flags cannot survive below.
        modernFragmentTree = GuiFragmentTree.EMPTY;
        modernFragmentVisible = true;
        for (GuiComponent<?> child : childView()) {
            child.clearFragmentTree();
        }
    }

    final void fragmentVisible(boolean visible) {
        modernFragmentVisible = visible;
    }

    protected final void invalidateModernLayout(String reason) {
        // Layout changes also mark PAINT, since moved boxes must be repainted. Neither category
        // triggers the style-generation publish in invalidateModernStyle.
        invalidateModernStyle(Objects.requireNonNull(reason, "reason"),
                GuiDirtyCategory.LAYOUT,
                GuiDirtyCategory.PAINT);
    }

    /**
     * Stores a layout result for this component. NONE records no geometry, CONTENTS stores boxes
     * with no fragment, and other displays build one fragment from the border box.
     */
    final void applyModernLayout(
            GuiBox border,
            GuiIntrinsicSize intrinsic,
            GuiDisplay display,
            float baseline,
            int lineIndex,
            int rowIndex,
            int columnIndex
    ) {
        modernLayoutDisplay = Objects.requireNonNull(display, "display");
        modernIntrinsicSize = Objects.requireNonNull(intrinsic, "intrinsic");
        // For NONE the previous boxes are left in place, but the fragment list is emptied, so
        // modern hit tests miss it.
        if (display == GuiDisplay.NONE) {
            modernLayoutFragments = List.of();
            return;
        }
        if (display == GuiDisplay.CONTENTS) {
            // A CONTENTS box gets no border or padding inset: the content box equals the border
            // box, shifted by the visual translate. Because no fragment is produced, modern hit
            // tests never match it.
            applyResolvedBoxes(border);
            layoutContentBounds.set(border.x, border.y, border.width, border.height);
            float translateX = visualTranslateX();
            float translateY = visualTranslateY();
            contentBounds.set(
                    border.x + translateX,
                    border.y + translateY,
                    border.width,
                    border.height);
            modernLayoutFragments = List.of();
            return;
        }
        // applyResolvedBoxes sets borderBounds and layoutBorderBounds, which the translate helpers
        // below read.
        applyResolvedBoxes(border);
        float borderInset = Math.max(0f, animatedProperties.borderWidth);
        GuiInsets padding = animatedInsets(false);
        // Example: border box (10,20) 100x50, border 2, padding left 4, right 6, top 3, bottom 5
        // gives content (16,25) 86x38. A too-small box clamps the size at zero.
        layoutContentBounds.set(
                border.x + borderInset + padding.left,
                border.y + borderInset + padding.top,
                Math.max(0f, border.width - borderInset * 2f - padding.horizontal()),
                Math.max(0f, border.height - borderInset * 2f - padding.vertical()));
        float translateX = visualTranslateX();
        float translateY = visualTranslateY();
        contentBounds.set(
                layoutContentBounds.x + translateX,
                layoutContentBounds.y + translateY,
                layoutContentBounds.width,
                layoutContentBounds.height);
        // Fragment rectangles are copied into new GuiRect values, so later changes to the mutable
        // bounds do not move the published fragment.
        modernLayoutFragments = List.of(new GuiLayoutFragment(
                component(),
                new GuiRect(
                        borderBounds.x,
                        borderBounds.y,
                        borderBounds.width,
                        borderBounds.height),
                new GuiRect(
                        contentBounds.x,
                        contentBounds.y,
                        contentBounds.width,
                        contentBounds.height),
                baseline + visualTranslateY(),
                lineIndex,
                rowIndex,
                columnIndex));
    }

    final void clearModernLayout(
            GuiDisplay display,
            GuiIntrinsicSize intrinsic
    ) {
        // Unlike applyModernLayout with NONE, this also zeroes every layout and painted box.
        modernLayoutDisplay = Objects.requireNonNull(display, "display");
        modernIntrinsicSize = Objects.requireNonNull(intrinsic, "intrinsic");
        modernLayoutFragments = List.of();
        layoutBorderBounds.set(0f, 0f, 0f, 0f);
        layoutContentBounds.set(0f, 0f, 0f, 0f);
        layoutOuterBounds.set(0f, 0f, 0f, 0f);
        borderBounds.set(0f, 0f, 0f, 0f);
        contentBounds.set(0f, 0f, 0f, 0f);
        outerBounds.set(0f, 0f, 0f, 0f);
    }

    final boolean containsBorderPoint(float x, float y) {
        // Before any computed style arrives, the plain border box is used. After that, only
        // fragment border boxes count, so a component with no fragments cannot be hit.
        if (modernComputedStyle == null) {
            return borderBounds.contains(x, y);
        }
        for (GuiLayoutFragment fragment : modernLayoutFragments) {
            if (fragment.borderBox().contains(x, y)) {
                return true;
            }
        }
        return false;
    }

    final boolean containsContentPoint(float x, float y) {
        // Same rule as containsBorderPoint, using the content boxes.
        if (modernComputedStyle == null) {
            return contentBounds.contains(x, y);
        }
        for (GuiLayoutFragment fragment : modernLayoutFragments) {
            if (fragment.contentBox().contains(x, y)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Maps a point from global space into this component's local space by undoing the transforms
     * from the root down. Each level undoes motion, then transform, then (for ancestors only) the
     * descendant transform, which reverses the forward order used in compositorVisualBounds.
     */
    final GuiTransform.Point mapGlobalInputPoint(float x, float y) {
        java.util.ArrayList<GuiComponent<?>> ancestry = new java.util.ArrayList<>();
        // The list is built leaf-first, so the loop below walks it backwards to start at the root.
        for (GuiComponent<?> cursor = component(); cursor != null; cursor = cursor.parent) {
            ancestry.add(cursor);
        }
        GuiTransform.Point point = new GuiTransform.Point(x, y);
        for (int index = ancestry.size() - 1; index >= 0; index--) {
            GuiComponent<?> component = ancestry.get(index);
            GuiStyle resolved = component.resolvedStyle;
            java.util.Optional<GuiTransform.Affine> motion = resolved.motionPath
                    .resolveAffine(component.transformReferenceRect());
            if (motion.isPresent()) {
                point = motion.orElseThrow().inverse(point.x(), point.y());
            }
            java.util.Optional<GuiTransform.Projective> transform = resolved.transform
                    .resolveProjective(component.transformReferenceRect(), resolved.transformOrigin);
            if (transform.isPresent()) {
                point = transform.orElseThrow().inverse(point.x(), point.y());
            }
            // This component's own descendant transform applies only to its children, so it is
            // skipped for the component itself.
            if (component != this) {
                java.util.Optional<GuiTransform.Projective> descendantTransform =
                        component.compositorDescendantTransform();
                if (descendantTransform.isPresent()) {
                    point = descendantTransform.orElseThrow().inverse(point.x(), point.y());
                }
            }
        }
        return point;
    }

    final GuiStyle compositorStyle() {
        return resolvedStyle;
    }

    final void setTransitionPaintState(
            float opacity,
            GuiTransform.Affine transform
    ) {
        // The transform is stored even when opacity needs no change. Near-full opacity (at least
        // 0.9999) drops the style copy, so painting falls back to resolvedStyle.
        float clampedOpacity = GuiAnimationMath.clamp01(opacity);
        transitionPaintTransform = transform;
        if (clampedOpacity >= 0.9999f) {
            transitionResolvedStyle = null;
            return;
        }
        // The copy multiplies the resolved opacity, so 0.8 with a factor of 0.5 stores 0.4.
        transitionResolvedStyle = resolvedStyle.copy();
        transitionResolvedStyle.opacity *= clampedOpacity;
    }

    final void clearTransitionPaintState() {
        transitionResolvedStyle = null;
        transitionPaintTransform = null;
    }

    final float transitionPaintOpacity() {
        // Recovers the transition factor by division: 0.4 / 0.8 gives 0.5. It returns 1 when no
        // transition style is set, or when the resolved opacity is at most 0.00001, which avoids
        // dividing by zero.
        return transitionResolvedStyle == null || resolvedStyle.opacity <= 0.00001f
                ? 1.0f
                : transitionResolvedStyle.opacity / resolvedStyle.opacity;
    }

    final java.util.Optional<GuiTransform.Affine> transitionPaintTransform() {
        return java.util.Optional.ofNullable(transitionPaintTransform);
    }

    final GuiRect compositorBounds() {
        return new GuiRect(
                borderBounds.x,
                borderBounds.y,
                borderBounds.width,
                borderBounds.height);
    }

    final GuiRect compositorClipReferenceBounds(GuiClipPath.ReferenceBox referenceBox) {
        return clipReferenceRect(referenceBox);
    }

    final java.util.Optional<GuiTransform.Projective> compositorVisualTransform() {
        // Combines the forward visual transform of this component and every ancestor into one
        // matrix. It returns empty if any needed transform, motion path or descendant transform
        // cannot be resolved.
        GuiTransform.Projective combined = new GuiTransform.Projective(
                1f, 0f, 0f, 0f, 1f, 0f, 0f, 0f, 1f);
        for (GuiComponent<?> component = component(); component != null; component = component.parent) {
            GuiStyle resolved = component.resolvedStyle;
            GuiTransform.Projective local = new GuiTransform.Projective(
                    1f, 0f, 0f, 0f, 1f, 0f, 0f, 0f, 1f);
            if (!resolved.transform.isNone()) {
                java.util.Optional<GuiTransform.Projective> transform = resolved.transform
                        .resolveProjective(
                                component.transformReferenceRect(),
                                resolved.transformOrigin);
                if (transform.isEmpty()) {
                    return java.util.Optional.empty();
                }
                local = transform.orElseThrow();
            }
            if (!resolved.motionPath.isNone()) {
                java.util.Optional<GuiTransform.Affine> motion = resolved.motionPath
                        .resolveAffine(component.transformReferenceRect());
                if (motion.isEmpty()) {
                    return java.util.Optional.empty();
                }
                GuiTransform.Affine affine = motion.orElseThrow();
                // The affine (a,b,c,d,tx,ty) is laid out row-major as [a c tx; b d ty; 0 0 1], so
                // the motion path applies after the element's own transform.
                GuiTransform.Projective motionProjective = new GuiTransform.Projective(
                        affine.a(),
                        affine.c(),
                        affine.tx(),
                        affine.b(),
                        affine.d(),
                        affine.ty(),
                        0f,
                        0f,
                        1f);
                local = motionProjective.multiply(local);
            }
            if (component != this) {
                java.util.Optional<GuiTransform.Projective> descendantTransform =
                        component.compositorDescendantTransform();
                if (descendantTransform.isEmpty()) {
                    return java.util.Optional.empty();
                }
                // Multiplying on the right makes an ancestor's descendant transform act on the
                // point first, before that ancestor's own transform.
                local = local.multiply(descendantTransform.orElseThrow());
            }
            // Left-multiplying puts each outer ancestor after everything inside it, matching the
            // per-point walk in compositorVisualBounds.
            combined = local.multiply(combined);
        }
        return java.util.Optional.of(combined);
    }

    /**
     * Transforms the four border-box corners through every level up to the root and returns their
     * axis-aligned bounding box. Whenever a level cannot be mapped, it returns the untransformed
     * border box instead.
     */
    final GuiRect compositorVisualBounds() {
        GuiRect source = compositorBounds();
        // An empty or zero-size box is returned as-is, since its corners give no useful extent.
        if (source.width() <= 0f || source.height() <= 0f) {
            return source;
        }
        java.util.ArrayList<GuiComponent<?>> ancestry = new java.util.ArrayList<>();
        for (GuiComponent<?> cursor = component(); cursor != null; cursor = cursor.parent) {
            ancestry.add(cursor);
        }
        float[] xs = {
                source.x(), source.right(), source.right(), source.x()
        };
        float[] ys = {
                source.y(), source.y(), source.bottom(), source.bottom()
        };
        float minX = Float.POSITIVE_INFINITY;
        float minY = Float.POSITIVE_INFINITY;
        float maxX = Float.NEGATIVE_INFINITY;
        float maxY = Float.NEGATIVE_INFINITY;
        try {
            for (int corner = 0; corner < 4; corner++) {
                GuiTransform.Point point = new GuiTransform.Point(xs[corner], ys[corner]);
                // The ancestry runs leaf-first here, so each corner is pushed outward through the
                // descendant transform, then the transform, then the motion path at each level.
                for (GuiComponent<?> component : ancestry) {
                    GuiStyle resolved = component.resolvedStyle;
                    if (component != this) {
                        java.util.Optional<GuiTransform.Projective> descendantTransform =
                                component.compositorDescendantTransform();
                        if (descendantTransform.isEmpty()) {
                            return source;
                        }
                        point = descendantTransform.orElseThrow()
                                .transform(point.x(), point.y());
                    }
                    java.util.Optional<GuiTransform.Projective> transform = resolved.transform
                            .resolveProjective(
                                    component.transformReferenceRect(),
                                    resolved.transformOrigin);
                    if (transform.isPresent()) {
                        point = transform.orElseThrow().transform(point.x(), point.y());
                    }
                    java.util.Optional<GuiTransform.Affine> motion = resolved.motionPath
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
        } catch (IllegalStateException ignored) {
            return source;
        }
        // Non-finite corners, for example a projective mapping that sends a point to infinity,
        // also fall back to the plain bounds.
        if (!Float.isFinite(minX) || !Float.isFinite(minY)
                || !Float.isFinite(maxX) || !Float.isFinite(maxY)) {
            return source;
        }
        // Example: corners rotated to x in [-5,45] and y in [0,50] give (-5,0) 50x50.
        return new GuiRect(minX, minY, Math.max(0f, maxX - minX),
                Math.max(0f, maxY - minY));
    }

    /**
     * Identity by default. Subclasses that transform their children override this, and returning
     * empty makes the compositor queries give up on the combined transform.
     */
    java.util.Optional<GuiTransform.Projective> compositorDescendantTransform() {
        return java.util.Optional.of(new GuiTransform.Projective(
                1f, 0f, 0f, 0f, 1f, 0f, 0f, 0f, 1f));
    }

    final java.util.List<GuiComponent<?>> compositorChildren() {
        // Keeps child order and drops children whose style makes them invisible. The result is an
        // immutable copy.
        java.util.ArrayList<GuiComponent<?>> visibleChildren =
                new java.util.ArrayList<>(children.size());
        for (GuiComponent<?> child : children) {
            if (child.styleVisible()) {
                visibleChildren.add(child);
            }
        }
        return java.util.List.copyOf(visibleChildren);
    }

    final String compositorName() {
        // A null or blank id falls back to the class's simple name.
        return id == null || id.isBlank() ? getClass().getSimpleName() : id;
    }

    final boolean compositorEstablishesStackingContext() {
        // The root always starts a stacking context. Any other component does so on a non-zero
        // effective z-index, opacity below 0.9999, isolation, any transform or motion path, a
        // clip, masks, filters, backdrop filters or 3D preserve.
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

    boolean effectAllowsInput(float x, float y) {
        // Without a clip path every point passes. Otherwise the point is tested against the clip
        // shape, resolved in its own reference box.
        if (resolvedStyle.clipPath == null) {
            return true;
        }
        GuiRect reference = clipReferenceRect(resolvedStyle.clipPath.referenceBox());
        return resolvedStyle.clipPath.contains(reference, x, y);
    }

    GuiBox transformReferenceBox() {
        // CONTENT_BOX uses the painted content box; every other value uses the border box.
        return resolvedStyle.transformBox == GuiTransformBox.CONTENT_BOX
                ? contentBounds
                : borderBounds;
    }

    GuiRect transformReferenceRect() {
        GuiBox box = transformReferenceBox();
        return new GuiRect(box.x, box.y, box.width, box.height);
    }

    GuiRect clipReferenceRect(GuiClipPath.ReferenceBox referenceBox) {
        GuiBox box = switch (referenceBox) {
            case CONTENT_BOX -> contentBounds;
            case BORDER_BOX -> borderBounds;
            // The padding box is the border box inset by each side's border width.
            case PADDING_BOX -> GuiRenderPaintContext.backgroundBox(borderBounds, contentBounds,
                    resolvedStyle.border == null
                            ? GuiBorder.solid(resolvedStyle.borderWidth, resolvedStyle.borderColor,
                                    resolvedStyle.cornerRadius)
                            : resolvedStyle.border.resolve(false),
                    GuiBackgroundBox.PADDING_BOX);
        };
        return new GuiRect(box.x, box.y, box.width, box.height);
    }

    /**
     * Evaluates built-in pseudo-classes against interaction flags, control type and tree position.
     * Every enum case is listed, so the switch has no default.
     */
    boolean matchesBuiltInStyleState(GuiPseudoClass pseudoClass) {
        return switch (pseudoClass) {
            case HOVER -> interaction.hovered;
            case ACTIVE -> interaction.pressed;
            case FOCUS -> interaction.focused;
            case FOCUS_VISIBLE -> interaction.focused && interaction.focusVisible;
            // Recurses through all source descendants, so one focused grandchild is enough to
            // match.
            case FOCUS_WITHIN -> interaction.focused || hasFocusedSourceDescendant();
            case ENABLED -> enabled;
            case DISABLED -> !enabled;
            case READ_WRITE -> isEditableControl() && !readOnly;
            case READ_ONLY -> isEditableControl() && readOnly;
            case PLACEHOLDER_SHOWN -> hasEmptyEditableValue();
            // Only toggle switches can be checked or unchecked. Any other component matches
            // neither.
            case CHECKED -> this instanceof ToggleSwitchComponent toggle && toggle.value();
            case UNCHECKED -> this instanceof ToggleSwitchComponent toggle && !toggle.value();
            case INDETERMINATE -> indeterminate;
            case REQUIRED -> isFormControl() && required;
            case OPTIONAL -> isFormControl() && !required;
            case VALID -> isFormControl() && validity == GuiValidity.VALID;
            case INVALID -> isFormControl() && validity == GuiValidity.INVALID;
            // The user-valid states also require that the user has interacted, so a fresh invalid
            // field does not match USER_INVALID.
            case USER_VALID -> isFormControl()
                    && interaction.userInteracted
                    && validity == GuiValidity.VALID;
            case USER_INVALID -> isFormControl()
                    && interaction.userInteracted
                    && validity == GuiValidity.INVALID;
            case IN_RANGE -> rangeState == GuiRangeState.IN_RANGE;
            case OUT_OF_RANGE -> rangeState == GuiRangeState.OUT_OF_RANGE;
            case OPEN -> styleOpen();
            case MODAL -> this instanceof DialogModalComponent dialog && dialog.modal();
            case ROOT -> parent == null;
            case EMPTY -> children().isEmpty();
            // A root reports index -1, so it never matches FIRST_CHILD. LAST_CHILD likewise fails
            // for a root, because its sibling list is empty.
            case FIRST_CHILD -> sourceSiblingIndex() == 0;
            case LAST_CHILD -> {
                java.util.List<GuiComponent<?>> siblings = parent == null
                        ? java.util.List.of()
                        : parent.children();
                yield !siblings.isEmpty() && siblings.getLast() == this;
            }
            case ONLY_CHILD -> parent != null && parent.children().size() == 1;
            case FIRST_OF_TYPE -> typeSiblingIndex() == 0;
            case LAST_OF_TYPE -> {
                java.util.List<GuiComponent<?>> sameType = sameTypeSiblings();
                yield !sameType.isEmpty() && sameType.getLast() == this;
            }
            // sameTypeSiblings includes this component, so exactly one entry means no other
            // sibling has the same class.
            case ONLY_OF_TYPE -> parent != null && sameTypeSiblings().size() == 1;
        };
    }

    /**
     * Subclasses that have an open state override this; the base never matches OPEN.
     */
    protected boolean styleOpen() {
        return false;
    }

    boolean isEditableControl() {
        return this instanceof TextInputComponent
                || this instanceof MultilineTextInputComponent;
    }

    boolean isFormControl() {
        // A component with any range state other than NONE counts as a form control, even if it is
        // not an editable control or a toggle.
        return isEditableControl()
                || this instanceof ToggleSwitchComponent
                || rangeState != GuiRangeState.NONE;
    }

    boolean hasFocusedSourceDescendant() {
        for (GuiComponent<?> child : sourceChildView()) {
            if (child.interaction.focused || child.hasFocusedSourceDescendant()) {
                return true;
            }
        }
        return false;
    }

    boolean hasEmptyEditableValue() {
        // Only the two text input types can show a placeholder; everything else reports false.
        if (this instanceof TextInputComponent input) {
            return input.value().isEmpty();
        }
        if (this instanceof MultilineTextInputComponent multilineInput) {
            return multilineInput.value().isEmpty();
        }
        return false;
    }

    int sourceSiblingIndex() {
        // Uses identity lookup in the parent's children list, and returns -1 for a root.
        return parent == null ? -1 : parent.children().indexOf(this);
    }

    int typeSiblingIndex() {
        return sameTypeSiblings().indexOf(this);
    }

    java.util.List<GuiComponent<?>> sameTypeSiblings() {
        if (parent == null) {
            return List.of();
        }
        // Matching is on the exact runtime class, so a subclass instance is not of the same type
        // as its superclass siblings.
        return parent.children().stream()
                .filter(child -> child.getClass() == getClass())
                .toList();
    }

    int indexOfPseudo(GuiPseudoElement pseudoElement) {
        GuiPseudoElementComponent box = pseudoElementBoxes.get(pseudoElement);
        // Returns -1 when no box has been created for that pseudo-element.
        return box == null ? -1 : children.indexOf(box);
    }

    @Override
    void invalidateModernStyle(String reason, GuiDirtyCategory... categories) {
        // Each call takes a fresh, strictly increasing global generation, so ancestors can tell
        // newer invalidations from ones they already saw.
        long generation = NEXT_MODERN_INVALIDATION_GENERATION.incrementAndGet();
        publishModernInvalidation(generation);
        lastModernInvalidationReason = reason;
        // A call with no categories is treated as a computed-style change, and it always advances
        // the style generation.
        if (categories == null || categories.length == 0) {
            modernDirty.add(GuiDirtyCategory.COMPUTED_STYLE);
            publishModernDirty(java.util.EnumSet.of(GuiDirtyCategory.COMPUTED_STYLE));
            publishModernStyleInvalidation(generation);
            return;
        }
        java.util.EnumSet<GuiDirtyCategory> changed = java.util.EnumSet.noneOf(GuiDirtyCategory.class);
        for (GuiDirtyCategory category : categories) {
            // Null entries are skipped. If every entry is null, the changed set is empty and
            // nothing is published upward.
            if (category != null) {
                modernDirty.add(category);
                changed.add(category);
            }
        }
        publishModernDirty(changed);
        // Only SELECTOR or COMPUTED_STYLE advance the style generation. A LAYOUT and PAINT call,
        // as from invalidateModernLayout, advances only the general generation.
        if (changed.contains(GuiDirtyCategory.SELECTOR)
                || changed.contains(GuiDirtyCategory.COMPUTED_STYLE)) {
            publishModernStyleInvalidation(generation);
        }
    }

    final long modernSubtreeInvalidationGeneration() {
        return modernInvalidationGeneration;
    }

    final long modernSubtreeStyleInvalidationGeneration() {
        return modernStyleInvalidationGeneration;
    }

    final long arrangementAnimationGeneration() {
        return arrangementAnimationGeneration;
    }

    final long modernLayoutStyleGeneration() {
        return modernLayoutStyleGeneration;
    }

    void publishModernInvalidation(long generation) {
        // Stops climbing at the first ancestor that already holds this generation or a newer one.
        // A higher generation there means a later call has already passed it upward.
        if (generation <= modernInvalidationGeneration) {
            return;
        }
        modernInvalidationGeneration = generation;
        if (parent != null) {
            parent.publishModernInvalidation(generation);
        }
    }

    void publishModernStyleInvalidation(long generation) {
        if (generation <= modernStyleInvalidationGeneration) {
            return;
        }
        modernStyleInvalidationGeneration = generation;
        if (parent != null) {
            parent.publishModernStyleInvalidation(generation);
        }
    }

    void publishModernDirty(Set<GuiDirtyCategory> categories) {
        // Stops at the first ancestor whose subtree set already holds every category, since
        // everything above it must already hold them too.
        if (categories.isEmpty() || modernSubtreeDirty.containsAll(categories)) {
            return;
        }
        modernSubtreeDirty.addAll(categories);
        if (parent != null) {
            parent.publishModernDirty(categories);
        }
    }

    /**
     * Rebuilds from the children's current sets without recursing into them. The children must
     * already be up to date, as rebuildModernDirtyTree ensures.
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
        for (GuiComponent<?> child : sourceChildView()) {
            child.invalidateModernStyleSubtree(reason);
        }
    }

    void invalidateModernStyleSubtree(String reason) {
        // Each node in the subtree raises its own SELECTOR and COMPUTED_STYLE flags. Its
        // generation publish climbs only until it reaches ancestors that already hold it.
        invalidateModernStyle(
                reason,
                GuiDirtyCategory.SELECTOR,
                GuiDirtyCategory.COMPUTED_STYLE);
        for (GuiComponent<?> child : sourceChildView()) {
            child.invalidateModernStyleSubtree(reason);
        }
    }

    void invalidateChildOrder() {
        // Only marks the order as stale; the re-sort happens wherever childOrderDirty is read.
        childOrderDirty = true;
    }

    float visualTranslateX() {
        // The gap between the painted border box and the layout border box. It is applied to
        // content bounds and baselines so they move with the painted box.
        return borderBounds.x - layoutBorderBounds.x;
    }

    float visualTranslateY() {
        return borderBounds.y - layoutBorderBounds.y;
    }

    /**
     * In FLOW_ROW, takes the width left to the parent's right edge after subtracting the space
     * later visible siblings need. Example: right 300, origin 20, offset 0, margins 10, trailing
     * 100 gives 170. The other modes use the parent content width minus offset and margins.
     * Results are clamped at zero.
     */
    @Override
    float autoWidth(
            GuiRenderContext context,
            GuiBox parentContentBox,
            GuiInsets margin,
            float originX,
            float originY,
            ContainerLayout layoutMode
    ) {
        return switch (layoutMode) {
            case FLOW_ROW -> Math.max(
                    0f,
                    parentContentBox.right()
                            - (originX + animatedProperties.x)
                            - margin.horizontal()
                            - trailingFlowRowWidth(context));
            case FLOW_COLUMN, ABSOLUTE, STACK -> Math.max(
                    0f,
                    parentContentBox.width - animatedProperties.x - margin.horizontal());
        };
    }

    @Override
    float autoHeight(
            GuiRenderContext context,
            GuiBox parentContentBox,
            GuiInsets margin,
            float originX,
            float originY,
            ContainerLayout layoutMode
    ) {
        // The mirror of autoWidth. FLOW_COLUMN reserves height for later siblings below this one,
        // and the other modes use the full parent content height.
        return switch (layoutMode) {
            case FLOW_ROW, ABSOLUTE, STACK -> Math.max(
                    0f,
                    parentContentBox.height - animatedProperties.y - margin.vertical());
            case FLOW_COLUMN -> Math.max(
                    0f,
                    parentContentBox.bottom()
                            - (originY + animatedProperties.y)
                            - margin.vertical()
                            - trailingFlowColumnHeight(context));
        };
    }

    /**
     * Sums, for each visible sibling after this one, the parent gap plus that sibling's x offset
     * and outer width. Example: trailing outer widths 40 and 60 with gap 8 give 8+40+8+60 = 116. A
     * root, or a last child, gets 0.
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
     * Same walk as trailingFlowRowWidth, using y offsets, outer heights and the parent gap.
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
        // Uses the current width when it is positive or the mode is FIXED (even if that width is
        // zero). Otherwise it falls back to the preferred width. Left and right margins are then
        // added.
        float width = child.width() > 0f || child.layout.widthMode == GuiSizeMode.FIXED
                ? child.width()
                : child.preferredWidth(context);
        return width + child.layout.margin.left + child.layout.margin.right;
    }

    static float measuredOuterHeight(GuiRenderContext context, GuiComponent<?> child) {
        // Same rule as measuredOuterWidth, using height, the height mode and the vertical margins.
        float height = child.height() > 0f || child.layout.heightMode == GuiSizeMode.FIXED
                ? child.height()
                : child.preferredHeight(context);
        return height + child.layout.margin.top + child.layout.margin.bottom;
    }
}
