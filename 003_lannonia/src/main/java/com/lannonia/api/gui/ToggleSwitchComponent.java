/*
 * Renders a two-state switch as a rounded track with a sliding circular knob, and a press flips
 * the stored boolean. Both public setters and the press handler go through the private
 * value(boolean, boolean), which ignores equal values, invalidates semantic state, clears any
 * indeterminate flag and optionally calls the change listener. tick eases a 0..1 progress value
 * toward the current value, and renderSelf uses that same progress to blend the track, border and
 * knob colours and to place the knob, so colour and position move together. initialValue snaps
 * progress to its end instead of letting tick ease it.
 */
package com.lannonia.api.gui;

import com.lannonia.api.RenderColor;

import java.util.Objects;
import java.util.function.Consumer;

/**
 * Pill-shaped boolean control with an animated circular knob.
 *
 * <p>{@link #indeterminate(boolean)} shows a mixed state without changing the
 * stored checked value. Changing the checked value clears that mixed state.</p>
 */
public class ToggleSwitchComponent extends PressableComponent<ToggleSwitchComponent> {

    /**
     * No-op default so value changes can notify without a null check; the setter rejects null, so
     * this field is never null.
     */
    private Consumer<Boolean> onChange = value -> {
    };
    private boolean value;
    /**
     * Knob position and colour mix, where 0 means off and 1 means on; only tick and initialValue
     * change it.
     */
    private float animationProgress;

    private RenderColor trackOffColor = RenderColor.argb(0xff1f2937);
    private RenderColor trackOnColor = RenderColor.argb(0xff0f766e);
    private RenderColor trackOffBorderColor = RenderColor.argb(0xff334155);
    private RenderColor trackOnBorderColor = RenderColor.argb(0xff134e4a);
    private RenderColor knobOffColor = RenderColor.argb(0xfff8fafc);
    private RenderColor knobOnColor = RenderColor.argb(0xfff8fafc);
    /**
     * Requested radius only: renderSelf also caps the drawn diameter by the component's height and
     * width minus a 4-pixel inset on each side.
     */
    private float knobRadius = 13.0f;

    public ToggleSwitchComponent() {
        size(74.0f, 40.0f);
        backgroundColor(RenderColor.TRANSPARENT);
        borderColor(RenderColor.TRANSPARENT);
    }

    /**
     * Notifies the listener only when the value actually changes.
     */
    public ToggleSwitchComponent value(boolean value) {
        return value(value, true);
    }

    /**
     * Sets the checked value without notifying the change listener and snaps
     * the knob animation to it.
     */
    public ToggleSwitchComponent initialValue(boolean value) {
        value(value, false);
        // Without this the knob would slide over several ticks from its old position instead of
        // appearing already in place.
        animationProgress = value ? 1.0f : 0.0f;
        return this;
    }

    public boolean value() {
        return value;
    }

    @Override
    public ToggleSwitchComponent indeterminate(boolean indeterminate) {
        super.indeterminate(indeterminate);
        return this;
    }

    public ToggleSwitchComponent onChange(Consumer<Boolean> onChange) {
        this.onChange = Objects.requireNonNull(onChange, "onChange");
        return this;
    }

    public ToggleSwitchComponent trackOffColor(RenderColor trackOffColor) {
        this.trackOffColor = Objects.requireNonNull(trackOffColor, "trackOffColor");
        return this;
    }

    public ToggleSwitchComponent trackOnColor(RenderColor trackOnColor) {
        this.trackOnColor = Objects.requireNonNull(trackOnColor, "trackOnColor");
        return this;
    }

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

    public ToggleSwitchComponent knobColors(RenderColor offColor, RenderColor onColor) {
        this.knobOffColor = Objects.requireNonNull(offColor, "offColor");
        this.knobOnColor = Objects.requireNonNull(onColor, "onColor");
        return this;
    }

    public ToggleSwitchComponent knobRadius(float knobRadius) {
        // Radius is floored at 4, so the requested diameter is never below 8 pixels.
        this.knobRadius = Math.max(4.0f, knobRadius);
        return this;
    }

    @Override
    protected void activate() {
        // A press always toggles and notifies the listener.
        value(!value, true);
    }

    @Override
    protected void tick() {
        float target = value ? 1.0f : 0.0f;
        // Each tick closes 48% of the remaining gap: from 0 toward 1 progress goes 0.48, 0.7296,
        // 0.8594 and so on. The snap below stops it from creeping toward the target forever.
        animationProgress += (target - animationProgress) * 0.48f;
        if (Math.abs(target - animationProgress) < 0.001f) {
            animationProgress = target;
        }
    }

    @Override
    protected void renderSelf(GuiRenderContext context) {
        GuiStyle trackStyle = resolvedStyle().copy();
        trackStyle.backgroundColor = GuiAnimationMath.lerpColor(trackOffColor, trackOnColor, animationProgress);
        trackStyle.borderColor = GuiAnimationMath.lerpColor(trackOffBorderColor, trackOnBorderColor, animationProgress);
        // Keeps a visible outline of at least 1 pixel even when the resolved style has none.
        trackStyle.borderWidth = Math.max(1.0f, trackStyle.borderWidth);
        // A zero corner radius falls back to half the height, which gives pill ends: the default
        // 40-pixel height gives a radius of 20.
        trackStyle.cornerRadius = resolvedStyle().cornerRadius > 0.0f
                ? resolvedStyle().cornerRadius
                : borderBounds().height * 0.5f;
        trackStyle.glow = resolvedStyle().glow;
        context.renderBox(borderBounds(), trackStyle);

        // With the defaults (74 by 40, radius 13) the diameter is min(min(32, 26), 66) = 26.
        float diameter = Math.min(
                Math.min(borderBounds().height - 8.0f, knobRadius * 2.0f),
                borderBounds().width - 8.0f);
        // Travel is the free width after the knob and both insets: 74 - 26 - 8 = 40, so knobX runs
        // from x + 4 at progress 0 to x + 44 at progress 1.
        float travel = Math.max(0.0f, borderBounds().width - diameter - 8.0f);
        float knobX = borderBounds().x + 4.0f + travel * animationProgress;
        // Centres the knob vertically: (40 - 26) / 2 = 7 pixels from the top.
        float knobY = borderBounds().y + (borderBounds().height - diameter) * 0.5f;
        GuiStyle knobStyle = new GuiStyle();
        knobStyle.backgroundColor = GuiAnimationMath.lerpColor(knobOffColor, knobOnColor, animationProgress);
        knobStyle.cornerRadius = diameter * 0.5f;
        context.renderCircle(new GuiBox(knobX, knobY, diameter, diameter), knobStyle);
    }

    private ToggleSwitchComponent value(boolean value, boolean notify) {
        // An equal value returns early, so no invalidation happens, no listener call is made and
        // any indeterminate state is kept.
        if (this.value == value) {
            return this;
        }
        this.value = value;
        // A definite value replaces any mixed state.
        invalidateSemanticState("checked value changed");
        if (indeterminate()) {
            super.indeterminate(false);
        }
        // notify is false only for initialValue.
        if (notify) {
            onChange.accept(value);
        }
        return this;
    }
}
