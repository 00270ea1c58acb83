// Stand-in for Minecraft's resource manager (the host's part, not render-lib's): finds `<assets|data>/<ns>/<path>`.
// Like the game's, it is no functional interface (two abstract methods), so lambdas never match it.
package net.minecraft.server.packs.resources;

import java.io.IOException;
import java.io.InputStream;
import java.util.Optional;
import net.minecraft.resources.Identifier;

public interface ResourceManager {
    Optional<Resource> getResource(Identifier id);

    InputStream open(Identifier id) throws IOException;
}
