// Stand-in for Minecraft's cursor type (the host's part, not render-lib's): a named mouse cursor shape.
package com.mojang.blaze3d.platform.cursor;

public record CursorType(String name) {
    public static final CursorType DEFAULT = new CursorType("default");

    @Override
    public String toString() {
        return name;
    }
}
