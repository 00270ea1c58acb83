// Stand-in for Minecraft's mob effect (the host's part, not render-lib's).
package net.minecraft.world.effect;

public class MobEffect {
}
