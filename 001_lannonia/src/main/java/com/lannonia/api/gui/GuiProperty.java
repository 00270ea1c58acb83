/*
 * Defines a fixed catalogue of typed property descriptors. Each one pairs a name, a set of
 * classification groups, a lambda getter and setter over one field of GuiPropertyValues, and an
 * interpolator that blends two values and tests them for equality. Each constant is built through
 * create during static initialization, which appends it to a shared registry in declaration order;
 * values and byGroups answer from that registry. Package code reads and writes a value holder
 * through get and set, blends with interpolate and compares with same, so animation logic can
 * treat every property the same way whatever its value type.
 */
package com.lannonia.api.gui;

import com.lannonia.api.RenderColor;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Function;

/**
 * Typed animatable property slot.
 *
 * <p>Properties expose typed getter, setter and interpolation behavior without
 * depending on reflection fields. Every property created here is registered
 * and returned by {@link #values()}.</p>
 *
 * @param <T> property value type
 */
public final class GuiProperty<T> {
    /**
     * Must stay declared above the constants: static initializers run in textual order, and each
     * constant calls create, which adds to this list, so a list declared later would still be null
     * at that point.
     */
    private static final List<GuiProperty<?>> REGISTRY = new ArrayList<>();
    /**
     * The float properties use boxed Float in their getter and setter lambdas, so passing a null
     * value to set unboxes null into a primitive field and throws NullPointerException.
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
     * Belongs to both SCROLL and LAYOUT, so byGroups with either group includes it, and with both
     * it is still listed once.
     */
    public static final GuiProperty<Float> SCROLL_OFFSET = create("scrollOffset", v -> v.scrollOffset, (v, value) -> v.scrollOffset = value, floatInterpolator(), GuiPropertyGroup.SCROLL, GuiPropertyGroup.LAYOUT);
    /**
     * Listed under STYLE and TEXT, so a text-only selection through byGroups also picks up the
     * foreground color.
     */
    public static final GuiProperty<RenderColor> COLOR = create("color", v -> v.color, (v, value) -> v.color = value, colorInterpolator(), GuiPropertyGroup.STYLE, GuiPropertyGroup.TEXT);
    public static final GuiProperty<RenderColor> BACKGROUND_COLOR = create("backgroundColor", v -> v.backgroundColor, (v, value) -> v.backgroundColor = value, colorInterpolator(), GuiPropertyGroup.STYLE);
    public static final GuiProperty<RenderColor> BORDER_COLOR = create("borderColor", v -> v.borderColor, (v, value) -> v.borderColor = value, colorInterpolator(), GuiPropertyGroup.STYLE);
    public static final GuiProperty<Float> BORDER_WIDTH = create("borderWidth", v -> v.borderWidth, (v, value) -> v.borderWidth = value, floatInterpolator(), GuiPropertyGroup.STYLE);
    public static final GuiProperty<Float> CORNER_RADIUS = create("cornerRadius", v -> v.cornerRadius, (v, value) -> v.cornerRadius = value, floatInterpolator(), GuiPropertyGroup.STYLE);
    public static final GuiProperty<Float> OPACITY = create("opacity", v -> v.opacity, (v, value) -> v.opacity = value, floatInterpolator(), GuiPropertyGroup.STYLE);
    public static final GuiProperty<Float> TEXT_SCALE_PIXELS = create("textScalePixels", v -> v.textScalePixels, (v, value) -> v.textScalePixels = value, floatInterpolator(), GuiPropertyGroup.TEXT, GuiPropertyGroup.STYLE);
    /**
     * For the effect properties the setter stores a copy of a non-null value and stores null as
     * is, so null clears the effect; the getter returns the stored instance itself, not a copy.
     */
    public static final GuiProperty<GuiShadow> TEXT_EFFECT_SHADOW = create("textEffectShadow", v -> v.textEffectShadow, (v, value) -> v.textEffectShadow = value == null ? null : value.copy(), shadowInterpolator(), GuiPropertyGroup.TEXT, GuiPropertyGroup.EFFECTS);
    public static final GuiProperty<GuiGlow> TEXT_EFFECT_GLOW = create("textEffectGlow", v -> v.textEffectGlow, (v, value) -> v.textEffectGlow = value == null ? null : value.copy(), glowInterpolator(), GuiPropertyGroup.TEXT, GuiPropertyGroup.EFFECTS);
    public static final GuiProperty<GuiShadow> SHADOW = create("shadow", v -> v.shadow, (v, value) -> v.shadow = value == null ? null : value.copy(), shadowInterpolator(), GuiPropertyGroup.EFFECTS);
    public static final GuiProperty<GuiGlow> GLOW = create("glow", v -> v.glow, (v, value) -> v.glow = value == null ? null : value.copy(), glowInterpolator(), GuiPropertyGroup.EFFECTS);
    public static final GuiProperty<GuiGradient> GRADIENT = create("gradient", v -> v.gradient, (v, value) -> v.gradient = value == null ? null : value.copy(), gradientInterpolator(), GuiPropertyGroup.EFFECTS, GuiPropertyGroup.STYLE);
    public static final GuiProperty<GuiAnimatedBorder> ANIMATED_BORDER = create("animatedBorder", v -> v.animatedBorder, (v, value) -> v.animatedBorder = value == null ? null : value.copy(), animatedBorderInterpolator(), GuiPropertyGroup.EFFECTS, GuiPropertyGroup.STYLE);

    private final String name;
    /**
     * Always holds ALL plus the groups passed to create, as an unmodifiable set built by
     * Set.copyOf.
     */
    private final Set<GuiPropertyGroup> groups;
    /**
     * Getter and setter are the lambdas from the constant declarations; they reach package-private
     * fields of GuiPropertyValues directly rather than through reflection.
     */
    private final Function<GuiPropertyValues, T> getter;
    private final BiConsumer<GuiPropertyValues, T> setter;
    /**
     * Chosen per value type by the factory methods below; it supplies both the blend used by
     * interpolate and the equality used by same.
     */
    private final GuiInterpolator<T> interpolator;

    /**
     * Private, so every instance comes from create and is therefore registered and carries the ALL
     * group.
     */
    private GuiProperty(String name, Function<GuiPropertyValues, T> getter, BiConsumer<GuiPropertyValues, T> setter, GuiInterpolator<T> interpolator, Set<GuiPropertyGroup> groups) {
        this.name = name;
        this.getter = getter;
        this.setter = setter;
        this.interpolator = interpolator;
        this.groups = groups;
    }

    /**
     * Returns the name of this property.
     */
    public String name() {
        return name;
    }

    /**
     * Returns the groups this property belongs to.
     */
    public Set<GuiPropertyGroup> groups() {
        // The returned set is the unmodifiable copy made in create, so callers cannot change a
        // property's membership.
        return groups;
    }

    /**
     * Returns whether this property belongs to the requested classification
     * group.
     */
    boolean inGroup(GuiPropertyGroup group) {
        // Because create always adds ALL, inGroup(GuiPropertyGroup.ALL) is true for every
        // property.
        return groups.contains(group);
    }

    /**
     * Reads this property from a component-private value holder.
     */
    T get(GuiPropertyValues values) {
        // Returns whatever the field holds, so for effect properties the caller gets the holder's
        // own instance; copyValue detaches it when needed.
        return getter.apply(values);
    }

    /**
     * Writes this property into a component-private value holder.
     */
    void set(GuiPropertyValues values, T value) {
        setter.accept(values, value);
    }

    /**
     * Interpolates between two typed values using this property's rule.
     */
    T interpolate(T from, T to, float progress) {
        // The result comes entirely from the interpolator chosen at creation, for example
        // GuiAnimationMath.lerp for floats and GuiAnimationMath.lerpColor for colors.
        return interpolator.interpolate(from, to, progress);
    }

    /**
     * Compares two values using this property's equality rule.
     */
    boolean same(T left, T right) {
        // Floats compare with Float.compare, so NaN equals NaN while 0.0 and -0.0 differ; colors
        // compare with equals on the left value, so for these two types both arguments must be
        // non-null.
        return interpolator.same(left, right);
    }

    /**
     * Returns a copy of mutable effect values; other values are returned as is.
     */
    @SuppressWarnings("unchecked")
    T copyValue(T value) {
        // Null maps to null, the four effect types are duplicated through their copy methods, and
        // anything else, such as Float and RenderColor, is returned unchanged, matching what the
        // setters copy.
        if (value == null)
            return null;
        if (value instanceof GuiShadow shadow)
            return (T) shadow.copy();
        if (value instanceof GuiGlow glow)
            return (T) glow.copy();
        if (value instanceof GuiGradient gradient)
            return (T) gradient.copy();
        if (value instanceof GuiAnimatedBorder animatedBorder)
            return (T) animatedBorder.copy();
        return value;
    }

    /**
     * Returns all known typed animatable properties.
     */
    public static List<GuiProperty<?>> values() {
        // List.copyOf gives an unmodifiable snapshot in declaration order, so later registrations
        // do not alter a list already returned.
        return List.copyOf(REGISTRY);
    }

    /**
     * Returns every registered property whose groups overlap the requested ones, in registry
     * order; a null or empty argument means all properties.
     */
    static List<GuiProperty<?>> byGroups(GuiPropertyGroup... groups) {
        if (groups == null || groups.length == 0)
            return values();
        // Null entries are skipped, so an array holding only nulls leaves this set empty and the
        // loops below return an empty list rather than all properties.
        EnumSet<GuiPropertyGroup> requested = EnumSet.noneOf(GuiPropertyGroup.class);
        for (GuiPropertyGroup group : groups) {
            if (group != null)
                requested.add(group);
        }
        List<GuiProperty<?>> properties = new ArrayList<>();
        // Walking the registry rather than the groups keeps declaration order, and the break adds
        // each property at most once: asking for SCROLL and LAYOUT yields SCROLL_OFFSET a single
        // time.
        for (GuiProperty<?> property : REGISTRY) {
            for (GuiPropertyGroup group : requested) {
                // ALL matches every property directly; create also puts ALL in every group set, so
                // both tests agree.
                if (group == GuiPropertyGroup.ALL || property.inGroup(group)) {
                    properties.add(property);
                    break;
                }
            }
        }
        // Unlike values(), this is a new mutable ArrayList that callers may change without
        // touching the registry.
        return properties;
    }

    /**
     * Each call builds a new anonymous interpolator, so every float property holds its own
     * instance.
     */
    private static GuiInterpolator<Float> floatInterpolator() {
        return new GuiInterpolator<>() {
            @Override
            public Float interpolate(Float from, Float to, float progress) {
                return GuiAnimationMath.lerp(from, to, progress);
            }

            @Override
            public boolean same(Float left, Float right) {
                // Unboxes both arguments, so a null Float here throws NullPointerException.
                return Float.compare(left, right) == 0;
            }
        };
    }

    private static GuiInterpolator<RenderColor> colorInterpolator() {
        return new GuiInterpolator<>() {
            @Override
            public RenderColor interpolate(RenderColor from, RenderColor to, float progress) {
                return GuiAnimationMath.lerpColor(from, to, progress);
            }

            @Override
            public boolean same(RenderColor left, RenderColor right) {
                // Calls equals on left, so left must be non-null; right may be null and then
                // compares unequal under the Object.equals contract.
                return left.equals(right);
            }
        };
    }

    private static GuiInterpolator<GuiShadow> shadowInterpolator() {
        return new GuiInterpolator<>() {
            @Override
            public GuiShadow interpolate(GuiShadow from, GuiShadow to, float progress) {
                // Blending and the null handling of shadow values are left to
                // GuiAnimationMath.lerpShadow.
                return GuiAnimationMath.lerpShadow(from, to, progress);
            }

            @Override
            public boolean same(GuiShadow left, GuiShadow right) {
                // Equality for shadows is delegated to GuiAnimationMath.sameShadow rather than to
                // equals on the instances.
                return GuiAnimationMath.sameShadow(left, right);
            }
        };
    }

    private static GuiInterpolator<GuiGlow> glowInterpolator() {
        return new GuiInterpolator<>() {
            @Override
            public GuiGlow interpolate(GuiGlow from, GuiGlow to, float progress) {
                // Blending of glow values is delegated to GuiAnimationMath.lerpGlow.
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
                // Gradient blending is delegated to GuiAnimationMath.lerpGradient; sameGradient
                // below supplies the equality test.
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
                // Animated border blending is delegated to GuiAnimationMath.lerpAnimatedBorder;
                // sameAnimatedBorder below supplies the equality test.
                return GuiAnimationMath.lerpAnimatedBorder(from, to, progress);
            }

            @Override
            public boolean same(GuiAnimatedBorder left, GuiAnimatedBorder right) {
                return GuiAnimationMath.sameAnimatedBorder(left, right);
            }
        };
    }

    /**
     * Builds a property and registers it as a side effect; it runs once per constant, during class
     * initialization.
     */
    @SafeVarargs
    private static <T> GuiProperty<T> create(
            String name,
            Function<GuiPropertyValues, T> getter,
            BiConsumer<GuiPropertyValues, T> setter,
            GuiInterpolator<T> interpolator,
            GuiPropertyGroup... groups) {
        // Seeding with ALL makes every property reachable through the ALL group; null entries in
        // the varargs are ignored.
        EnumSet<GuiPropertyGroup> set = EnumSet.of(GuiPropertyGroup.ALL);
        for (GuiPropertyGroup group : groups) {
            if (group != null)
                set.add(group);
        }
        // Set.copyOf freezes the group set, so the EnumSet built here is not shared with the new
        // property.
        GuiProperty<T> property = new GuiProperty<>(name, getter, setter, interpolator, Set.copyOf(set));
        REGISTRY.add(property);
        return property;
    }
}
