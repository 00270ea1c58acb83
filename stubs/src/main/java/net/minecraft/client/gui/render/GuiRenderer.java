// Stand-in for Minecraft's GUI renderer (the host's part, not render-lib's): turns the GUI render state into draws, stratum
// by stratum, and "executes" them by recording each one ("draw: <pipeline> x,y WxH ..."); no GPU.
package net.minecraft.client.gui.render;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.main.FrameLog;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.state.gui.GuiElementRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.state.gui.GuiRenderState;

public class GuiRenderer {
    private final GuiRenderState renderState;
    private final List<Draw> draws = new ArrayList<>();

    public GuiRenderer(GuiRenderState renderState) {
        this.renderState = renderState;
    }

    /** Draws the render state: strata in order, with the menu blur between the strata before and after it. */
    public void render(GpuBufferSlice fogBuffer) {
        draws.clear();
        int firstDrawAfterBlur = -1;
        for (int stratum = 0; stratum < renderState.strataCount(); stratum++) {
            if (stratum == renderState.firstStratumAfterBlur()) {
                firstDrawAfterBlur = draws.size();
            }
            renderState.forEachElement(stratum, element -> draws.add(new Draw(element.pipeline(), describe(element))));
            renderState.forEachItem(stratum, item -> {
                // Submitting the item's model records it (with its model id), as the game does before it draws the slot.
                item.itemStackRenderState().submit(new PoseStack(), null, 15728880, OverlayTexture.NO_OVERLAY, 0);
                draws.add(new Draw(RenderPipelines.GUI_TEXTURED, "item " + item.x() + "," + item.y() + " 16x16"));
            });
        }
        Supplier<String> debugGroup = () -> "GUI";
        if (firstDrawAfterBlur < 0) {
            executeDrawRange(debugGroup, null, fogBuffer, null, null, null, 0, draws.size());
        } else {
            executeDrawRange(debugGroup, null, fogBuffer, null, null, null, 0, firstDrawAfterBlur);
            FrameLog.record("draw", "blur");
            Minecraft.getInstance().gameRenderer.processBlurEffect();
            executeDrawRange(debugGroup, null, fogBuffer, null, null, null, firstDrawAfterBlur, draws.size());
        }
        draws.clear();
    }

    private void executeDrawRange(Supplier<String> debugGroupNameProvider, RenderTarget mainRenderTarget,
            GpuBufferSlice fogBuffer, GpuBufferSlice dynamicTransforms, GpuBuffer indexBuffer,
            VertexFormat.IndexType indexType, int startIndex, int endIndex) {
        for (int index = startIndex; index < endIndex; index++) {
            Draw draw = draws.get(index);
            FrameLog.record("draw", (draw.pipeline == null ? "?" : draw.pipeline.getLocation()) + " " + draw.what);
        }
    }

    /** Bounds, clip and vertex count of one element; building its vertices runs the element's own geometry code. */
    private static String describe(GuiElementRenderState element) {
        int[] vertices = {0};
        VertexConsumer counter = (VertexConsumer) Proxy.newProxyInstance(VertexConsumer.class.getClassLoader(),
                new Class<?>[] {VertexConsumer.class}, (proxy, method, args) -> {
                    if (method.getName().equals("addVertex")) {
                        vertices[0]++;
                    }
                    Class<?> type = method.getReturnType();
                    return type.isInstance(proxy) ? proxy : type == boolean.class ? false : type.isPrimitive() && type != void.class ? 0 : null;
                });
        element.buildVertices(counter);
        ScreenRectangle scissor = element.scissorArea();
        return place(element.bounds()) + (scissor == null ? "" : " clip " + place(scissor)) + " " + vertices[0] + " vertices";
    }

    private static String place(ScreenRectangle area) {
        return area == null ? "-" : area.x() + "," + area.y() + " " + area.width() + "x" + area.height();
    }

    /** One queued draw: the pipeline it uses and what it covers. */
    private static final class Draw {
        private final RenderPipeline pipeline;
        private final String what;

        private Draw(RenderPipeline pipeline, String what) {
            this.pipeline = pipeline;
            this.what = what;
        }
    }
}
