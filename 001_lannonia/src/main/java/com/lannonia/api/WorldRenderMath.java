/*
 * Static helpers that world objects use to size, label, tint and cull what they draw, turning
 * camera distances and colors into the scale, text, ARGB values and render-distance checks.
 */
package com.lannonia.api;

import java.util.Locale;

import net.minecraft.class_243;
import net.minecraft.class_3532;

final class WorldRenderMath {
    private WorldRenderMath() {
    }

    static float scaleForDistance(double distance, float baseScale, float referenceDistance, float minScale, float maxScale) {
        // A reference distance of zero or less falls back to 1 so the division cannot blow up or
        // flip sign, and the distance is floored at 0.001 so zero distance still gives a small
        // positive value; for example base 1, distance 32 and reference 16 give 2 before
        // method_15363 is applied with minScale and maxScale.
        float safeReferenceDistance = referenceDistance <= 0.0F ? 1.0F : referenceDistance;
        float scaled = (float) (baseScale * Math.max(distance, 0.001D) / safeReferenceDistance);
        return class_3532.method_15363(scaled, minScale, maxScale);
    }

    static String formatDistance(double distance) {
        // Below 1000 the value is rounded to whole metres, so 999.6 gives "1000m"; from 1000 on it
        // shows one decimal of kilometres, so 1234 gives "1.2km", and Locale.ROOT keeps the
        // decimal point the same in every locale.
        if (distance < 1_000.0D) {
            return Math.round(distance) + "m";
        }
        double kilometers = distance / 1_000.0D;
        return String.format(Locale.ROOT, "%.1fkm", kilometers);
    }

    static int applyOpacity(int argb, float opacity) {
        // The unsigned shift reads alpha as 0 to 255, and only alpha is scaled while the RGB bits
        // are kept; for example alpha 200 at opacity 0.5 becomes 100.
        int alpha = argb >>> 24;
        int scaledAlpha = class_3532.method_15340(Math.round(alpha * class_3532.method_15363(opacity, 0.0F, 1.0F)), 0, 255);
        return (scaledAlpha << 24) | (argb & 0x00ffffff);
    }

    static RenderColor applyOpacity(RenderColor color, float opacity) {
        return color.withOpacity(class_3532.method_15363(opacity, 0.0F, 1.0F));
    }

    static int normalizeOutlineColor(RenderColor color) {
        // Forces alpha to 255 and keeps the RGB bits.
        return 0xff000000 | (color.argb() & 0x00ffffff);
    }

    static boolean isWithinConfiguredRenderDistance(class_243 cameraPosition, class_243 targetPosition, int chunkDistance) {
        // A chunk count below 1 counts as 1, and each chunk is 16 blocks; both sides are compared
        // as squares so no square root is taken, so 8 chunks give 128 blocks and a limit of 16384.
        double renderDistanceBlocks = Math.max(1, chunkDistance) * 16.0D;
        return cameraPosition.method_1025(targetPosition) <= renderDistanceBlocks * renderDistanceBlocks;
    }
}
