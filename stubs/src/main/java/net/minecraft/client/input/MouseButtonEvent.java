// Stand-in for Minecraft's mouse button event (the host's part, not render-lib's): one press or release at a GUI position.
package net.minecraft.client.input;

public record MouseButtonEvent(double x, double y, int button) {
}
