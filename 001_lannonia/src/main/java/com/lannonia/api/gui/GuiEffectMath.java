/*
 * Stateless helpers for GUI effects: wrapping of angles and phases, distance along a rounded
 * rectangle outline, and alpha scaling and blending of packed 0xAARRGGBB colours. They also
 * compute a truncated Gaussian falloff used to size and shade shadows. The RenderColor overloads
 * unpack through argb() and delegate to the int forms.
 */
package com.lannonia.api.gui;

import com.lannonia.api.RenderColor;

final class GuiEffectMath {
    private GuiEffectMath() {
    }

    static float normalizeAngle(float angleDegrees) {
        // Java's % keeps the sign of the dividend, so -90 gives -90 here and 270 after the
        // correction. 720 gives 0.
        float normalized = angleDegrees % 360f;
        return normalized < 0f ? normalized + 360f : normalized;
    }

    /**
     * Returns a phase in 0..1; for example, 2.5 seconds at speed 0.6 gives 1.5 % 1 = 0.5. A speed
     * of zero or below freezes the phase at 0.
     */
    static float animatedBorderPhase(double timeSeconds, float speed) {
        if (speed <= 0f) return 0f;
        double phase = (timeSeconds * speed) % 1.0;
        return (float) (phase < 0.0 ? phase + 1.0 : phase);
    }

    /**
     * Measures arc length around a rounded rectangle centred on the origin. It starts at (-innerX,
     * -halfHeight) and runs toward +x along the y < 0 edge, then toward +y down the x > 0 edge,
     * and so on. The full loop is 2 * horizontal + 2 * vertical + 4 * arc.
     */
    static float roundedPerimeterDistance(
            float x,
            float y,
            float halfWidth,
            float halfHeight,
            float cornerRadius
    ) {
        // The radius is limited to half the shorter side and to at least 0, so the inner extents
        // are never negative.
        float radius = Math.max(0f, Math.min(cornerRadius, Math.min(halfWidth, halfHeight)));
        float innerX = Math.max(0f, halfWidth - radius);
        float innerY = Math.max(0f, halfHeight - radius);
        float regionX = Math.abs(x) - innerX;
        float regionY = Math.abs(y) - innerY;
        float horizontal = innerX * 2f;
        float vertical = innerY * 2f;
        float arc = (float) (Math.PI * 0.5 * radius);

        // Outside the four corner zones, or with no radius, the point is projected onto a straight
        // edge. The axis with the larger overshoot picks between the x-facing and y-facing edges.
        if (!(radius > 0.0001f && regionX > 0f && regionY > 0f)) {
            if (regionX > regionY) {
                return x >= 0f
                        ? horizontal + arc + clamp(y + innerY, 0f, vertical)
                        : horizontal * 2f + arc * 3f + vertical + clamp(innerY - y, 0f, vertical);
            }
            return y >= 0f
                    ? horizontal + arc * 2f + vertical + clamp(innerX - x, 0f, horizontal)
                    : clamp(x + innerX, 0f, horizontal);
        }

        float cornerX = x < 0f ? -innerX : innerX;
        float cornerY = y < 0f ? -innerY : innerY;
        // The angle is taken from the centre of the nearest corner's circle, so each arc spans a
        // quarter turn.
        float angle = (float) Math.atan2(y - cornerY, x - cornerX);

        if (x >= 0f && y < 0f) {
            // In this corner atan2 gives -pi/2..0, so adding pi/2 maps it onto 0..arc after the
            // first straight edge.
            return horizontal + radius * (angle + (float) (Math.PI * 0.5));
        }
        if (x >= 0f) {
            return horizontal + arc + vertical + radius * angle;
        }
        if (y >= 0f) {
            return horizontal * 2f + arc * 2f + vertical + radius * (angle - (float) (Math.PI * 0.5));
        }
        // In the last corner atan2 gives -pi..-pi/2. Adding 2 pi moves this to pi..3pi/2, so
        // subtracting pi yields 0..pi/2 without a jump.
        if (angle < 0f) {
            angle += (float) (Math.PI * 2.0);
        }
        return horizontal * 2f + arc * 3f + vertical * 2f + radius * (angle - (float) Math.PI);
    }

    /**
     * Multiplies only the alpha byte and keeps RGB. An alpha of 0x80 at opacity 0.5 becomes 0x40,
     * and factors above 1 saturate at 255.
     */
    static int withOpacity(int color, float opacity) {
        int alpha = (color >>> 24) & 255;
        int multiplied = Math.max(0, Math.min(255, Math.round(alpha * opacity)));
        return (multiplied << 24) | (color & 0x00FFFFFF);
    }

    static int withOpacity(RenderColor color, float opacity) {
        return withOpacity(color.argb(), opacity);
    }

    /**
     * Same arithmetic as withOpacity.
     */
    static int scaleAlpha(int color, float factor) {
        int alpha = (color >>> 24) & 255;
        int multiplied = Math.max(0, Math.min(255, Math.round(alpha * factor)));
        return (multiplied << 24) | (color & 0x00FFFFFF);
    }

    static int scaleAlpha(RenderColor color, float factor) {
        return scaleAlpha(color.argb(), factor);
    }

    /**
     * Blends each channel on its own after clamping progress. Halfway from 0xFF000000 to
     * 0x00FFFFFF, every channel rounds 127.5 up, giving 0x80808080.
     */
    static int lerpColor(int startColor, int endColor, float progress) {
        float clamped = Math.max(0f, Math.min(1f, progress));
        int startA = (startColor >>> 24) & 255;
        int startR = (startColor >>> 16) & 255;
        int startG = (startColor >>> 8) & 255;
        int startB = startColor & 255;
        int endA = (endColor >>> 24) & 255;
        int endR = (endColor >>> 16) & 255;
        int endG = (endColor >>> 8) & 255;
        int endB = endColor & 255;
        int a = Math.round(startA + (endA - startA) * clamped);
        int r = Math.round(startR + (endR - startR) * clamped);
        int g = Math.round(startG + (endG - startG) * clamped);
        int b = Math.round(startB + (endB - startB) * clamped);
        return (a << 24) | (r << 16) | (g << 8) | b;
    }

    static int lerpColor(RenderColor startColor, RenderColor endColor, float progress) {
        return lerpColor(startColor.argb(), endColor.argb(), progress);
    }

    /**
     * Blends with colour weighted by alpha, then divides back out. From 0x00FF0000 to 0xFF0000FF
     * at 0.5 this gives 0x800000FF, where a straight blend would give a red byte of 0x80.
     */
    static int lerpColorPremultiplied(int startColor, int endColor, float progress) {
        float clamped = Math.max(0f, Math.min(1f, progress));
        float startA = ((startColor >>> 24) & 255) / 255f;
        float endA = ((endColor >>> 24) & 255) / 255f;
        float alpha = startA + (endA - startA) * clamped;
        float startR = ((startColor >>> 16) & 255) / 255f * startA;
        float startG = ((startColor >>> 8) & 255) / 255f * startA;
        float startB = (startColor & 255) / 255f * startA;
        float endR = ((endColor >>> 16) & 255) / 255f * endA;
        float endG = ((endColor >>> 8) & 255) / 255f * endA;
        float endB = (endColor & 255) / 255f * endA;
        // A near-zero blended alpha zeroes the colour rather than dividing by zero.
        float inverseAlpha = alpha <= 1e-6f ? 0f : 1f / alpha;
        int a = Math.round(alpha * 255f);
        int r = Math.round((startR + (endR - startR) * clamped) * inverseAlpha * 255f);
        int g = Math.round((startG + (endG - startG) * clamped) * inverseAlpha * 255f);
        int b = Math.round((startB + (endB - startB) * clamped) * inverseAlpha * 255f);
        return (a << 24) | (r << 16) | (g << 8) | b;
    }

    /**
     * Gives 1 at or inside the edge and a Gaussian falloff outside it. The curve is shifted and
     * rescaled so it reaches exactly 0 at the cutoff. The cutoff is always 3.25 sigma, so the
     * floor is exp(-5.28125), about 0.0051.
     */
    static float gaussianShadowVisibility(float distance, float blurRadius) {
        if (distance <= 0.0f) {
            return 1.0f;
        }
        if (blurRadius <= 0.0f) {
            return 0.0f;
        }
        float sigma = gaussianShadowSigma(blurRadius);
        float cutoff = gaussianShadowExtent(blurRadius);
        if (distance >= cutoff) {
            return 0.0f;
        }
        float normalized = distance / sigma;
        float normalizedCutoff = cutoff / sigma;
        double floor = Math.exp(-0.5 * normalizedCutoff * normalizedCutoff);
        double sample = Math.exp(-0.5 * normalized * normalized);
        return (float) ((sample - floor) / (1.0 - floor));
    }

    /**
     * The share of the falloff lying between the two distances. It is clamped to 0 when the outer
     * distance is nearer than the inner one.
     */
    static float gaussianShadowBandAlpha(float innerDistance, float outerDistance, float blurRadius) {
        return Math.max(
                0.0f,
                gaussianShadowVisibility(innerDistance, blurRadius)
                        - gaussianShadowVisibility(outerDistance, blurRadius)
        );
    }

    static float gaussianShadowSigma(float blurRadius) {
        // The 0.35 floor keeps sigma positive for tiny radii. A radius of 10 gives sigma 4.5 and
        // an extent of 14.625.
        return Math.max(0.35f, blurRadius * 0.45f);
    }

    static float gaussianShadowExtent(float blurRadius) {
        if (blurRadius <= 0.0f) {
            return 0.0f;
        }
        return gaussianShadowSigma(blurRadius) * 3.25f;
    }

    static float shadowDownsample(float blurRadius) {
        if (blurRadius <= 6.0f) {
            return 1.0f;
        }
        if (blurRadius >= 24.0f) {
            return 0.625f;
        }
        // Falls linearly from 1 at radius 6 to 0.625 at radius 24; a radius of 15 gives 0.8125.
        return 1.0f - ((blurRadius - 6.0f) / 18.0f) * 0.375f;
    }

    static float smoothPulse(float distance, float radius) {
        if (radius <= 0f) return 0f;
        // Smoothstep of 1 - distance / radius. Distance 0 gives 1, half the radius gives 0.5, and
        // the full radius or more gives 0.
        float normalized = Math.max(0f, Math.min(1f, 1f - distance / radius));
        return normalized * normalized * (3f - 2f * normalized);
    }

    private static float clamp(float value, float minimum, float maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }
}
