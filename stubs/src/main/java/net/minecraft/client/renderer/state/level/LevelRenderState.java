// Stand-in for Minecraft's level render state (the host's part, not render-lib's): the level state extracted for the frame.
package net.minecraft.client.renderer.state.level;

public class LevelRenderState {
    public final CameraRenderState cameraRenderState = new CameraRenderState();
}
