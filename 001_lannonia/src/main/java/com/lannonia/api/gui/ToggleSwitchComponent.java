/*
 * Implements an on/off switch drawn as a rounded track with a round knob that slides between the
 * ends. The value changes through activate (a press), the public value setter or initialValue;
 * only the first two fire onChange, and only when the value actually flips. Each tick eases
 * animationProgress toward 0 or 1, and renderSelf uses that progress both to blend the track,
 * border and knob colours and to place the knob. The colour setters reject null, and the int
 * overloads wrap the raw ARGB value in a RenderColor.
 */
package com.lannonia.api.gui;

import com.lannonia.api.RenderColor;

import java.util.Objects;
import java.util.function.Consumer;

/** Pill toggle with a sliding circular knob. */
public class ToggleSwitchComponent extends PressableComponent<ToggleSwitchComponent> {
    /**
     * A no-op default lets the private value setter call accept without a null check.
     */
    private Consumer<Boolean> onChange = value -> {};
    private boolean value;
    /**
     * Knob position and colour blend factor, from 0 (off) to 1 (on); it trails value and is moved
     * by tick.
     */
    private float animationProgress;
    private RenderColor trackOffColor = RenderColor.argb(0xFF1F2937);
    private RenderColor trackOnColor = RenderColor.argb(0xFF0F766E);
    private RenderColor trackOffBorderColor = RenderColor.argb(0xFF334155);
    private RenderColor trackOnBorderColor = RenderColor.argb(0xFF134E4A);
    private RenderColor knobOffColor = RenderColor.argb(0xFFF8FAFC);
    private RenderColor knobOnColor = RenderColor.argb(0xFFF8FAFC);
    private float knobRadius = 13.0F;

    public ToggleSwitchComponent() {
        size(74.0F, 40.0F);
        backgroundColor(RenderColor.TRANSPARENT);
        borderColor(RenderColor.TRANSPARENT);
    }

    public ToggleSwitchComponent value(boolean value) { return value(value, true); }
    /**
     * Sets the value without firing onChange and snaps the knob to the
     * requested position.
     */
    public ToggleSwitchComponent initialValue(boolean value) {
        this.value = value;
        // Snaps progress to the end point so no slide animation plays. Unlike the private setter,
        // this leaves the indeterminate state untouched.
        animationProgress = value ? 1.0F : 0.0F;
        return this;
    }
    public boolean value() { return value; }
    @Override public ToggleSwitchComponent indeterminate(boolean indeterminate) { super.indeterminate(indeterminate); return this; }
    public ToggleSwitchComponent onChange(Consumer<Boolean> onChange) { this.onChange = Objects.requireNonNull(onChange, "onChange"); return this; }

    public ToggleSwitchComponent trackOffColor(RenderColor trackOffColor) {
        this.trackOffColor = Objects.requireNonNull(trackOffColor, "trackOffColor");
        return this;
    }

    @Deprecated(forRemoval = false)
    public ToggleSwitchComponent trackOffColor(int trackOffArgb) { return trackOffColor(RenderColor.argb(trackOffArgb)); }

    public ToggleSwitchComponent trackOnColor(RenderColor trackOnColor) {
        this.trackOnColor = Objects.requireNonNull(trackOnColor, "trackOnColor");
        return this;
    }

    @Deprecated(forRemoval = false)
    public ToggleSwitchComponent trackOnColor(int trackOnArgb) { return trackOnColor(RenderColor.argb(trackOnArgb)); }

    public ToggleSwitchComponent trackBorderColors(RenderColor offColor, RenderColor onColor) {
        this.trackOffBorderColor = Objects.requireNonNull(offColor, "offColor");
        this.trackOnBorderColor = Objects.requireNonNull(onColor, "onColor");
        return this;
    }

    public ToggleSwitchComponent knobColor(RenderColor knobColor) {
        RenderColor color = Objects.requireNonNull(knobColor, "knobColor");
        this.knobOffColor = color;
        this.knobOnColor = color;
        return this;
    }

    @Deprecated(forRemoval = false)
    public ToggleSwitchComponent knobColor(int knobArgb) { return knobColor(RenderColor.argb(knobArgb)); }

    public ToggleSwitchComponent knobColors(RenderColor offColor, RenderColor onColor) {
        this.knobOffColor = Objects.requireNonNull(offColor, "offColor");
        this.knobOnColor = Objects.requireNonNull(onColor, "onColor");
        return this;
    }

    /**
     * Clamped to at least 4, so the knob never falls below a diameter of 8 before the bounds
     * limits in renderSelf apply.
     */
    public ToggleSwitchComponent knobRadius(float knobRadius) { this.knobRadius = Math.max(4.0F, knobRadius); return this; }

    @Override protected void activate() { value(!value, true); }

    @Override protected void tick() {
        float target = value ? 1.0F : 0.0F;
        // Each tick closes 48% of the remaining gap. Going from 0 to 1 gives 0.48, then 0.7296,
        // and so on; the gap is 0.52^n, which falls under 0.001 after 11 ticks, and the next line
        // then snaps to the target exactly.
        animationProgress += (target - animationProgress) * 0.48F;
        if (Math.abs(target - animationProgress) < 0.001F) animationProgress = target;
    }

    @Override protected void renderSelf(GuiRenderContext context) {
        GuiStyle trackStyle = resolvedStyle().copy();
        trackStyle.backgroundColor = GuiAnimationMath.lerpColor(trackOffColor, trackOnColor, animationProgress);
        trackStyle.borderColor = GuiAnimationMath.lerpColor(trackOffBorderColor, trackOnBorderColor, animationProgress);
        trackStyle.borderWidth = Math.max(1.0F, trackStyle.borderWidth);
        // With no corner radius set in the style, half the height gives a full pill shape; for
        // example, the default height of 40 gives a radius of 20.
        trackStyle.cornerRadius = resolvedStyle().cornerRadius > 0.0F ? resolvedStyle().cornerRadius : borderBounds().height * 0.5F;
        trackStyle.glow = resolvedStyle().glow;
        context.renderBox(borderBounds(), trackStyle);
        // The knob stays inside a 4-unit inset on each side. With the defaults (74 by 40, radius
        // 13) the diameter is min(32, 26, 66) = 26, travel is 74 - 26 - 8 = 40, the knob's x runs
        // from x+4 to x+44, and its y offset is (40 - 26) / 2 = 7.
        float diameter = Math.min(Math.min(borderBounds().height - 8.0F, knobRadius * 2.0F), borderBounds().width - 8.0F);
        float travel = Math.max(0.0F, borderBounds().width - diameter - 8.0F);
        float knobX = borderBounds().x + 4.0F + travel * animationProgress;
        float knobY = borderBounds().y + (borderBounds().height - diameter) * 0.5F;
        GuiStyle knobStyle = new GuiStyle();
        knobStyle.backgroundColor = GuiAnimationMath.lerpColor(knobOffColor, knobOnColor, animationProgress);
        knobStyle.cornerRadius = diameter * 0.5F;
        context.renderCircle(new GuiBox(knobX, knobY, diameter, diameter), knobStyle);
    }

    /**
     * Returning early on an unchanged value means a repeated call neither fires onChange nor
     * clears indeterminate. A real change always clears indeterminate before notifying.
     */
    private ToggleSwitchComponent value(boolean value, boolean notify) {
        if (this.value == value) return this;
        this.value = value;
        if (indeterminate()) super.indeterminate(false);
        if (notify) onChange.accept(value);
        return this;
    }
}
