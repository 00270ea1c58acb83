// Stand-in for Minecraft's typed character event (the host's part, not render-lib's): one typed code point.
package net.minecraft.client.input;

public record CharacterEvent(int codepoint) {
}
