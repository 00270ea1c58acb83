// Stand-in for Minecraft's submit node storage (the host's part, not render-lib's): the collector a level frame hands out;
// it runs each geometry submit against a counting consumer and records the submit with its vertex count.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.main.FrameLog;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.util.FormattedCharSequence;

/**
 * Unlike the game's storage, which keeps each submit to draw later, this draws nothing. Geometry
 * is run at once against a vertex counter and logged with its order, and text is logged without
 * its characters, light or outline.
 */
public class SubmitNodeStorage implements SubmitNodeCollector {
    @Override
    public OrderedSubmitNodeCollector order(int order) {
        return new Ordered(order);
    }

    @Override
    public void submitCustomGeometry(PoseStack poseStack, RenderType renderType, CustomGeometryRenderer renderer) {
        geometry(0, poseStack, renderType, renderer);
    }

    @Override
    public void submitText(PoseStack poseStack, float x, float y, FormattedCharSequence text, boolean dropShadow,
            Font.DisplayMode displayMode, int lightCoords, int color, int backgroundColor, int outlineColor) {
        text(0, x, y, displayMode, color, backgroundColor);
    }

    private void geometry(int order, PoseStack poseStack, RenderType renderType, CustomGeometryRenderer renderer) {
        CountingConsumer counter = new CountingConsumer();
        renderer.render(poseStack.last(), counter);
        FrameLog.record("world", "geometry " + renderType + " " + counter.vertices + " vertices (order " + order + ")");
    }

    private void text(int order, float x, float y, Font.DisplayMode displayMode, int color, int backgroundColor) {
        FrameLog.record("world", "text at " + x + "," + y + " " + displayMode + " #" + Integer.toHexString(color)
                + " background #" + Integer.toHexString(backgroundColor) + " (order " + order + ")");
    }

    private final class Ordered implements OrderedSubmitNodeCollector {
        private final int order;

        private Ordered(int order) {
            this.order = order;
        }

        @Override
        public void submitCustomGeometry(PoseStack poseStack, RenderType renderType, CustomGeometryRenderer renderer) {
            geometry(order, poseStack, renderType, renderer);
        }

        @Override
        public void submitText(PoseStack poseStack, float x, float y, FormattedCharSequence text, boolean dropShadow,
                Font.DisplayMode displayMode, int lightCoords, int color, int backgroundColor, int outlineColor) {
            text(order, x, y, displayMode, color, backgroundColor);
        }
    }

    private static final class CountingConsumer implements VertexConsumer {
        private int vertices;

        @Override
        public VertexConsumer addVertex(float x, float y, float z) {
            vertices++;
            return this;
        }

        @Override
        public VertexConsumer setColor(int red, int green, int blue, int alpha) {
            return this;
        }

        @Override
        public VertexConsumer setUv(float u, float v) {
            return this;
        }

        @Override
        public VertexConsumer setUv1(int u, int v) {
            return this;
        }

        @Override
        public VertexConsumer setUv2(int u, int v) {
            return this;
        }

        @Override
        public VertexConsumer setNormal(float x, float y, float z) {
            return this;
        }

        @Override
        public VertexConsumer setLineWidth(float width) {
            return this;
        }
    }
}
