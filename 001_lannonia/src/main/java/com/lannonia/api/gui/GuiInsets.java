/*
 * Mutable spacing on four sides, set with shorthands: one value for all sides, or vertical then
 * horizontal. horizontal() and vertical() return the summed extent on each axis.
 */
package com.lannonia.api.gui;

final class GuiInsets {
  float top;
  float right;
  float bottom;
  float left;

  void set(float all) {
    set(all, all, all, all);
  }

  void set(float vertical, float horizontal) {
    set(vertical, horizontal, vertical, horizontal);
  }

  /**
   * The sides go clockwise from top: set(1, 2, 3, 4) gives top 1, right 2, bottom 3, left 4.
   */
  void set(float top, float right, float bottom, float left) {
    this.top = top;
    this.right = right;
    this.bottom = bottom;
    this.left = left;
  }

  float horizontal() {
    return left + right;
  }

  float vertical() {
    return top + bottom;
  }
}
