// Stand-in for Minecraft's options render state (the host's part, not render-lib's): the options extracted for the frame.
package net.minecraft.client.renderer.state;

public class OptionsRenderState {
    public boolean bobView = true;
}
