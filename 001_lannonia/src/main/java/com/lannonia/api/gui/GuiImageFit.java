/*
 * Fit modes that GuiImageRenderLayout.resolve switches on to size an image quad.
 */
package com.lannonia.api.gui;

public enum GuiImageFit {
  CONTAIN,
  COVER,
  STRETCH,
  NONE
}
