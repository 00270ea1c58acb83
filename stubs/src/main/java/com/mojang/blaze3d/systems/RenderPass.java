// Stand-in for Minecraft's render pass (the host's part, not render-lib's): records the pipeline, bindings and draws asked of it.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.textures.GpuSampler;
import com.mojang.blaze3d.textures.GpuTextureView;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.LinkedHashSet;
import java.util.Set;

import net.minecraft.client.main.FrameLog;

public class RenderPass implements AutoCloseable {
    private final String label;
    private final String target;
    private final Set<String> bindings = new LinkedHashSet<>();
    private RenderPipeline pipeline;
    private String scissor = "";

    RenderPass(String label, String target) {
        this.label = label;
        this.target = target;
    }

    public void setPipeline(RenderPipeline pipeline) {
        this.pipeline = pipeline;
    }

    public void setUniform(String name, GpuBuffer buffer) {
        bindings.add(name);
    }

    public void setUniform(String name, GpuBufferSlice slice) {
        bindings.add(name);
    }

    public void bindTexture(String name, GpuTextureView texture, GpuSampler sampler) {
        bindings.add(name);
    }

    public void setVertexBuffer(int slot, GpuBuffer buffer) {
        bindings.add("vertices" + slot);
    }

    public void setIndexBuffer(GpuBuffer buffer, VertexFormat.IndexType indexType) {
        bindings.add("indices");
    }

    public void enableScissor(int x, int y, int width, int height) {
        scissor = " scissor " + x + "," + y + " " + width + "x" + height;
    }

    /**
     * Logs a line instead of issuing a GPU draw as the real pass does.
     */
    public void draw(int firstVertex, int vertexCount) {
        FrameLog.record("render", "draw " + describe() + " " + vertexCount + " vertices");
    }

    public void drawIndexed(int baseVertex, int firstIndex, int indexCount, int instanceCount) {
        FrameLog.record("render", "drawIndexed " + describe() + " " + indexCount + " indices x" + instanceCount);
    }

    private String describe() {
        if (pipeline == null) {
            throw new IllegalStateException("Draw in pass " + label + " without a pipeline");
        }
        return pipeline.getLocation() + " -> " + target + scissor + " " + bindings;
    }

    /**
     * Does nothing, where the real pass ends recording when closed.
     */
    @Override
    public void close() {
    }
}
