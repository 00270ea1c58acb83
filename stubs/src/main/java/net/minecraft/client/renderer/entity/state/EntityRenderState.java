// Stand-in for Minecraft's entity render state (the host's part, not render-lib's): what is extracted from an entity to draw it.
package net.minecraft.client.renderer.entity.state;

public class EntityRenderState {
    public float boundingBoxHeight;
    public int lightCoords = 15728880;
    private int outlineColor;

    /** The glowing-outline colour, 0 when the entity has no outline (the host reads it when it draws the entity). */
    public int outlineColor() {
        return outlineColor;
    }
}
