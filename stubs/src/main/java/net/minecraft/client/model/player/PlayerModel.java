// Stand-in for Minecraft's player model (the host's part, not render-lib's): a baked player model, wide or slim.
package net.minecraft.client.model.player;

import net.minecraft.client.model.geom.ModelPart;

public class PlayerModel {
    private final ModelPart root;
    private final boolean slim;

    public PlayerModel(ModelPart root, boolean slim) {
        this.root = root;
        this.slim = slim;
    }

    @Override
    public String toString() {
        return (slim ? "slim " : "wide ") + root.layer();
    }
}
