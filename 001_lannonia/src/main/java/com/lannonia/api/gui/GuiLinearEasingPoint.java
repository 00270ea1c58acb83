/*
 * One point on a piecewise-linear easing curve. The input must be finite and within 0..1, while
 * the output only needs to be finite, so values outside 0..1 are accepted.
 */
package com.lannonia.api.gui;

public record GuiLinearEasingPoint(float input, float output) {
  public GuiLinearEasingPoint {
    if (
      !Float.isFinite(input) || !Float.isFinite(output) || input < 0.0F || input > 1.0F
    ) {
      throw new IllegalArgumentException("Linear easing points require finite input in 0..1");
    }
  }
}
