/*
 * Holds the per-component state behind a GUI component: authored layout and style, state-specific
 * style patches, interaction flags, animation controllers, computed box geometry and cached child
 * ordering. Each frame, prepareFrame layers several sources into targetProperties: legacy layout
 * and style, the subclass base properties, the modern computed style, and then hover, focus, press
 * and disabled patches. It then has the animation controller sample those targets into
 * animatedProperties and resolvedStyle. applyResolvedBoxes later turns a laid-out border box into
 * layout and translated public bounds. Change tracking relies on generation numbers from one
 * shared counter, stamped on a component and its ancestors, plus dirty-category sets summarised up
 * the tree.
 */
package com.lannonia.api.gui;

import com.lannonia.api.RenderColor;
import com.lannonia.api.gui.effects.GuiTransform;
import com.lannonia.api.gui.layout.GuiDisplay;
import com.lannonia.api.gui.layout.GuiIntrinsicSize;
import com.lannonia.api.gui.layout.GuiLayoutFragment;
import com.lannonia.api.gui.pagination.GuiFragmentTree;
import com.lannonia.api.gui.paint.GuiPaintInputs;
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
 * Base state for components that use the self-type pattern; self() and component() both cast this,
 * so every concrete instance must be both a T and a GuiComponent.
 */
abstract class GuiComponentState<T extends GuiComponent<T>> {
    /**
     * Shared zero-length array used as the initial child order, so a component whose children were
     * never sorted holds no array of its own.
     */
    static final GuiComponent<?>[] EMPTY_CHILDREN = new GuiComponent<?>[0];
    /**
     * Global source of generation stamps; incrementAndGet gives each invalidation a new, larger
     * value than any handed out before, so stamps from different components can be compared
     * directly.
     */
    static final AtomicLong NEXT_MODERN_INVALIDATION_GENERATION = new AtomicLong();
    /**
     * Caches, once per class, whether the class or any superclass below GuiComponent declares
     * paint(GuiPaintContext). For a class C extending B extending GuiComponent, where only B
     * declares paint, the walk checks C, moves to B, finds the method and returns true.
     * GuiComponent's own paint is never counted because the loop stops there, and a class outside
     * that hierarchy walks to null and yields false.
     */
    static final ClassValue<Boolean> CUSTOM_PAINT_OVERRIDES = new ClassValue<>() {
        @Override
        protected Boolean computeValue(Class<?> type) {
            Class<?> current = type;
            while (current != null && current != GuiComponent.class) {
                try {
                    current.getDeclaredMethod("paint", GuiPaintContext.class);
                    return true;
                } catch (NoSuchMethodException ignored) {
                    current = current.getSuperclass();
                }
            }
            return false;
        }
    };
    /**
     * Ascending z-index order; Arrays.sort on objects is stable, so children with equal z keep
     * their insertion order.
     */
    static final Comparator<GuiComponent<?>> RENDER_ORDER =
            Comparator.comparingInt(GuiComponent::effectiveZIndex);
    /**
     * Starts at 1, so values taken from it are above the zero default of
     * pendingFocusRequestSequence.
     */
    static long nextFocusRequestSequence = 1L;

    /**
     * Selects where style writes land while applyState runs a mutation; BASE is the normal scope,
     * and the other four are the keys used in stateStyles.
     */
    enum WriteScope { BASE, HOVERED, PRESSED, FOCUSED, DISABLED }

    protected final T self() { return (T) this; }
    final GuiComponent<?> component() { return (GuiComponent<?>) (Object) this; }

    /**
     * Subclass hook called by resolveTargetProperties after the legacy layout and style are copied
     * but before the modern computed style and state patches, so both of those can override what
     * it writes.
     */
    protected abstract void resolveBaseProperties(GuiPropertyValues target);

    /**
     * Used by resolvedWidth when no positive animated width exists and the width mode is not AUTO.
     */
    protected abstract float preferredWidth(GuiRenderContext context);

    /**
     * Used by resolvedHeight when no positive animated height exists and the height mode is not
     * AUTO; receives the width already chosen.
     */
    protected abstract float preferredHeightForWidth(GuiRenderContext context, float width);

    /**
     * Used by resolvedWidth when the width mode is AUTO; receives the parent content box, margins,
     * origin and container layout mode.
     */
    abstract float autoWidth(GuiRenderContext context, GuiBox parentContent, GuiInsets margin, float originX, float originY, ContainerLayout mode);

    abstract float autoHeight(GuiRenderContext context, GuiBox parentContent, GuiInsets margin, float originX, float originY, ContainerLayout mode);

    /**
     * Called by setHoveredState and invalidateSemanticState with a reason text and the categories
     * to mark dirty.
     */
    abstract void invalidateModernStyle(String reason, GuiDirtyCategory... categories);

    abstract void invalidateModernStyleDescendants(String reason);

    /**
     * Receives every preset value that writePresetModernInline maps to a modern style property.
     */
    protected abstract <V> void writeModernInline(GuiStyleProperty<V> property, V value);

    protected abstract void defineModernDefaults(GuiStyleBuilder defaults);

    abstract List<GuiComponent<?>> sourceChildView();

    abstract List<GuiComponent<?>> childView();

    public abstract List<GuiComponent<?>> children();

    /**
     * Feeds RENDER_ORDER, so it decides the paint order and the reversed input order built in
     * ensureChildOrder.
     */
    abstract int effectiveZIndex();

    protected abstract boolean clipsChildren();

    protected abstract boolean writingState();

    protected abstract GuiStateStyle activeStateStyle();

    /**
     * Either a revision number (revisionBased true, value null) or an arbitrary value
     * (revisionBased false, revision 0), each built through its own factory.
     */
    record RetainedUpdateSnapshot(boolean revisionBased, long revision, Object value) {
        static RetainedUpdateSnapshot revision(long revision) { return new RetainedUpdateSnapshot(true, revision, null); }
        static RetainedUpdateSnapshot value(Object value) { return new RetainedUpdateSnapshot(false, 0L, value); }
    }

    final GuiLayout layout = new GuiLayout();
    /**
     * Authored base style; resolvedStyle is rewritten from the animated values on every
     * prepareFrame.
     */
    final GuiStyle style = new GuiStyle();
    final GuiStyle resolvedStyle = new GuiStyle();
    final GuiInteractionState interaction = new GuiInteractionState();
    GuiPointerEvents pointerEvents = GuiPointerEvents.AUTO;
    GuiPaintInputs paintInputs = GuiPaintInputs.EMPTY;
    /**
     * Per-frame goal values before animation; animatedProperties holds the sampled values that
     * layout and painting read.
     */
    final GuiPropertyValues targetProperties = new GuiPropertyValues();
    final GuiPropertyValues animatedProperties = new GuiPropertyValues();
    final GuiAnimationController animationController = new GuiAnimationController();
    final GuiStyleAnimationController styleAnimationController = new GuiStyleAnimationController();
    /**
     * Property patches applied only while their state is active; filled by applyPresetState.
     */
    final EnumMap<WriteScope, GuiStateStyle> stateStyles = new EnumMap<>(WriteScope.class);
    final List<GuiComponent<?>> children = new ArrayList<>();
    final Set<String> styleClasses = new LinkedHashSet<>();
    final Map<GuiStyleAttribute<?>, Object> styleAttributes = new LinkedHashMap<>();
    final Map<String, Boolean> explicitStyleStates = new LinkedHashMap<>();
    final List<GuiStateProvider> stateProviders = new ArrayList<>();
    Map<String, RetainedUpdateSnapshot> retainedUpdateSnapshots;
    final GuiStyleBuilder modernInlineStyle = new GuiStyleBuilder();
    GuiDisplay modernDefaultDisplay = GuiDisplay.RETAINED;
    /**
     * Starts with every category dirty, so a new component is fully recomputed on its first pass.
     */
    final EnumSet<GuiDirtyCategory> modernDirty = EnumSet.allOf(GuiDirtyCategory.class);
    /**
     * Union of this node's dirty categories and those of all descendants; rebuilt by
     * clearModernLayoutDirtyDescendants.
     */
    final EnumSet<GuiDirtyCategory> modernSubtreeDirty = EnumSet.allOf(GuiDirtyCategory.class);
    final Map<GuiPseudoElement, GuiComputedStyle> pseudoElementStyles = new LinkedHashMap<>();
    final Map<GuiPseudoElement, GuiPseudoElementComponent> pseudoElementBoxes = new LinkedHashMap<>();
    /**
     * The three public boxes include accumulated translation; the layout boxes below hold the same
     * geometry without it.
     */
    final GuiBox outerBounds = new GuiBox();
    final GuiBox borderBounds = new GuiBox();
    final GuiBox contentBounds = new GuiBox();
    final GuiBox layoutOuterBounds = new GuiBox();
    final GuiBox layoutBorderBounds = new GuiBox();
    final GuiBox layoutContentBounds = new GuiBox();
    final GuiInsets animatedMargin = new GuiInsets();
    final GuiInsets animatedPadding = new GuiInsets();
    /**
     * Scratch boxes reused between calls to avoid allocation; their contents are only meaningful
     * during the call that fills them.
     */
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
    boolean resolvedTextShadow = true;
    double lastAnimationTimeSeconds;
    long lastAnimationSampleNanoTime = System.nanoTime();
    boolean preparedReducedMotion;
    WriteScope writeScope = WriteScope.BASE;
    TooltipComponent tooltip;
    ContextMenuComponent contextMenu;
    /**
     * Cached child arrays, valid only while childOrderDirty is false; see ensureChildOrder.
     */
    GuiComponent<?>[] renderOrderedChildren = EMPTY_CHILDREN;
    GuiComponent<?>[] inputOrderedChildren = EMPTY_CHILDREN;
    boolean childOrderDirty = true;
    long sourceStructureGeneration;
    GuiComputedStyle modernComputedStyle;
    long modernDefaultsGeneration;
    /**
     * Starts at -1 while modernDefaultsGeneration starts at 0, so the first comparison between
     * them never matches.
     */
    long cachedModernDefaultsGeneration = -1L;
    GuiStyleDeclarations cachedModernDefaults;
    long modernInvalidationGeneration;
    long modernStyleInvalidationGeneration;
    long modernLocalStyleInvalidationGeneration;
    /**
     * Long.MIN_VALUE sits below any stamp from the shared counter, so these resolved markers start
     * out older than every generation.
     */
    long modernResolvedLocalStyleGeneration = Long.MIN_VALUE;
    long modernResolvedSubtreeStyleGeneration = Long.MIN_VALUE;
    Object modernResolvedStylePlan;
    boolean modernStyleRequiresFullTraversal;
    boolean modernStyleHasOpaqueProviders;
    String modernResolvedStyleId;
    Set<GuiStyleProperty<?>> modernInheritedStyleDependencies = Set.of();
    long preparedInvalidationGeneration = Long.MIN_VALUE;
    GuiComputedStyle modernBaseComputedStyle;
    long modernLayoutStyleGeneration;
    String lastModernInvalidationReason = "component created";
    GuiVisibility modernVisibility = GuiVisibility.VISIBLE;
    GuiDisplay modernLayoutDisplay = GuiDisplay.RETAINED;
    int modernStackingIndex;
    /**
     * All-zero intrinsic size until a modern layout pass supplies one.
     */
    GuiIntrinsicSize modernIntrinsicSize = new GuiIntrinsicSize(0f, 0f, 0f, 0f, 0f);
    List<GuiLayoutFragment> modernLayoutFragments = List.of();
    GuiFragmentTree modernFragmentTree = GuiFragmentTree.EMPTY;
    boolean modernFragmentVisible = true;
    boolean layoutAnimationSampled;
    float hudSelfOpacity = 1.0f;
    Object hudOpacityOwner;
    long arrangementAnimationGeneration;
    long intrinsicAnimationGeneration;

    /**
     * Stamps one fresh generation on this component and on every ancestor up to the root, so each
     * ancestor's sourceStructureGeneration is at least as new as any child-list change in its
     * subtree.
     */
    final void sourceChildrenChanged() {
        long generation = NEXT_MODERN_INVALIDATION_GENERATION.incrementAndGet();
        for (GuiComponent<?> current = component(); current != null; current = current.parent) {
            current.sourceStructureGeneration = generation;
        }
    }

    /**
     * Runs mutation with writeScope temporarily set to scope. The finally block restores the
     * previous scope even if mutation throws, and nested calls unwind to the outer scope. A null
     * mutation fails before any state changes.
     */
    T applyState(WriteScope scope, Consumer<T> mutation) {
        Objects.requireNonNull(mutation, "consumer");
        WriteScope previous = writeScope;
        writeScope = scope;
        try {
            mutation.accept(self());
        } finally {
            writeScope = previous;
        }
        return self();
    }

    /**
     * Samples one frame. The modern style must be animated before resolveTargetProperties runs,
     * because that method reads modernComputedStyle. The intrinsic comparison must happen before
     * copyTo overwrites animatedProperties, because it compares the new samples against the
     * previous frame's values.
     */
    void prepareFrame(double timeSeconds, boolean reducePlayback) {
        lastAnimationTimeSeconds = timeSeconds;
        lastAnimationSampleNanoTime = System.nanoTime();
        preparedReducedMotion = reducePlayback;
        boolean samplesActive = animationController.active() || styleAnimationController.active();
        layoutAnimationSampled = animationController.layoutActive() || styleAnimationController.layoutActive();
        // Any active animation, layout-related or not, advances the arrangement generation once
        // per frame.
        if (samplesActive) {
            arrangementAnimationGeneration++;
        }
        // Kept so intrinsicStyleSampleChanged can compare this frame's animated style with the
        // previous one.
        GuiComputedStyle previousModernStyle = modernComputedStyle;
        // Without a base computed style, modernComputedStyle is left unchanged and
        // applyModernComputedStyle sees whatever it already holds.
        if (modernBaseComputedStyle != null) {
            modernComputedStyle = styleAnimationController.update(
                    modernBaseComputedStyle, timeSeconds, reducePlayback);
        }
        resolveTargetProperties(targetProperties);
        GuiPropertyValues samples = animationController.update(targetProperties, timeSeconds, reducePlayback);
        // An intrinsic change stamps one fresh generation on this component and all its ancestors,
        // the same way sourceChildrenChanged does.
        if (!samples.sameIntrinsicValues(animatedProperties)
                || intrinsicStyleSampleChanged(previousModernStyle, modernComputedStyle)) {
            long generation = NEXT_MODERN_INVALIDATION_GENERATION.incrementAndGet();
            for (GuiComponent<?> current = component(); current != null; current = current.parent) {
                current.intrinsicAnimationGeneration = generation;
            }
        }
        // Public bounds take the translation only when laid out, so a translation sample that
        // moved asks for layout as a layout animation does.
        layoutAnimationSampled |= samples.translateX != animatedProperties.translateX
                || samples.translateY != animatedProperties.translateY;
        // Targets are copied first, and then each GuiProperty overwrites its own field with the
        // animated sample.
        targetProperties.copyTo(animatedProperties);
        for (GuiProperty<?> property : GuiProperty.values()) {
            applyLegacyAnimationSample(property, samples, animatedProperties);
        }
        // resolvedTextShadow was set by resolveTargetProperties from the base style and any active
        // state patch, and it is not animated.
        animatedProperties.applyToStyle(resolvedStyle);
        resolvedStyle.textShadow = resolvedTextShadow;
    }

    /**
     * Captures V so that get and set agree on the property's value type.
     */
    private static <V> void applyLegacyAnimationSample(
            GuiProperty<V> property, GuiPropertyValues source, GuiPropertyValues target) {
        property.set(target, property.get(source));
    }

    /**
     * Clears layout dirtiness for the whole subtree. The parent then rebuilds its summary, because
     * its modernSubtreeDirty may still list categories that were just cleared here.
     */
    final void clearModernLayoutDirtyTree() {
        clearModernLayoutDirtyDescendants();
        if (parent != null) parent.rebuildModernSubtreeDirty();
    }

    /**
     * Only INTRINSIC_SIZE and LAYOUT are removed; other categories such as COMPUTED_STYLE stay
     * dirty. Children are cleared first, so their subtree sets are current before this node unions
     * them. If a child still has COMPUTED_STYLE dirty, this node's subtree set keeps it.
     */
    void clearModernLayoutDirtyDescendants() {
        layoutAnimationSampled = false;
        modernDirty.remove(GuiDirtyCategory.INTRINSIC_SIZE);
        modernDirty.remove(GuiDirtyCategory.LAYOUT);
        for (GuiComponent<?> child : children) child.clearModernLayoutDirtyDescendants();
        modernSubtreeDirty.clear();
        modernSubtreeDirty.addAll(modernDirty);
        for (GuiComponent<?> child : children) {
            modernSubtreeDirty.addAll(child.modernSubtreeDirty);
        }
    }

    /**
     * Returns false when either style is null or both are the same instance, meaning no animated
     * style replaced it. Otherwise it compares, with Objects.equals, only properties whose
     * invalidation set includes INTRINSIC_SIZE.
     */
    private static boolean intrinsicStyleSampleChanged(
            GuiComputedStyle previous, GuiComputedStyle current) {
        if (previous == null || current == null || previous == current) return false;
        for (GuiStyleProperty<?> property : GuiStyleProperties.values()) {
            if (property.invalidation().contains(GuiDirtyCategory.INTRINSIC_SIZE)
                    && !Objects.equals(previous.get(property), current.get(property))) return true;
        }
        return false;
    }

    /**
     * Builds targets in layers, where later layers win: legacy layout and style, then
     * resolveBaseProperties, then the modern computed style if present, then state patches in the
     * order disabled, hovered, focused, pressed. If both hovered and pressed patches set a colour
     * while both states hold, the pressed colour remains. Gap is not taken from the legacy style.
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
        // Reset from the base style before the state patches run, so a patch from an earlier frame
        // does not persist.
        resolvedTextShadow = style.textShadow;
        applyState(target, stateStyles.get(WriteScope.DISABLED), !enabled);
        applyState(target, stateStyles.get(WriteScope.HOVERED), interaction.hovered);
        applyState(target, stateStyles.get(WriteScope.FOCUSED), interaction.focused);
        applyState(target, stateStyles.get(WriteScope.PRESSED), interaction.pressed);
    }

    /**
     * With no modern style, the targets keep their legacy values and visibility falls back to
     * VISIBLE. Otherwise nearly every target field is replaced, and numeric properties are
     * converted through floatValue.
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
     * Does nothing when the state is inactive or has no patch. A null textShadow in the patch
     * means it has no opinion and leaves the current value alone.
     */
    void applyState(GuiPropertyValues target, GuiStateStyle state, boolean active) {
        if (!active || state == null) return;
        for (var entry : state.properties.values().entrySet()) {
            applyProperty(target, entry.getKey(), entry.getValue());
        }
        if (state.textShadow != null) resolvedTextShadow = state.textShadow;
    }

    /**
     * The casts are unchecked, so a value whose type does not match the property is not detected
     * at this point.
     */
    @SuppressWarnings("unchecked")
    static <V> void applyProperty(GuiPropertyValues target, GuiProperty<?> property, Object value) {
        ((GuiProperty<V>) property).set(target, (V) value);
    }

    /**
     * Derives all boxes from the layout border box. For a border box (10,20,100,40) with margins
     * left 5, top 2, right 5, bottom 2, the outer box is (5,18,110,44). With padding 4 on every
     * side, the content box is (14,24,92,32). Content size is clamped at zero, so 60 of horizontal
     * padding on a width of 50 gives width 0.
     */
    void applyResolvedBoxes(GuiBox layoutBorderBox) {
        layoutBorderBounds.set(layoutBorderBox.x, layoutBorderBox.y, layoutBorderBox.width, layoutBorderBox.height);
        layoutOuterBounds.set(
                layoutBorderBox.x - animatedProperties.marginLeft,
                layoutBorderBox.y - animatedProperties.marginTop,
                layoutBorderBox.width + animatedProperties.marginLeft + animatedProperties.marginRight,
                layoutBorderBox.height + animatedProperties.marginTop + animatedProperties.marginBottom);
        // Returns the animatedPadding field itself, refilled from the current animated values.
        GuiInsets animatedPadding = animatedInsets(false);
        layoutContentBounds.set(
                layoutBorderBox.x + animatedPadding.left,
                layoutBorderBox.y + animatedPadding.top,
                Math.max(0f, layoutBorderBox.width - animatedPadding.horizontal()),
                Math.max(0f, layoutBorderBox.height - animatedPadding.vertical()));
        // Translation accumulates from the parent's visual translation at call time. With a parent
        // at 3 and an own translateX of 2, the public boxes shift right by 5.
        float cumulativeTranslateX = parent == null ? 0f : parent.visualTranslateX();
        float cumulativeTranslateY = parent == null ? 0f : parent.visualTranslateY();
        cumulativeTranslateX += animatedProperties.translateX;
        cumulativeTranslateY += animatedProperties.translateY;
        // Public bounds include the accumulated translation; the layout bounds above do not.
        borderBounds.set(
                layoutBorderBox.x + cumulativeTranslateX,
                layoutBorderBox.y + cumulativeTranslateY,
                layoutBorderBox.width,
                layoutBorderBox.height);
        outerBounds.set(
                layoutOuterBounds.x + cumulativeTranslateX,
                layoutOuterBounds.y + cumulativeTranslateY,
                layoutOuterBounds.width,
                layoutOuterBounds.height);
        contentBounds.set(
                layoutContentBounds.x + cumulativeTranslateX,
                layoutContentBounds.y + cumulativeTranslateY,
                layoutContentBounds.width,
                layoutContentBounds.height);
    }

    /**
     * Convenience form that uses the parent box corner as the origin and ABSOLUTE container
     * layout.
     */
    float resolvedWidth(GuiRenderContext context, GuiBox parent, GuiInsets margin, float resolvedHeight) {
        return resolvedWidth(context, parent, margin, resolvedHeight, parent.x, parent.y, ContainerLayout.ABSOLUTE);
    }

    /**
     * Only a positive animated width wins. A width of 0, the unset case, falls through to
     * autoWidth in AUTO mode or to preferredWidth otherwise.
     */
    float resolvedWidth(GuiRenderContext context, GuiBox parent, GuiInsets margin, float resolvedHeight,
            float originX, float originY, ContainerLayout layoutMode) {
        if (animatedProperties.width > 0f) return animatedProperties.width;
        return layout.widthMode == GuiSizeMode.AUTO
                ? autoWidth(context, parent, margin, originX, originY, layoutMode)
                : preferredWidth(context);
    }

    float resolvedHeight(GuiRenderContext context, GuiBox parent, GuiInsets margin, float width) {
        return resolvedHeight(context, parent, margin, width, parent.x, parent.y, ContainerLayout.ABSOLUTE);
    }

    /**
     * Same rule as resolvedWidth: only a positive animated height wins, and otherwise the AUTO
     * mode chooses between autoHeight and preferredHeightForWidth.
     */
    float resolvedHeight(GuiRenderContext context, GuiBox parent, GuiInsets margin, float width,
            float originX, float originY, ContainerLayout layoutMode) {
        if (animatedProperties.height > 0f) return animatedProperties.height;
        return layout.heightMode == GuiSizeMode.AUTO
                ? autoHeight(context, parent, margin, originX, originY, layoutMode)
                : preferredHeightForWidth(context, width);
    }

    /**
     * Returns a shared mutable field that is refilled on every call, so a caller must not hold it
     * across another call for the same kind of inset.
     */
    GuiInsets animatedInsets(boolean margin) {
        GuiInsets target = margin ? animatedMargin : animatedPadding;
        if (margin) {
            target.set(animatedProperties.marginTop, animatedProperties.marginRight,
                    animatedProperties.marginBottom, animatedProperties.marginLeft);
        } else {
            target.set(animatedProperties.paddingTop, animatedProperties.paddingRight,
                    animatedProperties.paddingBottom, animatedProperties.paddingLeft);
        }
        return target;
    }

    /**
     * Sorts lazily, then renders in ascending z, so higher-z children paint over lower ones.
     */
    protected final void renderChildren(GuiRenderContext context) {
        ensureChildOrder();
        for (GuiComponent<?> child : renderOrderedChildren) child.renderTree(context);
    }

    /**
     * Uses |= rather than ||, so every descendant is visited and cleared even after an earlier
     * change was found.
     */
    boolean clearHover() {
        boolean changed = setHoveredState(false);
        for (GuiComponent<?> child : children) changed |= child.clearHover();
        return changed;
    }

    /**
     * Returns false without invalidating when the flag already matches, so repeated pointer events
     * do not cause repeated restyles.
     */
    boolean setHoveredState(boolean value) {
        if (interaction.hovered == value) return false;
        interaction.hovered = value;
        invalidateModernStyle(value ? "hover state entered" : "hover state exited",
                GuiDirtyCategory.SELECTOR, GuiDirtyCategory.COMPUTED_STYLE);
        return true;
    }

    /**
     * Marks this component and its descendants, since descendant styles are invalidated too
     * whenever this component's semantic state changes.
     */
    void invalidateSemanticState(String reason) {
        invalidateModernStyle(reason, GuiDirtyCategory.SELECTOR, GuiDirtyCategory.COMPUTED_STYLE);
        invalidateModernStyleDescendants("ancestor semantic state changed");
    }

    /**
     * Rebuilds only when flagged. Input order is the exact reverse of render order, so the child
     * painted last is offered input first. Children with z 0, 0 and 1 (a, b, c) render as a, b, c
     * and take input as c, b, a.
     */
    void ensureChildOrder() {
        if (!childOrderDirty) return;
        renderOrderedChildren = children.toArray(GuiComponent[]::new);
        Arrays.sort(renderOrderedChildren, RENDER_ORDER);
        inputOrderedChildren = renderOrderedChildren.clone();
        for (int left = 0, right = inputOrderedChildren.length - 1; left < right; left++, right--) {
            GuiComponent<?> value = inputOrderedChildren[left];
            inputOrderedChildren[left] = inputOrderedChildren[right];
            inputOrderedChildren[right] = value;
        }
        childOrderDirty = false;
    }

    /**
     * Applies the base values first and then each state patch. The base text shadow changes only
     * when the preset supplies one.
     */
    final void applyStylePreset(GuiStylePreset preset) {
        applyPresetBase(preset.baseProperties());
        if (preset.baseTextShadow() != null) style.textShadow = preset.baseTextShadow();
        applyPresetState(WriteScope.HOVERED, preset.hoveredProperties(), preset.hoveredTextShadow());
        applyPresetState(WriteScope.PRESSED, preset.pressedProperties(), preset.pressedTextShadow());
        applyPresetState(WriteScope.FOCUSED, preset.focusedProperties(), preset.focusedTextShadow());
        applyPresetState(WriteScope.DISABLED, preset.disabledProperties(), preset.disabledTextShadow());
    }

    /**
     * Each value is copied once through copyValue, and that same copy goes to both the legacy
     * style and the modern inline style. Both chains cover the same sixteen properties, so any
     * other property in the patch has no effect in either place.
     */
    void applyPresetBase(GuiPropertyPatch properties) {
        for (var entry : properties.values().entrySet()) {
            GuiProperty<?> property = entry.getKey();
            Object value = copyPresetValue(property, entry.getValue());
            if (property == GuiProperty.COLOR) style.color = (RenderColor) value;
            else if (property == GuiProperty.BACKGROUND_COLOR) style.backgroundColor = (RenderColor) value;
            else if (property == GuiProperty.BORDER_COLOR) style.borderColor = (RenderColor) value;
            else if (property == GuiProperty.BORDER_WIDTH) style.borderWidth = (Float) value;
            else if (property == GuiProperty.CORNER_RADIUS) style.cornerRadius = (Float) value;
            else if (property == GuiProperty.OPACITY) style.opacity = (Float) value;
            else if (property == GuiProperty.TEXT_SCALE_PIXELS) style.textScalePixels = (Float) value;
            else if (property == GuiProperty.LETTER_SPACING) style.letterSpacing = (Float) value;
            else if (property == GuiProperty.LINE_HEIGHT_MULTIPLIER) style.lineHeightMultiplier = (Float) value;
            else if (property == GuiProperty.TEXT_EFFECT_SHADOW) style.textEffectShadow = (GuiShadow) value;
            else if (property == GuiProperty.TEXT_EFFECT_GLOW) style.textEffectGlow = (GuiGlow) value;
            else if (property == GuiProperty.TEXT_PAINT) style.textPaint = (GuiTextPaint) value;
            else if (property == GuiProperty.SHADOW) style.shadow = (GuiShadow) value;
            else if (property == GuiProperty.GLOW) style.glow = (GuiGlow) value;
            else if (property == GuiProperty.GRADIENT) style.gradient = (GuiGradient) value;
            else if (property == GuiProperty.ANIMATED_BORDER) style.animatedBorder = (GuiAnimatedBorder) value;
            writePresetModernInline(property, value);
        }
    }

    /**
     * Maps legacy properties to their modern equivalents. Most names match, but SHADOW becomes
     * BOX_SHADOW and GLOW becomes BOX_GLOW.
     */
    void writePresetModernInline(GuiProperty<?> property, Object value) {
        if (property == GuiProperty.COLOR) writeModernInline(GuiStyleProperties.COLOR, (RenderColor) value);
        else if (property == GuiProperty.BACKGROUND_COLOR) writeModernInline(GuiStyleProperties.BACKGROUND_COLOR, (RenderColor) value);
        else if (property == GuiProperty.BORDER_COLOR) writeModernInline(GuiStyleProperties.BORDER_COLOR, (RenderColor) value);
        else if (property == GuiProperty.BORDER_WIDTH) writeModernInline(GuiStyleProperties.BORDER_WIDTH, (Float) value);
        else if (property == GuiProperty.CORNER_RADIUS) writeModernInline(GuiStyleProperties.CORNER_RADIUS, (Float) value);
        else if (property == GuiProperty.OPACITY) writeModernInline(GuiStyleProperties.OPACITY, (Float) value);
        else if (property == GuiProperty.TEXT_SCALE_PIXELS) writeModernInline(GuiStyleProperties.TEXT_SCALE_PIXELS, (Float) value);
        else if (property == GuiProperty.LETTER_SPACING) writeModernInline(GuiStyleProperties.LETTER_SPACING, (Float) value);
        else if (property == GuiProperty.LINE_HEIGHT_MULTIPLIER) writeModernInline(GuiStyleProperties.LINE_HEIGHT_MULTIPLIER, (Float) value);
        else if (property == GuiProperty.TEXT_EFFECT_SHADOW) writeModernInline(GuiStyleProperties.TEXT_EFFECT_SHADOW, (GuiShadow) value);
        else if (property == GuiProperty.TEXT_EFFECT_GLOW) writeModernInline(GuiStyleProperties.TEXT_EFFECT_GLOW, (GuiGlow) value);
        else if (property == GuiProperty.TEXT_PAINT) writeModernInline(GuiStyleProperties.TEXT_PAINT, (GuiTextPaint) value);
        else if (property == GuiProperty.SHADOW) writeModernInline(GuiStyleProperties.BOX_SHADOW, (GuiShadow) value);
        else if (property == GuiProperty.GLOW) writeModernInline(GuiStyleProperties.BOX_GLOW, (GuiGlow) value);
        else if (property == GuiProperty.GRADIENT) writeModernInline(GuiStyleProperties.GRADIENT, (GuiGradient) value);
        else if (property == GuiProperty.ANIMATED_BORDER) writeModernInline(GuiStyleProperties.ANIMATED_BORDER, (GuiAnimatedBorder) value);
    }

    /**
     * Returns early when there is nothing to apply, so no empty state style is created. Otherwise
     * it merges into any existing patch for that state, keeping properties set by earlier presets
     * unless this preset sets them again.
     */
    void applyPresetState(WriteScope target, GuiPropertyPatch properties, Boolean textShadow) {
        if (properties.isEmpty() && textShadow == null) return;
        GuiStateStyle state = stateStyles.computeIfAbsent(target, ignored -> new GuiStateStyle());
        for (var entry : properties.values().entrySet()) {
            copyPresetEntry(state.properties, entry.getKey(), entry.getValue());
        }
        if (textShadow != null) state.textShadow = textShadow;
    }

    /**
     * Copies a value through its property's copyValue, using the same unchecked cast pattern as
     * applyProperty.
     */
    @SuppressWarnings("unchecked")
    static <V> Object copyPresetValue(GuiProperty<?> property, Object value) {
        return ((GuiProperty<V>) property).copyValue((V) value);
    }

    /**
     * Stores a copied value in the target patch, so the patch does not hold the preset's own
     * instance as passed in.
     */
    @SuppressWarnings("unchecked")
    static <V> void copyPresetEntry(GuiPropertyPatch target, GuiProperty<?> property, Object value) {
        GuiProperty<V> typed = (GuiProperty<V>) property;
        target.set(typed, typed.copyValue((V) value));
    }
}
