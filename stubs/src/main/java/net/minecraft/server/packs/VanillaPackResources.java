// Stand-in for Minecraft's built-in pack (the host's part, not render-lib's): the game's own assets, read from the
// classpath like every other pack.
package net.minecraft.server.packs;

public class VanillaPackResources implements PackResources {
}
