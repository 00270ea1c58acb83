package com.lannonia.api.gui;

import com.lannonia.api.RenderColor;

import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;

/**
 * Typed presentation preset that can be applied to multiple components.
 *
 * <p>Values are stored in the same sparse typed property rows used by components.</p>
 */
public final class GuiStylePreset {

    /**
     * Base values plus one override patch for each interaction state; all start empty.
     */
    private final GuiPropertyPatch base = new GuiPropertyPatch();
    private final GuiPropertyPatch hovered = new GuiPropertyPatch();
    private final GuiPropertyPatch pressed = new GuiPropertyPatch();
    private final GuiPropertyPatch focused = new GuiPropertyPatch();
    private final GuiPropertyPatch disabled = new GuiPropertyPatch();

    /**
     * Text shadow on/off is kept outside the patches, and null means unset, so merges can tell
     * "not set" from false.
     */
    private Boolean baseTextShadow;
    private Boolean hoveredTextShadow;
    private Boolean pressedTextShadow;
    private Boolean focusedTextShadow;
    private Boolean disabledTextShadow;

    /** Sets the foreground/text color property. */
    public GuiStylePreset color(RenderColor color) {
        return set(GuiProperty.COLOR, Objects.requireNonNull(color, "color"));
    }

    /** Sets the background/fill color property. */
    public GuiStylePreset backgroundColor(RenderColor color) {
        return set(GuiProperty.BACKGROUND_COLOR, Objects.requireNonNull(color, "color"));
    }

    /** Sets the border color property. */
    public GuiStylePreset borderColor(RenderColor color) {
        return set(GuiProperty.BORDER_COLOR, Objects.requireNonNull(color, "color"));
    }

    /** Sets the border width property in logical pixels. */
    public GuiStylePreset borderWidth(float width) {
        // Negative widths become 0.
        return set(GuiProperty.BORDER_WIDTH, Math.max(0.0f, width));
    }

    /** Sets the component corner radius in logical pixels. */
    public GuiStylePreset cornerRadius(float radius) {
        return set(GuiProperty.CORNER_RADIUS, Math.max(0.0f, radius));
    }

    /** Sets multiplicative component opacity. */
    public GuiStylePreset opacity(float opacity) {
        // Clamped to [0, 1], e.g. 1.4 becomes 1 and -0.2 becomes 0.
        return set(GuiProperty.OPACITY, Math.max(0.0f, Math.min(1.0f, opacity)));
    }

    /** Sets the component box shadow. */
    public GuiStylePreset boxShadow(GuiShadow shadow) {
        return set(GuiProperty.SHADOW, shadow);
    }

    /** Sets the component glow. */
    public GuiStylePreset boxGlow(GuiGlow glow) {
        return set(GuiProperty.GLOW, glow);
    }

    /** Sets the component gradient. */
    public GuiStylePreset gradient(GuiGradient gradient) {
        return set(GuiProperty.GRADIENT, gradient);
    }

    /** Sets the animated border. */
    public GuiStylePreset animatedBorder(GuiAnimatedBorder border) {
        return set(GuiProperty.ANIMATED_BORDER, border);
    }

    /** Sets the text scale target in logical pixels. */
    public GuiStylePreset textScalePixels(float pixels) {
        // Floored at 0.1, e.g. 0 becomes 0.1.
        return set(GuiProperty.TEXT_SCALE_PIXELS, Math.max(0.1f, pixels));
    }

    /** Sets web-style additional letter spacing in logical pixels. */
    public GuiStylePreset letterSpacing(float pixels) {
        // Not clamped, so negative spacing is kept.
        return set(GuiProperty.LETTER_SPACING, pixels);
    }

    /** Sets the line-height multiplier. */
    public GuiStylePreset lineHeight(float multiplier) {
        return set(GuiProperty.LINE_HEIGHT_MULTIPLIER, Math.max(0.1f, multiplier));
    }

    /** Enables or disables the built-in text shadow. */
    public GuiStylePreset textShadow(boolean shadow) {
        // Stored in the flag rather than the property patch; inside a state consumer it becomes
        // that state's flag.
        baseTextShadow = shadow;
        return this;
    }

    /** Sets the explicit text shadow effect. */
    public GuiStylePreset textShadow(GuiShadow shadow) {
        return set(GuiProperty.TEXT_EFFECT_SHADOW, shadow);
    }

    /** Sets the explicit text glow effect. */
    public GuiStylePreset textGlow(GuiGlow glow) {
        return set(GuiProperty.TEXT_EFFECT_GLOW, glow);
    }

    /** Sets text fill paint when this component uses text-paint rendering. */
    public GuiStylePreset textPaint(GuiTextPaint paint) {
        return set(GuiProperty.TEXT_PAINT, paint);
    }

    /** Configures hovered-state style overrides. */
    public GuiStylePreset hovered(Consumer<GuiStylePreset> style) {
        // Each call merges into the existing hovered overrides, so keys from earlier calls remain
        // unless set again.
        return configureState(hovered, State.HOVERED, style);
    }

    /** Configures pressed-state style overrides. */
    public GuiStylePreset pressed(Consumer<GuiStylePreset> style) {
        return configureState(pressed, State.PRESSED, style);
    }

    /** Configures focused-state style overrides. */
    public GuiStylePreset focused(Consumer<GuiStylePreset> style) {
        return configureState(focused, State.FOCUSED, style);
    }

    /** Configures disabled-state style overrides. */
    public GuiStylePreset disabled(Consumer<GuiStylePreset> style) {
        return configureState(disabled, State.DISABLED, style);
    }

    /**
     * Returns a new preset where values from {@code later} override this preset.
     */
    public GuiStylePreset andThen(GuiStylePreset later) {
        // Merges this first and later second, so later's keys and non-null flags win; neither
        // input is changed.
        Objects.requireNonNull(later, "later");
        GuiStylePreset result = new GuiStylePreset();
        result.mergeFrom(this);
        result.mergeFrom(later);
        return result;
    }

    /** Applies this preset to one component and returns that same component for fluent tree building. */
    public <C extends GuiComponent<?>> C applyTo(C component) {
        Objects.requireNonNull(component, "component");
        component.applyStylePreset(this);
        return component;
    }

    GuiPropertyPatch baseProperties() {
        return base;
    }

    GuiPropertyPatch hoveredProperties() {
        return hovered;
    }

    GuiPropertyPatch pressedProperties() {
        return pressed;
    }

    GuiPropertyPatch focusedProperties() {
        return focused;
    }

    GuiPropertyPatch disabledProperties() {
        return disabled;
    }

    Boolean baseTextShadow() {
        return baseTextShadow;
    }

    Boolean hoveredTextShadow() {
        return hoveredTextShadow;
    }

    Boolean pressedTextShadow() {
        return pressedTextShadow;
    }

    Boolean focusedTextShadow() {
        return focusedTextShadow;
    }

    Boolean disabledTextShadow() {
        return disabledTextShadow;
    }

    private <V> GuiStylePreset set(GuiProperty<V> property, V value) {
        // Every value passes through the property's copyValue before it is stored.
        base.set(property, property.copyValue(value));
        return this;
    }

    /**
     * The consumer gets a fresh preset, and only its base values and base text shadow flag reach
     * the target state. State overrides set inside the consumer, e.g. hovered() within pressed(),
     * are dropped.
     */
    private GuiStylePreset configureState(GuiPropertyPatch target, State state, Consumer<GuiStylePreset> consumer) {
        Objects.requireNonNull(consumer, "consumer");
        GuiStylePreset nested = new GuiStylePreset();
        consumer.accept(nested);
        mergePatch(target, nested.base);
        Boolean textShadow = nested.baseTextShadow;
        // Null means the consumer left the flag alone, so an earlier value for this state is kept.
        if (textShadow != null) {
            switch (state) {
                case HOVERED -> hoveredTextShadow = textShadow;
                case PRESSED -> pressedTextShadow = textShadow;
                case FOCUSED -> focusedTextShadow = textShadow;
                case DISABLED -> disabledTextShadow = textShadow;
            }
        }
        return this;
    }

    /**
     * Adds or overwrites only the keys present in source; keys missing there keep their current
     * values.
     */
    private void mergeFrom(GuiStylePreset source) {
        mergePatch(base, source.base);
        mergePatch(hovered, source.hovered);
        mergePatch(pressed, source.pressed);
        mergePatch(focused, source.focused);
        mergePatch(disabled, source.disabled);
        // Null flags in source never clear a flag already set here.
        if (source.baseTextShadow != null) baseTextShadow = source.baseTextShadow;
        if (source.hoveredTextShadow != null) hoveredTextShadow = source.hoveredTextShadow;
        if (source.pressedTextShadow != null) pressedTextShadow = source.pressedTextShadow;
        if (source.focusedTextShadow != null) focusedTextShadow = source.focusedTextShadow;
        if (source.disabledTextShadow != null) disabledTextShadow = source.disabledTextShadow;
    }

    private static void mergePatch(GuiPropertyPatch target, GuiPropertyPatch source) {
        for (Map.Entry<GuiProperty<?>, Object> entry : source.values().entrySet()) {
            copyEntry(target, entry.getKey(), entry.getValue());
        }
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    private static <V> void copyEntry(GuiPropertyPatch target, GuiProperty<?> property, Object value) {
        // The unchecked casts rely on each patch entry pairing a property with a value of that
        // property's type, which the typed set calls in this class produce.
        GuiProperty<V> typed = (GuiProperty<V>) property;
        target.set(typed, typed.copyValue((V) value));
    }

    /**
     * Selects which flag configureState writes.
     */
    private enum State { HOVERED, PRESSED, FOCUSED, DISABLED }
}
