/*
 * Immutable animation between two transforms and two effect values over a positive duration, read
 * from either the game clock or the real clock. sample chooses the clock, turns time into a 0..1
 * progress value, and atProgress interpolates translation and scale linearly, rotation spherically
 * and the effect value linearly.
 */
package com.lannonia.api.world;

import java.util.Objects;

import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;

public final class WorldAnimation {
    private final WorldTimeSource timeSource;
    private final double durationSeconds;
    private final boolean loop;
    private final WorldTransform from;
    private final WorldTransform to;
    private final float fromEffect;
    private final float toEffect;

    public record Sample(WorldTransform transform, float effectValue) {
    }

    /**
     * Only the duration is validated: it must be finite and greater than zero, while the effect
     * values are accepted as given.
     */
    public WorldAnimation(WorldTimeSource timeSource, double durationSeconds, boolean loop,
                          WorldTransform from, WorldTransform to, float fromEffect, float toEffect) {
        this.timeSource = Objects.requireNonNull(timeSource, "timeSource");
        if (!Double.isFinite(durationSeconds) || durationSeconds <= 0.0)
            throw new IllegalArgumentException("duration must be positive");
        this.durationSeconds = durationSeconds;
        this.loop = loop;
        this.from = Objects.requireNonNull(from, "from");
        this.to = Objects.requireNonNull(to, "to");
        this.fromEffect = fromEffect;
        this.toEffect = toEffect;
    }

    /**
     * Transform-only animation on the game clock, with the effect value held at 1.0.
     */
    public static WorldAnimation transform(
            double seconds,
            boolean loop,
            WorldTransform from,
            WorldTransform to
    ) {
        return new WorldAnimation(
                WorldTimeSource.GAME,
                seconds,
                loop,
                from,
                to,
                1.0F,
                1.0F
        );
    }

    /**
     * Effect-only animation whose identity transforms leave position, rotation and scale
     * unchanged.
     */
    public static WorldAnimation effect(
            WorldTimeSource source,
            double seconds,
            boolean loop,
            float from,
            float to
    ) {
        return new WorldAnimation(
                source,
                seconds,
                loop,
                WorldTransform.IDENTITY,
                WorldTransform.IDENTITY,
                from,
                to
        );
    }

    public WorldTimeSource timeSource() {
        return timeSource;
    }

    public double durationSeconds() {
        return durationSeconds;
    }

    public boolean looping() {
        return loop;
    }

    /**
     * Looping animations follow a cosine ease that goes out and back each cycle: for a duration of
     * 2 and a time of 3, value is 1.5, its fraction is 0.5, and progress is 0.5 - 0.5cos(pi) =
     * 1.0. A non-looping animation clamps value linearly to 0..1.
     */
    public Sample sample(double gameSeconds, double realSeconds) {
        double time = timeSource == WorldTimeSource.GAME ? gameSeconds : realSeconds;
        double value = time / durationSeconds;
        float progress = loop
                ? (float) (0.5 - 0.5 * Math.cos((value - Math.floor(value)) * Math.PI * 2.0))
                : (float) Math.max(0.0, Math.min(1.0, value));
        return atProgress(progress);
    }

    /**
     * Progress outside 0..1 is not clamped here, so callers pass values that are already in range.
     */
    Sample atProgress(float progress) {
        Vec3 fromTranslation = from.translation();
        Vec3 toTranslation = to.translation();
        Vec3 fromScale = from.scale();
        Vec3 toScale = to.scale();
        Quaternionf rotation = from.rotation().slerp(
                to.rotation(), progress);
        WorldTransform transform = new WorldTransform(
                lerp(fromTranslation, toTranslation, progress),
                rotation,
                lerp(fromScale, toScale, progress)
        );
        return new Sample(
                transform,
                fromEffect + (toEffect - fromEffect) * progress
        );
    }

    private static Vec3 lerp(Vec3 from, Vec3 to, float progress) {
        return new Vec3(
                from.x + (to.x - from.x) * progress,
                from.y + (to.y - from.y) * progress,
                from.z + (to.z - from.z) * progress
        );
    }
}
