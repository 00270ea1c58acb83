// Stand-in for Minecraft's render types (the host's part, not render-lib's): the vanilla render types the mod names.
package net.minecraft.client.renderer.rendertype;

import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.resources.Identifier;

public final class RenderTypes {
    private RenderTypes() {
    }

    public static RenderType beaconBeam(Identifier texture, boolean translucent) {
        RenderSetup.RenderSetupBuilder setup = RenderSetup.builder(
                translucent ? RenderPipelines.BEACON_BEAM_TRANSLUCENT : RenderPipelines.BEACON_BEAM_OPAQUE)
                .withTexture("Sampler0", texture);
        if (translucent) {
            setup.sortOnUpload();
        }
        return RenderType.create("beacon_beam" + (translucent ? "_translucent" : ""), setup.createRenderSetup());
    }
}
