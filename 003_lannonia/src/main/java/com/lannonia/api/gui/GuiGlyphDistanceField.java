/*
 * Converts a glyph's RGB coverage into a signed distance field stored in the alpha byte. write
 * thresholds coverage at one half and finds squared distances to the nearest opposite pixel in two
 * separable 1-D passes. It then encodes each edge-relative distance around 128, scaled by spread,
 * and leaves the colour bytes unchanged.
 */
package com.lannonia.api.gui;

import java.util.Arrays;

/**
 * Writes a signed distance field derived from glyph coverage into the alpha channel;
 * background is outside, text interior is inside.
 */
final class GuiGlyphDistanceField {
    private static final float INFINITY = 1.0e12F;

    private GuiGlyphDistanceField() { }

    /**
     * A spread of 0 or less leaves the buffer untouched; rgba holds width × height pixels of four
     * bytes each.
     */
    static void write(byte[] rgba, int width, int height, int spread) {
        if (spread <= 0) {
            return;
        }
        float[] inside = distances(rgba, width, height, true);
        float[] outside = distances(rgba, width, height, false);
        for (int pixel = 0; pixel < width * height; pixel++) {
            float coverage = coverage(rgba, pixel);
            float distance;
            // A partly covered pixel lies on the edge, so its coverage gives a sub-pixel offset. A
            // full pixel gets a positive distance to the nearest background, and an empty one a
            // negative distance to the nearest ink.
            if (coverage > 0 && coverage < 1) {
                distance = coverage - 0.5F;
            } else if (coverage >= 0.5F) {
                distance = (float) Math.sqrt(outside[pixel]) - 0.5F;
            } else {
                distance = 0.5F - (float) Math.sqrt(inside[pixel]);
            }
            rgba[pixel * 4 + 3] = (byte) encode(distance, spread);
        }
    }

    /**
     * 128 marks the edge and spread pixels map to ±128, clamped to 0..255; distance 2 with spread
     * 4 encodes as 192, and decode(192, 4) gives 2.
     */
    static int encode(float distance, int spread) {
        return Math.max(0, Math.min(255, Math.round(128.0F + distance * 128.0F / spread)));
    }

    static float decode(int value, int spread) {
        return (value - 128.0F) * spread / 128.0F;
    }

    /**
     * Mean of the three colour bytes, from 0 to 1.
     */
    private static float coverage(byte[] rgba, int pixel) {
        return (Byte.toUnsignedInt(rgba[pixel * 4])
                + Byte.toUnsignedInt(rgba[pixel * 4 + 1])
                + Byte.toUnsignedInt(rgba[pixel * 4 + 2])) / 765.0F;
    }

    /**
     * Seeds 0 on the wanted side and INFINITY elsewhere, then runs transform over rows and then
     * columns, giving squared Euclidean distance to the nearest seed. The scratch arrays are sized
     * for the longer side and reused.
     */
    private static float[] distances(byte[] rgba, int width, int height, boolean inside) {
        float[] values = new float[width * height];
        for (int pixel = 0; pixel < values.length; pixel++) {
            values[pixel] = (coverage(rgba, pixel) >= 0.5F) == inside ? 0 : INFINITY;
        }
        int limit = Math.max(width, height);
        float[] input = new float[limit];
        float[] output = new float[limit];
        int[] sites = new int[limit];
        float[] boundaries = new float[limit + 1];
        for (int y = 0; y < height; y++) {
            System.arraycopy(values, y * width, input, 0, width);
            transform(input, output, width, sites, boundaries);
            System.arraycopy(output, 0, values, y * width, width);
        }
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                input[y] = values[y * width + x];
            }
            transform(input, output, height, sites, boundaries);
            for (int y = 0; y < height; y++) {
                values[y * width + x] = output[y];
            }
        }
        return values;
    }

    private static void transform(float[] input, float[] output, int length, int[] sites,
                                  float[] boundaries) {
        // Builds the lower envelope of parabolas rooted at finite inputs: sites holds their
        // positions and boundaries the points where each takes over. A new parabola pops those it
        // hides. A line with no finite value stays INFINITY.
        int count = -1;
        for (int position = 0; position < length; position++) {
            if (input[position] >= INFINITY) {
                continue;
            }
            float intersection = Float.NEGATIVE_INFINITY;
            while (count >= 0) {
                int previous = sites[count];
                intersection = ((input[position] + (float) position * position)
                        - (input[previous] + (float) previous * previous))
                        / (2.0F * (position - previous));
                if (intersection > boundaries[count]) {
                    break;
                }
                count--;
            }
            count++;
            sites[count] = position;
            boundaries[count] = count == 0 ? Float.NEGATIVE_INFINITY : intersection;
            boundaries[count + 1] = Float.POSITIVE_INFINITY;
        }
        if (count < 0) {
            Arrays.fill(output, 0, length, INFINITY);
            return;
        }
        int site = 0;
        // The second sweep reads each position's squared distance from the parabola that owns it.
        for (int position = 0; position < length; position++) {
            while (boundaries[site + 1] < position) {
                site++;
            }
            float delta = position - sites[site];
            output[position] = delta * delta + input[sites[site]];
        }
    }
}
