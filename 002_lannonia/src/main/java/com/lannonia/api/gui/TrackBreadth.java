/*
 * Holds an immutable minimum, maximum, fraction and intrinsic flag for one track pass, all set
 * once in the constructor and returned unchanged by the package-private accessors.
 */
package com.lannonia.api.gui;

/** Resolved min/max range for one track pass. */
final class TrackBreadth {
    final float minimum;
    final float maximum;
    final float fraction;
    final boolean intrinsic;

    TrackBreadth(float minimum, float maximum, float fraction, boolean intrinsic) {
        this.minimum = minimum;
        this.maximum = maximum;
        this.fraction = fraction;
        this.intrinsic = intrinsic;
    }

    float minimum() { return minimum; }

    float maximum() { return maximum; }

    float fraction() { return fraction; }

    boolean intrinsic() { return intrinsic; }
}
