// Stand-in for Minecraft's GUI drawing context (the host's part, not render-lib's): keeps the pose and scissor stacks,
// adds what is drawn to the GUI render state and records each call ("gui: fill ...", "gui: text ...", "gui: texture ...").
package net.minecraft.client.gui;

import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.vertex.VertexConsumer;
import java.util.ArrayDeque;
import java.util.Deque;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.gui.render.TextureSetup;
import net.minecraft.client.main.FrameLog;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.state.gui.GuiElementRenderState;
import net.minecraft.client.renderer.state.gui.GuiRenderState;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;
import org.joml.Matrix3x2f;
import org.joml.Matrix3x2fStack;
import org.joml.Quaternionf;
import org.joml.Vector2f;
import org.joml.Vector3f;

public class GuiGraphicsExtractor {
    /** Fabric API widens this field; render-lib reads it directly and through its mixin. */
    public final GuiRenderState guiRenderState;
    private final int guiWidth;
    private final int guiHeight;
    private final Matrix3x2fStack pose = new Matrix3x2fStack(16);
    private final Deque<ScreenRectangle> scissorStack = new ArrayDeque<>();

    /** A context drawing into {@code guiRenderState} over a GUI of guiWidth x guiHeight scaled pixels. */
    public GuiGraphicsExtractor(GuiRenderState guiRenderState, int guiWidth, int guiHeight) {
        this.guiRenderState = guiRenderState;
        this.guiWidth = guiWidth;
        this.guiHeight = guiHeight;
    }

    public int guiWidth() {
        return guiWidth;
    }

    public int guiHeight() {
        return guiHeight;
    }

    public Matrix3x2fStack pose() {
        return pose;
    }

    /** Clips later drawing to the posed rectangle, within the clip already in force. */
    public void enableScissor(int x0, int y0, int x1, int y1) {
        ScreenRectangle area = new ScreenRectangle(x0, y0, x1 - x0, y1 - y0).transformMaxBounds(pose);
        ScreenRectangle outer = scissorStack.peek();
        if (outer != null) {
            ScreenRectangle inside = outer.intersection(area);
            area = inside == null ? ScreenRectangle.empty() : inside;
        }
        scissorStack.push(area);
    }

    public void disableScissor() {
        if (scissorStack.isEmpty()) {
            throw new IllegalStateException("Scissor stack underflow");
        }
        scissorStack.pop();
    }

    public void fill(int x0, int y0, int x1, int y1, int color) {
        ScreenRectangle area = new ScreenRectangle(Math.min(x0, x1), Math.min(y0, y1), Math.abs(x1 - x0), Math.abs(y1 - y0));
        Quad quad = new Quad(RenderPipelines.GUI, TextureSetup.noTexture(), new Matrix3x2f(pose), area, 0, 0, 1, 1,
                color, scissorStack.peek());
        FrameLog.record("gui", "fill " + place(quad.bounds()) + " #" + hex(color));
        guiRenderState.addGuiElement(quad);
    }

    /** Draws a region (u, v, regionWidth x regionHeight of a textureWidth x textureHeight texture) stretched over width x height. */
    public void blit(RenderPipeline pipeline, Identifier texture, int x, int y, float u, float v, int width, int height,
            int regionWidth, int regionHeight, int textureWidth, int textureHeight, int color) {
        // The texture is only named in the log: the quad gets no texture setup, while the game
        // binds the texture's view and sampler to it.
        Quad quad = new Quad(pipeline, TextureSetup.noTexture(), new Matrix3x2f(pose), new ScreenRectangle(x, y, width, height),
                u / textureWidth, v / textureHeight, (u + regionWidth) / textureWidth, (v + regionHeight) / textureHeight,
                color, scissorStack.peek());
        FrameLog.record("gui", "texture " + texture + " " + place(quad.bounds()) + " from " + (int) u + "," + (int) v + " "
                + regionWidth + "x" + regionHeight + " of " + textureWidth + "x" + textureHeight + " #" + hex(color));
        guiRenderState.addGuiElement(quad);
    }

    public void text(Font font, Component text, int x, int y, int color, boolean shadow) {
        text(font, text.getVisualOrderText(), x, y, color, shadow);
    }

    public void text(Font font, FormattedCharSequence text, int x, int y, int color, boolean shadow) {
        StringBuilder plain = new StringBuilder();
        text.accept((index, style, codePoint) -> {
            plain.appendCodePoint(codePoint);
            return true;
        });
        Vector2f at = pose.transformPosition(x, y, new Vector2f());
        // Text is only logged and never added to the render state, unlike the game, which submits
        // a text element there, so later draws show nothing for it.
        FrameLog.record("gui", "text '" + plain + "' at " + Math.round(at.x) + "," + Math.round(at.y) + " #" + hex(color)
                + (shadow ? " shadow" : ""));
    }

    public void entity(EntityRenderState state, float scale, Vector3f translation, Quaternionf rotation,
            Quaternionf cameraRotation, int x0, int y0, int x1, int y1) {
        // Entity and skin previews are only logged here; the game adds an element for each to the
        // render state, so no draw follows them.
        FrameLog.record("gui", "entity " + x0 + "," + y0 + " " + (x1 - x0) + "x" + (y1 - y0) + " scale " + scale
                + (state.outlineColor() == 0 ? "" : " outline #" + hex(state.outlineColor())));
    }

    public void skin(PlayerModel model, Identifier texture, float scale, float rotationX, float rotationY, float pivotY,
            int x0, int y0, int x1, int y1) {
        FrameLog.record("gui", "skin " + texture + " " + x0 + "," + y0 + " " + (x1 - x0) + "x" + (y1 - y0) + " scale " + scale);
    }

    private static String place(ScreenRectangle area) {
        return area == null ? "clipped" : area.x() + "," + area.y() + " " + area.width() + "x" + area.height();
    }

    private static String hex(int argb) {
        return String.format("%08x", argb);
    }

    /** A posed rectangle, untextured or showing the texture's u0,v0..u1,v1 part, tinted by color. */
    private record Quad(RenderPipeline pipeline, TextureSetup textureSetup, Matrix3x2f pose, ScreenRectangle area,
            float u0, float v0, float u1, float v1, int color, ScreenRectangle scissorArea) implements GuiElementRenderState {
        @Override
        public void buildVertices(VertexConsumer consumer) {
            vertex(consumer, area.left(), area.top(), u0, v0);
            vertex(consumer, area.left(), area.bottom(), u0, v1);
            vertex(consumer, area.right(), area.bottom(), u1, v1);
            vertex(consumer, area.right(), area.top(), u1, v0);
        }

        private void vertex(VertexConsumer consumer, float x, float y, float u, float v) {
            Vector2f at = pose.transformPosition(x, y, new Vector2f());
            consumer.addVertex(at.x, at.y, 0).setUv(u, v).setColor(color);
        }

        @Override
        public ScreenRectangle bounds() {
            ScreenRectangle posed = area.transformMaxBounds(pose);
            return scissorArea == null ? posed : scissorArea.intersection(posed);
        }
    }
}
