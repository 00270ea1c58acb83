/*
 * Immutable ordered list of visual effects, each a type plus a colour and three finite float
 * fields whose meaning depends on the type. Stacks are built through the nested Builder, whose
 * chained methods append effects in call order through the Effect factories. build copies the
 * current list, so later additions do not change a stack already built, and an empty builder
 * returns the shared NONE instance.
 */
package com.lannonia.api.world;

import com.lannonia.api.RenderColor;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Ordered immutable list of effects.
 */
public final class WorldEffectStack {
    /**
     * Shared empty stack, which is also what build returns when nothing was added.
     */
    public static final WorldEffectStack NONE = new WorldEffectStack(List.of());

    public enum Type { GLOW, FRESNEL_RIM, OUTLINE, SCANLINES, DISSOLVE, PULSE, FADE, UV_SCROLL, DASH_SCROLL }

    public record Effect(
            Type type,
            RenderColor color,
            float amount,
            float secondary,
            float speed) {
        /**
         * Only nulls and non-finite values are rejected, with no range checks, so clamping happens
         * in the factories below.
         */
        public Effect {
            Objects.requireNonNull(type, "type");
            Objects.requireNonNull(color, "color");
            if (!Float.isFinite(amount) || !Float.isFinite(secondary) || !Float.isFinite(speed)) {
                throw new IllegalArgumentException("effect values must be finite");
            }
        }

        /**
         * radius goes into amount and intensity into secondary, each clamped from below at 0; a
         * radius of -2 becomes 0.
         */
        public static Effect glow(RenderColor color, float radius, float intensity) {
            return new Effect(Type.GLOW, color, Math.max(0.0F, radius), Math.max(0.0F, intensity), 0.0F);
        }

        public static Effect fresnel(RenderColor color, float power, float intensity) {
            return new Effect(Type.FRESNEL_RIM, color, Math.max(0.0F, power), Math.max(0.0F, intensity), 0.0F);
        }

        public static Effect outline(RenderColor color, float width) {
            return new Effect(Type.OUTLINE, color, Math.max(0.0F, width), 0.0F, 0.0F);
        }

        public static Effect scanlines(RenderColor color, float density, float speed) {
            return new Effect(Type.SCANLINES, color, Math.max(0.0F, density), 0.0F, speed);
        }

        /**
         * Only edgeWidth is clamped; threshold is stored as given, and edgeColor takes the colour
         * slot.
         */
        public static Effect dissolve(float threshold, float edgeWidth, RenderColor edgeColor) {
            return new Effect(Type.DISSOLVE, edgeColor, threshold, Math.max(0.0F, edgeWidth), 0.0F);
        }

        /**
         * The colour is fixed to white because the constructor rejects null; minimum and maximum
         * are neither clamped nor reordered.
         */
        public static Effect pulse(float minimum, float maximum, float speed) {
            return new Effect(Type.PULSE, RenderColor.WHITE, minimum, maximum, speed);
        }

        public static Effect fade(float start, float end) {
            return new Effect(Type.FADE, RenderColor.WHITE, start, end, 0.0F);
        }

        /**
         * Both scroll speeds are stored in amount and secondary, and the speed field is fixed at
         * 1.
         */
        public static Effect uvScroll(float uSpeed, float vSpeed) {
            return new Effect(Type.UV_SCROLL, RenderColor.WHITE, uSpeed, vSpeed, 1.0F);
        }

        public static Effect dashScroll(float speed) {
            return new Effect(Type.DASH_SCROLL, RenderColor.WHITE, 0.0F, 0.0F, speed);
        }
    }

    private final List<Effect> effects;
    /**
     * List.copyOf makes an unmodifiable copy, so effects() can return the field directly, and
     * later changes to the builder's list do not reach it.
     */
    private WorldEffectStack(List<Effect> effects) { this.effects = List.copyOf(effects); }
    public static Builder builder() { return new Builder(); }
    public List<Effect> effects() { return effects; }
    public boolean isEmpty() { return effects.isEmpty(); }
    public boolean has(Type type) { return effects.stream().anyMatch(effect -> effect.type() == type); }
    /**
     * Scans in insertion order and returns the earliest effect of that type, or null when there is
     * none.
     */
    public Effect first(Type type) { return effects.stream().filter(effect -> effect.type() == type).findFirst().orElse(null); }

    public static final class Builder {
        private final List<Effect> effects = new ArrayList<>();
        /**
         * Rejecting null here means build never meets a null element when List.copyOf copies the
         * list.
         */
        public Builder add(Effect effect) { effects.add(Objects.requireNonNull(effect, "effect")); return this; }
        public Builder glow(RenderColor color, float radius, float intensity) { return add(Effect.glow(color, radius, intensity)); }
        public Builder fresnel(RenderColor color, float power, float intensity) { return add(Effect.fresnel(color, power, intensity)); }
        public Builder outline(RenderColor color, float width) { return add(Effect.outline(color, width)); }
        public Builder scanlines(RenderColor color, float density, float speed) { return add(Effect.scanlines(color, density, speed)); }
        public Builder dissolve(float threshold, float edgeWidth, RenderColor edgeColor) { return add(Effect.dissolve(threshold, edgeWidth, edgeColor)); }
        public Builder pulse(float minimum, float maximum, float speed) { return add(Effect.pulse(minimum, maximum, speed)); }
        public Builder fade(float start, float end) { return add(Effect.fade(start, end)); }
        public Builder uvScroll(float uSpeed, float vSpeed) { return add(Effect.uvScroll(uSpeed, vSpeed)); }
        public Builder dashScroll(float speed) { return add(Effect.dashScroll(speed)); }
        /**
         * A builder can be used again after build; each call snapshots the effects added so far.
         */
        public WorldEffectStack build() { return effects.isEmpty() ? NONE : new WorldEffectStack(effects); }
    }
}
