/*
 * Keeps a mutable color gradient as a position-sorted list of plain stops, an optional list of
 * stops and hints in mixed units, and shape and interpolation settings. Every public setter first
 * checks the mutable flag and then bumps a revision counter. Setting plain stops drops the
 * advanced steps, while steps() rebuilds the plain list from them at reference length 1. Sampling
 * and fingerprinting resolve whichever source is active into non-decreasing positions with one
 * optional hint per gap, then find the two stops around the sample and pass their colors to
 * GuiColorInterpolation. immutableCopy gives a snapshot whose setters throw.
 */
package com.lannonia.api.gui;

import com.lannonia.api.RenderColor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

/** Mutable gradient made of sorted color stops, optional hints and interpolation settings. */
public final class GuiGradient {
    public enum Type { LINEAR, RADIAL, CONIC }
    public enum InterpolationSpace { SRGB, LINEAR_SRGB, HSL, LAB, LCH, OKLAB, OKLCH }
    public enum HueDirection { SHORTER, LONGER, INCREASING, DECREASING }
    public enum PositionUnit { NUMBER, PERCENT, PIXEL }

    public record Position(float value, PositionUnit unit) {
        public Position {
            if (!Float.isFinite(value)) throw new IllegalArgumentException("Gradient position must be finite");
            unit = Objects.requireNonNull(unit, "unit");
        }

        public static Position number(float value) {
            return new Position(value, PositionUnit.NUMBER);
        }

        public static Position percent(float value) {
            return new Position(value, PositionUnit.PERCENT);
        }

        public static Position pixels(float value) {
            return new Position(value, PositionUnit.PIXEL);
        }

        /**
         * Maps the position onto the progress scale the sampler uses. Numbers pass through,
         * percents divide by 100, and pixels divide by the reference length. A zero or negative
         * length is raised to 0.0001 before dividing. Example: pixels(50) against 200 gives 0.25.
         */
        float resolve(float referenceLength) {
            return switch (unit) {
                case NUMBER -> value;
                case PERCENT -> value / 100.0F;
                case PIXEL -> value / Math.max(0.0001F, referenceLength);
            };
        }
    }

    /**
     * resolveSequence casts every step that is not a Hint to ColorStop, so that cast depends on
     * this permits list.
     */
    public sealed interface Step permits ColorStop, Hint {}

    /**
     * When secondPosition is non-null, resolveSequence emits two stops with the same color, which
     * paints a solid band between the two positions.
     */
    public record ColorStop(Position position, Position secondPosition, RenderColor color) implements Step {
        public ColorStop {
            Objects.requireNonNull(position, "position");
            Objects.requireNonNull(color, "color");
        }

        public ColorStop(Position position, RenderColor color) {
            this(position, null, color);
        }

        public static ColorStop between(Position first, Position second, RenderColor color) {
            return new ColorStop(first, Objects.requireNonNull(second, "second"), color);
        }
    }

    /**
     * Marks where the blend between the two neighboring colors reaches its midpoint. validateHints
     * only accepts a hint that sits between two color stops.
     */
    public record Hint(Position position) implements Step {
        public Hint {
            Objects.requireNonNull(position, "position");
        }
    }

    /**
     * An already resolved stop; its position may be any finite number, not only a value from 0 to
     * 1.
     */
    public record Stop(float position, RenderColor color) {
        public Stop {
            if (!Float.isFinite(position)) throw new IllegalArgumentException("Gradient position must be finite");
            color = Objects.requireNonNull(color, "color");
        }
    }

    /**
     * Kept sorted by position after every change. stopView is the read-only view that stops()
     * hands out.
     */
    private final List<Stop> stops = new ArrayList<>();
    private final List<Stop> stopView = Collections.unmodifiableList(stops);
    private Type type = Type.LINEAR;
    private float angleDegrees = 90.0F;
    private float centerX = 0.5F;
    private float centerY = 0.5F;
    private float radius = 1.0F;
    private boolean repeating;
    /**
     * The setter clamps this to 4..64. Together with the interpolation settings it feeds
     * renderFingerprint.
     */
    private int resolution = 16;
    private InterpolationSpace interpolationSpace = InterpolationSpace.SRGB;
    private HueDirection hueDirection = HueDirection.SHORTER;
    /**
     * Empty means the plain stops are the sampling source. Non-empty means these steps are the
     * source, and the plain stops mirror them as resolved at reference length 1.
     */
    private List<Step> advancedSteps = List.of();
    /**
     * Raised by touch() in every public setter; renderCacheKey(Object) leaves it unchanged.
     */
    private long revision;
    /**
     * Defaults to this instance. copy() does not carry it over, so each copy starts keyed to
     * itself.
     */
    private Object renderCacheKey = this;
    /**
     * Only immutableCopy sets this to false; after that, ensureMutable makes each setter throw.
     */
    private boolean mutable = true;

    /**
     * Starts with white at 0 and at 1, so a new gradient already has the two stops that sampling
     * needs.
     */
    public GuiGradient() {
        stops.add(new Stop(0.0F, RenderColor.WHITE));
        stops.add(new Stop(1.0F, RenderColor.WHITE));
    }

    /** Returns the color assigned to the gradient's zero position. */
    public RenderColor startColor() {
        // Returns a stop lying exactly at 0 if there is one; otherwise the color is sampled at 0.
        return colorAtEndpoint(0.0F);
    }

    /** Adds or replaces the gradient's zero stop. */
    public GuiGradient startColor(RenderColor color) {
        setEndpoint(0.0F, color);
        return this;
    }

    /** Returns the color assigned to the gradient's one position. */
    public RenderColor endColor() {
        return colorAtEndpoint(1.0F);
    }

    /** Adds or replaces the gradient's one stop. */
    public GuiGradient endColor(RenderColor color) {
        setEndpoint(1.0F, color);
        return this;
    }

    public float angleDegrees() { return angleDegrees; }
    public GuiGradient angleDegrees(float angleDegrees) { ensureMutable(); this.angleDegrees = angleDegrees; touch(); return this; }
    public Type type() { return type; }
    public GuiGradient type(Type type) { ensureMutable(); this.type = Objects.requireNonNull(type, "type"); touch(); return this; }
    public GuiGradient linear() { return type(Type.LINEAR); }
    public GuiGradient radial() { return type(Type.RADIAL); }
    public GuiGradient conic() { return type(Type.CONIC); }
    /**
     * Both center coordinates are clamped to 0..1, and the radius setter below keeps the radius at
     * 0.001 or more.
     */
    public GuiGradient center(float x, float y) { ensureMutable(); this.centerX = clamp01(x); this.centerY = clamp01(y); touch(); return this; }
    public float centerX() { return centerX; }
    public float centerY() { return centerY; }
    public GuiGradient radius(float radius) { ensureMutable(); this.radius = Math.max(0.001F, radius); touch(); return this; }
    public float radius() { return radius; }
    public GuiGradient repeating(boolean repeating) { ensureMutable(); this.repeating = repeating; touch(); return this; }
    public boolean repeating() { return repeating; }
    /**
     * Example: 100 becomes 64 and 2 becomes 4.
     */
    public GuiGradient resolution(int resolution) { ensureMutable(); this.resolution = Math.max(4, Math.min(64, resolution)); touch(); return this; }
    public int resolution() { return resolution; }

    public GuiGradient interpolation(InterpolationSpace space, HueDirection hueDirection) {
        ensureMutable();
        this.interpolationSpace = Objects.requireNonNull(space, "space");
        this.hueDirection = Objects.requireNonNull(hueDirection, "hueDirection");
        touch();
        return this;
    }

    public InterpolationSpace interpolationSpace() { return interpolationSpace; }
    public HueDirection hueDirection() { return hueDirection; }

    /** Adds a color stop and keeps stops sorted by position. */
    public GuiGradient stop(float position, RenderColor color) {
        ensureMutable();
        // Adding a plain stop makes the plain list the source again. Stops that were rebuilt from
        // the old steps stay in that list.
        advancedSteps = List.of();
        stops.add(new Stop(position, color));
        // List.sort is stable, so stops that share a position keep their insertion order and form
        // a hard edge.
        stops.sort(Comparator.comparing(Stop::position));
        touch();
        return this;
    }

    /** Replaces the stop list with at least two positioned colors. */
    public GuiGradient stops(Stop... stops) {
        ensureMutable();
        Objects.requireNonNull(stops, "stops");
        // The count is checked before clearing, so a call with too few stops leaves the existing
        // stops in place.
        if (stops.length < 2) throw new IllegalArgumentException("A gradient requires at least two color stops");
        this.stops.clear();
        advancedSteps = List.of();
        for (Stop stop : stops) this.stops.add(Objects.requireNonNull(stop, "stop"));
        this.stops.sort(Comparator.comparing(Stop::position));
        touch();
        return this;
    }

    public List<Stop> stops() { return stopView; }

    /** Uses CSS-style mixed units and optional color hints. Pixel positions of the rebuilt stops resolve against a unit reference. */
    public GuiGradient steps(Step... steps) {
        ensureMutable();
        Objects.requireNonNull(steps, "steps");
        // The array is cloned so later edits by the caller cannot reach the stored list; List.of
        // also rejects null elements.
        List<Step> copy = List.of(steps.clone());
        long colorCount = copy.stream().filter(ColorStop.class::isInstance).count();
        if (colorCount < 2) throw new IllegalArgumentException("A gradient requires at least two color stops");
        validateHints(copy);
        advancedSteps = copy;
        // Rebuilding the plain stops keeps stops(), requiresMesh and the start and end colors in
        // step with the advanced steps. At length 1, pixels(40) resolves to 40.
        rebuildCompatibilityStops(1.0F);
        touch();
        return this;
    }

    public List<Step> steps() { return advancedSteps; }

    /** Samples this gradient as a one-dimensional color ramp. */
    public RenderColor colorAt(float progress) {
        return colorAt(progress, 1.0F);
    }

    /** Samples with a caller-supplied reference length for pixel stop positions. */
    public RenderColor colorAt(float progress, float referenceLength) {
        return colorAt(progress, resolveSequence(referenceLength));
    }

    /** Color ramp whose stops are already resolved for one reference length. */
    @FunctionalInterface
    interface ColorSampler {
        RenderColor sample(float progress);
    }

    /** Resolves the stops once, so repeated samples at one reference length skip that work. */
    ColorSampler resolvedSampler(float referenceLength) {
        ResolvedSequence sequence = resolveSequence(referenceLength);
        return progress -> colorAt(progress, sequence);
    }

    private RenderColor colorAt(float progress, ResolvedSequence sequence) {
        float sample = progress;
        float firstPosition = sequence.stops.getFirst().position;
        float lastPosition = sequence.stops.getLast().position;
        // In repeating mode the sample wraps into the first-to-last range. Example: with stops at
        // 0 and 0.5, progress 0.75 samples at 0.25. A span of zero width skips wrapping.
        if (repeating && lastPosition - firstPosition > 0.000001F) {
            sample = repeat(sample, firstPosition, lastPosition);
        }
        ResolvedStop previous = sequence.stops.getFirst();
        // Samples at or before the first stop clamp to its color.
        if (sample <= previous.position) return previous.color;
        for (int index = 1; index < sequence.stops.size(); index++) {
            ResolvedStop next = sequence.stops.get(index);
            if (sample <= next.position) {
                float span = next.position - previous.position;
                // A gap of zero width, such as two stops at the same position, returns the later
                // color and so draws a hard edge.
                if (span <= 0.000001F) return next.color;
                float local = (sample - previous.position) / span;
                Float hint = sequence.hints.get(index - 1);
                if (hint != null) {
                    float hintLocal = (hint - previous.position) / span;
                    // Hints at or next to either end of the gap are ignored, which keeps the log
                    // of 0 or of 1 out of the exponent.
                    if (hintLocal > 0.0001F && hintLocal < 0.9999F) {
                        // The exponent is chosen so that local raised to it is 0.5 exactly at the
                        // hint. Example: a hint at 0.25 of the gap gives exponent 0.5, so local
                        // 0.25 maps to 0.5.
                        double exponent = Math.log(0.5D) / Math.log(hintLocal);
                        local = (float)Math.pow(Math.max(0.0F, Math.min(1.0F, local)), exponent);
                    }
                }
                return GuiColorInterpolation.interpolate(previous.color, next.color, local, interpolationSpace, hueDirection);
            }
            previous = next;
        }
        // Samples past the last stop clamp to its color.
        return sequence.stops.getLast().color;
    }

    boolean requiresMesh() {
        // Only a linear gradient with exactly two plain stops avoids the mesh path.
        return type != Type.LINEAR || stops.size() > 2;
    }

    long revision() {
        return revision;
    }

    Object renderCacheKey() {
        return renderCacheKey;
    }

    GuiGradient renderCacheKey(Object renderCacheKey) {
        // Changing the cache key does not call touch(), so the revision stays the same.
        ensureMutable();
        this.renderCacheKey = Objects.requireNonNull(renderCacheKey, "renderCacheKey");
        return this;
    }

    long renderFingerprint() {
        return renderFingerprint(1.0F);
    }

    /**
     * Only resolution, interpolation space, hue direction, resolved positions, colors and hints
     * feed the hash. Type, angle, center, radius and the repeating flag do not.
     */
    long renderFingerprint(float referenceLength) {
        long hash = 0xCBF29CE484222325L;
        hash = mix(hash, resolution);
        hash = mix(hash, interpolationSpace.ordinal());
        hash = mix(hash, hueDirection.ordinal());
        ResolvedSequence sequence = resolveSequence(referenceLength);
        for (ResolvedStop stop : sequence.stops) {
            hash = mix(hash, Float.floatToIntBits(stop.position));
            hash = mix(hash, stop.color.argb());
        }
        for (Float hint : sequence.hints) {
            // A gap without a hint mixes in 0.
            hash = mix(hash, hint == null ? 0 : Float.floatToIntBits(hint));
        }
        return hash;
    }

    public GuiGradient copy() {
        // The fresh instance gets its settings through the normal setters, so its revision counts
        // those calls rather than copying this one. Its stops are then replaced wholesale, and the
        // immutable steps list is shared.
        GuiGradient copy = new GuiGradient()
                .type(type).angleDegrees(angleDegrees).center(centerX, centerY).radius(radius)
                .repeating(repeating).resolution(resolution).interpolation(interpolationSpace, hueDirection);
        copy.stops.clear();
        copy.stops.addAll(stops);
        copy.advancedSteps = advancedSteps;
        return copy;
    }

    /** Returns an immutable frozen snapshot suitable for computed styles. */
    public GuiGradient immutableCopy() {
        GuiGradient copy = copy();
        // The flag is cleared only after copy() finishes, so the setters used inside copy() still
        // pass ensureMutable.
        copy.mutable = false;
        return copy;
    }

    private void setEndpoint(float position, RenderColor color) {
        ensureMutable();
        Objects.requireNonNull(color, "color");
        advancedSteps = List.of();
        // Removes every stop at exactly this position, including both halves of a hard edge, and
        // then adds a single replacement.
        stops.removeIf(stop -> Float.compare(stop.position(), position) == 0);
        stops.add(new Stop(position, color));
        stops.sort(Comparator.comparing(Stop::position));
        touch();
    }

    private void touch() {
        revision++;
    }

    private void ensureMutable() {
        if (!mutable) throw new UnsupportedOperationException("Computed gradient snapshots are immutable");
    }

    private static long mix(long hash, int value) {
        // XORs in the value as an unsigned 32-bit number and then multiplies; the long product
        // wraps on overflow.
        return (hash ^ Integer.toUnsignedLong(value)) * 1099511628211L;
    }

    private RenderColor colorAtEndpoint(float position) {
        // Float.compare tells -0.0 apart from 0.0, so a stop at -0.0 does not count as the zero
        // endpoint.
        for (Stop stop : stops) if (Float.compare(stop.position(), position) == 0) return stop.color();
        return colorAt(position);
    }

    private static float clamp01(float value) {
        return Math.max(0.0F, Math.min(1.0F, value));
    }

    private record ResolvedStop(float position, RenderColor color) {}
    private record ResolvedSequence(List<ResolvedStop> stops, List<Float> hints) {}

    private ResolvedSequence resolveSequence(float referenceLength) {
        // Plain path: copy the stops, sort them, and attach one null hint per gap (none when there
        // is a single stop).
        if (advancedSteps.isEmpty()) {
            List<ResolvedStop> resolved = new ArrayList<>(stops.size());
            for (Stop stop : stops) resolved.add(new ResolvedStop(stop.position(), stop.color()));
            resolved.sort(java.util.Comparator.comparingDouble(ResolvedStop::position));
            return new ResolvedSequence(resolved, Collections.nCopies(Math.max(0, resolved.size() - 1), null));
        }
        List<ResolvedStop> resolved = new ArrayList<>();
        List<Float> hintsByGap = new ArrayList<>();
        Float pendingHint = null;
        for (Step step : advancedSteps) {
            if (step instanceof Hint hint) {
                // A hint waits until the next color stop arrives, then attaches to the gap that
                // ends at that stop.
                pendingHint = hint.position().resolve(referenceLength);
                continue;
            }
            ColorStop colorStop = (ColorStop)step;
            // No gap is recorded before the first stop, so entry i of hintsByGap covers resolved
            // stops i and i+1.
            if (!resolved.isEmpty()) hintsByGap.add(pendingHint);
            pendingHint = null;
            float first = colorStop.position().resolve(referenceLength);
            resolved.add(new ResolvedStop(first, colorStop.color()));
            if (colorStop.secondPosition() != null) {
                // The gap inside a two-position stop never gets a hint.
                hintsByGap.add(null);
                resolved.add(new ResolvedStop(colorStop.secondPosition().resolve(referenceLength), colorStop.color()));
            }
        }
        // Hints are not clamped here; only the stop positions are made non-decreasing.
        normalizeMonotonic(resolved);
        while (hintsByGap.size() < resolved.size() - 1) hintsByGap.add(null);
        return new ResolvedSequence(resolved, hintsByGap);
    }

    private void rebuildCompatibilityStops(float referenceLength) {
        ResolvedSequence sequence = resolveSequence(referenceLength);
        // Replaces the plain list with the resolved positions, which are already non-decreasing,
        // so stops stays sorted.
        stops.clear();
        for (ResolvedStop stop : sequence.stops) stops.add(new Stop(stop.position, stop.color));
    }

    /**
     * Rejects a hint that comes before any color stop, two hints in a row, or a hint at the end.
     * For example, [stop, hint, hint, stop] fails at the second hint.
     */
    private static void validateHints(List<Step> steps) {
        boolean seenColor = false;
        boolean pendingHint = false;
        for (Step step : steps) {
            if (step instanceof Hint) {
                if (!seenColor || pendingHint) throw new IllegalArgumentException("A gradient hint must appear once between color stops");
                pendingHint = true;
            } else {
                seenColor = true;
                pendingHint = false;
            }
        }
        if (pendingHint) throw new IllegalArgumentException("A gradient hint must be followed by a color stop");
    }

    private static void normalizeMonotonic(List<ResolvedStop> stops) {
        // Any position lower than an earlier one is raised to it. Example: 0.6 followed by 0.4
        // becomes 0.6, 0.6, which is a hard edge.
        float previous = Float.NEGATIVE_INFINITY;
        for (int index = 0; index < stops.size(); index++) {
            ResolvedStop stop = stops.get(index);
            float resolved = Math.max(previous, stop.position);
            stops.set(index, new ResolvedStop(resolved, stop.color));
            previous = resolved;
        }
    }

    private static float repeat(float value, float first, float last) {
        float period = last - first;
        // A floor-based modulo that also wraps values below first. Example: first 0, last 0.5,
        // value -0.1 gives -0.1 + 0.5 = 0.4.
        float repeated = value - first - (float)Math.floor((value - first) / period) * period;
        return first + repeated;
    }
}
