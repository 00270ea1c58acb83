// Stand-in for Minecraft's registry (the host's part, not render-lib's): the id of a registered value.
package net.minecraft.core;

import net.minecraft.resources.Identifier;

public interface Registry<T> {
    Identifier getKey(T value);
}
