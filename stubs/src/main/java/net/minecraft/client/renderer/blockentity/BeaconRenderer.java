// Stand-in for Minecraft's beacon renderer (the host's part, not render-lib's): the beam texture id.
package net.minecraft.client.renderer.blockentity;

import net.minecraft.resources.Identifier;

public final class BeaconRenderer {
    public static final Identifier BEAM_LOCATION = Identifier.withDefaultNamespace("textures/entity/beacon_beam.png");

    private BeaconRenderer() {
    }
}
