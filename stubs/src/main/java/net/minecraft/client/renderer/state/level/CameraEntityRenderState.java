// Stand-in for Minecraft's camera entity render state (the host's part, not render-lib's): the camera entity effects of the frame.
package net.minecraft.client.renderer.state.level;

public class CameraEntityRenderState {
    public float hurtTime;
    public boolean isDeadOrDying;
    public boolean isPlayer;
    public float bob;
}
