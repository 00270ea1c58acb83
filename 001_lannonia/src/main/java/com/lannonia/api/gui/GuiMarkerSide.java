/*
 * Two options, MATCH_SELF and MATCH_PARENT, for what a marker side matches.
 */
package com.lannonia.api.gui;

public enum GuiMarkerSide {
  MATCH_SELF,
  MATCH_PARENT
}
