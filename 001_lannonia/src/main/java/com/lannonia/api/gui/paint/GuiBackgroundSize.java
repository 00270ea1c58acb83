/*
 * Background sizing mode with a width and height. Only relative() sets these, pairing them with
 * EXPLICIT; the other factories pass 0.
 */
package com.lannonia.api.gui.paint;

public record GuiBackgroundSize(Mode mode, float width, float height) {
    public enum Mode { AUTO, CONTAIN, COVER, EXPLICIT }

    public GuiBackgroundSize {
        // A null mode falls back to AUTO, and negative sizes are clamped to 0, for example -4
        // becomes 0.
        if (mode == null) mode = Mode.AUTO;
        width = Math.max(0F, width);
        height = Math.max(0F, height);
    }

    public static GuiBackgroundSize auto() {
        return new GuiBackgroundSize(Mode.AUTO, 0F, 0F);
    }

    public static GuiBackgroundSize contain() {
        return new GuiBackgroundSize(Mode.CONTAIN, 0F, 0F);
    }

    public static GuiBackgroundSize cover() {
        return new GuiBackgroundSize(Mode.COVER, 0F, 0F);
    }

    public static GuiBackgroundSize relative(float width, float height) {
        return new GuiBackgroundSize(Mode.EXPLICIT, width, height);
    }
}
