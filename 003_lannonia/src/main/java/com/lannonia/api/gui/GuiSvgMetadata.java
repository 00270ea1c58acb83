/*
 * Works out an SVG's intrinsic pixel size from the width, height and viewBox attributes of its
 * root tag. parse extracts the raw attribute strings and of resolves them in order: an explicit
 * dimension first, then the viewBox size for a missing or non-positive one, then 256. The
 * rasterizer scales from the resulting immutable pair, and string SVG sources report it as size
 * hints.
 */
package com.lannonia.api.gui;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class GuiSvgMetadata {
    /**
     * The lookbehind stops a longer name that ends in the wanted one, such as stroke-width, from
     * matching width. The %s is filled with the quoted attribute name, and the value must be
     * quoted and non-empty.
     */
    private static final Pattern ATTRIBUTE_PATTERN =
            Pattern.compile("(?i)(?<![\\w:.-])%s\\s*=\\s*['\"]([^'\"]+)['\"]");
    private static final Pattern ROOT_TAG_PATTERN =
            Pattern.compile("(?i)<svg\\b[^>]*>");
    private static final Pattern NUMBER_PATTERN =
            Pattern.compile("[-+]?\\d*\\.?\\d+(?:[eE][-+]?\\d+)?");

    private final float width;
    private final float height;

    private GuiSvgMetadata(float width, float height) {
        this.width = width;
        this.height = height;
    }

    static GuiSvgMetadata parse(String svg) {
        return of(attribute(svg, "width"), attribute(svg, "height"), attribute(svg, "viewBox"));
    }

    static GuiSvgMetadata of(String widthAttr, String heightAttr, String viewBoxAttr) {
        float width = parseDimension(widthAttr);
        float height = parseDimension(heightAttr);
        // Example: width "24px", no height and viewBox "0 0 48 32" give width 24 and height 32.
        if ((width <= 0.0F || height <= 0.0F) && viewBoxAttr != null) {
            float[] viewBox = parseViewBox(viewBoxAttr);
            if (viewBox != null) {
                if (width <= 0.0F) {
                    width = viewBox[2];
                }
                if (height <= 0.0F) {
                    height = viewBox[3];
                }
            }
        }

        if (width <= 0.0F) {
            width = 256.0F;
        }
        if (height <= 0.0F) {
            height = 256.0F;
        }

        return new GuiSvgMetadata(width, height);
    }

    float width() {
        return width;
    }

    float height() {
        return height;
    }

    private static String attribute(String svg, String name) {
        Matcher root = ROOT_TAG_PATTERN.matcher(svg);
        // When an svg start tag exists, only that tag is searched, so attributes of child elements
        // are never picked up.
        String scope = root.find() ? root.group() : svg;
        Matcher matcher = Pattern.compile(
                ATTRIBUTE_PATTERN.pattern().formatted(Pattern.quote(name))
        ).matcher(scope);
        return matcher.find() ? matcher.group(1) : null;
    }

    private static float parseDimension(String raw) {
        if (raw == null || raw.isBlank()) {
            return 0.0F;
        }
        // Only the first number is kept, so units are dropped: "24px" yields 24.
        Matcher matcher = NUMBER_PATTERN.matcher(raw.trim());
        if (!matcher.find()) {
            return 0.0F;
        }
        try {
            return Float.parseFloat(matcher.group());
        } catch (NumberFormatException ignored) {
            return 0.0F;
        }
    }

    private static float[] parseViewBox(String raw) {
        Matcher matcher = NUMBER_PATTERN.matcher(raw);
        float[] values = new float[4];
        int index = 0;
        while (matcher.find() && index < values.length) {
            values[index++] = Float.parseFloat(matcher.group());
        }
        // Fewer than four numbers returns null, so the caller skips the viewBox; numbers after the
        // fourth are ignored.
        return index == 4 ? values : null;
    }
}
