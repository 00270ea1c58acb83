package com.lannonia.api.gui;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Objects;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;

final class GuiAssetIo {
  private static final int MAX_IMAGE_SIDE = 8192;
  private static final long MAX_IMAGE_PIXELS = 16_777_216L;
  // Remote reads use the default timeouts and the size cap of remote fonts (GuiFontPolicy).
  private static final int CONNECT_TIMEOUT_MILLIS = 5_000;
  private static final int READ_TIMEOUT_MILLIS = 15_000;
  private static final int MAX_REMOTE_BYTES = (int) GuiFontPolicy.MAX_SOURCE_BYTES;

  private GuiAssetIo() {
  }

  static byte[] readResourceBytes(Identifier resourceId) throws IOException {
    Minecraft client = Minecraft.getInstance();
    // Fails with IOException rather than NullPointerException when Minecraft.getInstance() returns
    // null.
    if (client == null) {
      throw new IOException("Minecraft client is not available");
    }
    try (InputStream input = client.getResourceManager().open(resourceId)) {
      // Reads the whole resource into memory.
      return input.readAllBytes();
    }
  }

  static String readResourceString(Identifier resourceId) throws IOException {
    // Malformed UTF-8 sequences become replacement characters rather than errors.
    return new String(readResourceBytes(resourceId), StandardCharsets.UTF_8);
  }

  static byte[] readUrlBytes(String url) throws IOException {
    // A malformed string throws IllegalArgumentException from URI.create, not IOException.
    URLConnection connection = URI.create(url).toURL().openConnection();
    connection.setConnectTimeout(CONNECT_TIMEOUT_MILLIS);
    connection.setReadTimeout(READ_TIMEOUT_MILLIS);
    try (InputStream input = connection.getInputStream()) {
      // One byte past the cap is enough to refuse a body without buffering the rest of it.
      byte[] bytes = input.readNBytes(MAX_REMOTE_BYTES + 1);
      if (bytes.length > MAX_REMOTE_BYTES) {
        throw new IOException("Remote asset is larger than " + MAX_REMOTE_BYTES + " bytes: " + url);
      }
      return bytes;
    }
  }

  static String readUrlString(String url) throws IOException {
    return new String(readUrlBytes(url), StandardCharsets.UTF_8);
  }

  /** Accepts only absolute http(s) URLs with a host; returns the normalized form used as cache key. */
  static String normalizeRemoteUrl(String url) {
    URI uri = URI.create(Objects.requireNonNull(url, "url").trim()).normalize();
    String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.ROOT);
    if ((!scheme.equals("https") && !scheme.equals("http")) || uri.getHost() == null || uri.getHost().isBlank()) {
      throw new IllegalArgumentException("Remote assets require an absolute HTTP(S) URL: " + url);
    }
    return uri.toString();
  }

  /** Reads the size from a PNG header before decoding, so oversized downloads are refused early. */
  static void validateEncodedImageDimensions(byte[] bytes) throws IOException {
    if (bytes.length < 24 || (bytes[0] & 0xFF) != 0x89 || bytes[1] != 'P' || bytes[2] != 'N' || bytes[3] != 'G') {
      throw new IOException("Remote image is not a PNG");
    }
    validateImageDimensions(readInt(bytes, 16), readInt(bytes, 20));
  }

  static void validateImageDimensions(int width, int height) {
    if (width <= 0 || height <= 0 || width > MAX_IMAGE_SIDE || height > MAX_IMAGE_SIDE
        || (long) width * height > MAX_IMAGE_PIXELS) {
      throw new IllegalArgumentException("Image dimensions out of range: " + width + "x" + height);
    }
  }

  private static int readInt(byte[] bytes, int offset) {
    return (bytes[offset] & 0xFF) << 24 | (bytes[offset + 1] & 0xFF) << 16
        | (bytes[offset + 2] & 0xFF) << 8 | (bytes[offset + 3] & 0xFF);
  }
}
