/*
 * Two placements for a list marker, OUTSIDE or INSIDE.
 */
package com.lannonia.api.gui;

public enum GuiListStylePosition {
  OUTSIDE,
  INSIDE
}
