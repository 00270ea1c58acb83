package com.lannonia.api.gui;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;

import net.minecraft.class_2960;
import net.minecraft.class_310;

final class GuiAssetIo {
  private GuiAssetIo() {
  }

  static byte[] readResourceBytes(class_2960 resourceId) throws IOException {
    class_310 client = class_310.method_1551();
    // Fails with IOException rather than NullPointerException when class_310.method_1551() returns
    // null.
    if (client == null) {
      throw new IOException("Minecraft client is not available");
    }
    try (InputStream input = client.method_1478().open(resourceId)) {
      // Reads the whole resource into memory.
      return input.readAllBytes();
    }
  }

  static String readResourceString(class_2960 resourceId) throws IOException {
    // Malformed UTF-8 sequences become replacement characters rather than errors.
    return new String(readResourceBytes(resourceId), StandardCharsets.UTF_8);
  }

  static byte[] readUrlBytes(String url) throws IOException {
    // A malformed string throws IllegalArgumentException from URI.create, not IOException.
    try (InputStream input = URI.create(url).toURL().openStream()) {
      return input.readAllBytes();
    }
  }

  static String readUrlString(String url) throws IOException {
    return new String(readUrlBytes(url), StandardCharsets.UTF_8);
  }
}
