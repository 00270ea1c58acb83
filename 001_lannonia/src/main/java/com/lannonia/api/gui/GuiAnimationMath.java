package com.lannonia.api.gui;

import com.lannonia.api.RenderColor;

import java.util.Map;
import java.util.TreeMap;

final class GuiAnimationMath {
    private GuiAnimationMath() {}

    /**
     * A NaN input comes back as NaN, because Math.min and Math.max pass NaN through.
     */
    static float clamp01(float value) {
        return Math.max(0f, Math.min(1f, value));
    }

    /**
     * Progress is clamped, so the result never overshoots either end: lerp(10, 20, 0.25) gives
     * 12.5, and lerp(10, 20, 1.5) gives 20.
     */
    static float lerp(float from, float to, float progress) {
        return from + (to - from) * clamp01(progress);
    }

    static RenderColor lerpColor(RenderColor from, RenderColor to, float progress) {
        return RenderColor.argb(GuiEffectMath.lerpColor(from.argb(), to.argb(), clamp01(progress)));
    }

    /**
     * Returns null only when both sides are null. If only one side is null, it becomes a
     * zero-size, zero-offset shadow in the other side's color at alpha 0, so the shadow fades and
     * grows in or out instead of appearing at once.
     */
    static GuiShadow lerpShadow(GuiShadow from, GuiShadow to, float progress) {
        if (from == null && to == null) return null;
        // The arguments are swapped between the two calls so that each missing side borrows its
        // color from the opposite side.
        GuiShadow start = normalizeShadow(from, to);
        GuiShadow end = normalizeShadow(to, from);
        return new GuiShadow()
            .color(lerpColor(start.color(), end.color(), progress))
            .blur(lerp(start.blur(), end.blur(), progress))
            .spread(lerp(start.spread(), end.spread(), progress))
            .offset(lerp(start.offsetX(), end.offsetX(), progress), lerp(start.offsetY(), end.offsetY(), progress));
    }

    /**
     * Float.compare is used instead of ==, so NaN matches NaN and 0.0 differs from -0.0. Two nulls
     * match through the identity check, but one null does not.
     */
    static boolean sameShadow(GuiShadow left, GuiShadow right) {
        if (left == right) return true;
        return left != null && right != null
            && left.color().equals(right.color())
            && Float.compare(left.blur(), right.blur()) == 0
            && Float.compare(left.spread(), right.spread()) == 0
            && Float.compare(left.offsetX(), right.offsetX()) == 0
            && Float.compare(left.offsetY(), right.offsetY()) == 0;
    }

    /**
     * Uses the same normalize-then-blend pattern as lerpShadow, without offsets.
     */
    static GuiGlow lerpGlow(GuiGlow from, GuiGlow to, float progress) {
        if (from == null && to == null) return null;
        GuiGlow start = normalizeGlow(from, to);
        GuiGlow end = normalizeGlow(to, from);
        return new GuiGlow()
            .color(lerpColor(start.color(), end.color(), progress))
            .blur(lerp(start.blur(), end.blur(), progress))
            .spread(lerp(start.spread(), end.spread(), progress));
    }

    static boolean sameGlow(GuiGlow left, GuiGlow right) {
        if (left == right) return true;
        return left != null && right != null
            && left.color().equals(right.color())
            && Float.compare(left.blur(), right.blur()) == 0
            && Float.compare(left.spread(), right.spread()) == 0;
    }

    /**
     * Builds one sorted set of stop positions from both sides, so both gradients are sampled at
     * the same points. The angle turns the short way around the circle, and the resolution is
     * rounded after blending.
     */
    static GuiGradient lerpGradient(GuiGradient from, GuiGradient to, float progress) {
        if (from == null && to == null) return null;
        GuiGradient start = normalizeGradient(from, to);
        GuiGradient end = normalizeGradient(to, from);
        // For each position, the output keeps the larger of the two sides' stop counts, so hard
        // edges (several stops at one position) survive. Example: start stops at 0, 0.5, 0.5, 1
        // and end stops at 0, 1 give {0:1, 0.5:2, 1:1}, which is four output stops.
        Map<Float, Integer> startCounts = stopCounts(start);
        Map<Float, Integer> endCounts = stopCounts(end);
        TreeMap<Float, Integer> positions = new TreeMap<>();
        startCounts.forEach((position, count) -> positions.merge(position, count, Math::max));
        endCounts.forEach((position, count) -> positions.merge(position, count, Math::max));
        int stopCount = 0;
        for (int count : positions.values()) stopCount += count;
        GuiGradient.Stop[] stops = new GuiGradient.Stop[stopCount];
        int index = 0;
        for (Map.Entry<Float, Integer> entry : positions.entrySet()) {
            float position = entry.getKey();
            int occurrences = entry.getValue();
            for (int occurrence = 0; occurrence < occurrences; occurrence++) {
                // Each side supplies a color for this exact position and occurrence. Here the two
                // colors are mixed with the premultiplied helper rather than lerpColor.
                int color = GuiEffectMath.lerpColorPremultiplied(
                    stopColor(start, position, occurrence, occurrences).argb(),
                    stopColor(end, position, occurrence, occurrences).argb(),
                    progress);
                stops[index++] = new GuiGradient.Stop(position, RenderColor.argb(color));
            }
        }
        // Type, repeating, interpolation space and hue direction can't be blended, so they switch
        // over at progress 0.5.
        return (progress < 0.5f ? start : end).copy()
            .stops(stops)
            .type(progress < 0.5f ? start.type() : end.type())
            .angleDegrees(lerpAngle(start.angleDegrees(), end.angleDegrees(), progress))
            .center(lerp(start.centerX(), end.centerX(), progress), lerp(start.centerY(), end.centerY(), progress))
            .radius(lerp(start.radius(), end.radius(), progress))
            .repeating(progress < 0.5f ? start.repeating() : end.repeating())
            .resolution(Math.round(lerp(start.resolution(), end.resolution(), progress)));
    }

    /**
     * Counts how many stops sit at each exact position. The Float keys match by Float.equals.
     */
    private static Map<Float, Integer> stopCounts(GuiGradient gradient) {
        TreeMap<Float, Integer> counts = new TreeMap<>();
        for (GuiGradient.Stop stop : gradient.stops()) counts.merge(stop.position(), 1, Integer::sum);
        return counts;
    }

    /**
     * Picks one side's color for the given occurrence at a position. If that side has no stop
     * exactly there, the color is sampled from the gradient itself. Otherwise the output
     * occurrences are spread evenly over that side's own stops at the position.
     */
    private static RenderColor stopColor(GuiGradient gradient, float position, int occurrence, int outputOccurrences) {
        int exactCount = 0;
        for (GuiGradient.Stop stop : gradient.stops()) if (Float.compare(stop.position(), position) == 0) exactCount++;
        if (exactCount == 0) return gradient.colorAt(position);
        // Example: 2 exact stops and 3 output occurrences give round(0 * 1 / 2) = 0, round(0.5) =
        // 1 and round(1) = 1, so the occurrences use stops 0, 1, 1. With a single exact stop, or a
        // single output occurrence, the first stop is used.
        int desired = exactCount == 1 || outputOccurrences == 1 ? 0
            : Math.round(occurrence * (exactCount - 1f) / (outputOccurrences - 1f));
        int index = 0;
        for (GuiGradient.Stop stop : gradient.stops()) {
            if (Float.compare(stop.position(), position) == 0 && index++ == desired) return stop.color();
        }
        return gradient.colorAt(position);
    }

    /**
     * Stops are compared with their collection's equals. Type and the repeating flag are compared
     * by identity and value.
     */
    static boolean sameGradient(GuiGradient left, GuiGradient right) {
        if (left == right) return true;
        return left != null && right != null
            && left.type() == right.type()
            && left.stops().equals(right.stops())
            && Float.compare(left.angleDegrees(), right.angleDegrees()) == 0
            && Float.compare(left.centerX(), right.centerX()) == 0
            && Float.compare(left.centerY(), right.centerY()) == 0
            && Float.compare(left.radius(), right.radius()) == 0
            && left.repeating() == right.repeating()
            && left.resolution() == right.resolution();
    }

    /**
     * A missing side becomes a transparent placeholder that keeps the other side's speed, width
     * and length, so only color and glow fade while the motion stays steady.
     */
    static GuiAnimatedBorder lerpAnimatedBorder(GuiAnimatedBorder from, GuiAnimatedBorder to, float progress) {
        if (from == null && to == null) return null;
        GuiAnimatedBorder start = normalizeAnimatedBorder(from, to);
        GuiAnimatedBorder end = normalizeAnimatedBorder(to, from);
        return new GuiAnimatedBorder()
            .color(lerpColor(start.color(), end.color(), progress))
            .speed(lerp(start.speed(), end.speed(), progress))
            .widthMultiplier(lerp(start.widthMultiplier(), end.widthMultiplier(), progress))
            .glowStrength(lerp(start.glowStrength(), end.glowStrength(), progress))
            .lengthFraction(lerp(start.lengthFraction(), end.lengthFraction(), progress));
    }

    static boolean sameAnimatedBorder(GuiAnimatedBorder left, GuiAnimatedBorder right) {
        if (left == right) return true;
        return left != null && right != null
            && left.color().equals(right.color())
            && Float.compare(left.speed(), right.speed()) == 0
            && Float.compare(left.widthMultiplier(), right.widthMultiplier()) == 0
            && Float.compare(left.glowStrength(), right.glowStrength()) == 0
            && Float.compare(left.lengthFraction(), right.lengthFraction()) == 0;
    }

    /**
     * If both arguments are null, a fresh default GuiShadow supplies the color. lerpShadow never
     * reaches that case, because it returns early.
     */
    private static GuiShadow normalizeShadow(GuiShadow value, GuiShadow fallback) {
        if (value != null) return value.copy();
        GuiShadow reference = fallback == null ? new GuiShadow() : fallback;
        return new GuiShadow().color(reference.color().withAlpha(0)).blur(0f).spread(0f).offset(0f, 0f);
    }

    private static GuiGlow normalizeGlow(GuiGlow value, GuiGlow fallback) {
        if (value != null) return value.copy();
        GuiGlow reference = fallback == null ? new GuiGlow() : fallback;
        return new GuiGlow().color(reference.color().withAlpha(0)).blur(0f).spread(0f);
    }

    /**
     * A missing gradient becomes a copy of the other one with the same stops at alpha 0. Its type,
     * angle and stop positions then match, so only opacity changes.
     */
    private static GuiGradient normalizeGradient(GuiGradient value, GuiGradient fallback) {
        if (value != null) return value.copy();
        GuiGradient reference = fallback == null ? new GuiGradient() : fallback;
        GuiGradient.Stop[] transparentStops = reference.stops().stream()
            .map(stop -> new GuiGradient.Stop(stop.position(), stop.color().withAlpha(0)))
            .toArray(GuiGradient.Stop[]::new);
        return reference.copy().stops(transparentStops);
    }

    /**
     * Takes the shorter way around the circle. From 350 to 10 the raw delta of -340 becomes +20,
     * so progress 0.5 passes 360 rather than 180.
     */
    private static float lerpAngle(float from, float to, float progress) {
        float start = GuiEffectMath.normalizeAngle(from);
        float delta = GuiEffectMath.normalizeAngle(to) - start;
        if (delta > 180f) delta -= 360f;
        if (delta < -180f) delta += 360f;
        return GuiEffectMath.normalizeAngle(start + delta * clamp01(progress));
    }

    /**
     * The glow strength is set to 0 as well as alpha, so the placeholder shows no glow.
     */
    private static GuiAnimatedBorder normalizeAnimatedBorder(GuiAnimatedBorder value, GuiAnimatedBorder fallback) {
        if (value != null) return value.copy();
        GuiAnimatedBorder reference = fallback == null ? new GuiAnimatedBorder() : fallback;
        return new GuiAnimatedBorder()
            .color(reference.color().withAlpha(0))
            .speed(reference.speed())
            .widthMultiplier(reference.widthMultiplier())
            .glowStrength(0f)
            .lengthFraction(reference.lengthFraction());
    }
}
