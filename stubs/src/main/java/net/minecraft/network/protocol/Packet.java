// Stand-in for Minecraft's network packet (the host's part, not render-lib's).
package net.minecraft.network.protocol;

public interface Packet<T> {
}
