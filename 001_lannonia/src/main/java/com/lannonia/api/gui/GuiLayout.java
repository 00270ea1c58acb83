/*
 * Mutable layout data for one element: position, size with width and height modes, stacking order,
 * anchor, and its own margin and padding insets.
 */
package com.lannonia.api.gui;

final class GuiLayout {
  float x;
  float y;
  float width;
  float height;
  GuiSizeMode widthMode = GuiSizeMode.PREFERRED;
  GuiSizeMode heightMode = GuiSizeMode.PREFERRED;
  int zIndex;
  GuiAnchor anchor = GuiAnchor.TOP_LEFT;
  final GuiInsets margin = new GuiInsets();
  final GuiInsets padding = new GuiInsets();
}
