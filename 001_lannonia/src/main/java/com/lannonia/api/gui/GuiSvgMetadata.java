/*
 * Reads an SVG's intrinsic size from its markup. parse looks up width, height and viewBox on the
 * root svg tag and keeps the first number of each dimension. Any dimension that is missing or not
 * positive is taken from the third and fourth viewBox numbers. If that still leaves a dimension
 * unset, it becomes 256.
 */
package com.lannonia.api.gui;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class GuiSvgMetadata {
    /**
     * Template whose %s is filled by attribute(). The lookbehind requires whitespace before the
     * name, so "width" does not match inside "stroke-width". The value must be quoted and
     * non-empty.
     */
    private static final Pattern ATTRIBUTE_PATTERN =
            Pattern.compile("(?i)(?<=\\s)%s\\s*=\\s*['\"]([^'\"]+)['\"]");
    private static final Pattern ROOT_TAG_PATTERN =
            Pattern.compile("(?i)<svg\\b[^>]*>");
    /**
     * Takes the first signed decimal, with an optional exponent, and ignores units: "100px" gives
     * 100 and "50%" gives 50.
     */
    private static final Pattern NUMBER_PATTERN =
            Pattern.compile("[-+]?\\d*\\.?\\d+(?:[eE][-+]?\\d+)?");

    private final float width;
    private final float height;

    private GuiSvgMetadata(float width, float height) {
        this.width = width;
        this.height = height;
    }

    static GuiSvgMetadata parse(String svg) {
        String widthAttr = attribute(svg, "width");
        String heightAttr = attribute(svg, "height");
        String viewBoxAttr = attribute(svg, "viewBox");

        float width = parseDimension(widthAttr);
        float height = parseDimension(heightAttr);

        // The viewBox is read only when a dimension is still unset. For example, width="10" with
        // viewBox="0 0 24 32" yields 10 x 32.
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

        // A negative or zero value, including a parsed "-5", also falls through to the 256 default
        // here.
        if (width <= 0.0F) {
            width = 256.0F;
        }
        if (height <= 0.0F) {
            height = 256.0F;
        }
        return new GuiSvgMetadata(width, height);

    }

    float width() {
        return this.width;
    }

    float height() {
        return this.height;
    }

    private static String attribute(String svg, String name) {
        Matcher root = ROOT_TAG_PATTERN.matcher(svg);
        // Limits the search to the opening root tag so that child element attributes are ignored;
        // if no svg tag is found, the whole markup is scanned.
        String scope = root.find() ? root.group() : svg;
        Matcher matcher = Pattern.compile(ATTRIBUTE_PATTERN.pattern()
                .formatted(Pattern.quote(name))).matcher(scope);
        return matcher.find() ? matcher.group(1) : null;
    }

    private static float parseDimension(String raw) {
        // Absent, blank or number-less input all give 0, which parse treats as unset.
        if (raw == null || raw.isBlank()) {
            return 0.0F;
        }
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
        // Reads at most four numbers whether they are separated by commas or spaces. Fewer than
        // four returns null, so parse ignores the viewBox; extra numbers are dropped.
        while (matcher.find() && index < values.length) {
            values[index++] = Float.parseFloat(matcher.group());
        }
        return index == 4 ? values : null;
    }
}
