/*
 * Describes one SVG attribute animation as an immutable value. A factory picks a sampler that
 * turns eased progress in [0, 1] into attribute text. The with-style methods return copies with
 * other timing, and each copy passes back through the constructor's checks. At render time
 * sample(double) quantizes the clock to the sample rate and subtracts the delay. It then folds the
 * time into a pass and a phase, reversing odd passes when alternating and holding the final value
 * once a finite run ends, and clamps and eases that phase before handing it to the sampler.
 */
package com.lannonia.api.gui;

import com.lannonia.api.RenderColor;

import java.math.BigDecimal;
import java.util.List;
import java.util.Objects;

/**
 * Immutable SVG attribute animation whose values are sampled at a quantized rate.
 */
public final class GuiSvgAnimation {
    /**
     * Every factory uses this rate through defaults. At 30 the clock advances in steps of 1/30 s,
     * so sample calls within one step return identical text.
     */
    private static final float DEFAULT_SAMPLES_PER_SECOND = 30.0f;

    @FunctionalInterface
    private interface Sampler {
        String sample(float progress);
    }

    private final Sampler sampler;
    private final double durationSeconds;
    private final double delaySeconds;
    /**
     * Pass count, which may be fractional (2.5 means two full passes and half of a third) or
     * positive infinity for endless repetition.
     */
    private final double iterations;
    private final boolean alternate;
    private final GuiEasing easing;
    private final float samplesPerSecond;

    private GuiSvgAnimation(
            Sampler sampler,
            double durationSeconds,
            double delaySeconds,
            double iterations,
            boolean alternate,
            GuiEasing easing,
            float samplesPerSecond
    ) {
        this.sampler = Objects.requireNonNull(sampler, "sampler");
        if (!Double.isFinite(durationSeconds) || durationSeconds <= 0.0) {
            throw new IllegalArgumentException("SVG animation duration must be finite and positive");
        }
        if (!Double.isFinite(delaySeconds) || delaySeconds < 0.0) {
            throw new IllegalArgumentException("SVG animation delay must be finite and non-negative");
        }
        // Rejects NaN, negative infinity, zero and negatives, but lets positive infinity through,
        // which repeating() relies on.
        if ((!Double.isFinite(iterations) && iterations != Double.POSITIVE_INFINITY) || iterations <= 0.0) {
            throw new IllegalArgumentException("SVG animation iterations must be positive or infinite");
        }
        if (!Float.isFinite(samplesPerSecond) || samplesPerSecond <= 0.0f || samplesPerSecond > 120.0f) {
            throw new IllegalArgumentException("SVG animation sample rate must be in (0, 120]");
        }
        this.durationSeconds = durationSeconds;
        this.delaySeconds = delaySeconds;
        this.iterations = iterations;
        this.alternate = alternate;
        this.easing = easing == null ? GuiEasing.LINEAR : easing;
        this.samplesPerSecond = samplesPerSecond;
    }

    /** Interpolates a scalar attribute by writing formatted numbers into the generated SVG. */
    public static GuiSvgAnimation number(float from, float to, double durationSeconds) {
        if (!Float.isFinite(from) || !Float.isFinite(to)) {
            throw new IllegalArgumentException("SVG numeric animation endpoints must be finite");
        }
        // With from 10, to 20 and eased progress 0.25, the sampler writes 12.5 as "12.5".
        return defaults(progress -> format(from + (to - from) * progress), durationSeconds);
    }

    /** Interpolates a color with premultiplied alpha. */
    public static GuiSvgAnimation color(RenderColor from, RenderColor to, double durationSeconds) {
        RenderColor start = Objects.requireNonNull(from, "from");
        RenderColor end = Objects.requireNonNull(to, "to");
        return defaults(progress -> {
            int color = GuiEffectMath.lerpColorPremultiplied(start.argb(), end.argb(), progress);
            RenderColor value = RenderColor.argb(color);
            // Fully opaque results are written as #RRGGBB hex. Anything with alpha below 255
            // becomes rgba, with alpha scaled to 0..1 and written through format.
            return value.alpha() >= 255
                    ? "#%02X%02X%02X".formatted(value.red(), value.green(), value.blue())
                    : "rgba(%d,%d,%d,%s)".formatted(
                            value.red(),
                            value.green(),
                            value.blue(),
                            format(value.alpha() / 255.0f));
        }, durationSeconds);
    }

    /** Switches to an explicit non-interpolatable attribute value at equal intervals. */
    public static GuiSvgAnimation discrete(double durationSeconds, String... values) {
        List<String> copy = List.of(values).stream().map(value -> Objects.requireNonNull(value, "value")).toList();
        if (copy.isEmpty()) {
            throw new IllegalArgumentException("A discrete SVG animation requires at least one value");
        }
        // Progress is split into equal slots, one per value. With three values, progress 0.5 picks
        // index 1; progress 1.0 would give index 3, so the min clamps it to the last value.
        return defaults(
                progress -> copy.get(Math.min(copy.size() - 1, (int) Math.floor(progress * copy.size()))),
                durationSeconds);
    }

    /**
     * Like every copy method below, this rebuilds through the constructor, so an invalid argument
     * throws here rather than when the animation is sampled.
     */
    public GuiSvgAnimation withDelay(double seconds) {
        return new GuiSvgAnimation(sampler, durationSeconds, seconds, iterations, alternate, easing, samplesPerSecond);
    }

    public GuiSvgAnimation withIterations(double count) {
        return new GuiSvgAnimation(sampler, durationSeconds, delaySeconds, count, alternate, easing, samplesPerSecond);
    }

    public GuiSvgAnimation repeating() {
        return new GuiSvgAnimation(sampler, durationSeconds, delaySeconds, Double.POSITIVE_INFINITY, alternate, easing, samplesPerSecond);
    }

    public GuiSvgAnimation alternating() {
        return new GuiSvgAnimation(sampler, durationSeconds, delaySeconds, iterations, true, easing, samplesPerSecond);
    }

    public GuiSvgAnimation withEasing(GuiEasing value) {
        return new GuiSvgAnimation(sampler, durationSeconds, delaySeconds, iterations, alternate, value, samplesPerSecond);
    }

    /** Sets the rate at which the sampling time is quantized. */
    public GuiSvgAnimation withSampleRate(float value) {
        return new GuiSvgAnimation(sampler, durationSeconds, delaySeconds, iterations, alternate, easing, value);
    }

    /**
     * Returns the attribute text for the given clock time, quantized to the sample rate.
     */
    String sample(double timeSeconds) {
        // The small epsilon stops a time that sits on a step boundary but lands just below it in
        // floating point from dropping a step. At 30 per second, 0.05 s gives 1.5, which floors to
        // 1 and samples at 1/30 s.
        double quantizedTime = Math.floor(Math.max(0.0, timeSeconds) * samplesPerSecond + 1.0e-9)
                / samplesPerSecond;
        double active = quantizedTime - delaySeconds;
        float phase;
        if (active <= 0.0) {
            phase = 0.0f;
        } else {
            double total = durationSeconds * iterations;
            if (Double.isFinite(total) && active >= total) {
                // A finite run holds the value reached at the end of its last, possibly partial, pass,
                // mirrored when that pass is reversed.
                long finalIteration = Math.max(0L, (long) Math.ceil(iterations) - 1L);
                // With 2.5 iterations the last pass is index 2 and the held phase is 0.5. With 2
                // iterations it is pass 1 at phase 1, which alternating mirrors to 0.
                phase = (float) (iterations - finalIteration);
                if (alternate && (finalIteration & 1L) == 1L) {
                    phase = 1.0f - phase;
                }
            } else {
                // With a 2 s duration and 5 s active, this is pass 2 at phase 0.5. When
                // alternating, odd passes run backwards, so pass 1 at phase 0.25 shows 0.75.
                long iteration = Math.max(0L, (long) Math.floor(active / durationSeconds));
                phase = (float) ((active - iteration * durationSeconds) / durationSeconds);
                if (alternate && (iteration & 1L) == 1L) {
                    phase = 1.0f - phase;
                }
            }
        }
        float eased = easing.apply(Math.max(0.0f, Math.min(1.0f, phase)));
        return sampler.sample(eased);
    }

    private static GuiSvgAnimation defaults(Sampler sampler, double durationSeconds) {
        return new GuiSvgAnimation(sampler, durationSeconds, 0.0, 1.0, false, GuiEasing.LINEAR, DEFAULT_SAMPLES_PER_SECOND);
    }

    private static String format(float value) {
        if (value == 0.0f) {
            return "0";
        }
        // Going through BigDecimal avoids the exponent form of Float.toString: 1.0f becomes "1"
        // and 1.0E-5f becomes "0.00001".
        return new BigDecimal(Float.toString(value)).stripTrailingZeros().toPlainString();
    }
}
