/*
 * Image asset loaded either from a resource identifier or from a remote URL. The factories fix the
 * kind and build a cache key prefixed with "resource:" or "url:", so a resource and a URL with the
 * same text never share a key. load reads the bytes, then decodes them into a NativeImage and
 * checks the decoded size. For URLs, it checks the encoded dimensions before decoding. It returns
 * a GuiLoadedAsset whose texture size equals the image size.
 */
package com.lannonia.api.gui;

import com.mojang.blaze3d.platform.NativeImage;

import java.util.Objects;

import net.minecraft.resources.Identifier;

public final class GuiImageSource implements GuiAssetSource {
  private final Kind kind;
  private final Identifier resourceId;
  private final String url;
  private final String cacheKey;

  private GuiImageSource(Kind kind, Identifier resourceId, String url) {
    this.kind = kind;
    this.resourceId = resourceId;
    this.url = url;
    this.cacheKey = kind == Kind.RESOURCE ? "resource:" + resourceId : "url:" + url;
  }

  public static GuiImageSource resource(Identifier resourceId) {
    return new GuiImageSource(Kind.RESOURCE, Objects.requireNonNull(resourceId, "resourceId"), null);
  }

  public static GuiImageSource url(String url) {
    // Both the stored URL and the cache key use the normalized form, not the raw argument.
    String normalized = GuiAssetIo.normalizeRemoteUrl(url);
    return new GuiImageSource(Kind.URL, null, normalized);
  }

  @Override
  public String cacheKey() {
    return cacheKey;
  }

  @Override
  public float hintWidth() {
    // Gives no size hint, so the size is known only from the decoded image.
    return 0.0F;
  }

  @Override
  public float hintHeight() {
    return 0.0F;
  }

  @Override
  public GuiLoadedAsset load() throws Exception {
    byte[] bytes = kind == Kind.RESOURCE ? GuiAssetIo.readResourceBytes(resourceId) : GuiAssetIo.readUrlBytes(url);
    // URL bytes get a dimension check before NativeImage.read, so limits apply to remote data
    // before it is decoded. Resource bytes skip this check.
    if (kind == Kind.URL) GuiAssetIo.validateEncodedImageDimensions(bytes);
    NativeImage image = NativeImage.read(bytes);
    // If the size check throws, the image is closed before rethrowing so its native memory is
    // freed. On success, the returned asset holds the open image.
    try {
      GuiAssetIo.validateImageDimensions(image.getWidth(), image.getHeight());
      return new GuiLoadedAsset(image, image.getWidth(), image.getHeight());
    } catch (RuntimeException exception) {
      image.close();
      throw exception;
    }
  }

  private enum Kind {
    RESOURCE,
    URL
  }
}
