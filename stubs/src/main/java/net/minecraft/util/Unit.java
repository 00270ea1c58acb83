// Stand-in for Minecraft's unit value (the host's part, not render-lib's): the single "nothing" value.
package net.minecraft.util;

public enum Unit {
    INSTANCE
}
