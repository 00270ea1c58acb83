// Stand-in for Minecraft's text colour (the host's part, not render-lib's): an RGB value.
package net.minecraft.network.chat;

public record TextColor(int value) {
    public int getValue() {
        return value;
    }
}
