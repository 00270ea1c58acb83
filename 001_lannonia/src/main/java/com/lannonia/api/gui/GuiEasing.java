/*
 * Maps animation progress, normally 0 to 1, to an eased value through the single method apply, so
 * each constant is a lambda and each factory returns one. The named curves come in in, out and
 * in-out families; each in-out form splits at 0.5, running the in curve and a mirrored out curve
 * at double speed so both halves meet at 0.5. cubicBezier finds the curve parameter whose x equals
 * the progress with Newton steps and returns the y there. steps quantises clamped progress, and
 * linear interpolates between sorted points.
 */
package com.lannonia.api.gui;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/** Easing function used by UI animations. */
@FunctionalInterface
public interface GuiEasing {
    GuiEasing LINEAR = progress -> progress;
    /**
     * Curves built by cubicBezier have their end points fixed at (0,0) and (1,1); only the two
     * control points differ between these constants.
     */
    GuiEasing EASE = cubicBezier(0.25f, 0.1f, 0.25f, 1f);
    GuiEasing EASE_IN = cubicBezier(0.42f, 0f, 1f, 1f);
    GuiEasing EASE_OUT = cubicBezier(0f, 0f, 0.58f, 1f);
    GuiEasing EASE_IN_OUT = cubicBezier(0.42f, 0f, 0.58f, 1f);

    GuiEasing SINE_IN = progress -> 1f - (float) Math.cos((progress * Math.PI) * 0.5f);
    GuiEasing SINE_OUT = progress -> (float) Math.sin((progress * Math.PI) * 0.5f);
    /**
     * Equals (1 - cos(pi * progress)) / 2, so 0.5 maps to exactly 0.5.
     */
    GuiEasing SINE_IN_OUT = progress -> -(float) (Math.cos(Math.PI * progress) - 1f) * 0.5f;

    GuiEasing QUAD_IN = progress -> progress * progress;
    GuiEasing QUAD_OUT = progress -> 1f - (1f - progress) * (1f - progress);
    /**
     * Both branches give 0.5 at progress 0.5 (2 * 0.25 and 1 - 1 * 0.5), so the curve is
     * continuous where it switches.
     */
    GuiEasing QUAD_IN_OUT = progress -> progress < 0.5f
            ? 2f * progress * progress
            : 1f - (float) Math.pow(-2f * progress + 2f, 2) * 0.5f;

    GuiEasing CUBIC_IN = progress -> progress * progress * progress;
    GuiEasing CUBIC_OUT = progress -> 1f - (float) Math.pow(1f - progress, 3);
    GuiEasing CUBIC_IN_OUT = progress -> progress < 0.5f
            ? 4f * progress * progress * progress
            : 1f - (float) Math.pow(-2f * progress + 2f, 3) * 0.5f;

    GuiEasing QUART_IN = progress -> progress * progress * progress * progress;
    GuiEasing QUART_OUT = progress -> 1f - (float) Math.pow(1f - progress, 4);
    GuiEasing QUART_IN_OUT = progress -> progress < 0.5f
            ? 8f * progress * progress * progress * progress
            : 1f - (float) Math.pow(-2f * progress + 2f, 4) * 0.5f;

    GuiEasing QUINT_IN = progress -> progress * progress * progress * progress * progress;
    GuiEasing QUINT_OUT = progress -> 1f - (float) Math.pow(1f - progress, 5);
    GuiEasing QUINT_IN_OUT = progress -> progress < 0.5f
            ? 16f * progress * progress * progress * progress * progress
            : 1f - (float) Math.pow(-2f * progress + 2f, 5) * 0.5f;

    /**
     * Without the guard, 2^(10 * 0 - 10) would return about 0.000977 rather than 0 at the start.
     */
    GuiEasing EXPO_IN = progress -> progress <= 0f ? 0f : (float) Math.pow(2, 10.0 * progress - 10.0);
    /**
     * The guard forces exactly 1 at the end, where the formula alone would give 1 - 2^-10.
     */
    GuiEasing EXPO_OUT = progress -> progress >= 1f ? 1f : 1f - (float) Math.pow(2, -10.0 * progress);
    GuiEasing EXPO_IN_OUT = progress -> {
        if (progress <= 0f) return 0f;
        if (progress >= 1f) return 1f;
        return progress < 0.5f
                ? (float) Math.pow(2, 20.0 * progress - 10.0) * 0.5f
                : (2f - (float) Math.pow(2, -20.0 * progress + 10.0)) * 0.5f;
    };

    /**
     * Only defined for progress in -1..1; beyond that the square root argument is negative and the
     * result is NaN.
     */
    GuiEasing CIRC_IN = progress -> 1f - (float) Math.sqrt(1.0 - progress * progress);
    GuiEasing CIRC_OUT = progress -> (float) Math.sqrt(1f - Math.pow(progress - 1f, 2));
    GuiEasing CIRC_IN_OUT = progress -> progress < 0.5f
            ? (1f - (float) Math.sqrt(1f - Math.pow(2f * progress, 2))) * 0.5f
            : ((float) Math.sqrt(1f - Math.pow(-2f * progress + 2f, 2)) + 1f) * 0.5f;

    /**
     * Dips below zero before rising. At progress 0.5 it gives 2.70158 * 0.125 - 1.70158 * 0.25,
     * about -0.088.
     */
    GuiEasing BACK_IN = progress -> {
        float c1 = 1.70158f;
        float c3 = c1 + 1f;
        return c3 * progress * progress * progress - c1 * progress * progress;
    };
    GuiEasing BACK_OUT = progress -> {
        float c1 = 1.70158f;
        float c3 = c1 + 1f;
        return 1f + c3 * (float) Math.pow(progress - 1f, 3) + c1 * (float) Math.pow(progress - 1f, 2);
    };
    GuiEasing BACK_IN_OUT = progress -> {
        float c1 = 1.70158f;
        // c2 is about 2.595, a stronger overshoot than BACK_IN and BACK_OUT, because each half is
        // compressed into half the time.
        float c2 = c1 * 1.525f;
        return progress < 0.5f
                ? (float) (Math.pow(2f * progress, 2) * ((c2 + 1f) * 2f * progress - c2)) * 0.5f
                : (float) (Math.pow(2f * progress - 2f, 2) * ((c2 + 1f) * (progress * 2f - 2f) + c2) + 2f) * 0.5f;
    };

    /**
     * The guards make both end points exact. The sine argument advances 10 * c4 per unit of
     * progress, so one oscillation spans 0.3 of progress.
     */
    GuiEasing ELASTIC_IN = progress -> {
        if (progress <= 0f) return 0f;
        if (progress >= 1f) return 1f;
        float c4 = (2f * (float) Math.PI) / 3f;
        return -(float) Math.pow(2, 10.0 * progress - 10.0) * (float) Math.sin((progress * 10f - 10.75f) * c4);
    };
    GuiEasing ELASTIC_OUT = progress -> {
        if (progress <= 0f) return 0f;
        if (progress >= 1f) return 1f;
        float c4 = (2f * (float) Math.PI) / 3f;
        return (float) Math.pow(2, -10.0 * progress) * (float) Math.sin((progress * 10f - 0.75f) * c4) + 1f;
    };
    GuiEasing ELASTIC_IN_OUT = progress -> {
        if (progress <= 0f) return 0f;
        if (progress >= 1f) return 1f;
        float c5 = (2f * (float) Math.PI) / 4.5f;
        return progress < 0.5f
                ? -(float) Math.pow(2, 20.0 * progress - 10.0) * (float) Math.sin((20f * progress - 11.125f) * c5) * 0.5f
                : (float) Math.pow(2, -20.0 * progress + 10.0) * (float) Math.sin((20f * progress - 11.125f) * c5) * 0.5f + 1f;
    };

    /**
     * Four parabola pieces with breakpoints at about 0.364, 0.727 and 0.909. The first piece
     * reaches exactly 1 at 1/2.75 because 7.5625 is 2.75 squared. Each later piece bottoms out at
     * 0.75, 0.9375 or 0.984375 at its centre. The last piece returns 1 at progress 1 (shifted is
     * 0.04545, squared times 7.5625 is 0.015625).
     */
    GuiEasing BOUNCE_OUT = progress -> {
        float n1 = 7.5625f;
        float d1 = 2.75f;
        if (progress < 1f / d1) {
            return n1 * progress * progress;
        }
        if (progress < 2f / d1) {
            float shifted = progress - 1.5f / d1;
            return n1 * shifted * shifted + 0.75f;
        }
        if (progress < 2.5f / d1) {
            float shifted = progress - 2.25f / d1;
            return n1 * shifted * shifted + 0.9375f;
        }
        float shifted = progress - 2.625f / d1;
        return n1 * shifted * shifted + 0.984375f;
    };
    /**
     * Mirrors BOUNCE_OUT in both axes, so the bounces happen near the start.
     */
    GuiEasing BOUNCE_IN = progress -> 1f - BOUNCE_OUT.apply(1f - progress);
    GuiEasing BOUNCE_IN_OUT = progress -> progress < 0.5f
            ? (1f - BOUNCE_OUT.apply(1f - 2f * progress)) * 0.5f
            : (1f + BOUNCE_OUT.apply(2f * progress - 1f)) * 0.5f;

    /**
     * Jumps to 1 for any progress above 0. STEP_END below holds 0 until progress reaches 1.
     */
    GuiEasing STEP_START = progress -> progress <= 0f ? 0f : 1f;
    GuiEasing STEP_END = progress -> progress >= 1f ? 1f : 0f;

    static GuiEasing cubicBezier(float x1, float y1, float x2, float y2) {
        return progress -> {
            // The end points return exactly, without running the solver.
            if (progress <= 0f) return 0f;
            if (progress >= 1f) return 1f;

            // The solve starts from t equal to progress, which is already the answer when the x
            // control points lie evenly on the diagonal.
            float t = progress;
            for (int iteration = 0; iteration < 8; iteration++) {
                float currentX = cubicBezierValue(t, 0f, x1, x2, 1f) - progress;
                float derivative = cubicBezierDerivative(t, 0f, x1, x2, 1f);
                // It stops early once x is within 0.0001 of the target, or when the slope is too
                // flat to divide by. With at most 8 Newton steps the result can be approximate.
                if (Math.abs(currentX) < 0.0001f || Math.abs(derivative) < 0.0001f) {
                    break;
                }
                t -= currentX / derivative;
                // Clamping keeps t on the curve segment when a Newton step overshoots.
                t = Math.max(0f, Math.min(1f, t));
            }
            return cubicBezierValue(t, 0f, y1, y2, 1f);
        };
    }

    static GuiEasing steps(int steps, GuiStepPosition position) {
        // && binds tighter than ||, so only JUMP_NONE needs two steps. A null position passes this
        // check and becomes JUMP_END below.
        if (steps < 1 || position == GuiStepPosition.JUMP_NONE && steps < 2) {
            throw new IllegalArgumentException("Step count is too small for " + position);
        }
        GuiStepPosition resolved = position == null ? GuiStepPosition.JUMP_END : position;
        return progress -> {
            float value = Math.max(0f, Math.min(1f, progress));
            // With 4 steps and progress 0.6, floor gives 2. JUMP_END then returns 0.5, JUMP_START
            // 0.75, JUMP_NONE 2/3 and JUMP_BOTH 0.6.
            return switch (resolved) {
                case JUMP_START -> Math.min(1f, ((float) Math.floor(value * steps) + 1f) / steps);
                // Without this branch, progress 1 would floor to steps / steps anyway. The check
                // keeps the final level at exactly 1.
                case JUMP_END -> value >= 1f ? 1f : (float) Math.floor(value * steps) / steps;
                // At progress 1 this would be steps / (steps - 1), above 1, so min caps it.
                case JUMP_NONE -> Math.min(1f, (float) Math.floor(value * steps) / (steps - 1f));
                case JUMP_BOTH -> Math.min(1f, ((float) Math.floor(value * steps) + 1f) / (steps + 1f));
            };
        };
    }

    static GuiEasing linear(float... outputs) {
        if (outputs == null || outputs.length < 2) {
            throw new IllegalArgumentException("Linear easing requires at least two outputs");
        }
        GuiLinearEasingPoint[] points = new GuiLinearEasingPoint[outputs.length];
        for (int index = 0; index < outputs.length; index++) {
            // Spaces the outputs evenly: three outputs get inputs 0, 0.5 and 1.
            points[index] = new GuiLinearEasingPoint(index / (float) (outputs.length - 1), outputs[index]);
        }
        return linear(points);
    }

    static GuiEasing linear(GuiLinearEasingPoint... values) {
        if (values == null || values.length < 2) {
            throw new IllegalArgumentException("Linear easing requires at least two points");
        }
        // Sorting by input lets the outputs be given in any order. The sort is stable, so points
        // with equal inputs keep their given order.
        List<GuiLinearEasingPoint> points = Arrays.stream(values)
                .sorted(Comparator.comparing(GuiLinearEasingPoint::input))
                .toList();
        return progress -> {
            float input = Math.max(0f, Math.min(1f, progress));
            // Inputs at or before the first point hold its output, even when that point's input is
            // above 0.
            if (input <= points.getFirst().input()) return points.getFirst().output();
            for (int index = 1; index < points.size(); index++) {
                GuiLinearEasingPoint right = points.get(index);
                if (input < right.input()) {
                    GuiLinearEasingPoint left = points.get(index - 1);
                    float span = right.input() - left.input();
                    // Points with equal input make a jump: the loop stops only before a point's
                    // input, so the later point's output wins; the guard avoids dividing by zero.
                    if (span <= 0.000001f) return right.output();
                    // With points (0,0), (0.5,1) and (1,0.5), an input of 0.75 gives a local of
                    // 0.5 and a result of 1 + (0.5 - 1) * 0.5 = 0.75.
                    float local = (input - left.input()) / span;
                    return left.output() + (right.output() - left.output()) * local;
                }
            }
            // Reached only when the input is at or past the last point's input.
            return points.getLast().output();
        };
    }

    /**
     * Evaluates one coordinate of a cubic Bezier in Bernstein form. cubicBezier calls it once for
     * x and once for y.
     */
    private static float cubicBezierValue(float t, float start, float controlA, float controlB, float end) {
        float oneMinusT = 1f - t;
        return oneMinusT * oneMinusT * oneMinusT * start
                + 3f * oneMinusT * oneMinusT * t * controlA
                + 3f * oneMinusT * t * t * controlB
                + t * t * t * end;
    }

    /**
     * The slope of cubicBezierValue with respect to t. It serves as the Newton denominator.
     */
    private static float cubicBezierDerivative(float t, float start, float controlA, float controlB, float end) {
        float oneMinusT = 1f - t;
        return 3f * oneMinusT * oneMinusT * (controlA - start)
                + 6f * oneMinusT * t * (controlB - controlA)
                + 3f * t * t * (end - controlB);
    }

    /**
     * Implementations receive raw progress. Only steps and linear clamp their input.
     */
    float apply(float progress);
}
