// Stand-in for Fabric API's client command source (the host's part, not render-lib's): who runs a client command.
package net.fabricmc.fabric.api.client.command.v2;

public interface FabricClientCommandSource {
}
