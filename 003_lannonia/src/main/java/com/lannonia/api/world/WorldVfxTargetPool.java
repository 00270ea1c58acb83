/*
 * Adapts a generic frame target pool to TextureTarget by telling it how to create, check and
 * destroy a target, while leasing, reuse and the byte budget stay in the shared pool.
 */
package com.lannonia.api.world;

import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.textures.GpuTextureView;

/** Leases exact off-screen attachments for a frame and reuses them across frames under a byte budget. */
final class WorldVfxTargetPool {
    static final long DEFAULT_BUDGET = 192L * 1024 * 1024;
    private final WorldFrameTargetPool<TextureTarget> pool;

    WorldVfxTargetPool() {
        this(DEFAULT_BUDGET);
    }

    WorldVfxTargetPool(long budget) {
        pool = new WorldFrameTargetPool<>(budget, new WorldFrameTargetPool.Targets<>() {
            @Override
            public TextureTarget create(int width, int height, boolean depth) {
                return new TextureTarget("RenderLib World VFX Target", width, height, depth);
            }

            @Override
            public boolean alive(TextureTarget target, int width, int height, boolean depth) {
                // A pooled target passes only if its recorded size matches and its color view,
                // plus its depth view when depth is requested, is still open at that size.
                return target.width == width && target.height == height
                    && valid(target.getColorTextureView(), width, height)
                    && (!depth || valid(target.getDepthTextureView(), width, height));
            }

            @Override
            public void destroy(TextureTarget target) {
                target.destroyBuffers();
            }
        });
    }

    WorldFrameTargetPool.Lease<TextureTarget> acquire(int width, int height, boolean depth) {
        return pool.acquire(width, height, depth);
    }

    void beginFrame() {
        pool.beginFrame();
    }

    long bytes() {
        return pool.bytes();
    }

    void clear() {
        pool.clear();
    }

    private static boolean valid(GpuTextureView view, int width, int height) {
        // Only mip level 0, the full-size level, is compared with the requested size; a null or
        // closed view fails.
        return view != null && !view.isClosed() && view.getWidth(0) == width && view.getHeight(0) == height;
    }
}
