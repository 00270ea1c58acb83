/*
 * Interpolates a transform and a scalar effect value between two fixed endpoints, driven by either
 * the game or the real clock. sample divides the chosen time by the duration to get progress.
 * Looping animations ease from 0 to 1 and back once per duration, while one-shot animations clamp
 * progress to the range 0 to 1. Translation and scale are interpolated linearly, rotation
 * spherically and the effect value linearly. The transform factory uses the game clock with the
 * effect fixed at 1, and the effect factory keeps the identity transform.
 */
package com.lannonia.api.world;

import java.util.Objects;

import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;

/**
 * Deterministic endpoint animation for world-object dimensions and effect parameters.
 */
public final class WorldAnimation {
    private final WorldTimeSource timeSource;
    private final double durationSeconds;
    private final boolean loop;
    private final WorldTransform from;
    private final WorldTransform to;
    private final float fromEffect;
    private final float toEffect;

    /**
     * Duration must be finite and positive because sample divides by it. The clock and both
     * transforms must be non-null; the effect endpoints are not checked.
     */
    public WorldAnimation(
            WorldTimeSource timeSource,
            double durationSeconds,
            boolean loop,
            WorldTransform from,
            WorldTransform to,
            float fromEffect,
            float toEffect
    ) {
        this.timeSource = Objects.requireNonNull(timeSource, "timeSource");
        if (!Double.isFinite(durationSeconds) || durationSeconds <= 0D) {
            throw new IllegalArgumentException("duration must be positive");
        }
        this.durationSeconds = durationSeconds;
        this.loop = loop;
        this.from = Objects.requireNonNull(from, "from");
        this.to = Objects.requireNonNull(to, "to");
        this.fromEffect = fromEffect;
        this.toEffect = toEffect;
    }

    public static WorldAnimation transform(
            double seconds,
            boolean loop,
            WorldTransform from,
            WorldTransform to
    ) {
        return new WorldAnimation(WorldTimeSource.GAME, seconds, loop, from, to, 1f, 1f);
    }

    public static WorldAnimation effect(
            WorldTimeSource timeSource,
            double seconds,
            boolean loop,
            float from,
            float to
    ) {
        return new WorldAnimation(
                timeSource, seconds, loop,
                WorldTransform.IDENTITY, WorldTransform.IDENTITY, from, to
        );
    }

    public WorldTimeSource timeSource() {
        return timeSource;
    }

    /**
     * For example, with duration 2 s and looping on, 3 s gives raw 1.5, fraction 0.5 and progress
     * 0.5 - 0.5·cos(π) = 1, while 2 s gives fraction 0 and progress 0. Without looping, 3 s clamps
     * to 1 and negative times clamp to 0. In the loop branch, floor keeps the fraction in [0, 1)
     * even for negative times.
     */
    public Sample sample(double gameSeconds, double realSeconds) {
        double raw = (timeSource == WorldTimeSource.GAME ? gameSeconds : realSeconds)
                / durationSeconds;
        float progress;
        if (loop) {
            progress = (float) (0.5D - 0.5D * Math.cos((raw - Math.floor(raw)) * Math.PI * 2D));
        } else {
            progress = (float) Math.max(0D, Math.min(1D, raw));
        }

        Vec3 startTranslation = from.translation();
        Vec3 endTranslation = to.translation();
        Vec3 startScale = from.scale();
        Vec3 endScale = to.scale();
        Quaternionf rotation = from.rotation().slerp(to.rotation(), progress);
        WorldTransform transform = new WorldTransform(
                lerp(startTranslation, endTranslation, progress),
                rotation,
                lerp(startScale, endScale, progress)
        );
        return new Sample(transform, fromEffect + (toEffect - fromEffect) * progress);
    }

    /**
     * Component-wise linear interpolation; progress 0 returns a's values and 1 returns b's.
     */
    private static Vec3 lerp(Vec3 a, Vec3 b, float progress) {
        return new Vec3(
                a.x + (b.x - a.x) * progress,
                a.y + (b.y - a.y) * progress,
                a.z + (b.z - a.z) * progress
        );
    }

    /**
     * One sampled pose plus the interpolated effect value.
     */
    public record Sample(WorldTransform transform, float effectValue) {
    }
}
