// Stand-in for Minecraft's GUI element render state (the host's part, not render-lib's): one element the GUI renderer draws.
package net.minecraft.client.renderer.state.gui;

import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.gui.render.TextureSetup;

public interface GuiElementRenderState {
    void buildVertices(VertexConsumer consumer);

    RenderPipeline pipeline();

    TextureSetup textureSetup();

    /** The clip in GUI pixels, or null when unclipped. */
    ScreenRectangle scissorArea();

    /** The area covered in GUI pixels, or null when unknown. */
    ScreenRectangle bounds();
}
