/*
 * Blends pairs of GUI effect values (colors, shadows, glows, gradients and animated borders) at a
 * progress clamped to 0..1, and tests two such values for field-by-field equality. Each lerp
 * method returns null only when both ends are null. Otherwise a missing end is replaced by a
 * normalize helper with a fully transparent version built from the other end, so the effect fades
 * in or out rather than jumping. sameAnimationValue routes a pair to the matching same method by
 * type and falls back to Objects.equals for any other values.
 */
package com.lannonia.api.gui;

import com.lannonia.api.RenderColor;

import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

final class GuiAnimationMath {

    private GuiAnimationMath() {
    }

    /**
     * Pins progress into 0..1, so callers may pass overshooting values; for example, 1.3 becomes
     * 1.0 and -0.2 becomes 0.0.
     */
    static float clamp01(float value) {
        return Math.max(0.0F, Math.min(1.0F, value));
    }

    /**
     * Because progress is clamped, the result never leaves the start..end span; for example,
     * lerp(10, 20, 0.25) is 12.5 and lerp(10, 20, 1.5) is 20.
     */
    static float lerp(float start, float end, float progress) {
        return start + ((end - start) * clamp01(progress));
    }

    /**
     * Blending is done on packed ARGB ints by GuiEffectMath and the result is wrapped back into a
     * RenderColor.
     */
    static RenderColor lerpColor(RenderColor start, RenderColor end, float progress) {
        return RenderColor.argb(GuiEffectMath.lerpColor(start.argb(), end.argb(), clamp01(progress)));
    }

    static GuiShadow lerpShadow(GuiShadow start, GuiShadow end, float progress) {
        // Both ends null means there is no shadow to draw at any progress.
        if (start == null && end == null) {
            return null;
        }
        GuiShadow from = normalizeShadow(start, end);
        GuiShadow to = normalizeShadow(end, start);
        return new GuiShadow()
                .color(lerpColor(from.color(), to.color(), progress))
                .blur(lerp(from.blur(), to.blur(), progress))
                .spread(lerp(from.spread(), to.spread(), progress))
                .offset(
                        lerp(from.offsetX(), to.offsetX(), progress),
                        lerp(from.offsetY(), to.offsetY(), progress));
    }

    /**
     * Float.compare is used rather than ==, so two NaN fields count as equal while 0.0 and -0.0
     * count as different.
     */
    static boolean sameShadow(GuiShadow a, GuiShadow b) {
        if (a == b) return true;
        if (a == null || b == null) return false;
        return a.color().equals(b.color())
                && Float.compare(a.blur(), b.blur()) == 0
                && Float.compare(a.spread(), b.spread()) == 0
                && Float.compare(a.offsetX(), b.offsetX()) == 0
                && Float.compare(a.offsetY(), b.offsetY()) == 0;
    }

    static GuiGlow lerpGlow(GuiGlow start, GuiGlow end, float progress) {
        if (start == null && end == null) {
            return null;
        }
        GuiGlow from = normalizeGlow(start, end);
        GuiGlow to = normalizeGlow(end, start);
        return new GuiGlow()
                .color(lerpColor(from.color(), to.color(), progress))
                .blur(lerp(from.blur(), to.blur(), progress))
                .spread(lerp(from.spread(), to.spread(), progress));
    }

    static boolean sameGlow(GuiGlow a, GuiGlow b) {
        if (a == b) return true;
        if (a == null || b == null) return false;
        return a.color().equals(b.color())
                && Float.compare(a.blur(), b.blur()) == 0
                && Float.compare(a.spread(), b.spread()) == 0;
    }

    /**
     * The output stop list is the union of both gradients' stop positions in ascending order. At
     * each position it holds as many stops as the larger of the two counts there. For example, if
     * from has stops at 0 and 1 and to has stops at 0, 0.5, 0.5 and 1, the output has four stops:
     * 0, 0.5, 0.5 and 1. The from colors at 0.5 come from colorAt(0.5), because from has no stop
     * there.
     */
    static GuiGradient lerpGradient(GuiGradient start, GuiGradient end, float progress) {
        if (start == null && end == null) {
            return null;
        }
        GuiGradient from = normalizeGradient(start, end);
        GuiGradient to = normalizeGradient(end, start);
        Map<Float, Integer> fromCounts = stopCounts(from);
        Map<Float, Integer> toCounts = stopCounts(to);
        TreeMap<Float, Integer> outputCounts = new TreeMap<>();
        // Merging with max keeps hard edges, which are repeated positions, from either side.
        fromCounts.forEach((position, count) -> outputCounts.merge(position, count, Math::max));
        toCounts.forEach((position, count) -> outputCounts.merge(position, count, Math::max));
        int outputSize = 0;
        for (int count : outputCounts.values()) {
            outputSize += count;
        }
        GuiGradient.Stop[] stops = new GuiGradient.Stop[outputSize];
        int offset = 0;
        for (Map.Entry<Float, Integer> entry : outputCounts.entrySet()) {
            float position = entry.getKey();
            int repetitions = entry.getValue();
            for (int index = 0; index < repetitions; index++) {
                // Each repeated stop picks its own color from each end, so a hard edge that exists
                // only on one side splits evenly across the other side's stops.
                int startColor = stopColor(from, position, index, repetitions).argb();
                int endColor = stopColor(to, position, index, repetitions).argb();
                stops[offset++] = new GuiGradient.Stop(
                        position,
                        RenderColor.argb(GuiEffectMath.lerpColorPremultiplied(startColor, endColor, progress)));
            }
        }
        // Type, the repeating flag, interpolation space and hue direction cannot be blended, so
        // they switch at the halfway point.
        // Resolution is an int and is rounded after blending.
        return (progress < 0.5F ? from : to).copy()
                .stops(stops)
                .type(progress < 0.5F ? from.type() : to.type())
                .angleDegrees(lerpAngle(from.angleDegrees(), to.angleDegrees(), progress))
                .center(lerp(from.centerX(), to.centerX(), progress), lerp(from.centerY(), to.centerY(), progress))
                .radius(lerp(from.radius(), to.radius(), progress))
                .repeating(progress < 0.5F ? from.repeating() : to.repeating())
                .resolution(Math.round(lerp(from.resolution(), to.resolution(), progress)));
    }

    /**
     * Counts stops per exact position in a TreeMap, so the keys come back sorted ascending.
     */
    private static Map<Float, Integer> stopCounts(GuiGradient gradient) {
        TreeMap<Float, Integer> counts = new TreeMap<>();
        for (GuiGradient.Stop stop : gradient.stops()) {
            counts.merge(stop.position(), 1, Integer::sum);
        }
        return counts;
    }

    /**
     * Maps the stopIndex-th of stopCount output stops at a position onto one of the gradient's own
     * stops there, spreading them from first to last. For example, with 3 colliding stops and
     * stopCount 2, index 0 takes stop 0 and index 1 takes stop round(1*2/1) = 2. With no stop at
     * that position, the gradient's interpolated color is used.
     */
    private static RenderColor stopColor(GuiGradient gradient, float position, int stopIndex, int stopCount) {
        int colliding = 0;
        for (GuiGradient.Stop stop : gradient.stops()) {
            if (Float.compare(stop.position(), position) == 0) colliding++;
        }
        if (colliding == 0) {
            return gradient.colorAt(position);
        }
        // The stopCount == 1 case also keeps the formula from dividing by zero.
        int sourceIndex = colliding == 1 || stopCount == 1
                ? 0
                : Math.round(stopIndex * (colliding - 1.0F) / (stopCount - 1.0F));
        int index = 0;
        for (GuiGradient.Stop stop : gradient.stops()) {
            if (Float.compare(stop.position(), position) != 0) continue;
            if (index++ == sourceIndex) return stop.color();
        }
        return gradient.colorAt(position);
    }

    /**
     * Compares more fields than lerpGradient blends, including steps, interpolation space and hue
     * direction, which are only carried over from whichever end the copy is taken from.
     */
    static boolean sameGradient(GuiGradient a, GuiGradient b) {
        if (a == b) return true;
        if (a == null || b == null) return false;
        return a.type() == b.type()
                && a.stops().equals(b.stops())
                && a.steps().equals(b.steps())
                && a.interpolationSpace() == b.interpolationSpace()
                && a.hueDirection() == b.hueDirection()
                && Float.compare(a.angleDegrees(), b.angleDegrees()) == 0
                && Float.compare(a.centerX(), b.centerX()) == 0
                && Float.compare(a.centerY(), b.centerY()) == 0
                && Float.compare(a.radius(), b.radius()) == 0
                && a.repeating() == b.repeating()
                && a.resolution() == b.resolution();
    }

    /**
     * Identity and null cases are handled by the first check and by Objects.equals. A mixed pair,
     * such as a gradient and a shadow, falls through to Objects.equals.
     */
    static boolean sameAnimationValue(Object a, Object b) {
        if (a == b) return true;
        if (a instanceof GuiGradient ga && b instanceof GuiGradient gb) return sameGradient(ga, gb);
        if (a instanceof GuiShadow sa && b instanceof GuiShadow sb) return sameShadow(sa, sb);
        if (a instanceof GuiGlow ga && b instanceof GuiGlow gb) return sameGlow(ga, gb);
        if (a instanceof GuiAnimatedBorder aa && b instanceof GuiAnimatedBorder ab) return sameAnimatedBorder(aa, ab);
        return Objects.equals(a, b);
    }

    static GuiAnimatedBorder lerpAnimatedBorder(GuiAnimatedBorder start, GuiAnimatedBorder end, float progress) {
        if (start == null && end == null) {
            return null;
        }
        GuiAnimatedBorder from = normalizeAnimatedBorder(start, end);
        GuiAnimatedBorder to = normalizeAnimatedBorder(end, start);
        return new GuiAnimatedBorder()
                .color(lerpColor(from.color(), to.color(), progress))
                .speed(lerp(from.speed(), to.speed(), progress))
                .widthMultiplier(lerp(from.widthMultiplier(), to.widthMultiplier(), progress))
                .glowStrength(lerp(from.glowStrength(), to.glowStrength(), progress))
                .lengthFraction(lerp(from.lengthFraction(), to.lengthFraction(), progress));
    }

    static boolean sameAnimatedBorder(GuiAnimatedBorder a, GuiAnimatedBorder b) {
        if (a == b) return true;
        if (a == null || b == null) return false;
        return a.color().equals(b.color())
                && Float.compare(a.speed(), b.speed()) == 0
                && Float.compare(a.widthMultiplier(), b.widthMultiplier()) == 0
                && Float.compare(a.glowStrength(), b.glowStrength()) == 0
                && Float.compare(a.lengthFraction(), b.lengthFraction()) == 0;
    }

    /**
     * A present effect is copied. A missing one keeps the other end's RGB at alpha 0, with zero
     * blur, spread and offset, so the shadow grows out of nothing without a hue shift.
     */
    private static GuiShadow normalizeShadow(GuiShadow effect, GuiShadow counterpart) {
        if (effect != null) {
            return effect.copy();
        }
        GuiShadow source = counterpart == null ? new GuiShadow() : counterpart;
        return new GuiShadow()
                .color(source.color().withAlpha(0))
                .blur(0.0F)
                .spread(0.0F)
                .offset(0.0F, 0.0F);
    }

    private static GuiGlow normalizeGlow(GuiGlow effect, GuiGlow counterpart) {
        if (effect != null) {
            return effect.copy();
        }
        GuiGlow source = counterpart == null ? new GuiGlow() : counterpart;
        return new GuiGlow()
                .color(source.color().withAlpha(0))
                .blur(0.0F)
                .spread(0.0F);
    }

    /**
     * The missing gradient copies every property of the other end, with each stop made transparent
     * at the same position. Only alpha then changes across the blend, while the geometry and stop
     * layout hold steady.
     */
    private static GuiGradient normalizeGradient(GuiGradient effect, GuiGradient counterpart) {
        if (effect != null) {
            return effect.copy();
        }
        GuiGradient source = counterpart == null ? new GuiGradient() : counterpart;
        GuiGradient.Stop[] transparent = source.stops().stream()
                .map(stop -> new GuiGradient.Stop(stop.position(), stop.color().withAlpha(0)))
                .toArray(GuiGradient.Stop[]::new);
        return source.copy().stops(transparent);
    }

    /**
     * Takes the shorter arc between the two angles. For example, from 350 to 10 gives a delta of
     * -340, which becomes 20, so at progress 0.5 the result is 360 normalized instead of swinging
     * back through 180.
     */
    private static float lerpAngle(float start, float end, float progress) {
        float from = GuiEffectMath.normalizeAngle(start);
        float delta = GuiEffectMath.normalizeAngle(end) - from;
        if (delta > 180.0F) {
            delta -= 360.0F;
        }
        if (delta < -180.0F) {
            delta += 360.0F;
        }
        return GuiEffectMath.normalizeAngle(from + (delta * clamp01(progress)));
    }

    /**
     * Keeps the other end's speed, width and length so that only color alpha and glow strength
     * fade, and the border's motion and shape stay steady.
     */
    private static GuiAnimatedBorder normalizeAnimatedBorder(
            GuiAnimatedBorder effect, GuiAnimatedBorder counterpart) {
        if (effect != null) {
            return effect.copy();
        }
        GuiAnimatedBorder source = counterpart == null ? new GuiAnimatedBorder() : counterpart;
        return new GuiAnimatedBorder()
                .color(source.color().withAlpha(0))
                .speed(source.speed())
                .widthMultiplier(source.widthMultiplier())
                .glowStrength(0.0F)
                .lengthFraction(source.lengthFraction());
    }
}
