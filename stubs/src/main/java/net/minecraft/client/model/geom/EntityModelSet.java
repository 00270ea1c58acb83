// Stand-in for Minecraft's entity model set (the host's part, not render-lib's): bakes model layers.
package net.minecraft.client.model.geom;

public class EntityModelSet {
    public ModelPart bakeLayer(ModelLayerLocation layer) {
        return new ModelPart(layer);
    }
}
