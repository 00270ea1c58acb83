/*
 * A horizontal slider whose value stays within [min, max] and, when step is positive, snaps to
 * step multiples counted from min. Changing min, max or step re-runs the value setter, so the
 * stored value always fits the current range. A left click starts a drag and maps the pointer's x
 * position across the track to a value. Drag events keep updating the value until release clears
 * the dragging flag, and arrow keys nudge the value. renderSelf and updateValueFromMouse compute
 * the same track geometry, so the value picked by the pointer matches the thumb that is drawn.
 */
package com.lannonia.api.gui;

import com.lannonia.api.RenderColor;

import java.util.Locale;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.DoubleFunction;

import net.minecraft.network.chat.Component;
import org.lwjgl.glfw.GLFW;

/**
 * Horizontal slider with hover, drag, and focus feedback.
 */
public class SliderComponent extends GuiComponent<SliderComponent> {
    /**
     * The defaults give a range of 0 to 1, and a step of 0 means the value moves smoothly with no
     * snapping.
     */
    private double min;
    private double max = 1.0;
    private double step;
    private double value;
    /**
     * Runs only when a notifying set actually changes the stored value.
     */
    private Consumer<Double> onChange = value -> {
    };
    private DoubleFunction<String> formatter = value -> String.format(Locale.ROOT, "%.2f", value);
    private SliderValueLabelPosition labelPosition = SliderValueLabelPosition.RIGHT;
    private RenderColor trackColor = RenderColor.argb(0xFF1F2937);
    private RenderColor fillColor = RenderColor.argb(0xFF155E75);
    private RenderColor thumbColor = RenderColor.argb(0xFFF8FAFC);
    /**
     * Set by a left click inside the slider and cleared by any release; drag events are ignored
     * while it is false.
     */
    private boolean dragging;

    /**
     * The cleared background, border, shadow and glow make renderSelf skip the outer box unless a
     * caller styles it.
     */
    public SliderComponent() {
        size(320F, 60F);
        padding(8F, 0F);
        backgroundColor(RenderColor.TRANSPARENT);
        borderColor(RenderColor.TRANSPARENT);
        borderWidth(0F);
        cornerRadius(0F);
        shadow(null);
        glow(null);
    }

    public SliderComponent min(double min) {
        this.min = min;
        // Raising min above max pulls max up with it, so the range is never inverted; value(value)
        // then re-clamps, so a value of 0.5 becomes 2 when min is set to 2, and listeners are
        // told.
        if (max < min) {
            max = min;
        }
        value(value);
        return this;
    }

    public SliderComponent max(double max) {
        // A max below min collapses the range to the single point min.
        this.max = Math.max(min, max);
        value(value);
        return this;
    }

    public SliderComponent step(double step) {
        // A negative step is treated as 0, which turns snapping off.
        this.step = Math.max(0D, step);
        value(value);
        return this;
    }

    public SliderComponent value(double value) {
        return value(value, true);
    }

    public double value() {
        return value;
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
        this.labelPosition = labelPosition == null ? SliderValueLabelPosition.RIGHT : labelPosition;
        return this;
    }

    public SliderComponent trackColor(RenderColor trackColor) {
        this.trackColor = Objects.requireNonNull(trackColor, "trackColor");
        return this;
    }

    public SliderComponent fillColor(RenderColor fillColor) {
        this.fillColor = Objects.requireNonNull(fillColor, "fillColor");
        return this;
    }

    public SliderComponent thumbColor(RenderColor thumbColor) {
        this.thumbColor = Objects.requireNonNull(thumbColor, "thumbColor");
        return this;
    }

    @Override
    protected boolean isFocusable() {
        return true;
    }

    @Override
    protected boolean handlesMouseClick(float mouseX, float mouseY, int button) {
        // Only the left button counts, and only inside the border bounds.
        return button == 0 && containsBorderPoint(mouseX, mouseY);
    }

    @Override
    protected boolean onMouseClicked(GuiRenderContext context, float mouseX, float mouseY, int button) {
        dragging = true;
        // The click itself sets the value, so the thumb jumps to the pointer before any drag
        // happens.
        updateValueFromMouse(mouseX);
        return true;
    }

    @Override
    protected boolean onMouseDragged(GuiRenderContext context, float mouseX, float mouseY, int button, double dragX, double dragY) {
        if (!dragging || button != 0) {
            return false;
        }
        updateValueFromMouse(mouseX);
        return true;
    }

    @Override
    protected boolean onMouseReleased(GuiRenderContext context, float mouseX, float mouseY, int button) {
        dragging = false;
        // Any button clears the drag, but only a left-button release is reported as handled.
        return button == 0;
    }

    @Override
    protected boolean onKeyPressed(GuiRenderContext context, int keyCode, int scanCode, int modifiers) {
        // With no step, a key press moves by a hundredth of the range, but never less than 0.01: a
        // range of 0 to 1000 moves by 10, and a range of 0 to 1 moves by 0.01.
        double delta = step > 0D ? step : Math.max(0.01D, (max - min) / 100D);
        if (keyCode == GLFW.GLFW_KEY_LEFT || keyCode == GLFW.GLFW_KEY_DOWN) {
            value(value - delta);
            return true;
        }
        if (keyCode == GLFW.GLFW_KEY_RIGHT || keyCode == GLFW.GLFW_KEY_UP) {
            value(value + delta);
            return true;
        }
        return false;
    }

    @Override
    protected void renderSelf(GuiRenderContext context) {
        // The outer box is drawn only when something would show: a background alpha byte above
        // zero, a border, a shadow, a glow or a gradient.
        if (((resolvedStyle().backgroundColor.argb() >>> 24) & 0xFF) > 0
            || resolvedStyle().borderWidth > 0F
            || resolvedStyle().shadow != null
            || resolvedStyle().glow != null
            || resolvedStyle().gradient != null) {
            context.renderBox(borderBounds(), resolvedStyle());
        }

        float trackHeight = 8F;
        float trackY = contentBounds().centerY() - trackHeight * 0.5F;
        // A LEFT label shifts the track right by 74; LEFT and RIGHT labels both take 74 off the
        // width, which never drops below 40, so a 300-wide content area gives a 226-wide track.
        float trackX = contentBounds().x + labelLeftPadding();
        float trackWidth = Math.max(40F, contentBounds().width - labelHorizontalReservation());

        GuiStyle trackStyle = new GuiStyle();
        trackStyle.backgroundColor = trackColor;
        trackStyle.cornerRadius = trackHeight * 0.5F;
        context.renderBox(new GuiBox(trackX, trackY, trackWidth, trackHeight), trackStyle);

        float progress = (float) normalized(value);
        float thumbCenterX = trackX + trackWidth * progress;

        GuiStyle fillStyle = new GuiStyle();
        fillStyle.backgroundColor = fillColor;
        fillStyle.cornerRadius = trackHeight * 0.5F;
        fillStyle.glow = new GuiGlow()
            .color(RenderColor.argb(0x14155E75))
            .blur(6F)
            .spread(0.5F);
        // The fill is at least 6 wide, so a rounded sliver still shows when the value sits at min.
        context.renderBox(new GuiBox(trackX, trackY, Math.max(6F, thumbCenterX - trackX), trackHeight), fillStyle);

        float thumbDiameter = 18F;
        GuiStyle thumbStyle = new GuiStyle();
        thumbStyle.backgroundColor = thumbColor;
        thumbStyle.cornerRadius = thumbDiameter * 0.5F;
        thumbStyle.shadow = new GuiShadow().color(RenderColor.argb(0x33000000)).blur(8F).spread(0F).offset(0F, 4F);
        thumbStyle.glow = interaction().hovered || interaction().focused
            ? new GuiGlow().color(RenderColor.argb(0x1814B8A6)).blur(8F).spread(0.6F)
            : null;
        // The top at trackY minus 5 centres the 18-high thumb on the 8-high track, because (18 -
        // 8) / 2 = 5.
        context.renderCircle(new GuiBox(
            thumbCenterX - thumbDiameter * 0.5F,
            trackY - 5F,
            thumbDiameter,
            thumbDiameter
        ), thumbStyle);

        if (labelPosition != SliderValueLabelPosition.OFF) {
            String label = formatter.apply(value);
            GuiStyle labelStyle = new GuiStyle();
            labelStyle.color = RenderColor.argb(0xFFEAF6FB);
            labelStyle.textScalePixels = 15F;
            labelStyle.textShadow = false;

            Component labelComponent = Component.literal(label);
            float textWidth = context.measureTextWidth(labelComponent, GuiFont.DEFAULT, labelStyle.textScalePixels);
            float textHeight = context.measureTextHeight(labelStyle.textScalePixels);
            // A LEFT label sits in the reserved 74 at the content's left edge, a RIGHT label sits
            // 16 past the track's end, and TOP and BOTTOM labels are centred on the thumb; the OFF
            // case never runs because of the guard above, but Java needs it to make the switch
            // exhaustive.
            float labelX = switch (labelPosition) {
                case LEFT -> contentBounds().x;
                case RIGHT -> trackX + trackWidth + 16F;
                case TOP, BOTTOM, OFF -> thumbCenterX - textWidth * 0.5F;
            };
            float labelY = switch (labelPosition) {
                case TOP -> trackY - textHeight - 10F;
                case BOTTOM -> trackY + trackHeight + 10F;
                case LEFT, RIGHT, OFF -> contentBounds().centerY() - textHeight * 0.5F;
            };
            context.renderText(labelComponent, GuiFont.DEFAULT, labelX, labelY, labelStyle);
        }
    }

    private void updateValueFromMouse(float mouseX) {
        float trackX = contentBounds().x + labelLeftPadding();
        float trackWidth = Math.max(40F, contentBounds().width - labelHorizontalReservation());
        // With a track starting at 100 and 200 wide, a pointer at 150 gives 0.25, which is 0.25 on
        // a 0 to 1 range; a pointer outside the track clamps to 0 or 1.
        double normalized = Math.max(0D, Math.min(1D, (mouseX - trackX) / trackWidth));
        double candidate = min + (max - min) * normalized;
        value(candidate);
    }

    private double normalized(double candidate) {
        // A collapsed range would divide by zero, so the thumb is pinned to the start instead.
        if (max <= min) {
            return 0D;
        }
        return Math.max(0D, Math.min(1D, (candidate - min) / (max - min)));
    }

    private float labelHorizontalReservation() {
        return labelPosition == SliderValueLabelPosition.LEFT || labelPosition == SliderValueLabelPosition.RIGHT
            ? 74F
            : 0F;
    }

    private float labelLeftPadding() {
        return labelPosition == SliderValueLabelPosition.LEFT ? 74F : 0F;
    }

    /**
     * The value is clamped, rounded to the nearest step counted from min, then clamped again,
     * because rounding can pass max: with a range of 0 to 1 and a step of 0.4, the value 1 rounds
     * to 1.2 and is cut back to 1.
     */
    private SliderComponent value(double value, boolean notify) {
        double clamped = Math.max(min, Math.min(max, value));
        if (step > 0D) {
            clamped = min + Math.round((clamped - min) / step) * step;
            clamped = Math.max(min, Math.min(max, clamped));
        }
        // A value equal to the stored one returns early, so listeners never hear about a no-op;
        // Double.compare treats 0.0 and -0.0 as different values.
        if (Double.compare(this.value, clamped) == 0) {
            return this;
        }
        this.value = clamped;
        if (notify) {
            onChange.accept(clamped);
        }
        return this;
    }
}
