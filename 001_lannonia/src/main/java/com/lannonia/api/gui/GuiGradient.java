package com.lannonia.api.gui;

import com.lannonia.api.RenderColor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

/**
 * Defines a linear, radial or conic gradient with color stops. Stops are kept sorted by position.
 * At least two stops are required.
 *
 * <p>Linear gradients use {@link #angleDegrees()} for their direction. Radial and conic gradients are
 * positioned with {@link #center(float, float)}; radial gradients also use {@link #radius(float)}.
 */
public final class GuiGradient {
    /** Spatial family used by {@link #type(Type)}. */
    public enum Type {
        /** A linear ramp whose axis follows {@link #angleDegrees}. */
        LINEAR,
        /** A radial ramp centered at {@link #center(float, float)}. */
        RADIAL,
        /** A conic ramp sweeping around {@link #center(float, float)}. */
        CONIC
    }
    /** Colour space in which stop colours are interpolated. */
    public enum InterpolationSpace {
        /** gamma-encoded sRGB. */
        SRGB,
        /** light-linear RGB. */
        LINEAR_SRGB,
        /** cylindrical sRGB (hue, saturation, lightness). */
        HSL,
        /** CIE Lab. */
        LAB,
        /** CIE LCHab. */
        LCH,
        /** Oklab. */
        OKLAB,
        /** Oklch for cylindrical interpolation. */
        OKLCH
    }
    /** CSS hue arc selected for cylindrical spaces. */
    public enum HueDirection {
        /** shortest path around the hue circle. */
        SHORTER,
        /** longest path around the hue circle. */
        LONGER,
        /** always advances hue, wrapping forward past 360 degrees. */
        INCREASING,
        /** always retreats hue, wrapping backward through zero. */
        DECREASING
    }
    /** CSS-compatible interpretation of a color-stop or transition-hint position. */
    public enum PositionUnit {
        /** normalised gradient progress. */
        NUMBER,
        /** percentage of the cycle length. */
        PERCENT,
        /** absolute distance along the gradient axis, divided by the reference length. */
        PIXEL
    }
    /** A resolvable CSS length/progress position. */
    public record Position(float value, PositionUnit unit) {
        public Position {
            // Rejects NaN and infinities so resolved stop positions always compare in a
            // well-defined order.
            if (!Float.isFinite(value)) throw new IllegalArgumentException("Gradient position must be finite");
            unit = Objects.requireNonNull(unit, "unit");
        }
        public static Position number(float value) { return new Position(value, PositionUnit.NUMBER); }
        public static Position percent(float value) { return new Position(value, PositionUnit.PERCENT); }
        public static Position pixels(float value) { return new Position(value, PositionUnit.PIXEL); }
        /**
         * Converts to normalised progress; e.g. percent(25) and pixels(50) on a 200-pixel axis
         * both resolve to 0.25.
         */
        float resolve(float referenceLength) {
            return switch (unit) {
                case NUMBER -> value;
                case PERCENT -> value / 100.0f;
                // The 0.0001 floor keeps a zero or negative axis length from dividing by zero or
                // flipping the sign.
                case PIXEL -> value / Math.max(0.0001f, referenceLength);
            };
        }
    }
    /** Advanced CSS gradient step: a color stop or a non-color transition hint. */
    public sealed interface Step permits ColorStop, Hint {}
    /** CSS color stop; the optional second position produces a CSS solid-color transition. */
    public record ColorStop(Position position, Position secondPosition, RenderColor color) implements Step {
        public ColorStop {
            // secondPosition may be null here; only between() insists on a second position.
            Objects.requireNonNull(position, "position"); Objects.requireNonNull(color, "color");
        }
        public ColorStop(Position position, RenderColor color) { this(position, null, color); }
        public static ColorStop between(Position first, Position second, RenderColor color) {
            return new ColorStop(first, Objects.requireNonNull(second, "second"), color);
        }
    }
    /** CSS transition hint indicating where the adjacent interpolation midpoint should occur. */
    public record Hint(Position position) implements Step {
        public Hint { Objects.requireNonNull(position, "position"); }
    }

    /** A single color stop at a normalized position within the gradient. */
    public record Stop(float position, RenderColor color) {
        /** Validates and normalizes all stop fields. */
        public Stop {
            // Only finiteness is checked; positions outside 0..1 are kept, and colorAt settles
            // them against the end stops unless repeating.
            if (!Float.isFinite(position)) throw new IllegalArgumentException("Gradient position must be finite");
            color = Objects.requireNonNull(color, "color");
        }
    }

    /**
     * Starts with two stops and is kept sorted by position. While a CSS step sequence is active it
     * holds that sequence's stops resolved at reference length 1.
     */
    private final List<Stop> stops = new ArrayList<>();
    /**
     * Read-only live view handed out by stops(); it reflects later edits rather than being a
     * snapshot.
     */
    private final List<Stop> stopView = Collections.unmodifiableList(stops);
    private Type type = Type.LINEAR;
    private float angleDegrees = 90.0f;
    private float centerX = 0.5f, centerY = 0.5f, radius = 1.0f;
    private boolean repeating;
    private int resolution = 16;
    private InterpolationSpace interpolationSpace = InterpolationSpace.SRGB;
    private HueDirection hueDirection = HueDirection.SHORTER;
    /**
     * Empty means the simple stop list drives evaluation; every simple-stop edit resets this to
     * empty.
     */
    private List<Step> advancedSteps = List.of();
    /**
     * Advanced through touch() by each mutating setter; changing the render cache key does not
     * advance it.
     */
    private long revision;
    /**
     * Defaults to the instance itself, so copy() gets its own key rather than the source's.
     */
    private Object renderCacheKey = this;

    /** Creates a two-stop white gradient that can be customized fluently. */
    public GuiGradient() {
        stops.add(new Stop(0.0f, RenderColor.WHITE));
        stops.add(new Stop(1.0f, RenderColor.WHITE));
    }

    /** Returns the current color at position 0. */
    public RenderColor startColor() {
        return colorAtEndpoint(0.0f);
    }

    /** Sets the color at position 0. */
    public GuiGradient startColor(RenderColor color) {
        setEndpoint(0.0f, color);
        return this;
    }

    /** Deprecated ARGB overload. */
    @Deprecated(forRemoval = false)
    public GuiGradient startColor(int argb) {
        return startColor(RenderColor.argb(argb));
    }

    /** Returns the current color at position 1. */
    public RenderColor endColor() {
        return colorAtEndpoint(1.0f);
    }

    /** Sets the color at position 1. */
    public GuiGradient endColor(RenderColor color) {
        setEndpoint(1.0f, color);
        return this;
    }

    /** Deprecated ARGB overload. */
    @Deprecated(forRemoval = false)
    public GuiGradient endColor(int argb) {
        return endColor(RenderColor.argb(argb));
    }

    /** Returns the current linear-gradient angle in degrees. */
    public float angleDegrees() { return angleDegrees; }
    /** Sets the linear-gradient angle in degrees. */
    public GuiGradient angleDegrees(float angleDegrees) { this.angleDegrees = angleDegrees; touch(); return this; }
    /** Returns the gradient shape. */
    public Type type() { return type; }
    /** Selects the gradient shape. */
    public GuiGradient type(Type type) { this.type = Objects.requireNonNull(type, "type"); touch(); return this; }
    /** Selects a linear gradient. */
    public GuiGradient linear() { return type(Type.LINEAR); }
    /** Selects a radial gradient. */
    public GuiGradient radial() { return type(Type.RADIAL); }
    /** Selects a conic gradient. */
    public GuiGradient conic() { return type(Type.CONIC); }
    /** Sets the radial center in normalized quad coordinates. */
    public GuiGradient center(float x, float y) {
        // Center coordinates are clamped to 0..1 rather than rejected.
        centerX = clamp01(x); centerY = clamp01(y); touch(); return this;
    }
    /** Returns the normalized center X. */
    public float centerX() { return centerX; }
    /** Returns the normalized center Y. */
    public float centerY() { return centerY; }
    /** Sets the radial gradient radius in normalized units. */
    public GuiGradient radius(float radius) { this.radius = Math.max(0.001f, radius); touch(); return this; }
    /** Returns the radial gradient radius in normalized units. */
    public float radius() { return radius; }
    /** Enables or disables CSS repeating-gradient cycling. */
    public GuiGradient repeating(boolean repeating) { this.repeating = repeating; touch(); return this; }
    /** Returns whether CSS repeating-gradient cycling is enabled. */
    public boolean repeating() { return repeating; }
    /** Sets the gradient compiler's subdivision target; defaults to 16 and clamps to 4..64. */
    public GuiGradient resolution(int resolution) {
        // e.g. 2 becomes 4 and 100 becomes 64.
        this.resolution = Math.max(4, Math.min(64, resolution)); touch(); return this;
    }
    /** Returns the gradient compiler's subdivision target. */
    public int resolution() { return resolution; }
    /** Sets colour space and hue direction for every stop interval. */
    public GuiGradient interpolation(InterpolationSpace space, HueDirection hueDirection) {
        interpolationSpace = Objects.requireNonNull(space, "space");
        this.hueDirection = Objects.requireNonNull(hueDirection, "hueDirection");
        touch(); return this;
    }
    /** Returns the selected interpolation space. */
    public InterpolationSpace interpolationSpace() { return interpolationSpace; }
    /** Returns the selected cylindrical-hue arc. */
    public HueDirection hueDirection() { return hueDirection; }

    /**
     * Adds a color stop at the given normalized position (0.0 = start, 1.0 = end).
     * Stops are automatically re-sorted after insertion.
     */
    public GuiGradient stop(float position, RenderColor color) {
        // Adding a simple stop discards any CSS step sequence but keeps its already resolved
        // stops. List.sort is stable, so a stop at an existing position lands after the earlier
        // ones and forms a hard edge.
        advancedSteps = List.of(); stops.add(new Stop(position, color));
        stops.sort(Comparator.comparing(Stop::position));
        touch();
        return this;
    }

    /** Deprecated ARGB overload. */
    @Deprecated(forRemoval = false)
    public GuiGradient stop(float position, int argb) {
        return stop(position, RenderColor.argb(argb));
    }

    /**
     * Replaces all stops with the given array. The array must contain at least two stops.
     */
    public GuiGradient stops(Stop... stops) {
        Objects.requireNonNull(stops, "stops");
        // The length is checked before the current stops are touched.
        if (stops.length < 2) throw new IllegalArgumentException("A gradient requires at least two color stops");
        this.stops.clear(); advancedSteps = List.of();
        for (Stop stop : stops) this.stops.add(Objects.requireNonNull(stop, "stop"));
        this.stops.sort(Comparator.comparing(Stop::position));
        touch();
        return this;
    }

    /** Returns an immutable, position-sorted view of all stops. */
    public List<Stop> stops() { return stopView; }

    /** Replaces the ordered CSS color-stop and transition-hint sequence. */
    public GuiGradient steps(Step... steps) {
        Objects.requireNonNull(steps, "steps");
        // The clone decouples the sequence from the caller's array; List.of rejects null steps and
        // yields an immutable list.
        var copy = List.of(steps.clone());
        long colors = copy.stream().filter(ColorStop.class::isInstance).count();
        if (colors < 2) throw new IllegalArgumentException("A gradient requires at least two color stops");
        validateHints(copy);
        // The simple stop list is rebuilt at reference length 1 so stops(), requiresMesh() and the
        // endpoint getters see the sequence; pixel positions there equal their raw pixel values.
        advancedSteps = copy; rebuildCompatibilityStops(1.0f); touch(); return this;
    }

    /** Returns the immutable CSS sequence, or an empty list when the simple stop list is active. */
    public List<Step> steps() { return advancedSteps; }

    /**
     * Evaluates the gradient color at the given normalized progress (0.0–1.0), interpolating in the
     * selected colour space. If the progress falls outside the stop range of a non-repeating gradient,
     * the nearest endpoint stop color is returned.
     */
    public RenderColor colorAt(float progress) { return colorAt(progress, 1.0f); }

    /** Evaluates the color at {@code progress} for a physical gradient axis length. */
    public RenderColor colorAt(float progress, float referenceLength) {
        var sequence = resolveSequence(referenceLength);
        float sample = progress;
        float first = sequence.stops.getFirst().position, last = sequence.stops.getLast().position;
        // Repeating is skipped when the first and last stops coincide, since repeat() would divide
        // by a zero period.
        if (repeating && last - first > 0.000001f) sample = repeat(sample, first, last);
        var previous = sequence.stops.getFirst();
        if (sample <= previous.position) return previous.color;
        for (int i = 1; i < sequence.stops.size(); i++) {
            var next = sequence.stops.get(i);
            if (sample <= next.position) {
                float span = next.position - previous.position;
                // Coincident stops make a hard edge: the later stop's color applies immediately.
                if (span <= 0.000001f) return next.color;
                float local = (sample - previous.position) / span;
                Float hint = sequence.hints.get(i - 1);
                if (hint != null) {
                    float hintLocal = (hint - previous.position) / span;
                    // Hints within 0.0001 of either stop are ignored, where the logarithm below is
                    // zero or unbounded.
                    if (hintLocal > 0.0001f && hintLocal < 0.9999f) {
                        // Remaps progress so the hint lands at the colour midpoint: exponent ln
                        // 0.5 / ln h. With h = 0.25 the exponent is 0.5, so local 0.25 becomes
                        // 0.5.
                        local = (float) Math.pow(Math.max(0f, Math.min(1f, local)), Math.log(0.5) / Math.log(hintLocal));
                    }
                }
                return GuiColorInterpolation.interpolate(previous.color, next.color, local, interpolationSpace, hueDirection);
            }
            previous = next;
        }
        // Reached only when progress lies past the last stop.
        return sequence.stops.getLast().color;
    }

    /** Only a two-stop linear ramp can be drawn without a mesh. */
    boolean requiresMesh() {
        // Counts the simple stop list, which also holds the resolved stops of a CSS sequence.
        return type != Type.LINEAR || stops.size() > 2;
    }

    /** Counter advanced by each mutating setter. */
    long revision() { return revision; }

    /** Stable object identity for frame-local mesh memoization. */
    Object renderCacheKey() { return renderCacheKey; }

    /** Associates this instance with a stable component-owned paint token. */
    GuiGradient renderCacheKey(Object renderCacheKey) {
        // Does not advance the revision.
        this.renderCacheKey = Objects.requireNonNull(renderCacheKey, "renderCacheKey");
        return this;
    }

    /** Stable fingerprint of compile-relevant state, independent of instance identity. */
    long renderFingerprint() { return renderFingerprint(1.0f); }

    /** Fingerprint for a resolved physical gradient line length. */
    long renderFingerprint(float referenceLength) {
        // FNV-1a 64-bit offset basis; mix() applies the matching prime. Only resolution,
        // interpolation settings, resolved stops and hints feed the hash.
        long hash = 0xCBF29CE484222325L;
        hash = mix(hash, resolution); hash = mix(hash, interpolationSpace.ordinal()); hash = mix(hash, hueDirection.ordinal());
        var sequence = resolveSequence(referenceLength);
        for (var stop : sequence.stops) { hash = mix(hash, Float.floatToIntBits(stop.position)); hash = mix(hash, stop.color.argb()); }
        // Gaps without a hint are hashed as 0.
        for (Float hint : sequence.hints) hash = mix(hash, hint == null ? 0 : Float.floatToIntBits(hint));
        return hash;
    }

    /** Returns a deep stop-list copy that can safely be mutated independently. */
    public GuiGradient copy() {
        // Going through the public setters re-applies their clamps and advances the copy's
        // revision.
        var copy = new GuiGradient().type(type).angleDegrees(angleDegrees).center(centerX, centerY)
            .radius(radius).repeating(repeating).resolution(resolution).interpolation(interpolationSpace, hueDirection);
        // Stop records are shared between both instances; the step list is immutable, so both can
        // hold the same one.
        copy.stops.clear(); copy.stops.addAll(stops); copy.advancedSteps = advancedSteps; return copy;
    }

    /** Replaces all occurrences of one endpoint stop while retaining the other endpoint. */
    private void setEndpoint(float position, RenderColor color) {
        Objects.requireNonNull(color, "color");
        // Float.compare treats -0.0 and 0.0 as different, so only stops at exactly this position
        // are replaced. Editing an endpoint also discards any CSS step sequence.
        advancedSteps = List.of(); stops.removeIf(stop -> Float.compare(stop.position(), position) == 0);
        stops.add(new Stop(position, color)); stops.sort(Comparator.comparing(Stop::position));
        touch();
    }
    private void touch() { revision++; }
    /**
     * Widening as unsigned keeps negative ints from sign-extending into the high 32 bits.
     */
    private static long mix(long hash, int value) { return (hash ^ Integer.toUnsignedLong(value)) * 1099511628211L; }

    /** Returns the explicit endpoint stop color before falling back to interpolation. */
    private RenderColor colorAtEndpoint(float position) {
        // With duplicate stops at this position the earliest-inserted one wins; with none the
        // color is interpolated.
        for (Stop stop : stops) if (Float.compare(stop.position(), position) == 0) return stop.color();
        return colorAt(position);
    }

    private ResolvedSequence resolveSequence(float referenceLength) {
        if (advancedSteps.isEmpty()) {
            var resolved = new ArrayList<ResolvedStop>(stops.size());
            for (var stop : stops) resolved.add(new ResolvedStop(stop.position(), stop.color()));
            resolved.sort(Comparator.comparingDouble(ResolvedStop::position));
            // Simple stops carry no hints: one null per gap, and no gaps for fewer than two stops.
            return new ResolvedSequence(resolved, Collections.nCopies(Math.max(0, resolved.size() - 1), null));
        }
        var resolved = new ArrayList<ResolvedStop>(); var hintsByGap = new ArrayList<Float>(); Float pendingHint = null;
        for (var step : advancedSteps) {
            // A hint is held until the next color stop, then attached to the gap that stop closes.
            if (step instanceof Hint hint) { pendingHint = hint.position().resolve(referenceLength); continue; }
            // The first color stop opens no gap; validateHints already ruled out a hint before it.
            var colorStop = (ColorStop) step; if (!resolved.isEmpty()) hintsByGap.add(pendingHint); pendingHint = null;
            float first = colorStop.position().resolve(referenceLength);
            resolved.add(new ResolvedStop(first, colorStop.color()));
            if (colorStop.secondPosition() != null) {
                // A second position emits another stop of the same color over a hint-free gap,
                // giving a solid band between the two positions.
                hintsByGap.add(null); resolved.add(new ResolvedStop(colorStop.secondPosition().resolve(referenceLength), colorStop.color()));
            }
        }
        // A stop placed before an earlier one is moved up to it; e.g. 0.5 then 0.3 resolves to 0.5
        // and 0.5.
        normalizeMonotonic(resolved);
        while (hintsByGap.size() < resolved.size() - 1) hintsByGap.add(null);
        return new ResolvedSequence(resolved, hintsByGap);
    }

    private void rebuildCompatibilityStops(float referenceLength) {
        // Refills the simple list without touching advancedSteps or the revision; callers touch()
        // afterwards.
        var sequence = resolveSequence(referenceLength); stops.clear();
        for (var stop : sequence.stops) stops.add(new Stop(stop.position, stop.color));
    }

    private static void validateHints(List<Step> steps) {
        boolean seenColor = false, pendingHint = false;
        for (var step : steps) {
            if (step instanceof Hint) {
                // A hint needs a color stop before it and may not follow another hint.
                if (!seenColor || pendingHint) throw new IllegalArgumentException("A gradient hint must appear once between color stops");
                pendingHint = true;
            } else { seenColor = true; pendingHint = false; }
        }
        // A trailing hint has no gap to apply to.
        if (pendingHint) throw new IllegalArgumentException("A gradient hint must be followed by a color stop");
    }

    private static void normalizeMonotonic(List<ResolvedStop> stops) {
        float previous = Float.NEGATIVE_INFINITY;
        for (int i = 0; i < stops.size(); i++) {
            var stop = stops.get(i); float resolved = Math.max(previous, stop.position);
            stops.set(i, new ResolvedStop(resolved, stop.color)); previous = resolved;
        }
    }

    private static float repeat(float value, float first, float last) {
        float period = last - first;
        // The floor-based wrap also handles progress below first: with first 0.2 and last 0.6, 1.0
        // maps to 0.2 and -0.1 maps to 0.3.
        float repeated = value - first - (float) Math.floor((value - first) / period) * period;
        return first + repeated;
    }
    private static float clamp01(float value) { return Math.max(0f, Math.min(1f, value)); }

    /** A stable position/colour pair after CSS units and monotonic preprocessing are applied. */
    private record ResolvedStop(float position, RenderColor color) {}

    /** Parallel CSS sequence retaining individual hints between adjacent color stops. */
    private record ResolvedSequence(List<ResolvedStop> stops, List<Float> hints) {}
}
