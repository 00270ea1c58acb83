/*
 * Immutable paint: a base color tinted by an optional gradient, then multiplied by up to 32 factor
 * paints. Every channel is combined in 0–255 integer fixed point, so each multiply truncates.
 */
package com.lannonia.api.world;

import com.lannonia.api.RenderColor;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.minecraft.world.phys.Vec3;

public record WorldPaint(RenderColor color, WorldGradient gradient, List<WorldPaint> factors) {
    public WorldPaint {
        Objects.requireNonNull(color, "color");
        // List.copyOf also throws on a null list or null elements.
        factors = List.copyOf(factors);
        if (factors.size() > 32) throw new IllegalArgumentException("paint composition exceeds 32 factors");
    }

    public WorldPaint(RenderColor color, WorldGradient gradient) { this(color, gradient, List.of()); }

    /**
     * Flattens: value's own color and gradient become one factor and its factors follow. For
     * example, 20 existing factors plus a value holding 12 factors makes 33 and throws.
     */
    public WorldPaint multiply(WorldPaint value) {
        Objects.requireNonNull(value, "value");
        ArrayList<WorldPaint> combined = new ArrayList<>(factors);
        combined.add(new WorldPaint(value.color(), value.gradient()));
        combined.addAll(value.factors());
        return new WorldPaint(color, gradient, combined);
    }
    public static WorldPaint solid(RenderColor color) { return new WorldPaint(color, null); }
    public static WorldPaint gradient(WorldGradient gradient) {
        return new WorldPaint(RenderColor.WHITE, Objects.requireNonNull(gradient, "gradient"));
    }
    public RenderColor sample(Vec3 localPosition) {
        return RenderColor.argb(sampleArgb((float) localPosition.x, (float) localPosition.y, (float) localPosition.z));
    }

    /**
     * With no gradient, white leaves the color unchanged, since c * 255 / 255 = c. Alpha 200 under
     * a sampled alpha of 128 gives 200 * 128 / 255 = 100.
     */
    int sampleArgb(float x, float y, float z) {
        int sampled = gradient == null ? RenderColor.WHITE.argb() : gradient.sampleArgb(x, y, z);
        int alpha = color.alpha() * (sampled >>> 24) / 255;
        int red = color.red() * (sampled >>> 16 & 255) / 255;
        int green = color.green() * (sampled >>> 8 & 255) / 255;
        int blue = color.blue() * (sampled & 255) / 255;
        int result = alpha << 24 | red << 16 | green << 8 | blue;
        for (WorldPaint factor : factors) {
            result = multiplyArgb(result, factor.sampleArgb(x, y, z));
        }
        return result;
    }
    /**
     * Unsigned shifts keep the alpha byte from sign-extending; for example, 255 * 128 / 255 = 128
     * per channel.
     */
    static int multiplyArgb(int first, int second) {
        return (first >>> 24) * (second >>> 24) / 255 << 24
                | (first >>> 16 & 255) * (second >>> 16 & 255) / 255 << 16
                | (first >>> 8 & 255) * (second >>> 8 & 255) / 255 << 8
                | (first & 255) * (second & 255) / 255;
    }
    /**
     * Inspects color and gradient-stop alphas rather than sampled values, and recurses into every
     * factor.
     */
    boolean translucent() {
        return color.alpha() < 255
                || gradient != null && gradient.stops().stream().anyMatch(stop -> stop.color().alpha() < 255)
                || factors.stream().anyMatch(WorldPaint::translucent);
    }
}
