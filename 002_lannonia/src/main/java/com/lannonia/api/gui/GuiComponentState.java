/*
 * Keeps the shared per-component state of the GUI tree and turns it into per-frame values for
 * painting and layout. Each frame, prepareFrame samples the two animation controllers and
 * refreshes the modern computed style. It then builds targetProperties in layers: legacy layout
 * and style, the subclass's base properties, the modern computed style, then the disabled,
 * hovered, focused and pressed overlays. The animated result lands in animatedProperties and
 * resolvedStyle. applyResolvedBoxes turns a border box into untranslated layout boxes and
 * translated visual boxes. Style presets write the legacy style, the modern inline style and
 * per-state overlays.
 */
package com.lannonia.api.gui;

import com.lannonia.api.RenderColor;
import com.lannonia.api.gui.effects.GuiTransform;
import com.lannonia.api.gui.layout.GuiDisplay;
import com.lannonia.api.gui.layout.GuiIntrinsicSize;
import com.lannonia.api.gui.layout.GuiLayoutFragment;
import com.lannonia.api.gui.pagination.GuiFragmentTree;
import com.lannonia.api.gui.style.GuiComputedStyle;
import com.lannonia.api.gui.style.GuiDirtyCategory;
import com.lannonia.api.gui.style.GuiPseudoElement;
import com.lannonia.api.gui.style.GuiStateProvider;
import com.lannonia.api.gui.style.GuiStyleAttribute;
import com.lannonia.api.gui.style.GuiStyleBuilder;
import com.lannonia.api.gui.style.GuiStyleDeclarations;
import com.lannonia.api.gui.style.GuiStyleProperties;
import com.lannonia.api.gui.style.GuiStyleProperty;
import com.lannonia.api.gui.style.GuiVisibility;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

/**
 * Base state for a component class; component() casts this to GuiComponent, so every concrete
 * subclass must also extend GuiComponent or that cast fails at runtime.
 */
abstract class GuiComponentState<T extends GuiComponent<T>> {
    /**
     * Shared zero-length array used as the initial render and input order, so nothing is allocated
     * for components that never get children.
     */
    static final GuiComponent<?>[] EMPTY_CHILDREN = new GuiComponent<?>[0];
    static final AtomicLong NEXT_MODERN_INVALIDATION_GENERATION = new AtomicLong();
    /**
     * Caches per class whether some class between it and GuiComponent (exclusive) declares
     * paint(GuiPaintContext); ClassValue computes this once per class and reuses it.
     */
    static final ClassValue<Boolean> CUSTOM_PAINT_OVERRIDES = new ClassValue<>() {
        @Override
        protected Boolean computeValue(Class<?> type) {
            // Walks up the superclass chain and stops before GuiComponent, so a paint method
            // declared on GuiComponent itself never counts as an override.
            for (Class<?> current = type; current != null && current != GuiComponent.class; current = current.getSuperclass()) {
                try {
                    // getDeclaredMethod sees only methods declared directly on this class,
                    // whatever their visibility, which is why every superclass has to be checked
                    // in turn.
                    current.getDeclaredMethod("paint", GuiPaintContext.class);
                    return true;
                } catch (NoSuchMethodException ignored) {
                    // Continue to superclasses until the final painter is known.
                }
            }
            // Reached when no class below GuiComponent declares paint, including when type is
            // GuiComponent itself.
            return false;
        }
    };
    /**
     * Ascending effective z-index; Arrays.sort on objects is stable, so children with equal
     * z-index keep their order in the children list.
     */
    static final Comparator<GuiComponent<?>> RENDER_ORDER = Comparator.comparingInt(GuiComponent::effectiveZIndex);
    static long nextFocusRequestSequence = 1L;

    /**
     * Authored layout values; resolveTargetProperties reads position, size, margin and padding
     * from here each frame.
     */
    final GuiLayout layout = new GuiLayout();
    /**
     * Authored base style; resolvedStyle is rebuilt from the animated values every frame and never
     * written back here.
     */
    final GuiStyle style = new GuiStyle();
    final GuiStyle resolvedStyle = new GuiStyle();
    final GuiInteractionState interaction = new GuiInteractionState();
    /**
     * Rebuilt from scratch by resolveTargetProperties on each prepareFrame; it holds the values
     * the animation controller moves toward.
     */
    final GuiPropertyValues targetProperties = new GuiPropertyValues();
    /**
     * Copy of the animation controller's output for the current frame; sizing and box calculations
     * read from this, not from layout.
     */
    final GuiPropertyValues animatedProperties = new GuiPropertyValues();
    final GuiAnimationController animationController = new GuiAnimationController();
    final GuiStyleAnimationController styleAnimationController = new GuiStyleAnimationController();
    /**
     * Overlays keyed by scope; resolveTargetProperties only reads the DISABLED, HOVERED, FOCUSED
     * and PRESSED entries, never BASE.
     */
    final EnumMap<WriteScope, GuiStateStyle> stateStyles = new EnumMap<>(WriteScope.class);

    /**
     * Source order of the children; the render and input arrays below are derived from it by
     * ensureChildOrder.
     */
    final List<GuiComponent<?>> children = new ArrayList<>();
    final Set<String> styleClasses = new LinkedHashSet<>();
    final Map<GuiStyleAttribute<?>, Object> styleAttributes = new LinkedHashMap<>();
    final Map<String, Boolean> explicitStyleStates = new LinkedHashMap<>();
    final List<GuiStateProvider> stateProviders = new ArrayList<>();
    /**
     * Not initialised here, so it may be null until first assigned.
     */
    Map<String, RetainedUpdateSnapshot> retainedUpdateSnapshots;
    final GuiStyleBuilder modernInlineStyle = new GuiStyleBuilder();
    GuiDisplay modernDefaultDisplay = GuiDisplay.RETAINED;
    /**
     * Both dirty sets start with every category, so a new component and its subtree count as fully
     * dirty before their first pass.
     */
    final EnumSet<GuiDirtyCategory> modernDirty = EnumSet.allOf(GuiDirtyCategory.class);
    final EnumSet<GuiDirtyCategory> modernSubtreeDirty = EnumSet.allOf(GuiDirtyCategory.class);
    final Map<GuiPseudoElement, GuiComputedStyle> pseudoElementStyles = new LinkedHashMap<>();
    final Map<GuiPseudoElement, GuiPseudoElementComponent> pseudoElementBoxes = new LinkedHashMap<>();

    /**
     * The first three boxes include the inherited and own translation; the three layout boxes
     * below are the same boxes before translation.
     */
    final GuiBox outerBounds = new GuiBox();
    final GuiBox borderBounds = new GuiBox();
    final GuiBox contentBounds = new GuiBox();
    final GuiBox layoutOuterBounds = new GuiBox();
    final GuiBox layoutBorderBounds = new GuiBox();
    final GuiBox layoutContentBounds = new GuiBox();
    final GuiInsets animatedMargin = new GuiInsets();
    final GuiInsets animatedPadding = new GuiInsets();
    final GuiBox resolvedBorderScratch = new GuiBox();
    final GuiBox childParentScratch = new GuiBox();
    final GuiBox childOffsetScratch = new GuiBox();

    GuiComponent<?> parent;
    String id;
    String viewTransitionName;
    GuiStyle transitionResolvedStyle;
    GuiTransform.Affine transitionPaintTransform;
    boolean visible = true;
    boolean enabled = true;
    boolean readOnly;
    boolean required;
    boolean indeterminate;
    GuiValidity validity = GuiValidity.VALID;
    GuiRangeState rangeState = GuiRangeState.NONE;
    boolean clipChildren;
    int tabIndex;
    long pendingFocusRequestSequence;
    float translateX;
    float translateY;
    /**
     * Reset from style.textShadow on every resolve, then possibly overridden by an active state
     * style, and finally copied into resolvedStyle.
     */
    boolean resolvedTextShadow = true;
    double lastAnimationTimeSeconds;
    /**
     * BASE unless applyState(scope, styler) has switched it for the length of a styler call.
     */
    WriteScope writeScope = WriteScope.BASE;
    TooltipComponent tooltip;
    ContextMenuComponent contextMenu;
    /**
     * Render order is ascending z-index; input order is the same array reversed, so the topmost
     * child is tried first.
     */
    GuiComponent<?>[] renderOrderedChildren = EMPTY_CHILDREN;
    GuiComponent<?>[] inputOrderedChildren = EMPTY_CHILDREN;
    /**
     * Starts true so the first ensureChildOrder builds both arrays from the children list.
     */
    boolean childOrderDirty = true;
    GuiComputedStyle modernComputedStyle;
    long modernDefaultsGeneration;
    /**
     * Starts at -1 while modernDefaultsGeneration starts at 0, so the two differ until something
     * brings them into line.
     */
    long cachedModernDefaultsGeneration = -1L;
    GuiStyleDeclarations cachedModernDefaults;
    long modernInvalidationGeneration;
    long modernStyleInvalidationGeneration;
    /**
     * Starts at the lowest long value, so it differs from any generation counted up from zero.
     */
    long preparedInvalidationGeneration = Long.MIN_VALUE;
    GuiComputedStyle modernBaseComputedStyle;
    long modernLayoutStyleGeneration;
    String lastModernInvalidationReason = "component created";
    GuiVisibility modernVisibility = GuiVisibility.VISIBLE;
    GuiDisplay modernLayoutDisplay = GuiDisplay.RETAINED;
    int modernStackingIndex;
    /**
     * All-zero intrinsic size until something computes a real one.
     */
    GuiIntrinsicSize modernIntrinsicSize = new GuiIntrinsicSize(0.0f, 0.0f, 0.0f, 0.0f, 0.0f);
    /**
     * Immutable empty list until fragments are assigned.
     */
    List<GuiLayoutFragment> modernLayoutFragments = List.of();
    GuiFragmentTree modernFragmentTree = GuiFragmentTree.EMPTY;
    boolean modernFragmentVisible = true;
    boolean layoutAnimationSampled;
    long arrangementAnimationGeneration;

    @SuppressWarnings("unchecked")
    protected final T self() {
        // Unchecked cast; it holds because T is the concrete component type that extends this
        // class.
        return (T) this;
    }

    @SuppressWarnings("unchecked")
    final GuiComponent<?> component() {
        return (GuiComponent<?>) this;
    }

    /**
     * Called from resolveTargetProperties after the legacy copy and before the modern computed
     * style; when a modern style exists, any field it also sets is overwritten.
     */
    protected abstract void resolveBaseProperties(GuiPropertyValues values);

    /**
     * Used by resolvedWidth only when the width mode is not AUTO and no positive animated width
     * exists.
     */
    protected abstract float preferredWidth(GuiRenderContext context);

    /**
     * Receives the width already resolved, so the height can depend on it; used when the height
     * mode is not AUTO.
     */
    protected abstract float preferredHeightForWidth(GuiRenderContext context, float width);

    /**
     * Used by resolvedWidth when layout.widthMode is AUTO and the animated width is not positive.
     */
    abstract float autoWidth(GuiRenderContext context, GuiBox parentContent, GuiInsets margin, float originX, float originY, ContainerLayout layoutMode);

    abstract float autoHeight(GuiRenderContext context, GuiBox parentContent, GuiInsets margin, float originX, float originY, ContainerLayout layoutMode);

    /**
     * Called by hover changes and semantic state changes with SELECTOR and COMPUTED_STYLE, along
     * with a readable reason.
     */
    abstract void invalidateModernStyle(String reason, GuiDirtyCategory... categories);

    abstract void invalidateModernStyleDescendants(String reason);

    protected abstract <V> void writeModernInline(GuiStyleProperty<V> property, V value);

    protected abstract void defineModernDefaults(GuiStyleBuilder defaults);

    abstract List<GuiComponent<?>> sourceChildView();

    abstract List<GuiComponent<?>> childView();

    public abstract List<GuiComponent<?>> children();

    abstract int effectiveZIndex();

    protected abstract boolean clipsChildren();

    protected abstract boolean writingState();

    protected abstract GuiStateStyle activeStateStyle();

    /**
     * Runs the styler with writeScope set to the given scope and restores the previous scope in
     * finally, even if the styler throws. Nested calls restore correctly: inside a FOCUSED call, a
     * HOVERED call returns to FOCUSED. A null styler throws NullPointerException with the message
     * "consumer". Returns self for chaining.
     */
    T applyState(WriteScope scope, Consumer<T> styler) {
        Objects.requireNonNull(styler, "consumer");
        WriteScope previous = writeScope;
        writeScope = scope;
        try {
            styler.accept(self());
        } finally {
            writeScope = previous;
        }
        return self();
    }

    /**
     * Per-frame entry point, and the order of its steps matters. The controllers' active flags are
     * read before they update, the modern animated style is refreshed before targets are resolved,
     * and the text shadow flag is written after applyToStyle so that it wins over whatever
     * applyToStyle sets.
     */
    void prepareFrame(double seconds, boolean reducedMotion) {
        lastAnimationTimeSeconds = seconds;
        // Both flags are captured before either controller updates, so they reflect whether
        // animation was running as this frame began.
        boolean propertyAnimationSampled = animationController.active();
        boolean styleAnimationSampled = styleAnimationController.active();
        layoutAnimationSampled = animationController.layoutActive()
                || styleAnimationController.layoutActive();
        if (propertyAnimationSampled || styleAnimationSampled) {
            // Bumped once per frame in which either controller was active; it is left alone on
            // idle frames.
            arrangementAnimationGeneration++;
        }
        // Without a base computed style, modernComputedStyle keeps its previous value and no style
        // animation is sampled.
        if (modernBaseComputedStyle != null) {
            modernComputedStyle = styleAnimationController.update(
                    modernBaseComputedStyle, seconds, reducedMotion);
        }
        // Has to run after the modern computed style update above, because
        // applyModernComputedStyle copies from the freshly animated modernComputedStyle.
        resolveTargetProperties(targetProperties);
        GuiPropertyValues current = animationController.update(targetProperties, seconds, reducedMotion);
        // The controller's result is copied into this component's own animatedProperties instead
        // of keeping the returned object.
        current.copyTo(animatedProperties);
        animatedProperties.applyToStyle(resolvedStyle);
        // Written after applyToStyle, so the flag from the base style or an active state decides
        // the text shadow.
        resolvedStyle.textShadow = resolvedTextShadow;
    }

    /**
     * Builds the frame's target values in layers, and later layers win. First legacy layout and
     * style, then resolveBaseProperties, then the modern computed style if present, then the
     * disabled, hovered, focused and pressed overlays in that order. Example: style opacity 1.0,
     * modern opacity 0.5, hovered state opacity 0.8 while hovered gives 0.8; if pressed also sets
     * opacity 0.6 and is active, the result is 0.6. Gap is not set from the legacy layer.
     */
    void resolveTargetProperties(GuiPropertyValues target) {
        target.x = layout.x;
        target.y = layout.y;
        target.translateX = translateX;
        target.translateY = translateY;
        target.width = layout.width;
        target.height = layout.height;
        target.marginTop = layout.margin.top;
        target.marginRight = layout.margin.right;
        target.marginBottom = layout.margin.bottom;
        target.marginLeft = layout.margin.left;
        target.paddingTop = layout.padding.top;
        target.paddingRight = layout.padding.right;
        target.paddingBottom = layout.padding.bottom;
        target.paddingLeft = layout.padding.left;
        target.color = style.color;
        target.backgroundColor = style.backgroundColor;
        target.borderColor = style.borderColor;
        target.borderWidth = style.borderWidth;
        target.cornerRadius = style.cornerRadius;
        target.opacity = style.opacity;
        target.textScalePixels = style.textScalePixels;
        target.letterSpacing = style.letterSpacing;
        target.lineHeightMultiplier = style.lineHeightMultiplier;
        target.textEffectShadow = style.textEffectShadow;
        target.textEffectGlow = style.textEffectGlow;
        target.caretStyle = style.caretStyle;
        target.textPaint = style.textPaint;
        target.shadow = style.shadow;
        target.glow = style.glow;
        target.gradient = style.gradient;
        target.animatedBorder = style.animatedBorder;
        target.backgroundLayers = style.backgroundLayers;
        target.border = style.border;
        target.outline = style.outline;
        target.boxDecorationBreak = style.boxDecorationBreak;
        target.shadows = style.shadows;
        target.transform = style.transform;
        target.transformOrigin = style.transformOrigin;
        target.transformBox = style.transformBox;
        target.transformStyle = style.transformStyle;
        target.backfaceVisibility = style.backfaceVisibility;
        target.motionPath = style.motionPath;
        target.clipPath = style.clipPath;
        target.masks = style.masks;
        target.filters = style.filters;
        target.backdropFilters = style.backdropFilters;
        target.isolation = style.isolation;
        resolveBaseProperties(target);
        applyModernComputedStyle(target);
        // Taken from the base style before the overlays, so a state's text shadow override lasts
        // only while that state is active.
        resolvedTextShadow = style.textShadow;
        // Disabled is applied when enabled is false; it comes first, so hovered, focused or
        // pressed values replace it where they set the same property.
        applyState(target, stateStyles.get(WriteScope.DISABLED), !enabled);
        applyState(target, stateStyles.get(WriteScope.HOVERED), interaction.hovered);
        applyState(target, stateStyles.get(WriteScope.FOCUSED), interaction.focused);
        applyState(target, stateStyles.get(WriteScope.PRESSED), interaction.pressed);
    }

    /**
     * With no modern computed style, the legacy and base values in target stay and visibility
     * falls back to VISIBLE. Otherwise every listed field is overwritten, numeric ones through
     * floatValue, and gap is set only on this path. Visibility is read from the same style and
     * stored on the component, not in target.
     */
    void applyModernComputedStyle(GuiPropertyValues target) {
        if (modernComputedStyle == null) {
            modernVisibility = GuiVisibility.VISIBLE;
            return;
        }
        target.x = modernComputedStyle.get(GuiStyleProperties.X).floatValue();
        target.y = modernComputedStyle.get(GuiStyleProperties.Y).floatValue();
        target.translateX = modernComputedStyle.get(GuiStyleProperties.TRANSLATE_X).floatValue();
        target.translateY = modernComputedStyle.get(GuiStyleProperties.TRANSLATE_Y).floatValue();
        target.width = modernComputedStyle.get(GuiStyleProperties.WIDTH).floatValue();
        target.height = modernComputedStyle.get(GuiStyleProperties.HEIGHT).floatValue();
        target.marginTop = modernComputedStyle.get(GuiStyleProperties.MARGIN_TOP).floatValue();
        target.marginRight = modernComputedStyle.get(GuiStyleProperties.MARGIN_RIGHT).floatValue();
        target.marginBottom = modernComputedStyle.get(GuiStyleProperties.MARGIN_BOTTOM).floatValue();
        target.marginLeft = modernComputedStyle.get(GuiStyleProperties.MARGIN_LEFT).floatValue();
        target.paddingTop = modernComputedStyle.get(GuiStyleProperties.PADDING_TOP).floatValue();
        target.paddingRight = modernComputedStyle.get(GuiStyleProperties.PADDING_RIGHT).floatValue();
        target.paddingBottom = modernComputedStyle.get(GuiStyleProperties.PADDING_BOTTOM).floatValue();
        target.paddingLeft = modernComputedStyle.get(GuiStyleProperties.PADDING_LEFT).floatValue();
        target.gap = modernComputedStyle.get(GuiStyleProperties.GAP).floatValue();
        target.color = modernComputedStyle.get(GuiStyleProperties.COLOR);
        target.backgroundColor = modernComputedStyle.get(GuiStyleProperties.BACKGROUND_COLOR);
        target.borderColor = modernComputedStyle.get(GuiStyleProperties.BORDER_COLOR);
        target.borderWidth = modernComputedStyle.get(GuiStyleProperties.BORDER_WIDTH).floatValue();
        target.cornerRadius = modernComputedStyle.get(GuiStyleProperties.CORNER_RADIUS).floatValue();
        target.opacity = modernComputedStyle.get(GuiStyleProperties.OPACITY).floatValue();
        target.textScalePixels = modernComputedStyle.get(GuiStyleProperties.TEXT_SCALE_PIXELS).floatValue();
        target.letterSpacing = modernComputedStyle.get(GuiStyleProperties.LETTER_SPACING).floatValue();
        target.lineHeightMultiplier = modernComputedStyle.get(GuiStyleProperties.LINE_HEIGHT_MULTIPLIER).floatValue();
        target.textPaint = modernComputedStyle.get(GuiStyleProperties.TEXT_PAINT);
        target.textEffectShadow = modernComputedStyle.get(GuiStyleProperties.TEXT_EFFECT_SHADOW);
        target.textEffectGlow = modernComputedStyle.get(GuiStyleProperties.TEXT_EFFECT_GLOW);
        target.caretStyle = modernComputedStyle.get(GuiStyleProperties.CARET_STYLE);
        target.shadow = modernComputedStyle.get(GuiStyleProperties.BOX_SHADOW);
        target.glow = modernComputedStyle.get(GuiStyleProperties.BOX_GLOW);
        target.gradient = modernComputedStyle.get(GuiStyleProperties.GRADIENT);
        target.animatedBorder = modernComputedStyle.get(GuiStyleProperties.ANIMATED_BORDER);
        target.backgroundLayers = modernComputedStyle.get(GuiStyleProperties.BACKGROUND_LAYERS);
        target.border = modernComputedStyle.get(GuiStyleProperties.BORDER);
        target.outline = modernComputedStyle.get(GuiStyleProperties.OUTLINE);
        target.boxDecorationBreak = modernComputedStyle.get(GuiStyleProperties.BOX_DECORATION_BREAK);
        target.shadows = modernComputedStyle.get(GuiStyleProperties.BOX_SHADOWS);
        target.transform = modernComputedStyle.get(GuiStyleProperties.TRANSFORM);
        target.transformOrigin = modernComputedStyle.get(GuiStyleProperties.TRANSFORM_ORIGIN);
        target.transformBox = modernComputedStyle.get(GuiStyleProperties.TRANSFORM_BOX);
        target.transformStyle = modernComputedStyle.get(GuiStyleProperties.TRANSFORM_STYLE);
        target.backfaceVisibility = modernComputedStyle.get(GuiStyleProperties.BACKFACE_VISIBILITY);
        target.motionPath = modernComputedStyle.get(GuiStyleProperties.MOTION_PATH);
        target.clipPath = modernComputedStyle.get(GuiStyleProperties.CLIP_PATH);
        target.masks = modernComputedStyle.get(GuiStyleProperties.MASK_LAYERS);
        target.filters = modernComputedStyle.get(GuiStyleProperties.FILTERS);
        target.backdropFilters = modernComputedStyle.get(GuiStyleProperties.BACKDROP_FILTERS);
        target.isolation = modernComputedStyle.get(GuiStyleProperties.ISOLATION);
        modernVisibility = modernComputedStyle.get(GuiStyleProperties.VISIBILITY);
    }

    /**
     * Does nothing when the state is inactive or has no style for that scope. Otherwise every
     * stored property is written into target; a null textShadow on the state means the current
     * flag is kept.
     */
    void applyState(GuiPropertyValues target, GuiStateStyle state, boolean active) {
        if (!active || state == null) {
            return;
        }
        for (Map.Entry<GuiProperty<?>, Object> entry : state.properties.values().entrySet()) {
            applyProperty(target, entry.getKey(), entry.getValue());
        }
        if (state.textShadow != null) {
            resolvedTextShadow = state.textShadow;
        }
    }

    @SuppressWarnings("unchecked")
    static <V> void applyProperty(GuiPropertyValues target, GuiProperty<?> property, Object value) {
        ((GuiProperty<V>) property).set(target, (V) value);
    }

    /**
     * Border box in, six boxes out. Example: border (10,20,100,50) with margins left 5, top 4,
     * right 5, bottom 4 gives layout outer (5,16,110,58). Padding left 2 and top 3 move the
     * content origin to (12,23). Content width and height are clamped at zero, so padding wider
     * than the box yields width 0 rather than a negative width.
     */
    void applyResolvedBoxes(GuiBox borderBox) {
        layoutBorderBounds.set(borderBox.x, borderBox.y, borderBox.width, borderBox.height);
        layoutOuterBounds.set(
                borderBox.x - animatedProperties.marginLeft,
                borderBox.y - animatedProperties.marginTop,
                borderBox.width + animatedProperties.marginLeft + animatedProperties.marginRight,
                borderBox.height + animatedProperties.marginTop + animatedProperties.marginBottom
        );
        GuiInsets padding = animatedInsets(false);
        layoutContentBounds.set(
                borderBox.x + padding.left,
                borderBox.y + padding.top,
                Math.max(0.0f, borderBox.width - padding.horizontal()),
                Math.max(0.0f, borderBox.height - padding.vertical())
        );

        // A root has nothing to inherit; otherwise the parent's visual translation is added, so
        // translations add up down the tree.
        float inheritedTranslateX = parent == null ? 0.0f : parent.visualTranslateX();
        float inheritedTranslateY = parent == null ? 0.0f : parent.visualTranslateY();
        // Example: parent visual translation 3 plus own animated translateX 2 shifts the visual
        // boxes by 5, so a border box at x 10 is drawn at x 15.
        float totalTranslateX = inheritedTranslateX + animatedProperties.translateX;
        float totalTranslateY = inheritedTranslateY + animatedProperties.translateY;
        // The visual boxes keep the layout sizes and only move; the layout boxes stay
        // untranslated.
        borderBounds.set(borderBox.x + totalTranslateX, borderBox.y + totalTranslateY, borderBox.width, borderBox.height);
        outerBounds.set(
                layoutOuterBounds.x + totalTranslateX,
                layoutOuterBounds.y + totalTranslateY,
                layoutOuterBounds.width,
                layoutOuterBounds.height
        );
        contentBounds.set(
                layoutContentBounds.x + totalTranslateX,
                layoutContentBounds.y + totalTranslateY,
                layoutContentBounds.width,
                layoutContentBounds.height
        );
    }

    float resolvedWidth(GuiRenderContext context, GuiBox parentContent, GuiInsets margin, float parentHeight) {
        // Convenience form: the origin is the parent content box's corner and the layout mode is
        // ABSOLUTE.
        return resolvedWidth(context, parentContent, margin, parentHeight, parentContent.x, parentContent.y, ContainerLayout.ABSOLUTE);
    }

    float resolvedWidth(GuiRenderContext context, GuiBox parentContent, GuiInsets margin, float parentHeight,
                        float originX, float originY, ContainerLayout layoutMode) {
        // A positive animated width, whether explicit or animating, wins. A width of 0 or less
        // falls through to auto or preferred sizing, so 0 means no explicit width.
        if (animatedProperties.width > 0.0f) {
            return animatedProperties.width;
        }
        return layout.widthMode == GuiSizeMode.AUTO
                ? autoWidth(context, parentContent, margin, originX, originY, layoutMode)
                : preferredWidth(context);
    }

    float resolvedHeight(GuiRenderContext context, GuiBox parentContent, GuiInsets margin, float resolvedWidth) {
        return resolvedHeight(context, parentContent, margin, resolvedWidth, parentContent.x, parentContent.y, ContainerLayout.ABSOLUTE);
    }

    float resolvedHeight(GuiRenderContext context, GuiBox parentContent, GuiInsets margin, float resolvedWidth,
                         float originX, float originY, ContainerLayout layoutMode) {
        // Same rule as width: only a positive animated height is taken as is.
        if (animatedProperties.height > 0.0f) {
            return animatedProperties.height;
        }
        return layout.heightMode == GuiSizeMode.AUTO
                ? autoHeight(context, parentContent, margin, originX, originY, layoutMode)
                : preferredHeightForWidth(context, resolvedWidth);
    }

    /**
     * Fills and returns a shared field (margin or padding) from the animated values; the next call
     * with the same flag overwrites it, so callers must not keep it between calls.
     */
    GuiInsets animatedInsets(boolean margin) {
        GuiInsets insets = margin ? animatedMargin : animatedPadding;
        if (margin) {
            insets.set(animatedProperties.marginTop, animatedProperties.marginRight,
                    animatedProperties.marginBottom, animatedProperties.marginLeft);
        } else {
            insets.set(animatedProperties.paddingTop, animatedProperties.paddingRight,
                    animatedProperties.paddingBottom, animatedProperties.paddingLeft);
        }
        return insets;
    }

    /**
     * Sorts lazily, then paints in ascending z-index, so children painted later appear on top.
     */
    protected final void renderChildren(GuiRenderContext context) {
        ensureChildOrder();
        for (GuiComponent<?> child : renderOrderedChildren) {
            child.renderTree(context);
        }
    }

    /**
     * Clears hover on this component and its whole subtree. The |= keeps visiting every child even
     * after a change is found, and the result reports whether any node changed.
     */
    boolean clearHover() {
        boolean changed = setHoveredState(false);
        for (GuiComponent<?> child : children) {
            changed |= child.clearHover();
        }
        return changed;
    }

    boolean setHoveredState(boolean hovered) {
        // No change means no invalidation, so repeated hover updates with the same value cost
        // nothing.
        if (interaction.hovered == hovered) {
            return false;
        }
        interaction.hovered = hovered;
        // Hover affects selector matching and computed style, so both categories are marked dirty
        // on this component.
        invalidateModernStyle(hovered ? "hover state entered" : "hover state exited",
                GuiDirtyCategory.SELECTOR, GuiDirtyCategory.COMPUTED_STYLE);
        return true;
    }

    void invalidateSemanticState(String reason) {
        // Invalidates this component first, then its descendants, whose selectors may depend on
        // ancestor state.
        invalidateModernStyle(reason, GuiDirtyCategory.SELECTOR, GuiDirtyCategory.COMPUTED_STYLE);
        invalidateModernStyleDescendants("ancestor semantic state changed");
    }

    /**
     * Rebuilds both orders only when childOrderDirty is set, so whoever changes the children or a
     * z-index must set the flag. Example: children A(z0), B(z2), C(z0) give render order A, C, B
     * and input order B, C, A. Reversing also reverses the order of equal z-index children for
     * input.
     */
    void ensureChildOrder() {
        if (!childOrderDirty) {
            return;
        }
        renderOrderedChildren = children.toArray(GuiComponent[]::new);
        Arrays.sort(renderOrderedChildren, RENDER_ORDER);
        inputOrderedChildren = renderOrderedChildren.clone();
        // In-place reversal of the copied array; the two indices meet in the middle, and an empty
        // or single-element array is left as is.
        for (int left = 0, right = inputOrderedChildren.length - 1; left < right; left++, right--) {
            GuiComponent<?> value = inputOrderedChildren[left];
            inputOrderedChildren[left] = inputOrderedChildren[right];
            inputOrderedChildren[right] = value;
        }
        childOrderDirty = false;
    }

    /** Copies a preset's base properties and per-state properties onto this component. */
    final void applyStylePreset(GuiStylePreset preset) {
        applyPresetBase(preset.baseProperties());
        // A null preset text shadow leaves the component's current base text shadow unchanged.
        if (preset.baseTextShadow() != null) {
            style.textShadow = preset.baseTextShadow();
        }
        // Each state is merged on its own; a state with no properties and no text shadow creates
        // no overlay.
        applyPresetState(WriteScope.HOVERED, preset.hoveredProperties(), preset.hoveredTextShadow());
        applyPresetState(WriteScope.PRESSED, preset.pressedProperties(), preset.pressedTextShadow());
        applyPresetState(WriteScope.FOCUSED, preset.focusedProperties(), preset.focusedTextShadow());
        applyPresetState(WriteScope.DISABLED, preset.disabledProperties(), preset.disabledTextShadow());
    }

    /**
     * Each value is passed through copyValue first. It is then written to the matching legacy
     * style field and mirrored into the modern inline style, so both style paths agree. A property
     * outside these branches is copied but written to neither.
     */
    void applyPresetBase(GuiPropertyPatch patch) {
        for (Map.Entry<GuiProperty<?>, Object> entry : patch.values().entrySet()) {
            GuiProperty<?> property = entry.getKey();
            Object value = copyPresetValue(property, entry.getValue());
            if (property == GuiProperty.COLOR) {
                style.color = (RenderColor) value;
            } else if (property == GuiProperty.BACKGROUND_COLOR) {
                style.backgroundColor = (RenderColor) value;
            } else if (property == GuiProperty.BORDER_COLOR) {
                style.borderColor = (RenderColor) value;
            } else if (property == GuiProperty.BORDER_WIDTH) {
                style.borderWidth = (Float) value;
            } else if (property == GuiProperty.CORNER_RADIUS) {
                style.cornerRadius = (Float) value;
            } else if (property == GuiProperty.OPACITY) {
                style.opacity = (Float) value;
            } else if (property == GuiProperty.TEXT_SCALE_PIXELS) {
                style.textScalePixels = (Float) value;
            } else if (property == GuiProperty.LETTER_SPACING) {
                style.letterSpacing = (Float) value;
            } else if (property == GuiProperty.LINE_HEIGHT_MULTIPLIER) {
                style.lineHeightMultiplier = (Float) value;
            } else if (property == GuiProperty.TEXT_EFFECT_SHADOW) {
                style.textEffectShadow = (GuiShadow) value;
            } else if (property == GuiProperty.TEXT_EFFECT_GLOW) {
                style.textEffectGlow = (GuiGlow) value;
            } else if (property == GuiProperty.TEXT_PAINT) {
                style.textPaint = (GuiTextPaint) value;
            } else if (property == GuiProperty.SHADOW) {
                style.shadow = (GuiShadow) value;
            } else if (property == GuiProperty.GLOW) {
                style.glow = (GuiGlow) value;
            } else if (property == GuiProperty.GRADIENT) {
                style.gradient = (GuiGradient) value;
            } else if (property == GuiProperty.ANIMATED_BORDER) {
                style.animatedBorder = (GuiAnimatedBorder) value;
            }
            writePresetModernInline(property, value);
        }
    }

    /**
     * Maps legacy properties onto modern ones; SHADOW and GLOW become BOX_SHADOW and BOX_GLOW, and
     * the rest keep their names.
     */
    void writePresetModernInline(GuiProperty<?> property, Object value) {
        if (property == GuiProperty.COLOR) {
            writeModernInline(GuiStyleProperties.COLOR, (RenderColor) value);
        } else if (property == GuiProperty.BACKGROUND_COLOR) {
            writeModernInline(GuiStyleProperties.BACKGROUND_COLOR, (RenderColor) value);
        } else if (property == GuiProperty.BORDER_COLOR) {
            writeModernInline(GuiStyleProperties.BORDER_COLOR, (RenderColor) value);
        } else if (property == GuiProperty.BORDER_WIDTH) {
            writeModernInline(GuiStyleProperties.BORDER_WIDTH, (Float) value);
        } else if (property == GuiProperty.CORNER_RADIUS) {
            writeModernInline(GuiStyleProperties.CORNER_RADIUS, (Float) value);
        } else if (property == GuiProperty.OPACITY) {
            writeModernInline(GuiStyleProperties.OPACITY, (Float) value);
        } else if (property == GuiProperty.TEXT_SCALE_PIXELS) {
            writeModernInline(GuiStyleProperties.TEXT_SCALE_PIXELS, (Float) value);
        } else if (property == GuiProperty.LETTER_SPACING) {
            writeModernInline(GuiStyleProperties.LETTER_SPACING, (Float) value);
        } else if (property == GuiProperty.LINE_HEIGHT_MULTIPLIER) {
            writeModernInline(GuiStyleProperties.LINE_HEIGHT_MULTIPLIER, (Float) value);
        } else if (property == GuiProperty.TEXT_EFFECT_SHADOW) {
            writeModernInline(GuiStyleProperties.TEXT_EFFECT_SHADOW, (GuiShadow) value);
        } else if (property == GuiProperty.TEXT_EFFECT_GLOW) {
            writeModernInline(GuiStyleProperties.TEXT_EFFECT_GLOW, (GuiGlow) value);
        } else if (property == GuiProperty.TEXT_PAINT) {
            writeModernInline(GuiStyleProperties.TEXT_PAINT, (GuiTextPaint) value);
        } else if (property == GuiProperty.SHADOW) {
            writeModernInline(GuiStyleProperties.BOX_SHADOW, (GuiShadow) value);
        } else if (property == GuiProperty.GLOW) {
            writeModernInline(GuiStyleProperties.BOX_GLOW, (GuiGlow) value);
        } else if (property == GuiProperty.GRADIENT) {
            writeModernInline(GuiStyleProperties.GRADIENT, (GuiGradient) value);
        } else if (property == GuiProperty.ANIMATED_BORDER) {
            writeModernInline(GuiStyleProperties.ANIMATED_BORDER, (GuiAnimatedBorder) value);
        }
    }

    /**
     * Returns early when there is nothing to add, so no empty state style is created. Otherwise it
     * reuses or creates the scope's overlay and adds the copied entries into it, so entries
     * already in that overlay stay unless the same property is set again.
     */
    void applyPresetState(WriteScope scope, GuiPropertyPatch properties, Boolean textShadow) {
        if (properties.isEmpty() && textShadow == null) {
            return;
        }
        GuiStateStyle state = stateStyles.computeIfAbsent(scope, ignored -> new GuiStateStyle());
        for (Map.Entry<GuiProperty<?>, Object> entry : properties.values().entrySet()) {
            copyPresetEntry(state.properties, entry.getKey(), entry.getValue());
        }
        if (textShadow != null) {
            // Applied only when the preset specifies it, leaving an earlier text shadow value in
            // place otherwise.
            state.textShadow = textShadow;
        }
    }

    @SuppressWarnings("unchecked")
    static <V> Object copyPresetValue(GuiProperty<?> property, Object value) {
        return ((GuiProperty<V>) property).copyValue((V) value);
    }

    @SuppressWarnings("unchecked")
    static <V> void copyPresetEntry(GuiPropertyPatch target, GuiProperty<?> property, Object value) {
        GuiProperty<V> typed = (GuiProperty<V>) property;
        target.set(typed, typed.copyValue((V) value));
    }

    /**
     * Two kinds of snapshot: revision-based ones carry a revision and a null value, and
     * value-based ones carry a value and revision 0; revisionBased tells which field is
     * meaningful.
     */
    record RetainedUpdateSnapshot(boolean revisionBased, long revision, Object value) {
        static RetainedUpdateSnapshot revision(long revision) {
            return new RetainedUpdateSnapshot(true, revision, null);
        }

        static RetainedUpdateSnapshot value(Object value) {
            return new RetainedUpdateSnapshot(false, 0L, value);
        }
    }

    /**
     * BASE is the default write scope; the other four match the overlays resolveTargetProperties
     * applies, in the order disabled, hovered, focused, pressed.
     */
    enum WriteScope { BASE, HOVERED, PRESSED, FOCUSED, DISABLED }
}
