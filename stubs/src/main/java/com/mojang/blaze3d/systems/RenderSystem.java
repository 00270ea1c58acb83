// Stand-in for Minecraft's render system (the host's part, not render-lib's): hands out the recording device, the sampler
// cache and the dynamic transform uniforms, and knows the render thread.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.buffers.GpuBufferSlice;

import org.joml.Matrix4f;
import org.joml.Matrix4fc;
import org.joml.Vector3fc;
import org.joml.Vector4fc;

public final class RenderSystem {
    private static final GpuDevice DEVICE = new GpuDevice();
    private static final SamplerCache SAMPLERS = new SamplerCache();
    private static final DynamicUniforms DYNAMIC_UNIFORMS = new DynamicUniforms();
    private static final Matrix4f MODEL_VIEW = new Matrix4f();
    private static Thread renderThread = Thread.currentThread();

    private RenderSystem() {
    }

    /** The start calls this on the thread that draws frames. */
    public static void initRenderThread() {
        renderThread = Thread.currentThread();
    }

    public static boolean isOnRenderThread() {
        return Thread.currentThread() == renderThread;
    }

    public static void assertOnRenderThread() {
        if (!isOnRenderThread()) {
            throw new IllegalStateException("Rendersystem called from wrong thread");
        }
    }

    public static GpuDevice getDevice() {
        return DEVICE;
    }

    public static SamplerCache getSamplerCache() {
        return SAMPLERS;
    }

    public static DynamicUniforms getDynamicUniforms() {
        return DYNAMIC_UNIFORMS;
    }

    public static Matrix4fc getModelViewMatrix() {
        return MODEL_VIEW;
    }

    public static void bindDefaultUniforms(RenderPass pass) {
        pass.setUniform("Projection", DYNAMIC_UNIFORMS.projection);
    }

    /** Per-draw transforms; each write takes a fresh slice of a recorded buffer. */
    public static final class DynamicUniforms {
        private static final int TRANSFORM_BYTES = 160;
        private final GpuBuffer projection = new GpuBuffer("Projection", GpuBuffer.USAGE_UNIFORM, 64);

        public GpuBufferSlice writeTransform(Matrix4fc modelView, Vector4fc colorModulator, Vector3fc modelOffset,
                Matrix4fc textureMatrix) {
            return new GpuBuffer("Dynamic transforms", GpuBuffer.USAGE_UNIFORM, TRANSFORM_BYTES).slice();
        }
    }
}
