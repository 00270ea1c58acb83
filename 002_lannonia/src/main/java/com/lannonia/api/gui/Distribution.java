/*
 * Holds an immutable pair of floats, start and between, with accessors.
 */
package com.lannonia.api.gui;

final class Distribution {

    final float start;
    final float between;

    Distribution(float start, float between) {
        this.start = start;
        this.between = between;
    }

    float start() {
        return this.start;
    }

    float between() {
        return this.between;
    }
}
