/*
 * Holds an immutable, ordered list of declarative effects, each a type with a colour and three
 * finite numbers whose meaning depends on the type. Callers collect effects through the Builder,
 * whose build returns the shared NONE for an empty list or copies the list into a new stack. The
 * constructor also indexes the first effect of each type in an array, so has and first answer
 * without scanning the list.
 */
package com.lannonia.api.world;

import com.lannonia.api.RenderColor;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/** Immutable, ordered stack of portable world effects. */
public final class WorldEffectStack {
    /** The shared empty effect stack. */
    public static final WorldEffectStack NONE = new WorldEffectStack(List.of());

    public enum Type {
        GLOW, FRESNEL_RIM, OUTLINE, SCANLINES, DISSOLVE,
        PULSE, FADE, UV_SCROLL, DASH_SCROLL
    }

    /** One declarative effect; all numeric values must be finite. */
    public record Effect(Type type, RenderColor color, float amount, float secondary, float speed) {
        /**
         * Rejects NaN and infinity in any of the three numbers; for example, an amount of
         * Float.NaN throws IllegalArgumentException, and a null type or colour throws
         * NullPointerException.
         */
        public Effect {
            Objects.requireNonNull(type, "type");
            Objects.requireNonNull(color, "color");
            if (!Float.isFinite(amount) || !Float.isFinite(secondary) || !Float.isFinite(speed)) {
                throw new IllegalArgumentException("effect values must be finite");
            }
        }

        public static Effect glow(RenderColor color, float radius, float intensity) {
            // Radius goes in amount and intensity in secondary, both clamped at zero, so glow(c,
            // -2, 3) stores amount 0 and secondary 3.
            return new Effect(Type.GLOW, color, Math.max(0.0f, radius), Math.max(0.0f, intensity), 0.0f);
        }

        public static Effect fresnel(RenderColor color, float power, float intensity) {
            return new Effect(Type.FRESNEL_RIM, color, Math.max(0.0f, power), Math.max(0.0f, intensity), 0.0f);
        }

        public static Effect outline(RenderColor color, float width) {
            return new Effect(Type.OUTLINE, color, Math.max(0.0f, width), 0.0f, 0.0f);
        }

        public static Effect scanlines(RenderColor color, float density, float speed) {
            // Speed is not clamped, so a negative scroll speed is kept as given.
            return new Effect(Type.SCANLINES, color, Math.max(0.0f, density), 0.0f, speed);
        }

        public static Effect dissolve(float threshold, float edgeWidth, RenderColor edgeColor) {
            // Only the edge width is clamped; the threshold is stored as given in amount, and the
            // edge colour fills the colour slot.
            return new Effect(Type.DISSOLVE, edgeColor, threshold, Math.max(0.0f, edgeWidth), 0.0f);
        }

        /** Pulses between {@code minimum} and {@code maximum} at {@code speed}. */
        public static Effect pulse(float minimum, float maximum, float speed) {
            return new Effect(Type.PULSE, RenderColor.WHITE, minimum, maximum, speed);
        }

        /** Fades from {@code start} to {@code end}. */
        public static Effect fade(float start, float end) {
            return new Effect(Type.FADE, RenderColor.WHITE, start, end, 0.0f);
        }

        /** Scrolls UVs at the given speeds. */
        public static Effect uvScroll(float uSpeed, float vSpeed) {
            // The two speeds go in amount and secondary, while the speed component is fixed at
            // 1.0.
            return new Effect(Type.UV_SCROLL, RenderColor.WHITE, uSpeed, vSpeed, 1.0f);
        }

        /** Scrolls a dash pattern at {@code speed}. */
        public static Effect dashScroll(float speed) {
            return new Effect(Type.DASH_SCROLL, RenderColor.WHITE, 0.0f, 0.0f, speed);
        }
    }

    private final List<Effect> effects;
    /**
     * Indexed by Type ordinal; each slot holds the earliest effect of that type, or null when the
     * type is absent.
     */
    private final Effect[] firstByType;

    private WorldEffectStack(List<Effect> effects) {
        // Copying keeps the stack unchanged if the builder's list grows after build; List.copyOf
        // also rejects null elements.
        this.effects = List.copyOf(effects);
        firstByType = new Effect[Type.values().length];
        for (Effect effect : effects) {
            // Only the first effect of a type is indexed, and later duplicates stay in effects().
            // For example, adding glow A then glow B gives first(GLOW) = A.
            if (firstByType[effect.type().ordinal()] == null) firstByType[effect.type().ordinal()] = effect;
        }
    }

    public static Builder builder() {
        return new Builder();
    }

    public List<Effect> effects() {
        return effects;
    }

    public boolean isEmpty() {
        return effects.isEmpty();
    }

    public boolean has(Type type) {
        return first(type) != null;
    }

    public Effect first(Type type) {
        // Returns null when no effect of that type was added; a null type throws
        // NullPointerException.
        return firstByType[Objects.requireNonNull(type, "type").ordinal()];
    }

    public static final class Builder {
        private final List<Effect> effects = new ArrayList<>();

        public Builder add(Effect effect) {
            effects.add(Objects.requireNonNull(effect, "effect"));
            return this;
        }

        public Builder glow(RenderColor color, float radius, float intensity) {
            return add(Effect.glow(color, radius, intensity));
        }

        public Builder fresnel(RenderColor color, float power, float intensity) {
            return add(Effect.fresnel(color, power, intensity));
        }

        public Builder outline(RenderColor color, float width) {
            return add(Effect.outline(color, width));
        }

        public Builder scanlines(RenderColor color, float density, float speed) {
            return add(Effect.scanlines(color, density, speed));
        }

        public Builder dissolve(float threshold, float edgeWidth, RenderColor edgeColor) {
            return add(Effect.dissolve(threshold, edgeWidth, edgeColor));
        }

        public Builder pulse(float minimum, float maximum, float speed) {
            return add(Effect.pulse(minimum, maximum, speed));
        }

        public Builder fade(float start, float end) {
            return add(Effect.fade(start, end));
        }

        public Builder uvScroll(float uSpeed, float vSpeed) {
            return add(Effect.uvScroll(uSpeed, vSpeed));
        }

        public Builder dashScroll(float speed) {
            return add(Effect.dashScroll(speed));
        }

        public WorldEffectStack build() {
            // Every empty builder yields the same NONE instance, so no new stack or index array is
            // made for it.
            return effects.isEmpty() ? NONE : new WorldEffectStack(effects);
        }
    }
}
