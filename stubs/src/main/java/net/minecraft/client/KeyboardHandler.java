// Stand-in for Minecraft's keyboard handler (the host's part, not render-lib's): an in-memory clipboard.
package net.minecraft.client;

public class KeyboardHandler {
    private String clipboard = "";

    public String getClipboard() {
        return clipboard;
    }

    public void setClipboard(String text) {
        clipboard = text;
    }
}
