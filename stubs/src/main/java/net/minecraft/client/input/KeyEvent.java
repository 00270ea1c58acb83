// Stand-in for Minecraft's key event (the host's part, not render-lib's): one key press with GLFW codes.
package net.minecraft.client.input;

public record KeyEvent(int key, int scancode, int modifiers) {
}
