// Stand-in for Minecraft's dumpable texture (the host's part, not render-lib's): a texture that can write its pixels to a folder.
package net.minecraft.client.renderer.texture;

import java.io.IOException;
import java.nio.file.Path;

import net.minecraft.resources.Identifier;

public interface Dumpable {
    void dumpContents(Identifier id, Path directory) throws IOException;
}
