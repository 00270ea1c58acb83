/*
 * Decoded image with its size and texture size; the three-argument constructor sets the texture
 * size equal to the image size.
 */
package com.lannonia.api.gui;

import com.mojang.blaze3d.platform.NativeImage;

record GuiLoadedAsset(NativeImage image, int width, int height, int textureWidth, int textureHeight) {
  GuiLoadedAsset(NativeImage image, int width, int height) {
    this(image, width, height, width, height);
  }
}
