// Stand-in for Minecraft's running reload (the host's part, not render-lib's): completes when every listener ran.
package net.minecraft.server.packs.resources;

import java.util.concurrent.CompletableFuture;

public interface ReloadInstance {
    CompletableFuture<?> done();
}
