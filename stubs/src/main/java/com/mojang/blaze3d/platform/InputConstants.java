// Stand-in for Minecraft's input constants (the host's part, not render-lib's): the kinds of key a mapping binds.
package com.mojang.blaze3d.platform;

public final class InputConstants {
    private InputConstants() {
    }

    public enum Type {
        KEYSYM
    }
}
