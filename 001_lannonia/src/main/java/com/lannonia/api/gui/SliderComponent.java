/*
 * Holds a double kept within [min, max] and, when step is positive, snapped to a grid that starts
 * at min. Mouse clicks, mouse drags and arrow keys all end up in the private value(double,
 * boolean), which calls onChange only when the stored value really changes. renderSelf draws an
 * optional outer box, then a track, a fill up to the thumb, the thumb circle and a formatted
 * label. updateValueFromMouse repeats renderSelf's track geometry so that a mouse x maps onto the
 * drawn track. The dragging flag is set by a claimed click and cleared on release, and it gates
 * drag updates.
 */
package com.lannonia.api.gui;

import com.lannonia.api.RenderColor;

import java.util.Locale;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.DoubleFunction;

import net.minecraft.network.chat.Component;

public class SliderComponent extends GuiComponent<SliderComponent> {
    /**
     * Receives the stored value after clamping and snapping, and only when it differs from the
     * previous value.
     */
    private Consumer<Double> onChange = value -> {};
    /**
     * Locale.ROOT keeps the decimal separator a dot whatever the default locale is, so 0.5 becomes
     * "0.50".
     */
    private DoubleFunction<String> formatter = value -> String.format(Locale.ROOT, "%.2f", value);

    private double min = 0.0D;
    private double max = 1.0D;
    /**
     * Zero means the value is continuous; a positive step snaps values to min + k * step.
     */
    private double step = 0.0D;
    /**
     * Every range or step setter passes this back through value(...), so it stays within [min,
     * max] after any change.
     */
    private double value;
    private SliderValueLabelPosition labelPosition = SliderValueLabelPosition.RIGHT;

    private RenderColor trackColor = RenderColor.argb(0xFF1F2937);
    private RenderColor fillColor = RenderColor.argb(0xFF155E75);
    private RenderColor thumbColor = RenderColor.argb(0xFFF8FAFC);

    /**
     * True from a left click that the slider claimed until any mouse release.
     */
    private boolean dragging;

    /**
     * Clears the box styling so that renderSelf skips the outer box unless a caller adds a
     * background, border, shadow, glow or gradient.
     */
    public SliderComponent() {
        size(320.0F, 60.0F);
        padding(8.0F, 0.0F);
        backgroundColor(RenderColor.TRANSPARENT);
        borderColor(RenderColor.TRANSPARENT);
        borderWidth(0.0F);
        cornerRadius(0.0F);
        shadow(null);
        glow(null);
    }

    /**
     * Raising min above max pulls max up with it, so min(5) while max is 1 gives a range of 5..5
     * and a value of 5. The public value(...) call then fires onChange if the value moves.
     */
    public SliderComponent min(double min) {
        this.min = min;
        if (this.max < min) {
            this.max = min;
        }
        return value(this.value);
    }

    public SliderComponent max(double max) {
        // Max can never fall below min: max(-1) with min 0 stores 0.
        this.max = Math.max(this.min, max);
        return value(this.value);
    }

    public SliderComponent step(double step) {
        // A negative step is stored as 0, which turns snapping off.
        this.step = Math.max(0.0D, step);
        return value(this.value);
    }

    public SliderComponent value(double value) {
        // Every public set notifies listeners; a repeated identical value notifies nobody.
        return value(value, true);
    }

    public double value() {
        return this.value;
    }

    public SliderComponent onChange(Consumer<Double> onChange) {
        this.onChange = Objects.requireNonNull(onChange, "onChange");
        return this;
    }

    public SliderComponent valueFormatter(DoubleFunction<String> formatter) {
        this.formatter = Objects.requireNonNull(formatter, "formatter");
        return this;
    }

    public SliderComponent valueLabelPosition(SliderValueLabelPosition labelPosition) {
        // Null falls back to RIGHT rather than being rejected.
        this.labelPosition = labelPosition == null ? SliderValueLabelPosition.RIGHT : labelPosition;
        return this;
    }

    public SliderComponent trackColor(RenderColor trackColor) {
        this.trackColor = Objects.requireNonNull(trackColor, "trackColor");
        return this;
    }

    @Deprecated(forRemoval = false)
    public SliderComponent trackColor(int trackArgb) {
        return trackColor(RenderColor.argb(trackArgb));
    }

    public SliderComponent fillColor(RenderColor fillColor) {
        this.fillColor = Objects.requireNonNull(fillColor, "fillColor");
        return this;
    }

    @Deprecated(forRemoval = false)
    public SliderComponent fillColor(int fillArgb) {
        return fillColor(RenderColor.argb(fillArgb));
    }

    public SliderComponent thumbColor(RenderColor thumbColor) {
        this.thumbColor = Objects.requireNonNull(thumbColor, "thumbColor");
        return this;
    }

    @Deprecated(forRemoval = false)
    public SliderComponent thumbColor(int thumbArgb) {
        return thumbColor(RenderColor.argb(thumbArgb));
    }

    @Override
    protected boolean isFocusable() {
        return true;
    }

    @Override
    protected boolean handlesMouseClick(float mouseX, float mouseY, int button) {
        // Only the left button (0), pressed inside the border bounds, claims the click.
        return button == 0 && containsBorderPoint(mouseX, mouseY);
    }

    @Override
    protected boolean onMouseClicked(GuiRenderContext context, float mouseX, float mouseY, int button) {
        // The value jumps to the click position at once, and the drag starts from there.
        this.dragging = true;
        updateValueFromMouse(mouseX);
        return true;
    }

    @Override
    protected boolean onMouseDragged(GuiRenderContext context, float mouseX, float mouseY, int button, double dragX, double dragY) {
        // Ignores drags that did not begin with a claimed click, and drags with other buttons.
        if (this.dragging && button == 0) {
            updateValueFromMouse(mouseX);
            return true;
        }
        return false;
    }

    @Override
    protected boolean onMouseReleased(GuiRenderContext context, float mouseX, float mouseY, int button) {
        // Any button clears dragging, but only a left release is reported as handled.
        this.dragging = false;
        return button == 0;
    }

    @Override
    protected boolean onKeyPressed(GuiRenderContext context, int keyCode, int scanCode, int modifiers) {
        // Uses step when it is set, otherwise 1% of the range with a floor of 0.01. For example, a
        // range of 0..500 moves by 5 and a range of 0..1 by 0.01. value(...) then clamps and snaps
        // the result.
        double delta = this.step > 0.0D ? this.step : Math.max(0.01D, (this.max - this.min) / 100.0D);
        // Left/down arrows decrease, right/up arrows increase.
        if (keyCode == 263 || keyCode == 264) {
            value(this.value - delta);
            return true;
        }
        if (keyCode == 262 || keyCode == 265) {
            value(this.value + delta);
            return true;
        }
        return false;
    }

    @Override
    protected void renderSelf(GuiRenderContext context) {
        // The first test checks the alpha byte, so a fully transparent background alone does not
        // draw a box.
        if ((resolvedStyle().backgroundColor.argb() >>> 24) > 0
                || resolvedStyle().borderWidth > 0.0F
                || resolvedStyle().shadow != null
                || resolvedStyle().glow != null
                || resolvedStyle().gradient != null) {
            context.renderBox(borderBounds(), resolvedStyle());
        }

        float trackHeight = 8.0F;
        // The track is 8 px tall and centred vertically in the content box.
        float trackY = contentBounds().centerY() - trackHeight * 0.5F;
        float trackX = contentBounds().x + labelLeftPadding();
        // Width is the content width minus any side-label reservation, never less than 40. For
        // example, a content width of 304 with a RIGHT label gives 230.
        float trackWidth = Math.max(40.0F, contentBounds().width - labelHorizontalReservation());

        GuiStyle trackStyle = new GuiStyle();
        trackStyle.backgroundColor = trackColor;
        trackStyle.cornerRadius = trackHeight * 0.5F;
        context.renderBox(new GuiBox(trackX, trackY, trackWidth, trackHeight), trackStyle);

        float progress = (float) normalized(value);
        float thumbCenterX = trackX + trackWidth * progress;

        GuiStyle fillStyle = new GuiStyle();
        fillStyle.backgroundColor = fillColor;
        fillStyle.cornerRadius = trackHeight * 0.5F;
        fillStyle.glow = new GuiGlow().color(RenderColor.argb(0x14155E75)).blur(6.0F).spread(0.5F);
        // The fill is at least 6 px wide, so a rounded stub still shows when the value sits at
        // min.
        context.renderBox(new GuiBox(trackX, trackY, Math.max(6.0F, thumbCenterX - trackX), trackHeight), fillStyle);

        float thumbDiameter = 18.0F;
        GuiStyle thumbStyle = new GuiStyle();
        thumbStyle.backgroundColor = thumbColor;
        thumbStyle.cornerRadius = thumbDiameter * 0.5F;
        thumbStyle.shadow = new GuiShadow().color(RenderColor.argb(0x33000000)).blur(8.0F).spread(0.0F).offset(0.0F, 4.0F);
        // The thumb glows only while it is hovered or focused.
        thumbStyle.glow = interaction().hovered || interaction().focused
                ? new GuiGlow().color(RenderColor.argb(0x1814B8A6)).blur(8.0F).spread(0.6F)
                : null;
        // The 18 px thumb starts 5 px above the track, so its centre (trackY + 9 - 5 = trackY + 4)
        // lines up with the 8 px track's centre.
        context.renderCircle(new GuiBox(
                thumbCenterX - thumbDiameter * 0.5F,
                trackY - 5.0F,
                thumbDiameter,
                thumbDiameter
        ), thumbStyle);

        if (this.labelPosition != SliderValueLabelPosition.OFF) {
            String label = formatter.apply(this.value);
            GuiStyle labelStyle = new GuiStyle();
            labelStyle.color = RenderColor.argb(0xFFEAF6FB);
            labelStyle.textScalePixels = 15.0F;
            labelStyle.textShadow = false;

            Component labelComponent = Component.literal(label);
            float textWidth = context.measureTextWidth(labelComponent, GuiFont.DEFAULT, labelStyle.textScalePixels);
            float textHeight = context.measureTextHeight(labelStyle.textScalePixels);
            // LEFT draws at the content edge, inside the 74 px reserved there. RIGHT draws 16 px
            // past the track end, and TOP and BOTTOM centre the text over the thumb. OFF cannot
            // reach here because of the guard above, but the switch expression must still cover
            // it.
            float labelX = switch (labelPosition) {
                case LEFT -> contentBounds().x;
                case RIGHT -> trackX + trackWidth + 16.0F;
                case TOP, BOTTOM, OFF -> thumbCenterX - textWidth * 0.5F;
            };
            float labelY = switch (labelPosition) {
                case LEFT, RIGHT, OFF -> contentBounds().centerY() - textHeight * 0.5F;
                // TOP sits 10 px above the track and BOTTOM 10 px below it.
                case TOP -> trackY - textHeight - 10.0F;
                case BOTTOM -> trackY + trackHeight + 10.0F;
            };
            context.renderText(labelComponent, GuiFont.DEFAULT, labelX, labelY, labelStyle);
        }
    }

    /**
     * Must stay in step with renderSelf's track geometry. For example, with trackX 100 and width
     * 200, a mouse at 150 gives 0.25, which on a 0..1 range sets 0.25. A mouse beyond either end
     * clamps to 0 or 1.
     */
    private void updateValueFromMouse(float mouseX) {
        float trackX = contentBounds().x + labelLeftPadding();
        float trackWidth = Math.max(40.0F, contentBounds().width - labelHorizontalReservation());
        double normalized = Math.max(0.0D, Math.min(1.0D, (mouseX - trackX) / trackWidth));
        value(this.min + (this.max - this.min) * normalized);
    }

    private double normalized(double candidate) {
        // An empty range returns 0 instead of dividing by zero.
        if (this.max <= this.min) {
            return 0.0D;
        }
        return Math.max(0.0D, Math.min(1.0D, (candidate - this.min) / (this.max - this.min)));
    }

    private float labelHorizontalReservation() {
        // Side labels reserve 74 px of width; top, bottom and off labels reserve none.
        return this.labelPosition == SliderValueLabelPosition.LEFT || this.labelPosition == SliderValueLabelPosition.RIGHT ? 74.0F : 0.0F;
    }

    private float labelLeftPadding() {
        return this.labelPosition == SliderValueLabelPosition.LEFT ? 74.0F : 0.0F;
    }

    private SliderComponent value(double value, boolean notify) {
        // Clamps first, then snaps relative to min. For example, with min 0 and step 0.25, an
        // input of 0.6 gives 2.4, which rounds to 2, so the value is 0.5.
        double clamped = Math.max(this.min, Math.min(this.max, value));
        if (this.step > 0.0D) {
            clamped = this.min + Math.round((clamped - this.min) / this.step) * this.step;
            // Rounding can overshoot max when the range is not a multiple of step. With max 1 and
            // step 0.4, an input of 1 gives 2.5, which rounds to 3, so 1.2 is clamped back to 1.
            clamped = Math.max(this.min, Math.min(this.max, clamped));
        }
        // An unchanged value is neither stored again nor reported.
        if (Double.compare(this.value, clamped) == 0) {
            return this;
        }
        this.value = clamped;
        if (notify) {
            this.onChange.accept(clamped);
        }
        return this;
    }
}
