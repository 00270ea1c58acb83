package com.lannonia.api;

/** Rectangle of a screen or of its container panel, in scaled GUI pixels. */
public record ScreenBounds(int x, int y, int width, int height) {
}
