/*
 * Blends two values of one type by progress, and tests whether two values are the same.
 */
package com.lannonia.api.gui;

interface GuiInterpolator<T> {
  T interpolate(T from, T to, float progress);

  boolean same(T left, T right);
}
