/*
 * Describes one font file that a family can draw on and the range of styles it covers: its source,
 * its face index inside a collection, its weight, stretch and oblique-angle ranges, its slant and
 * its default variation-axis values. The canonical constructor checks and clamps every component.
 * Each modifier method builds a new record through that constructor, so every instance stays
 * normalized. GuiFontFamily ranks faces with matchDistance, where a lower value means a closer
 * fit.
 */
package com.lannonia.api.gui;

import java.net.URI;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import net.minecraft.resources.Identifier;

public record GuiFontFace(
        GuiFontSource source,
        int collectionIndex,
        Range weightRange,
        Range stretchRange,
        Slant slant,
        Range obliqueAngleRange,
        Map<String, Float> defaultAxes
) {
    /**
     * 32 MiB, which is 33,554,432 bytes.
     */
    public static final int MAX_RESOURCE_BYTES = 32 * 1024 * 1024;

    /**
     * Null components and a negative collection index are rejected. Ranges outside the allowed
     * scales are pulled in by clamp instead of rejected, so a weight range of 0..1200 becomes
     * 1..1000.
     */
    public GuiFontFace {
        source = Objects.requireNonNull(source, "source");
        if (collectionIndex < 0) {
            throw new IllegalArgumentException("collectionIndex must be non-negative");
        }
        weightRange = Objects.requireNonNull(weightRange, "weightRange").clamp(1f, 1000f);
        stretchRange = Objects.requireNonNull(stretchRange, "stretchRange").clamp(0.5f, 2f);
        slant = Objects.requireNonNull(slant, "slant");
        obliqueAngleRange = Objects.requireNonNull(obliqueAngleRange, "obliqueAngleRange").clamp(-90f, 90f);
        defaultAxes = validateAxes(defaultAxes);
    }

    /**
     * Builds a resource-backed face and delegates to the canonical constructor, so the same
     * validation applies.
     */
    public GuiFontFace(Identifier asset, int collectionIndex, Range weightRange, Range stretchRange, Slant slant,
                       Range obliqueAngleRange, Map<String, Float> defaultAxes) {
        this(GuiFontSource.resource(asset), collectionIndex, weightRange, stretchRange, slant, obliqueAngleRange,
                defaultAxes);
    }

    public static GuiFontFace of(Identifier asset) {
        return of(GuiFontSource.resource(asset));
    }

    /**
     * The defaults describe a single upright face: index 0, weight exactly 400, stretch exactly 1,
     * normal slant, zero oblique angle and no axis overrides. Chain the modifiers to widen them.
     */
    public static GuiFontFace of(GuiFontSource source) {
        return new GuiFontFace(source, 0, new Range(400f, 400f), new Range(1f, 1f), Slant.NORMAL,
                new Range(0f, 0f), Map.of());
    }

    public static GuiFontFace system(Path path) {
        return of(GuiFontSource.system(path));
    }

    public static GuiFontFace remote(URI uri) {
        return of(GuiFontSource.remote(uri));
    }

    /**
     * Returns null for any source that is not a GuiFontSource.Resource.
     */
    public Identifier asset() {
        return source instanceof GuiFontSource.Resource resource ? resource.asset() : null;
    }

    public GuiFontFace collectionIndex(int index) {
        return new GuiFontFace(source, index, weightRange, stretchRange, slant, obliqueAngleRange, defaultAxes);
    }

    public GuiFontFace weightRange(float minimum, float maximum) {
        return new GuiFontFace(source, collectionIndex, new Range(minimum, maximum), stretchRange, slant,
                obliqueAngleRange, defaultAxes);
    }

    public GuiFontFace stretchRange(float minimum, float maximum) {
        return new GuiFontFace(source, collectionIndex, weightRange, new Range(minimum, maximum), slant,
                obliqueAngleRange, defaultAxes);
    }

    public GuiFontFace slant(Slant value) {
        return new GuiFontFace(source, collectionIndex, weightRange, stretchRange, value, obliqueAngleRange,
                defaultAxes);
    }

    /**
     * Setting an angle range also forces the slant to OBLIQUE. A later slant(...) call can change
     * the slant again without resetting the range.
     */
    public GuiFontFace obliqueRange(float minimumDegrees, float maximumDegrees) {
        return new GuiFontFace(source, collectionIndex, weightRange, stretchRange, Slant.OBLIQUE,
                new Range(minimumDegrees, maximumDegrees), defaultAxes);
    }

    public GuiFontFace axes(Map<String, Float> axes) {
        return new GuiFontFace(source, collectionIndex, weightRange, stretchRange, slant, obliqueAngleRange, axes);
    }

    /**
     * Lower means a better fit, and zero means the request lies inside every relevant range.
     * Stretch distance is scaled by 400, so a stretch miss of 0.1 costs as much as 40 weight
     * units. Oblique-angle misses cost 10 per degree and count only when oblique is requested.
     * Example: a NORMAL face with weight 100..900 and stretch 0.625..1, asked for weight 950,
     * stretch 1.1 and ITALIC, scores 50 + 40 + 10000 = 10090.
     */
    float matchDistance(float weight, float stretch, GuiTextStyle.FontSlant requestedSlant, float obliqueAngle) {
        float result = weightRange.distance(weight);
        result += stretchRange.distance(stretch) * 400f;
        // A slant mismatch outweighs any weight or stretch difference
        if (!slant.matches(requestedSlant)) result += 10_000f;
        if (requestedSlant == GuiTextStyle.FontSlant.OBLIQUE) {
            result += obliqueAngleRange.distance(obliqueAngle) * 10f;
        }
        return result;
    }

    /**
     * Tags must be exactly four characters in 0x20..0x7e, and values must be non-null and finite.
     * The first bad entry throws. The result is an unmodifiable copy, so later changes to the
     * caller's map do not reach the face.
     */
    private static Map<String, Float> validateAxes(Map<String, Float> axes) {
        Objects.requireNonNull(axes, "defaultAxes");
        LinkedHashMap<String, Float> result = new LinkedHashMap<>();
        axes.forEach((tag, value) -> {
            Objects.requireNonNull(tag, "variation axis tag");
            if (tag.length() != 4 || tag.chars().anyMatch(character -> character < 0x20 || character > 0x7e)) {
                throw new IllegalArgumentException("Variation axis tags contain exactly four printable ASCII "
                        + "characters: " + tag);
            }
            if (value == null || !Float.isFinite(value)) {
                throw new IllegalArgumentException("Variation axis value must be finite: " + tag);
            }
            result.put(tag, value);
        });
        return Map.copyOf(result);
    }

    public enum Slant {
        NORMAL,
        ITALIC,
        OBLIQUE;

        /**
         * An oblique request also accepts italic faces, while a normal or italic request accepts
         * only the exact slant. matchDistance uses this to decide whether to add the mismatch
         * penalty.
         */
        private boolean matches(GuiTextStyle.FontSlant requested) {
            return switch (requested) {
                case NORMAL -> this == NORMAL;
                case ITALIC -> this == ITALIC;
                case OBLIQUE -> this == OBLIQUE || this == ITALIC;
            };
        }
    }

    public record Range(float minimum, float maximum) {
        /**
         * NaN, infinities and inverted bounds are rejected. Equal bounds are allowed and describe
         * a single value.
         */
        public Range {
            if (!Float.isFinite(minimum) || !Float.isFinite(maximum) || minimum > maximum) {
                throw new IllegalArgumentException("Invalid range " + minimum + ".." + maximum);
            }
        }

        public boolean contains(float value) {
            return value >= minimum && value <= maximum;
        }

        /**
         * Returns the gap to the nearest bound, or zero inside the range. For example, Range(100,
         * 900) gives 50 for 950 and 0 for 400.
         */
        public float distance(float value) {
            if (value < minimum) return minimum - value;
            if (value > maximum) return value - maximum;
            return 0f;
        }

        /**
         * Each bound is moved into lower..upper on its own, so a range wholly outside collapses to
         * a point. For example, Range(1100, 1200).clamp(1, 1000) yields 1000..1000.
         */
        private Range clamp(float lower, float upper) {
            float clampedMinimum = Math.max(lower, Math.min(upper, minimum));
            float clampedMaximum = Math.max(lower, Math.min(upper, maximum));
            return new Range(Math.min(clampedMinimum, clampedMaximum),
                    Math.max(clampedMinimum, clampedMaximum));
        }
    }
}
