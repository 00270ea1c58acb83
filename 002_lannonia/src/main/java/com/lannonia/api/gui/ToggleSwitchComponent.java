package com.lannonia.api.gui;

import com.lannonia.api.RenderColor;

import java.util.Objects;
import java.util.function.Consumer;

/**
 * Pill-shaped two-state input. Clicking animates a knob between the left
 * (off) and right (on) positions, and can be fully recolored per-state via
 * the track and knob color setters.
 *
 * <p>{@link #tick()} chases {@link #animationProgress} toward its
 * {@code 0..1} target with a fixed blend factor.
 *
 * <p>The knob diameter is clamped against the actual track height and width
 * before positioning, so the knob stays inside the track at any size.
 */
public class ToggleSwitchComponent extends PressableComponent<ToggleSwitchComponent> {
    /**
     * No-op default so accept needs no null check; the setter rejects null.
     */
    private Consumer<Boolean> onChange = value -> {};
    private boolean value;
    private float animationProgress;
    private RenderColor trackOffColor = RenderColor.argb(0xFF1F2937);
    private RenderColor trackOnColor = RenderColor.argb(0xFF0F766E);
    private RenderColor trackOffBorderColor = RenderColor.argb(0xFF334155);
    private RenderColor trackOnBorderColor = RenderColor.argb(0xFF134E4A);
    private RenderColor knobOffColor = RenderColor.argb(0xFFF8FAFC);
    private RenderColor knobOnColor = RenderColor.argb(0xFFF8FAFC);
    private float knobRadius = 13.0f;

    /** Builds a 74x40 switch with a transparent base background and border. */
    public ToggleSwitchComponent() {
        size(74.0f, 40.0f);
        backgroundColor(RenderColor.TRANSPARENT);
        borderColor(RenderColor.TRANSPARENT);
    }

    /** Sets the value and fires onChange. */
    public ToggleSwitchComponent value(boolean value) { return value(value, true); }

    /**
     * Sets the value without firing onChange. Also snaps
     * {@link #animationProgress} straight to the target instead of
     * animating toward it, so a pre-enabled toggle starts visually "on"
     * rather than sliding into place on first render.
     */
    public ToggleSwitchComponent initialValue(boolean value) {
        this.value = value;
        this.animationProgress = value ? 1.0f : 0.0f;
        return this;
    }

    /** Returns whether the on state is currently active. */
    public boolean value() { return this.value; }

    @Override
    public ToggleSwitchComponent indeterminate(boolean indeterminate) {
        // Overridden only to return this type for chaining.
        super.indeterminate(indeterminate);
        return this;
    }

    /** Stores the callback that receives the newly selected value. */
    public ToggleSwitchComponent onChange(Consumer<Boolean> onChange) {
        this.onChange = Objects.requireNonNull(onChange, "onChange");
        return this;
    }

    /** Sets the track color in the off state. */
    public ToggleSwitchComponent trackOffColor(RenderColor trackOffColor) {
        this.trackOffColor = Objects.requireNonNull(trackOffColor, "trackOffColor");
        return this;
    }
    /** Sets the track color in the on state. */
    public ToggleSwitchComponent trackOnColor(RenderColor trackOnColor) {
        this.trackOnColor = Objects.requireNonNull(trackOnColor, "trackOnColor");
        return this;
    }

    /** Sets the track border color for the off and on states. */
    public ToggleSwitchComponent trackBorderColors(RenderColor offColor, RenderColor onColor) {
        this.trackOffBorderColor = Objects.requireNonNull(offColor, "offColor");
        this.trackOnBorderColor = Objects.requireNonNull(onColor, "onColor");
        return this;
    }

    /** Sets the same color for both knob states. */
    public ToggleSwitchComponent knobColor(RenderColor knobColor) {
        RenderColor color = Objects.requireNonNull(knobColor, "knobColor");
        this.knobOffColor = color;
        this.knobOnColor = color;
        return this;
    }

    /** Sets separate knob colors for the off and on states. */
    public ToggleSwitchComponent knobColors(RenderColor offColor, RenderColor onColor) {
        this.knobOffColor = Objects.requireNonNull(offColor, "offColor");
        this.knobOnColor = Objects.requireNonNull(onColor, "onColor");
        return this;
    }

    /** Sets the preferred knob radius, never below 4 pixels. */
    public ToggleSwitchComponent knobRadius(float knobRadius) {
        this.knobRadius = Math.max(4.0f, knobRadius);
        return this;
    }

    /** Flips the value and fires onChange. */
    @Override
    protected void activate() { value(!this.value, true); }

    /**
     * Advances {@link #animationProgress} a fixed fraction of the remaining
     * distance toward the target each frame, snapping to the target once
     * it's close enough to call the animation complete.
     */
    @Override
    protected void tick() {
        float target = this.value ? 1.0f : 0.0f;
        // Each tick removes 48% of the remaining distance: from 0 toward 1 progress runs 0.48,
        // 0.73, 0.86, and the gap drops below 0.001 on the 11th tick, where it snaps.
        this.animationProgress += (target - this.animationProgress) * 0.48f;
        if (Math.abs(target - this.animationProgress) < 0.001f) {
            this.animationProgress = target;
        }
    }

    /**
     * Renders the track with a lerped background color based on
     * {@link #animationProgress}, then draws a circular knob (via
     * {@link GuiRenderContext#renderCircle}) offset along the track's
     * usable span. The knob diameter is {@code min(knobRadius * 2,
     * borderBounds().height - 8, borderBounds().width - 8)}, so it stays a
     * perfect circle inside the track's inset padding at any size.
     */
    @Override
    protected void renderSelf(GuiRenderContext context) {
        // Copied so the overrides below do not change the resolved style.
        GuiStyle trackStyle = resolvedStyle().copy();
        trackStyle.backgroundColor = GuiAnimationMath.lerpColor(this.trackOffColor, this.trackOnColor, this.animationProgress);
        trackStyle.borderColor = GuiAnimationMath.lerpColor(this.trackOffBorderColor, this.trackOnBorderColor, this.animationProgress);
        // The track border is never thinner than 1 px.
        trackStyle.borderWidth = Math.max(1.0f, trackStyle.borderWidth);
        // A zero or negative radius gives a pill, e.g. 20 for the default 40 px height.
        trackStyle.cornerRadius = resolvedStyle().cornerRadius > 0.0f ? resolvedStyle().cornerRadius : borderBounds().height * 0.5f;
        trackStyle.glow = resolvedStyle().glow;
        context.renderBox(borderBounds(), trackStyle);

        // Default 74x40 with radius 13: min(32, 26, 66) gives a 26 px knob.
        float diameter = Math.min(Math.min(borderBounds().height - 8.0f, this.knobRadius * 2.0f), borderBounds().width - 8.0f);
        // The 8 px is a 4 px inset per side; default travel is 74 - 26 - 8 = 40, so the knob moves
        // from x + 4 to x + 44.
        float travel = Math.max(0.0f, borderBounds().width - diameter - 8.0f);
        float knobX = borderBounds().x + 4.0f + travel * this.animationProgress;
        // Vertically centered, e.g. (40 - 26) / 2 = 7 px below the top.
        float knobY = borderBounds().y + (borderBounds().height - diameter) * 0.5f;

        // A fresh style, not the resolved one; only background and radius are set.
        GuiStyle knobStyle = new GuiStyle();
        knobStyle.backgroundColor = GuiAnimationMath.lerpColor(this.knobOffColor, this.knobOnColor, this.animationProgress);
        knobStyle.cornerRadius = diameter * 0.5f;
        context.renderCircle(new GuiBox(knobX, knobY, diameter, diameter), knobStyle);
    }

    /**
     * Applies a value change only when it actually differs, optionally
     * firing the callback -- shared by {@link #activate()} and
     * {@link #value(boolean)}.
     */
    private ToggleSwitchComponent value(boolean value, boolean notify) {
        // An unchanged value returns early, so no callback fires and indeterminate is left as is.
        if (this.value == value) {
            return this;
        }
        this.value = value;
        // A committed value change clears the indeterminate state.
        if (indeterminate()) {
            super.indeterminate(false);
        }
        // The callback runs after value and indeterminate are updated, so it sees the new state.
        if (notify) {
            this.onChange.accept(value);
        }
        return this;
    }
}
