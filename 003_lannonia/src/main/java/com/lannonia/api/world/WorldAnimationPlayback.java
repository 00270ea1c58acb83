/*
 * Mutable, synchronized playback state around a WorldAnimation that turns successive clock
 * readings into elapsed time scaled by speed and offset by a start delay. Without repeat(), the
 * position goes straight to the animation's own sample; after repeat(), this class counts cycles,
 * applies the direction and holds the last frame once the count ends. Control methods return this
 * so that calls can be chained.
 */
package com.lannonia.api.world;

import java.util.Objects;

public final class WorldAnimationPlayback {
    public enum Direction { NORMAL, REVERSE, ALTERNATE, ALTERNATE_REVERSE }

    private final WorldAnimation animation;
    private boolean initialized;
    private boolean paused;
    private double previous;
    private double elapsed;
    private double delay;
    private double speed = 1.0;
    private int repetitions;
    private Direction direction = Direction.NORMAL;
    private boolean customCycle;

    WorldAnimationPlayback(WorldAnimation animation) {
        this.animation = Objects.requireNonNull(animation);
        // -1 means unlimited repetitions and is the default for looping animations; non-looping
        // ones play once.
        repetitions = animation.looping() ? -1 : 1;
    }

    /**
     * Clearing initialized makes the next sample only record the clock, so the time spent before
     * the restart is not added.
     */
    public synchronized WorldAnimationPlayback restart() {
        elapsed = 0;
        initialized = false;
        paused = false;
        return this;
    }

    public synchronized WorldAnimationPlayback pause() {
        paused = true;
        return this;
    }

    public synchronized WorldAnimationPlayback resume() {
        paused = false;
        return this;
    }

    public synchronized boolean paused() {
        return paused;
    }

    public synchronized double positionSeconds() {
        return elapsed;
    }

    public synchronized WorldAnimationPlayback seek(double seconds) {
        elapsed = nonnegative(seconds, "seek");
        return this;
    }

    public synchronized WorldAnimationPlayback delay(double seconds) {
        delay = nonnegative(seconds, "delay");
        return this;
    }

    public synchronized WorldAnimationPlayback speed(double multiplier) {
        speed = nonnegative(multiplier, "speed");
        return this;
    }

    public synchronized WorldAnimationPlayback repeat(int count, Direction value) {
        // The count must be -1 or at least 1; calling this switches sampling to the cycle logic
        // below.
        if (count != -1 && count < 1) throw new IllegalArgumentException("repeat count must be positive or -1");
        repetitions = count;
        direction = Objects.requireNonNull(value);
        customCycle = true;
        return this;
    }

    synchronized WorldAnimation.Sample sample(double gameSeconds, double realSeconds) {
        double clock = animation.timeSource() == WorldTimeSource.GAME ? gameSeconds : realSeconds;
        // Paused playback still updates previous, so resuming does not jump ahead; a clock that
        // runs backwards adds nothing.
        if (initialized && !paused) elapsed += Math.max(0.0, clock - previous) * speed;
        previous = clock;
        initialized = true;
        double position = Math.max(0.0, elapsed - delay);
        // The same position is passed as both clocks because the animation picks the one matching
        // its source.
        if (!customCycle) return animation.sample(position, position);
        double raw = position / animation.durationSeconds();
        // With duration 2 and 3 repetitions, position 7 gives raw 3.5, so playback has ended on
        // iteration 2 at progress 1; position 2.5 gives raw 1.25, iteration 1 and inside 0.25,
        // which ALTERNATE reverses to 0.75.
        boolean ended = repetitions != -1 && raw >= repetitions;
        long iteration = ended ? (long) repetitions - 1 : (long) Math.floor(raw);
        float inside = ended ? 1.0F : (float) (raw - Math.floor(raw));
        boolean reverse = direction == Direction.REVERSE || direction == Direction.ALTERNATE_REVERSE;
        if ((direction == Direction.ALTERNATE || direction == Direction.ALTERNATE_REVERSE)
                && (iteration & 1L) != 0L) reverse = !reverse;
        return animation.atProgress(reverse ? 1.0F - inside : inside);
    }

    /**
     * Rejects NaN, infinity and negative values for seek, delay and speed.
     */
    private static double nonnegative(double value, String name) {
        if (!Double.isFinite(value) || value < 0.0) throw new IllegalArgumentException(name + " must be finite and nonnegative");
        return value;
    }
}
