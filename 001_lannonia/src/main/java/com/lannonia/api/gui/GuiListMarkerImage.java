/*
 * Image used as a list marker, with a drawn width and height. Construction rejects a null image
 * and non-finite or negative sizes, but accepts zero.
 */
package com.lannonia.api.gui;

import com.lannonia.api.gui.paint.GuiImage;

import java.util.Objects;

public record GuiListMarkerImage(GuiImage image, float width, float height) {
  public GuiListMarkerImage {
    Objects.requireNonNull(image, "image");
    if (
      !Float.isFinite(width) || !Float.isFinite(height) || width < 0.0F || height < 0.0F
    ) {
      throw new IllegalArgumentException(
        "Marker image dimensions must be finite and non-negative"
      );
    }
  }
}
