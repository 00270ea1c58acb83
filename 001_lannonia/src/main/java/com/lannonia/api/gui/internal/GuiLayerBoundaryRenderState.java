/*
 * GUI element that draws nothing visible and exists only to mark where a layer boundary sits in
 * the render stream. Each constructor call appends its boundary to a static FIFO queue shared by
 * all instances. It also stamps a sequence number into the element's 1x1 scissor origin. The
 * stream consumer can then recognise markers by their dedicated pipeline and take the matching
 * boundaries with poll in construction order. clear drops any queued boundaries.
 */
package com.lannonia.api.gui.internal;

import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.lannonia.Renderlib;

import java.util.ArrayDeque;
import java.util.Deque;

import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.gui.render.TextureSetup;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.state.gui.GuiElementRenderState;

/** Empty GUI element that queues a layer boundary and marks its position in the render stream. */
public final class GuiLayerBoundaryRenderState implements GuiElementRenderState {
    /**
     * Registered once, when the class loads, as a copy of the GUI snippet pipeline under its own
     * location. A marker draw can therefore be told apart by pipeline identity.
     */
    private static final RenderPipeline PIPELINE = RenderPipelines.register(RenderPipeline
            .builder(RenderPipelines.GUI_SNIPPET)
            .withLocation(Renderlib.id("pipeline/gui_layer_boundary")).build());
    /**
     * Shared across all instances and accessed only while holding its own monitor. Boundaries
     * leave it in the same order they were added.
     */
    private static final Deque<GuiLayerBoundary> PENDING = new ArrayDeque<>();
    /**
     * Running marker counter. Only its low 30 bits reach the scissor, so numbering wraps to 0
     * after 2^30 markers.
     */
    private static long markerIdentity;

    private final ScreenRectangle scissor;
    /**
     * Fixed 1x1 bounds that match the quad built in buildVertices.
     */
    private final ScreenRectangle bounds = new ScreenRectangle(0, 0, 1, 1);

    public GuiLayerBoundaryRenderState(GuiLayerBoundary boundary) {
        synchronized (PENDING) {
            PENDING.addLast(boundary);
        }
        // Encode the marker's sequence number into the scissor origin.
        int encoded = (int) (++markerIdentity & 0x3fff_ffffL);
        // The low 15 bits become x and the next 15 bits become y. For example, marker 40000 gives
        // x = 40000 & 0x7fff = 7232 and y = 40000 >>> 15 = 1.
        scissor = new ScreenRectangle(encoded & 0x7fff, encoded >>> 15, 1, 1);
    }

    public static RenderPipeline boundaryPipeline() { return PIPELINE; }

    /**
     * Removes and returns the oldest pending boundary, or {@code null} when none is queued.
     */
    public static GuiLayerBoundary poll() {
        synchronized (PENDING) {
            return PENDING.pollFirst();
        }
    }

    public static void clear() {
        synchronized (PENDING) { PENDING.clear(); }
    }

    /**
     * Emits a unit quad with color 0 to match the 1x1 bounds. The element is only a position
     * marker in the stream.
     */
    @Override public void buildVertices(VertexConsumer consumer) {
        consumer.addVertex(0, 0, 0).setColor(0);
        consumer.addVertex(0, 1, 0).setColor(0);
        consumer.addVertex(1, 1, 0).setColor(0);
        consumer.addVertex(1, 0, 0).setColor(0);
    }
    @Override public RenderPipeline pipeline() { return PIPELINE; }
    @Override public TextureSetup textureSetup() { return TextureSetup.noTexture(); }
    /**
     * Returns the scissor that carries the encoded marker number rather than a real clipping area.
     */
    @Override public ScreenRectangle scissorArea() { return scissor; }
    @Override public ScreenRectangle bounds() { return bounds; }
}
