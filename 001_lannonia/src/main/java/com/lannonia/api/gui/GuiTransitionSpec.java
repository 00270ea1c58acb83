/*
 * Holds a transition's duration, delay and easing. Negative times are clamped to zero, and a null
 * easing becomes linear.
 */
package com.lannonia.api.gui;

final class GuiTransitionSpec {
    final double durationSeconds;
    final double delaySeconds;
    final GuiEasing easing;

    GuiTransitionSpec(double durationSeconds, double delaySeconds, GuiEasing easing) {
        this.durationSeconds = Math.max(0, durationSeconds);
        this.delaySeconds = Math.max(0, delaySeconds);
        this.easing = easing == null ? GuiEasing.LINEAR : easing;
    }
}
