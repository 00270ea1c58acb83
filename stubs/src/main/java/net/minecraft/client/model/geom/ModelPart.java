// Stand-in for Minecraft's model part (the host's part, not render-lib's): a baked model layer, named by its location.
package net.minecraft.client.model.geom;

public record ModelPart(ModelLayerLocation layer) {
}
