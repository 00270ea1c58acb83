/*
 * Computes where and how large to draw an image quad inside a GuiBox for a given fit mode and
 * rotation. resolve rejects empty assets or boxes, takes the absolute cosine and sine of the
 * normalized angle, then dispatches. STRETCH and the scaled modes go through centered, which
 * centers the quad on the box. NONE anchors the unscaled image at the box's top-left.
 */
package com.lannonia.api.gui;

final class GuiImageRenderLayout {
  private GuiImageRenderLayout() {}

  static ImageDrawLayout resolve(
      GuiBox box,
      int assetWidth,
      int assetHeight,
      GuiImageFit fit,
      float rotationDegrees) {
    float sourceWidth = Math.max(0.0F, assetWidth);
    float sourceHeight = Math.max(0.0F, assetHeight);
    // A non-positive asset or box size gives an all-zero layout, with a zero center too, so
    // nothing is drawn.
    if (sourceWidth <= 0.0F || sourceHeight <= 0.0F || box.width <= 0.0F || box.height <= 0.0F) {
      return new ImageDrawLayout(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F);
    }
    float normalizedAngle = GuiEffectMath.normalizeAngle(rotationDegrees);
    float radians = (float) Math.toRadians(normalizedAngle);
    // Only the magnitudes matter, because rotations by θ, -θ and 180-θ share one bounding box.
    float absCos = Math.abs((float) Math.cos(radians));
    float absSin = Math.abs((float) Math.sin(radians));
    return switch (fit) {
      case STRETCH -> centered(box, box.width, box.height);
      // Rotation is ignored for sizing here, and the pivot is the image's own center rather than
      // the box's.
      case NONE -> {
        float centerX = box.x + sourceWidth * 0.5F;
        float centerY = box.y + sourceHeight * 0.5F;
        yield new ImageDrawLayout(box.x, box.y, sourceWidth, sourceHeight, centerX, centerY);
      }
      case CONTAIN -> scaled(box, sourceWidth, sourceHeight, absCos, absSin, false);
      case COVER -> scaled(box, sourceWidth, sourceHeight, absCos, absSin, true);
    };
  }

  private static ImageDrawLayout scaled(
      GuiBox box,
      float sourceWidth,
      float sourceHeight,
      float absCos,
      float absSin,
      boolean cover) {
    // Bounding box of the rotated quad. A 100x50 image gives 100x50 at 0 degrees and 50x100 at 90
    // degrees.
    float rotatedWidth = sourceWidth * absCos + sourceHeight * absSin;
    float rotatedHeight = sourceWidth * absSin + sourceHeight * absCos;
    // Guards against dividing by a zero bound before the scales are computed.
    if (rotatedWidth <= 0.0F || rotatedHeight <= 0.0F) {
      return new ImageDrawLayout(0.0F, 0.0F, 0.0F, 0.0F, box.centerX(), box.centerY());
    }
    float scaleX = box.width / rotatedWidth;
    float scaleY = box.height / rotatedHeight;
    // CONTAIN takes the smaller scale so the rotated bounds fit inside the box, and COVER the
    // larger so they fill it. For 100x50 in a 200x200 box at 0 degrees, scaleX is 2 and scaleY is
    // 4, so CONTAIN draws 200x100 and COVER draws 400x200.
    float scale = cover ? Math.max(scaleX, scaleY) : Math.min(scaleX, scaleY);
    float quadWidth = sourceWidth * scale;
    float quadHeight = sourceHeight * scale;
    return centered(box, quadWidth, quadHeight);
  }

  private static ImageDrawLayout centered(GuiBox box, float quadWidth, float quadHeight) {
    float centerX = box.centerX();
    float centerY = box.centerY();
    return new ImageDrawLayout(
        centerX - quadWidth * 0.5F,
        centerY - quadHeight * 0.5F,
        quadWidth,
        quadHeight,
        centerX,
        centerY);
  }

  /**
   * quadX and quadY are the top-left corner of the unrotated quad; centerX and centerY give the
   * point it is placed around.
   */
  record ImageDrawLayout(
      float quadX, float quadY, float quadWidth, float quadHeight, float centerX, float centerY) {}
}
