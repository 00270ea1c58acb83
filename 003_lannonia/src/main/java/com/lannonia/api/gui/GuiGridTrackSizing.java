/*
 * Computes the pixel size of each grid track along one axis from the track definitions, the
 * available space, the gap and the items' size contributions. Each definition becomes a Track with
 * a base size, a growth limit, kind codes for its minimum and maximum, and an fr factor. Base
 * sizes then grow by contributions in passes of ascending span. MIN_CONTENT stops after the
 * minimum passes and MAX_CONTENT sizes every track to its preferred size. LAYOUT shares definite
 * free space first toward preferred sizes, then among fr tracks, then among auto tracks.
 */
package com.lannonia.api.gui;

import com.lannonia.api.gui.layout.GuiGridTrack;
import com.lannonia.api.gui.layout.GuiLength;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/** Deterministic track sizing for CSS Grid items. */
final class GuiGridTrackSizing {
    /**
     * Tolerance below which leftover space, room or an fr factor counts as zero; it ends the loops
     * in grow and resolveFractions.
     */
    private static final float EPSILON = 0.0001F;
    /**
     * These codes serve both as track kinds in Track and as the phase argument of
     * growContributions, where each phase picks its eligible tracks by comparing against the same
     * codes.
     */
    private static final int FIXED = 0;
    private static final int MIN = 1;
    private static final int MAX = 2;
    private static final int AUTO = 3;
    private static final int FRACTION = 4;

    /**
     * LAYOUT fits the definite available size, MIN_CONTENT returns the base sizes after the
     * minimum passes, and MAX_CONTENT ignores the available size and returns the preferred sizes.
     */
    enum Mode { LAYOUT, MIN_CONTENT, MAX_CONTENT }

    /**
     * One item's placement and size demand: start is the first track index and span the track
     * count; indices past the track list are clipped in growContributions, and a span covering no
     * track is skipped.
     */
    record Contribution(int start, int span, float minimum, float maximum) { }

    private GuiGridTrackSizing() {
    }

    static float[] resolve(List<GuiGridTrack> definitions, float available, float gap, List<Contribution> contributions, Mode mode) {
        Track[] tracks = new Track[definitions.size()];
        float[] sizes = new float[tracks.length];
        for (int index = 0; index < tracks.length; index++) {
            // Each track starts at its minimum, with percentages resolved against available.
            tracks[index] = track(definitions.get(index), available);
            sizes[index] = tracks[index].minimum;
        }
        List<Contribution> ordered = new ArrayList<>(contributions);
        // List.sort is stable, so items of equal span keep their input order; narrower spans go
        // first so wider items only add what the narrower ones left unmet.
        ordered.sort(Comparator.comparingInt(Contribution::span));
        // Phase FIXED grows tracks whose minimum is not fixed by each item's minimum contribution,
        // then phase MIN grows tracks with a max-content minimum by the item's maximum
        // contribution.
        growContributions(sizes, tracks, ordered, gap, FIXED);
        growContributions(sizes, tracks, ordered, gap, MIN);
        // Growth limits are raised to at least the grown base size, so no limit lies below its
        // track's base size in the later passes.
        for (int index = 0; index < tracks.length; index++) {
            Track track = tracks[index];
            tracks[index] = new Track(track.minimum, Math.max(track.limit, sizes[index]), track.minimumKind, track.maximumKind, track.fraction);
        }
        if (mode == Mode.MIN_CONTENT) {
            return sizes;
        }
        // Preferred sizes start from the base sizes; MAX_CONTENT lets auto and fr maxima also take
        // maximum contributions (phase AUTO), while LAYOUT only uses max-content and auto maxima
        // (phase MAX).
        float[] preferred = sizes.clone();
        growContributions(preferred, tracks, ordered, gap, mode == Mode.MAX_CONTENT ? AUTO : MAX);
        // A fixed maximum overrides content, so such tracks prefer exactly their limit.
        for (int index = 0; index < tracks.length; index++) {
            if (tracks[index].maximumKind == FIXED) {
                preferred[index] = tracks[index].limit;
            }
        }
        // Total space taken by gaps between tracks, zero when there are no tracks.
        float gaps = Math.max(0, sizes.length - 1) * gap;
        if (mode != Mode.MAX_CONTENT && Float.isFinite(available)) {
            // Free space first grows every track toward its preferred size in equal shares.
            grow(sizes, preferred, 0, sizes.length, Math.max(0, available - sum(sizes) - gaps), null);
            // fr tracks then share the available size minus gaps, with every other track counted
            // at its current size.
            resolveFractions(sizes, tracks, Math.max(0, available - gaps));
            // Only auto-maximum tracks may stretch: every other track's limit is pinned to its
            // current size, so the last free space goes to auto tracks up to their growth limits.
            float[] stretchLimits = sizes.clone();
            for (int index = 0; index < tracks.length; index++) {
                if (tracks[index].maximumKind == AUTO) {
                    stretchLimits[index] = tracks[index].limit;
                }
            }
            grow(sizes, stretchLimits, 0, sizes.length, Math.max(0, available - sum(sizes) - gaps), null);
        } else {
            // With no definite size, tracks take their preferred size and fr tracks are made
            // proportional to the largest per-fr size.
            sizes = preferred;
            resolveIndefiniteFractions(sizes, tracks);
        }
        return sizes;
    }

    /**
     * Grows tracks to fit item contributions, processing items grouped by ascending span.
     * Phases 0 and 1 distribute minimum contributions, phases 2 and 3 maximum contributions.
     */
    private static void growContributions(float[] sizes, Track[] tracks, List<Contribution> ordered, float gap, int phase) {
        // Walks the span-sorted list one group of equal span at a time.
        for (int offset = 0; offset < ordered.size();) {
            int span = ordered.get(offset).span;
            int endGroup = offset + 1;
            while (endGroup < ordered.size() && ordered.get(endGroup).span == span) {
                endGroup++;
            }
            // Every item in a group starts from the same sizes, and increases keeps the per-track
            // maximum of their results, so the group's effect does not depend on item order.
            float[] increases = sizes.clone();
            for (int itemIndex = offset; itemIndex < endGroup; itemIndex++) {
                Contribution item = ordered.get(itemIndex);
                // The span is clipped to the track list; for example start 2, span 3 over 4 tracks
                // covers indices 2 and 3 only.
                int start = Math.max(0, item.start);
                int end = Math.min(sizes.length, item.start + item.span);
                if (end <= start) {
                    continue;
                }
                // Phase FIXED uses the minimum contribution, every other phase the maximum.
                float target = phase == FIXED ? item.minimum : item.maximum;
                // occupied starts as the gaps inside the span and adds each track's current size,
                // so only the unmet part of the target gets distributed.
                float occupied = Math.max(0, end - start - 1) * gap;
                float[] limits = sizes.clone();
                for (int index = start; index < end; index++) {
                    occupied += sizes[index];
                    final Track track = tracks[index];
                    // Ineligible tracks keep a limit equal to their size and cannot grow in this
                    // phase.
                    final boolean eligible = switch (phase) {
                        case FIXED -> track.minimumKind != FIXED;
                        case MIN -> track.minimumKind == MAX;
                        case MAX -> track.maximumKind == MAX || track.maximumKind == AUTO;
                        default -> track.maximumKind != FIXED && track.maximumKind != MIN;
                    };
                    if (eligible) {
                        // In the first two phases a single-span item may grow its track without
                        // bound; multi-span items and later phases respect each track's growth
                        // limit.
                        limits[index] = phase < MAX && span == 1 ? Float.POSITIVE_INFINITY : track.limit;
                    }
                }
                float[] candidate = sizes.clone();
                grow(candidate, limits, start, end, Math.max(0, target - occupied), null);
                // When limits leave part of a multi-span target unmet, a second pass recomputes
                // the shortfall and lets eligible tracks pass their limits while freezing the
                // rest. Example: target 100, gap 10, two eligible tracks of limit 30 at 0: the
                // first pass reaches 30 and 30, leaving 100 - 10 - 60 = 30, so the second adds 15
                // each.
                if (phase < MAX && span > 1) {
                    float remaining = target - Math.max(0, end - start - 1) * gap;
                    for (int index = start; index < end; index++) {
                        remaining -= candidate[index];
                        boolean eligible = phase == FIXED ? tracks[index].minimumKind != FIXED : tracks[index].minimumKind == MAX;
                        limits[index] = eligible ? Float.POSITIVE_INFINITY : candidate[index];
                    }
                    grow(candidate, limits, start, end, Math.max(0, remaining), null);
                }
                for (int index = start; index < end; index++) {
                    increases[index] = Math.max(increases[index], candidate[index]);
                }
            }
            // The group's result is committed before the next, wider group reads sizes.
            System.arraycopy(increases, 0, sizes, 0, sizes.length);
            offset = endGroup;
        }
    }

    /**
     * Adds up to remaining across tracks start..end, split by weight (equal when weights is null)
     * among tracks with room, each capped at its limit. Each round spends what is left or fills a
     * track, so at most end - start rounds run. Example: sizes 10 and 10, limits 15 and infinity,
     * remaining 20: round one adds 5 and 10, round two gives the last 5 to the second track.
     */
    private static void grow(float[] sizes, float[] limits, int start, int end, float remaining, float[] weights) {
        int iteration = start;
        while (iteration < end && remaining > EPSILON) {
            float totalWeight = 0.0F;
            for (int index = start; index < end; index++) {
                if (limits[index] - sizes[index] > EPSILON) {
                    totalWeight += weights == null ? 1.0F : weights[index];
                }
            }
            // No track has room left, so the rest of remaining is dropped.
            if (totalWeight <= EPSILON) {
                return;
            }
            float used = 0.0F;
            for (int index = start; index < end; index++) {
                float room = Math.max(0, limits[index] - sizes[index]);
                float weight = weights == null ? 1.0F : weights[index];
                float addition = Math.min(room, remaining * weight / totalWeight);
                sizes[index] += addition;
                used += addition;
            }
            remaining -= used;
            iteration++;
        }
    }

    /**
     * Finds the size of one fr by freezing fr tracks whose current size exceeds their share and
     * recomputing without them; each change freezes a track, so tracks.length + 1 iterations
     * suffice. Example: available 300 with two 1fr tracks at 200 and 0: unit 150 freezes the
     * first, then unit 100 sets the second to 100.
     */
    private static void resolveFractions(float[] sizes, Track[] tracks, float available) {
        boolean[] frozen = new boolean[tracks.length];
        for (int iteration = 0; iteration <= tracks.length; iteration++) {
            float remaining = available;
            float weight = 0.0F;
            for (int index = 0; index < tracks.length; index++) {
                if (tracks[index].fraction <= EPSILON || frozen[index]) {
                    remaining -= sizes[index];
                } else {
                    weight += tracks[index].fraction;
                }
            }
            // An fr total below 1 counts as 1, so a lone 0.5fr track gets half the leftover; a
            // negative leftover counts as 0.
            float unit = Math.max(0, remaining) / Math.max(1, weight);
            boolean changed = false;
            for (int index = 0; index < tracks.length; index++) {
                if (tracks[index].fraction > EPSILON && !frozen[index] && sizes[index] > tracks[index].fraction * unit + EPSILON) {
                    frozen[index] = true;
                    changed = true;
                }
            }
            if (!changed) {
                for (int index = 0; index < tracks.length; index++) {
                    if (tracks[index].fraction > EPSILON && !frozen[index]) {
                        // Unfrozen fr tracks never shrink below their current base size.
                        sizes[index] = Math.max(sizes[index], unit * tracks[index].fraction);
                    }
                }
                return;
            }
        }
    }

    /**
     * Takes the largest size per fr among fr tracks and sizes every fr track to that unit times
     * its factor; for example 1fr at 40 and 2fr at 60 give units 40 and 30, so they become 40 and
     * 80.
     */
    private static void resolveIndefiniteFractions(float[] sizes, Track[] tracks) {
        float unit = 0.0F;
        for (int index = 0; index < tracks.length; index++) {
            if (tracks[index].fraction > EPSILON) {
                unit = Math.max(unit, sizes[index] / tracks[index].fraction);
            }
        }
        for (int index = 0; index < tracks.length; index++) {
            if (tracks[index].fraction > EPSILON) {
                sizes[index] = unit * tracks[index].fraction;
            }
        }
    }

    /**
     * Intrinsic and fr tracks start at base 0 with an unlimited limit, fit-content caps the limit
     * at its argument, and any other breadth becomes a fixed track with equal base and limit.
     */
    private static Track track(GuiGridTrack definition, float available) {
        return switch (definition) {
            case GuiGridTrack.Breadth breadth -> {
                final var value = breadth.breadth();
                if (value instanceof GuiLength.Fraction fraction) {
                    yield new Track(0.0F, Float.POSITIVE_INFINITY, MIN, FRACTION, fraction.value());
                }
                if (value instanceof GuiLength.Keyword keyword) {
                    // Only max-content keeps a max-content minimum; min-content and any other
                    // keyword use a min-content minimum.
                    int kind = keyword == GuiLength.Keyword.MIN_CONTENT ? MIN : keyword == GuiLength.Keyword.MAX_CONTENT ? MAX : AUTO;
                    yield new Track(0.0F, Float.POSITIVE_INFINITY, kind == MAX ? MAX : MIN, kind, 0.0F);
                }
                if (value instanceof GuiLength.FitContent fit) {
                    yield new Track(0.0F, definite(fit.limit(), available), MIN, MAX, 0.0F);
                }
                float fixed = definite(value, available);
                yield new Track(fixed, fixed, FIXED, FIXED, 0.0F);
            }
            case GuiGridTrack.MinMax minMax -> {
                // In minmax a max-content minimum is MAX, any other keyword MIN and any length
                // FIXED; keywords resolve to a minimum of 0 through the default branch of
                // definite.
                final int minimumKind = minMax.minimum() == GuiLength.Keyword.MAX_CONTENT ? MAX : minMax.minimum() instanceof GuiLength.Keyword ? MIN : FIXED;
                final float minimum = definite(minMax.minimum(), available);
                final var maximum = minMax.maximum();
                if (maximum instanceof GuiLength.Fraction fraction) {
                    yield new Track(minimum, Float.POSITIVE_INFINITY, minimumKind, FRACTION, fraction.value());
                }
                final int maximumKind = maximum == GuiLength.Keyword.MIN_CONTENT ? MIN
                        : maximum == GuiLength.Keyword.MAX_CONTENT ? MAX
                        : maximum == GuiLength.Keyword.AUTO ? AUTO : FIXED;
                // A definite maximum below the minimum is raised to it, so minmax(100px, 50px)
                // gets limit 100.
                final float limit = maximum instanceof GuiLength.Keyword ? Float.POSITIVE_INFINITY
                        : Math.max(minimum, definite(maximum, available));
                yield new Track(minimum, limit, minimumKind, maximumKind, 0.0F);
            }
            case GuiGridTrack.Repeat ignored -> throw new IllegalStateException("Expand repeat tracks before sizing");
        };
    }

    /**
     * Percentages use available, or 0 when available is infinite or NaN; lengths without a case
     * give 0, and negative results clamp to 0. Example: a calculation of 10px plus 50% with
     * available 400 gives 210.
     */
    private static float definite(GuiLength length, float available) {
        float basis = Float.isFinite(available) ? available : 0.0F;
        float result = switch (length) {
            case GuiLength.Pixels pixels -> pixels.value();
            case GuiLength.Percentage percent -> percent.value() * basis / 100.0F;
            case GuiLength.Calculation calculation -> calculation.pixels() + calculation.percent() * basis / 100.0F;
            case GuiLength.FitContent fit -> definite(fit.limit(), available);
            default -> 0.0F;
        };
        return Math.max(0.0F, result);
    }

    private static float sum(float[] values) {
        float total = 0.0F;
        for (float value : values) {
            total += value;
        }
        return total;
    }

    /**
     * minimum is the base size and limit the growth limit; the kinds hold the codes above, and
     * fraction is the fr factor, 0 for non-fr tracks.
     */
    private record Track(float minimum, float limit, int minimumKind, int maximumKind, float fraction) { }
}
