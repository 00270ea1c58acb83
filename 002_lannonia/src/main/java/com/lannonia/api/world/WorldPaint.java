/*
 * Paint for world surfaces: a solid color, or a gradient whose samples are tinted channel by
 * channel with the color, which gradient() sets to white so samples pass through.
 */
package com.lannonia.api.world;

import com.lannonia.api.RenderColor;

import java.util.Objects;

import net.minecraft.world.phys.Vec3;

/** Solid color or gradient; a gradient's samples are multiplied by the color. */
public record WorldPaint(RenderColor color, WorldGradient gradient) {
    public WorldPaint {
        Objects.requireNonNull(color, "color");
    }

    public static WorldPaint solid(RenderColor color) {
        return new WorldPaint(color, null);
    }

    public static WorldPaint gradient(WorldGradient gradient) {
        return new WorldPaint(RenderColor.WHITE, Objects.requireNonNull(gradient, "gradient"));
    }

    public RenderColor sample(Vec3 localPosition) {
        return RenderColor.argb(sampleArgb(
                (float) localPosition.x, (float) localPosition.y, (float) localPosition.z));
    }

    int sampleArgb(float x, float y, float z) {
        if (gradient == null) return color.argb();
        int sampled = gradient.sampleArgb(x, y, z);
        // Channels are scaled with integer division and truncate: color alpha 128 with sampled
        // alpha 255 gives 128, and red 200 with sampled red 128 gives 100.
        int alpha = color.alpha() * (sampled >>> 24) / 255;
        int red = color.red() * ((sampled >>> 16) & 0xff) / 255;
        int green = color.green() * ((sampled >>> 8) & 0xff) / 255;
        int blue = color.blue() * (sampled & 0xff) / 255;
        return (alpha << 24) | (red << 16) | (green << 8) | blue;
    }
}
