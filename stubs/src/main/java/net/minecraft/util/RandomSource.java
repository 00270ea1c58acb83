// Stand-in for Minecraft's random source (the host's part, not render-lib's): what picks obfuscated glyphs.
package net.minecraft.util;

public interface RandomSource {
}
