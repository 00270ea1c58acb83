package com.lannonia.api.gui;

import com.lannonia.api.RenderColor;

/**
 * Common keyframe recipes.
 *
 * <p>The helpers return {@link GuiKeyframes} so they can be further combined
 * with looping, direction, fill mode and custom easing via the same fluent
 * API.</p>
 */
public final class GuiAnimations {
    private GuiAnimations() {}

    /** Fades opacity between two frame values. */
    public static GuiKeyframes fade(float fromOpacity, float toOpacity, double durationSeconds) {
        return new GuiKeyframes()
                .duration(durationSeconds)
                .from(frame -> frame.opacity(fromOpacity))
                .to(frame -> frame.opacity(toOpacity));
    }

    /** Animates only the element's horizontal layout position. */
    public static GuiKeyframes slideX(float fromX, float toX, double durationSeconds) {
        return new GuiKeyframes()
                .duration(durationSeconds)
                .from(frame -> frame.x(fromX))
                .to(frame -> frame.x(toX));
    }

    /** Animates only the element's vertical layout position. */
    public static GuiKeyframes slideY(float fromY, float toY, double durationSeconds) {
        return new GuiKeyframes()
                .duration(durationSeconds)
                .from(frame -> frame.y(fromY))
                .to(frame -> frame.y(toY));
    }

    /** Fades in, briefly overshoots, then settles at the destination size. */
    public static GuiKeyframes scalePop(float fromWidth, float fromHeight,
                                        float toWidth, float toHeight,
                                        double durationSeconds) {
        // Stops 0.7 opacity short of fully transparent, overshoots the target size by 4% at 65% of
        // the duration, then settles exactly. For example, a 100×40 target peaks at 104×41.6.
        return new GuiKeyframes()
                .duration(durationSeconds)
                .from(frame -> frame.size(fromWidth, fromHeight).opacity(0.7F))
                .at(0.65F, GuiEasing.BACK_OUT, frame -> frame
                        .size(toWidth * 1.04F, toHeight * 1.04F)
                        .opacity(1.0F))
                .to(frame -> frame.size(toWidth, toHeight).opacity(1.0F));
    }

    /** Endlessly alternates opacity between two values. */
    public static GuiKeyframes pulse(float minOpacity, float maxOpacity, double durationSeconds) {
        // ALTERNATE plays forward, then backward, so one full min-to-max-to-min cycle takes twice
        // durationSeconds. Fill mode BOTH applies the first and last frame values outside the
        // active time.
        return new GuiKeyframes()
                .duration(durationSeconds)
                .direction(GuiAnimationDirection.ALTERNATE)
                .fillMode(GuiAnimationFillMode.BOTH)
                .infinite()
                .from(frame -> frame.opacity(minOpacity))
                .to(frame -> frame.opacity(maxOpacity));
    }

    /** Continuously brightens and dims the layer with eased alternation. */
    public static GuiKeyframes breathe(float minOpacity, float maxOpacity, double durationSeconds) {
        // Unlike pulse, the max stop is placed with at() at offset 1.0 so that it carries
        // SINE_IN_OUT easing.
        return new GuiKeyframes()
                .duration(durationSeconds)
                .direction(GuiAnimationDirection.ALTERNATE)
                .fillMode(GuiAnimationFillMode.BOTH)
                .infinite()
                .from(frame -> frame.opacity(minOpacity))
                .at(1.0F, GuiEasing.SINE_IN_OUT, frame -> frame.opacity(maxOpacity));
    }

    /**
     * Endlessly rotates a two-stop linear gradient from the start angle to the
     * end angle while swapping its colors.
     */
    public static GuiKeyframes shimmer(float startAngle, float endAngle,
                                       RenderColor startColor, RenderColor endColor,
                                       double durationSeconds) {
        // The end frame swaps the two colors, so the cycle finishes with the gradient reversed
        // relative to the start. There is no ALTERNATE, so each repeat restarts from the start
        // frame.
        return new GuiKeyframes()
                .duration(durationSeconds)
                .fillMode(GuiAnimationFillMode.BOTH)
                .infinite()
                .from(frame -> frame.gradient(new GuiGradient()
                        .startColor(startColor)
                        .endColor(endColor)
                        .angleDegrees(startAngle)))
                .to(frame -> frame.gradient(new GuiGradient()
                        .startColor(endColor)
                        .endColor(startColor)
                        .angleDegrees(endAngle)));
    }
}
