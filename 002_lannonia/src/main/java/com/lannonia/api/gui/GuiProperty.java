/*
 * Defines a fixed catalogue of animatable GUI properties, each built as a static constant that
 * pairs a name, a getter and setter over a GuiPropertyValues field, a type-specific interpolator
 * and a set of groups. The private create factory builds every constant and appends it to a shared
 * registry during class initialization, so values() and byGroups() list properties in declaration
 * order. Callers read and write through get and set, blend two values with interpolate, test for
 * no change with same, and use copyValue so that shadow, glow, gradient and animated-border values
 * are stored as copies made through their copy methods.
 */
package com.lannonia.api.gui;

import com.lannonia.api.RenderColor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Function;

/**
 * Typed animatable property descriptor.
 *
 * <p>Each property is a static constant bound to a getter/setter pair over
 * `GuiPropertyValues` and an interpolator for its value type.
 *
 * @param <T> value type
 */
public final class GuiProperty<T> {
    /**
     * Filled only by create while the constants below initialize. It must stay declared above them
     * because static fields initialize in textual order; if it were moved below, the first create
     * call would add to a null list and class initialization would fail.
     */
    private static final List<GuiProperty<?>> REGISTRY = new ArrayList<>();
    /**
     * A live read-only wrapper, so it already shows every constant once initialization ends, and
     * callers cannot add or remove entries.
     */
    private static final List<GuiProperty<?>> REGISTRY_VIEW = Collections.unmodifiableList(REGISTRY);

    /**
     * Each group list here is extra: create always adds ALL as well, so X ends up in {ALL,
     * LAYOUT}.
     */
    public static final GuiProperty<Float> X = create("x", v -> v.x, (v, value) -> v.x = value, floatInterpolator(), GuiPropertyGroup.LAYOUT);
    public static final GuiProperty<Float> Y = create("y", v -> v.y, (v, value) -> v.y = value, floatInterpolator(), GuiPropertyGroup.LAYOUT);
    public static final GuiProperty<Float> TRANSLATE_X = create("translateX", v -> v.translateX, (v, value) -> v.translateX = value, floatInterpolator(), GuiPropertyGroup.STYLE);
    public static final GuiProperty<Float> TRANSLATE_Y = create("translateY", v -> v.translateY, (v, value) -> v.translateY = value, floatInterpolator(), GuiPropertyGroup.STYLE);
    public static final GuiProperty<Float> WIDTH = create("width", v -> v.width, (v, value) -> v.width = value, floatInterpolator(), GuiPropertyGroup.LAYOUT);
    public static final GuiProperty<Float> HEIGHT = create("height", v -> v.height, (v, value) -> v.height = value, floatInterpolator(), GuiPropertyGroup.LAYOUT);
    public static final GuiProperty<Float> MARGIN_TOP = create("marginTop", v -> v.marginTop, (v, value) -> v.marginTop = value, floatInterpolator(), GuiPropertyGroup.LAYOUT);
    public static final GuiProperty<Float> MARGIN_RIGHT = create("marginRight", v -> v.marginRight, (v, value) -> v.marginRight = value, floatInterpolator(), GuiPropertyGroup.LAYOUT);
    public static final GuiProperty<Float> MARGIN_BOTTOM = create("marginBottom", v -> v.marginBottom, (v, value) -> v.marginBottom = value, floatInterpolator(), GuiPropertyGroup.LAYOUT);
    public static final GuiProperty<Float> MARGIN_LEFT = create("marginLeft", v -> v.marginLeft, (v, value) -> v.marginLeft = value, floatInterpolator(), GuiPropertyGroup.LAYOUT);
    public static final GuiProperty<Float> PADDING_TOP = create("paddingTop", v -> v.paddingTop, (v, value) -> v.paddingTop = value, floatInterpolator(), GuiPropertyGroup.LAYOUT);
    public static final GuiProperty<Float> PADDING_RIGHT = create("paddingRight", v -> v.paddingRight, (v, value) -> v.paddingRight = value, floatInterpolator(), GuiPropertyGroup.LAYOUT);
    public static final GuiProperty<Float> PADDING_BOTTOM = create("paddingBottom", v -> v.paddingBottom, (v, value) -> v.paddingBottom = value, floatInterpolator(), GuiPropertyGroup.LAYOUT);
    public static final GuiProperty<Float> PADDING_LEFT = create("paddingLeft", v -> v.paddingLeft, (v, value) -> v.paddingLeft = value, floatInterpolator(), GuiPropertyGroup.LAYOUT);
    public static final GuiProperty<Float> GAP = create("gap", v -> v.gap, (v, value) -> v.gap = value, floatInterpolator(), GuiPropertyGroup.LAYOUT);
    /**
     * Listed in both SCROLL and LAYOUT, so a byGroups request for either one returns it.
     */
    public static final GuiProperty<Float> SCROLL_OFFSET = create("scrollOffset", v -> v.scrollOffset, (v, value) -> v.scrollOffset = value, floatInterpolator(), GuiPropertyGroup.SCROLL, GuiPropertyGroup.LAYOUT);
    /**
     * In STYLE and TEXT, so text-only and style-only selections both include the foreground color.
     */
    public static final GuiProperty<RenderColor> COLOR = create("color", v -> v.color, (v, value) -> v.color = value, colorInterpolator(), GuiPropertyGroup.STYLE, GuiPropertyGroup.TEXT);
    public static final GuiProperty<RenderColor> BACKGROUND_COLOR = create("backgroundColor", v -> v.backgroundColor, (v, value) -> v.backgroundColor = value, colorInterpolator(), GuiPropertyGroup.STYLE);
    public static final GuiProperty<RenderColor> BORDER_COLOR = create("borderColor", v -> v.borderColor, (v, value) -> v.borderColor = value, colorInterpolator(), GuiPropertyGroup.STYLE);
    public static final GuiProperty<Float> BORDER_WIDTH = create("borderWidth", v -> v.borderWidth, (v, value) -> v.borderWidth = value, floatInterpolator(), GuiPropertyGroup.STYLE);
    public static final GuiProperty<Float> CORNER_RADIUS = create("cornerRadius", v -> v.cornerRadius, (v, value) -> v.cornerRadius = value, floatInterpolator(), GuiPropertyGroup.STYLE);
    public static final GuiProperty<Float> OPACITY = create("opacity", v -> v.opacity, (v, value) -> v.opacity = value, floatInterpolator(), GuiPropertyGroup.STYLE);
    public static final GuiProperty<Float> TEXT_SCALE_PIXELS = create("textScalePixels", v -> v.textScalePixels, (v, value) -> v.textScalePixels = value, floatInterpolator(), GuiPropertyGroup.TEXT, GuiPropertyGroup.STYLE);
    public static final GuiProperty<Float> LETTER_SPACING = create("letterSpacing", v -> v.letterSpacing, (v, value) -> v.letterSpacing = value, floatInterpolator(), GuiPropertyGroup.TEXT, GuiPropertyGroup.STYLE);
    public static final GuiProperty<Float> LINE_HEIGHT_MULTIPLIER = create("lineHeightMultiplier", v -> v.lineHeightMultiplier, (v, value) -> v.lineHeightMultiplier = value, floatInterpolator(), GuiPropertyGroup.TEXT, GuiPropertyGroup.STYLE);
    /**
     * The text effects reuse the same shadow and glow interpolators as SHADOW and GLOW and differ
     * only in the field they read and write.
     */
    public static final GuiProperty<GuiShadow> TEXT_EFFECT_SHADOW = create("textEffectShadow", v -> v.textEffectShadow, (v, value) -> v.textEffectShadow = value, shadowInterpolator(), GuiPropertyGroup.TEXT, GuiPropertyGroup.EFFECTS);
    public static final GuiProperty<GuiGlow> TEXT_EFFECT_GLOW = create("textEffectGlow", v -> v.textEffectGlow, (v, value) -> v.textEffectGlow = value, glowInterpolator(), GuiPropertyGroup.TEXT, GuiPropertyGroup.EFFECTS);
    /**
     * Uses the local interpolator that copes with null paints and with a switch between solid and
     * gradient paint.
     */
    public static final GuiProperty<GuiTextPaint> TEXT_PAINT = create("textPaint", v -> v.textPaint, (v, value) -> v.textPaint = value, textPaintInterpolator(), GuiPropertyGroup.TEXT, GuiPropertyGroup.STYLE);
    public static final GuiProperty<GuiShadow> SHADOW = create("shadow", v -> v.shadow, (v, value) -> v.shadow = value, shadowInterpolator(), GuiPropertyGroup.EFFECTS);
    public static final GuiProperty<GuiGlow> GLOW = create("glow", v -> v.glow, (v, value) -> v.glow = value, glowInterpolator(), GuiPropertyGroup.EFFECTS);
    public static final GuiProperty<GuiGradient> GRADIENT = create("gradient", v -> v.gradient, (v, value) -> v.gradient = value, gradientInterpolator(), GuiPropertyGroup.EFFECTS, GuiPropertyGroup.STYLE);
    public static final GuiProperty<GuiAnimatedBorder> ANIMATED_BORDER = create("animatedBorder", v -> v.animatedBorder, (v, value) -> v.animatedBorder = value, animatedBorderInterpolator(), GuiPropertyGroup.EFFECTS, GuiPropertyGroup.STYLE);

    private final String name;
    /**
     * Always contains ALL and is an immutable Set.copyOf result, so groups() can hand it out
     * directly.
     */
    private final Set<GuiPropertyGroup> groups;
    private final Function<GuiPropertyValues, T> getter;
    private final BiConsumer<GuiPropertyValues, T> setter;
    private final GuiInterpolator<T> interpolator;

    /**
     * Private, so instances come only from create and every instance is therefore in the registry.
     */
    private GuiProperty(
            String name,
            Function<GuiPropertyValues, T> getter,
            BiConsumer<GuiPropertyValues, T> setter,
            GuiInterpolator<T> interpolator,
            Set<GuiPropertyGroup> groups
    ) {
        this.name = name;
        this.getter = getter;
        this.setter = setter;
        this.interpolator = interpolator;
        this.groups = groups;
    }

    public String name() {
        return name;
    }

    public Set<GuiPropertyGroup> groups() {
        return groups;
    }

    /**
     * True for ALL on every property, because create seeds each group set with it.
     */
    boolean inGroup(GuiPropertyGroup group) {
        return groups.contains(group);
    }

    /**
     * Package-private; the getter lambda reads the matching GuiPropertyValues field directly, with
     * no default or null substitution.
     */
    T get(GuiPropertyValues values) {
        return getter.apply(values);
    }

    /**
     * Writes the field as given; callers that want an independent effect object pass it through
     * copyValue first.
     */
    void set(GuiPropertyValues values, T value) {
        setter.accept(values, value);
    }

    T interpolate(T from, T to, float progress) {
        return interpolator.interpolate(from, to, progress);
    }

    /**
     * Delegates to the interpolator's notion of equality; for floats and colors both arguments
     * must be non-null, since the float version unboxes them and the color version calls equals on
     * the left value.
     */
    boolean same(T left, T right) {
        return interpolator.same(left, right);
    }

    /**
     * Returns null for null, a copy for the four effect types, and the same reference for
     * everything else (Float, RenderColor, GuiTextPaint).
     */
    T copyValue(T value) {
        if (value == null) {
            return null;
        }
        if (value instanceof GuiShadow shadow) {
            T copied = (T) shadow.copy();
            return copied;
        }
        if (value instanceof GuiGlow glow) {
            T copied = (T) glow.copy();
            return copied;
        }
        if (value instanceof GuiGradient gradient) {
            T copied = (T) gradient.copy();
            return copied;
        }
        if (value instanceof GuiAnimatedBorder animatedBorder) {
            T copied = (T) animatedBorder.copy();
            return copied;
        }
        return value;
    }

    /**
     * Returns the shared unmodifiable view, not a snapshot.
     */
    public static List<GuiProperty<?>> values() {
        return REGISTRY_VIEW;
    }

    /**
     * Null or empty arguments return the full registry view. Null entries are dropped, so a call
     * with only nulls leaves the request empty and yields an empty list. For example
     * byGroups(SCROLL) gives [SCROLL_OFFSET], and byGroups(LAYOUT, TEXT) gives each matching
     * property once, in registry order, in a new mutable list.
     */
    static List<GuiProperty<?>> byGroups(GuiPropertyGroup... groups) {
        if (groups == null || groups.length == 0) {
            return values();
        }
        EnumSet<GuiPropertyGroup> requested = EnumSet.noneOf(GuiPropertyGroup.class);
        for (GuiPropertyGroup group : groups) {
            if (group != null) {
                requested.add(group);
            }
        }
        List<GuiProperty<?>> properties = new ArrayList<>();
        for (GuiProperty<?> property : REGISTRY) {
            for (GuiPropertyGroup group : requested) {
                // Every property would match ALL through inGroup anyway; the break stops a
                // property that fits several requested groups from being added twice.
                if (group == GuiPropertyGroup.ALL || property.inGroup(group)) {
                    properties.add(property);
                    break;
                }
            }
        }
        return properties;
    }

    /**
     * Each call builds a new anonymous instance, so every float constant holds its own
     * interpolator object. Float.compare treats NaN as equal to NaN and 0.0 as different from
     * -0.0, unlike ==.
     */
    private static GuiInterpolator<Float> floatInterpolator() {
        return new GuiInterpolator<>() {
            @Override
            public Float interpolate(Float from, Float to, float progress) {
                return GuiAnimationMath.lerp(from, to, progress);
            }

            @Override
            public boolean same(Float left, Float right) {
                return Float.compare(left, right) == 0;
            }
        };
    }

    /**
     * Blending is delegated to GuiAnimationMath.lerpColor; sameness is RenderColor.equals.
     */
    private static GuiInterpolator<RenderColor> colorInterpolator() {
        return new GuiInterpolator<>() {
            @Override
            public RenderColor interpolate(RenderColor from, RenderColor to, float progress) {
                return GuiAnimationMath.lerpColor(from, to, progress);
            }

            @Override
            public boolean same(RenderColor left, RenderColor right) {
                return left.equals(right);
            }
        };
    }

    /**
     * The shadow, glow, gradient and animated-border interpolators all delegate both blending and
     * sameness to the matching GuiAnimationMath pair.
     */
    private static GuiInterpolator<GuiShadow> shadowInterpolator() {
        return new GuiInterpolator<>() {
            @Override
            public GuiShadow interpolate(GuiShadow from, GuiShadow to, float progress) {
                return GuiAnimationMath.lerpShadow(from, to, progress);
            }

            @Override
            public boolean same(GuiShadow left, GuiShadow right) {
                return GuiAnimationMath.sameShadow(left, right);
            }
        };
    }

    private static GuiInterpolator<GuiGlow> glowInterpolator() {
        return new GuiInterpolator<>() {
            @Override
            public GuiGlow interpolate(GuiGlow from, GuiGlow to, float progress) {
                return GuiAnimationMath.lerpGlow(from, to, progress);
            }

            @Override
            public boolean same(GuiGlow left, GuiGlow right) {
                return GuiAnimationMath.sameGlow(left, right);
            }
        };
    }

    private static GuiInterpolator<GuiGradient> gradientInterpolator() {
        return new GuiInterpolator<>() {
            @Override
            public GuiGradient interpolate(GuiGradient from, GuiGradient to, float progress) {
                return GuiAnimationMath.lerpGradient(from, to, progress);
            }

            @Override
            public boolean same(GuiGradient left, GuiGradient right) {
                return GuiAnimationMath.sameGradient(left, right);
            }
        };
    }

    private static GuiInterpolator<GuiAnimatedBorder> animatedBorderInterpolator() {
        return new GuiInterpolator<>() {
            @Override
            public GuiAnimatedBorder interpolate(GuiAnimatedBorder from, GuiAnimatedBorder to, float progress) {
                return GuiAnimationMath.lerpAnimatedBorder(from, to, progress);
            }

            @Override
            public boolean same(GuiAnimatedBorder left, GuiAnimatedBorder right) {
                return GuiAnimationMath.sameAnimatedBorder(left, right);
            }
        };
    }

    private static GuiInterpolator<GuiTextPaint> textPaintInterpolator() {
        return new GuiInterpolator<>() {
            @Override
            public GuiTextPaint interpolate(GuiTextPaint from, GuiTextPaint to, float progress) {
                // A missing side yields the other paint unchanged, so a transition to or from null
                // shows the non-null paint for its whole duration.
                if (from == null) {
                    return to;
                }
                if (to == null) {
                    return from;
                }
                // Two solid paints blend their colors, and two gradient paints blend after
                // conversion through toGuiGradient, each rewrapped as a new paint of the same
                // kind.
                if (from.isSolid() && to.isSolid()) {
                    return GuiTextPaint.solid(GuiAnimationMath.lerpColor(from.solidColor(), to.solidColor(), progress));
                }
                if (!from.isSolid() && !to.isSolid()) {
                    return GuiTextPaint.gradient(GuiAnimationMath.lerpGradient(from.toGuiGradient(), to.toGuiGradient(), progress));
                }
                // A solid-to-gradient switch cannot be blended, so it snaps at the midpoint:
                // progress 0.3 returns from, while 0.5 and above return to.
                return progress < 0.5F ? from : to;
            }

            @Override
            public boolean same(GuiTextPaint left, GuiTextPaint right) {
                // Objects.equals accepts null on either side, so two null paints count as the
                // same.
                return Objects.equals(left, right);
            }
        };
    }

    private static <T> GuiProperty<T> create(
            String name,
            Function<GuiPropertyValues, T> getter,
            BiConsumer<GuiPropertyValues, T> setter,
            GuiInterpolator<T> interpolator,
            GuiPropertyGroup... groups
    ) {
        // Starting from ALL guarantees every property is in ALL; null group arguments are skipped
        // rather than rejected.
        EnumSet<GuiPropertyGroup> set = EnumSet.of(GuiPropertyGroup.ALL);
        for (GuiPropertyGroup group : groups) {
            if (group != null) {
                set.add(group);
            }
        }
        // Set.copyOf fixes the group set as immutable before the property is created.
        GuiProperty<T> property = new GuiProperty<>(name, getter, setter, interpolator, Set.copyOf(set));
        // Appending here sets registry order, which is the order in which the constants above are
        // declared.
        REGISTRY.add(property);
        return property;
    }
}
