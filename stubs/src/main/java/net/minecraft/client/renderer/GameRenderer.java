// Stand-in for Minecraft's game renderer (the host's part, not render-lib's): holds the main camera and the frame's render
// state, and records the menu background blur when it runs.
package net.minecraft.client.renderer;

import net.minecraft.client.Camera;
import net.minecraft.client.main.FrameLog;
import net.minecraft.client.renderer.state.GameRenderState;

public class GameRenderer {
    private final Camera mainCamera = new Camera();
    private final GameRenderState gameRenderState = new GameRenderState();

    public Camera getMainCamera() {
        return mainCamera;
    }

    public GameRenderState getGameRenderState() {
        return gameRenderState;
    }

    /** Blurs what is drawn so far behind a menu. */
    public void processBlurEffect() {
        FrameLog.record("render", "blur");
    }
}
