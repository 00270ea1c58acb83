// Stand-in for Minecraft's model layers (the host's part, not render-lib's): the vanilla player model layers.
package net.minecraft.client.model.geom;

import net.minecraft.resources.Identifier;

public final class ModelLayers {
    public static final ModelLayerLocation PLAYER = new ModelLayerLocation(Identifier.withDefaultNamespace("player"), "main");
    public static final ModelLayerLocation PLAYER_SLIM =
            new ModelLayerLocation(Identifier.withDefaultNamespace("player_slim"), "main");

    private ModelLayers() {
    }
}
