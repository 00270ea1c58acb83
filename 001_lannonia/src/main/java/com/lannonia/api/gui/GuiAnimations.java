/*
 * Builds ready-made GuiKeyframes recipes. Each factory creates a new instance, sets its duration,
 * and adds frames at the start and end, plus one mid-point frame in scalePop. The looping recipes
 * also set infinite repetition and a BOTH fill mode. Nothing is shared between calls, so callers
 * may change a returned recipe freely.
 */
package com.lannonia.api.gui;

import com.lannonia.api.RenderColor;

/** Reusable keyframe recipes for common transitions. */
public final class GuiAnimations {
    private GuiAnimations() {}

    public static GuiKeyframes fade(float fromOpacity, float toOpacity, double durationSeconds) {
        return new GuiKeyframes().duration(durationSeconds)
            .from(frame -> frame.opacity(fromOpacity))
            .to(frame -> frame.opacity(toOpacity));
    }

    public static GuiKeyframes slideX(float fromX, float toX, double durationSeconds) {
        return new GuiKeyframes().duration(durationSeconds)
            .from(frame -> frame.x(fromX))
            .to(frame -> frame.x(toX));
    }

    public static GuiKeyframes slideY(float fromY, float toY, double durationSeconds) {
        return new GuiKeyframes().duration(durationSeconds)
            .from(frame -> frame.y(fromY))
            .to(frame -> frame.y(toY));
    }

    /**
     * Overshoots to 104% of the target size at 65% of the timeline with BACK_OUT easing, then
     * settles. A 100 by 40 target peaks at 104 by 41.6. Opacity starts at 0.7 and is full from the
     * overshoot on.
     */
    public static GuiKeyframes scalePop(float fromWidth, float fromHeight,
                                        float toWidth, float toHeight, double durationSeconds) {
        return new GuiKeyframes().duration(durationSeconds)
            .from(frame -> frame.size(fromWidth, fromHeight).opacity(0.7f))
            .at(0.65f, GuiEasing.BACK_OUT, frame -> frame.size(toWidth * 1.04f, toHeight * 1.04f).opacity(1f))
            .to(frame -> frame.size(toWidth, toHeight).opacity(1f));
    }

    /**
     * ALTERNATE direction makes the loop play back and forth between the two opacities.
     */
    public static GuiKeyframes pulse(float minOpacity, float maxOpacity, double durationSeconds) {
        return new GuiKeyframes().duration(durationSeconds)
            .direction(GuiAnimationDirection.ALTERNATE)
            .fillMode(GuiAnimationFillMode.BOTH)
            .infinite()
            .from(frame -> frame.opacity(minOpacity))
            .to(frame -> frame.opacity(maxOpacity));
    }

    /**
     * Differs from pulse only in that the end frame is set through at(1f, ...) with SINE_IN_OUT
     * easing.
     */
    public static GuiKeyframes breathe(float minOpacity, float maxOpacity, double durationSeconds) {
        return new GuiKeyframes().duration(durationSeconds)
            .direction(GuiAnimationDirection.ALTERNATE)
            .fillMode(GuiAnimationFillMode.BOTH)
            .infinite()
            .from(frame -> frame.opacity(minOpacity))
            .at(1f, GuiEasing.SINE_IN_OUT, frame -> frame.opacity(maxOpacity));
    }

    /**
     * The colors swap between the start and end frames while the angle moves from startAngle to
     * endAngle. With no ALTERNATE direction, each cycle starts again from the first frame.
     */
    public static GuiKeyframes shimmer(float startAngle, float endAngle,
                                       RenderColor startColor, RenderColor endColor, double durationSeconds) {
        return new GuiKeyframes().duration(durationSeconds)
            .fillMode(GuiAnimationFillMode.BOTH)
            .infinite()
            .from(frame -> frame.gradient(new GuiGradient().startColor(startColor).endColor(endColor).angleDegrees(startAngle)))
            .to(frame -> frame.gradient(new GuiGradient().startColor(endColor).endColor(startColor).angleDegrees(endAngle)));
    }

    @Deprecated(forRemoval = false)
    public static GuiKeyframes shimmer(float startAngle, float endAngle,
                                       int startArgb, int endArgb, double durationSeconds) {
        // Wraps the packed ARGB ints with RenderColor.argb and delegates to the RenderColor
        // overload.
        return shimmer(startAngle, endAngle, RenderColor.argb(startArgb), RenderColor.argb(endArgb), durationSeconds);
    }
}
