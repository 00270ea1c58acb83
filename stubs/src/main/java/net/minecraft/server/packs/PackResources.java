// Stand-in for Minecraft's resource pack (the host's part, not render-lib's): the stand-in reads every pack from
// the classpath, so a pack holds nothing itself.
package net.minecraft.server.packs;

public interface PackResources {
}
