/*
 * Mutable flags for an element's hover, focus, focus-visible, pressed and user-interacted state.
 */
package com.lannonia.api.gui;

final class GuiInteractionState {
  boolean hovered;
  boolean focused;
  boolean focusVisible;
  boolean pressed;
  boolean userInteracted;
}
