/*
 * Closed set of explicit grid track definitions: a single breadth, a minmax pair, or a repeat of a
 * track list. The static factories wrap GuiLength values in these records. Each record checks its
 * own constraints when it is built, so an invalid track cannot be created.
 */
package com.lannonia.api.gui.layout;

import java.util.List;
import java.util.Objects;

/**
 * Explicit grid track definition: a single breadth, a minmax pair, or a repeated track list.
 */
public sealed interface GuiGridTrack permits GuiGridTrack.Breadth, GuiGridTrack.MinMax, GuiGridTrack.Repeat {
    /**
     * Single-breadth factories all wrap the matching GuiLength in a Breadth record.
     */
    static GuiGridTrack of(GuiLength breadth) { return new Breadth(breadth); }
    static GuiGridTrack pixels(float pixels) { return of(GuiLength.pixels(pixels)); }
    static GuiGridTrack percent(float percent) { return of(GuiLength.percent(percent)); }
    static GuiGridTrack fraction(float fraction) { return of(GuiLength.fraction(fraction)); }
    static GuiGridTrack auto() { return of(GuiLength.auto()); }
    static GuiGridTrack minContent() { return of(GuiLength.minContent()); }
    static GuiGridTrack maxContent() { return of(GuiLength.maxContent()); }
    static GuiGridTrack minmax(GuiLength minimum, GuiLength maximum) { return new MinMax(minimum, maximum); }
    /**
     * Repeat tracks may themselves contain Repeat tracks, because the list holds any GuiGridTrack.
     */
    static GuiGridTrack repeat(int count, GuiGridTrack... tracks) { return new Repeat(count, List.of(tracks)); }

    record Breadth(GuiLength breadth) implements GuiGridTrack {
        public Breadth { Objects.requireNonNull(breadth, "breadth"); }
    }

    record MinMax(GuiLength minimum, GuiLength maximum) implements GuiGridTrack {
        public MinMax {
            Objects.requireNonNull(minimum, "minimum");
            Objects.requireNonNull(maximum, "maximum");
            // Only the minimum is restricted. A fraction is accepted as the maximum, for example
            // minmax(pixels(50), fraction(1)).
            if (minimum instanceof GuiLength.Fraction) {
                throw new IllegalArgumentException("minmax minimum cannot be a fraction");
            }
        }
    }

    record Repeat(int count, List<GuiGridTrack> tracks) implements GuiGridTrack {
        /**
         * Explicit canonical constructor, so the count can be checked and the list copied before
         * the fields are assigned.
         */
        public Repeat(int count, List<GuiGridTrack> tracks) {
            // For example, a count of 0 or 1025 throws, while 1 and 1024 are accepted.
            if (count < 1 || count > 1024) {
                throw new IllegalArgumentException("repeat count must be between 1 and 1024");
            }
            // The copy happens before the empty check, so a null list or a null element throws
            // NullPointerException instead of the range message.
            tracks = List.copyOf(tracks);
            if (tracks.isEmpty()) {
                throw new IllegalArgumentException("repeat requires at least one track");
            }
            this.count = count;
            this.tracks = tracks;
        }
    }
}
