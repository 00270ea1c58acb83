// Stand-in for Minecraft's command build context (the host's part, not render-lib's): registry access for
// argument types; the stand-in has no registries to offer.
package net.minecraft.commands;

public interface CommandBuildContext {
}
