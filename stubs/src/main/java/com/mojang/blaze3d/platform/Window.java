// Stand-in for Minecraft's window (the host's part, not render-lib's): holds the framebuffer size (1920x1080 by default),
// the GUI scale (settable; 0 picks the largest that fits) and the cursor state; no real window is opened.
package com.mojang.blaze3d.platform;

import com.mojang.blaze3d.platform.cursor.CursorType;

import net.minecraft.client.main.FrameLog;

public final class Window {
    private final int width;
    private final int height;
    private int guiScale;
    private boolean allowCursorChanges = true;

    public Window(int width, int height) {
        this.width = width;
        this.height = height;
        setGuiScale(0);
    }

    public Window() {
        this(1920, 1080);
    }

    /** Sets the GUI scale as the options do; 0 means automatic. */
    public void setGuiScale(int requested) {
        int scale = 1;
        while (scale != requested && width / (scale + 1) >= 320 && height / (scale + 1) >= 240) {
            scale++;
        }
        this.guiScale = scale;
    }

    public int getGuiScale() {
        return guiScale;
    }

    public int getGuiScaledWidth() {
        return (int) Math.ceil(width / (double) guiScale);
    }

    public int getGuiScaledHeight() {
        return (int) Math.ceil(height / (double) guiScale);
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getScreenWidth() {
        return width;
    }

    public int getScreenHeight() {
        return height;
    }

    /**
     * No native window exists here: a non-null stand-in handle. GLFW is never initialised, so the served GLFW answers
     * calls on it with GLFW_NOT_INITIALIZED and returns.
     */
    public long handle() {
        return 1L;
    }

    public void setAllowCursorChanges(boolean allow) {
        this.allowCursorChanges = allow;
    }

    public void selectCursor(CursorType cursor) {
        if (allowCursorChanges) {
            FrameLog.record("render", "cursor " + cursor);
        }
    }
}
