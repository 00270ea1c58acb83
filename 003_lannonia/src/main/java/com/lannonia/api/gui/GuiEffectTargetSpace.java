/*
 * Keeps, for each offscreen render target, the device rectangle of the main framebuffer that the
 * target covers, along with that framebuffer's size. Callers register a target when they lease it
 * and forget it before they release it. region() then maps coordinates, localRect() clips a
 * framebuffer rect into target space, and writeMapping() writes the normalized rectangle into a
 * buffer. The weak map lets entries for unreachable targets drop out.
 */
package com.lannonia.api.gui;

import com.mojang.blaze3d.pipeline.RenderTarget;

import java.nio.ByteBuffer;
import java.util.Map;
import java.util.WeakHashMap;

// 记录离屏目标在主帧缓冲中所对应的设备区域。
final class GuiEffectTargetSpace {
    private static final Map<RenderTarget, Region> REGIONS = new WeakHashMap<>();

    private GuiEffectTargetSpace() {
    }

    static void register(RenderTarget target, GuiEffectCore.DeviceRect rect, int width, int height) {
        REGIONS.put(target, new Region(rect, width, height));
    }

    static void forget(RenderTarget target) {
        REGIONS.remove(target);
    }

    static Region region(RenderTarget target, int width, int height) {
        return REGIONS.getOrDefault(target, new Region(new GuiEffectCore.DeviceRect(0, 0, width, height), width, height));
    }

    static Region registered(RenderTarget target) {
        return REGIONS.get(target);
    }

    /**
     * Clips to the region and shifts by its corner: global (10,10,50,50) in region (20,0,100,40)
     * gives (0,10,30,40).
     */
    static GuiEffectCore.DeviceRect localRect(GuiEffectCore.DeviceRect global, Region region) {
        GuiEffectCore.DeviceRect rect = region.rect();
        int left = Math.max(global.left(), rect.left()) - rect.left();
        int top = Math.max(global.top(), rect.top()) - rect.top();
        int right = Math.min(global.right(), rect.right()) - rect.left();
        int bottom = Math.min(global.bottom(), rect.bottom()) - rect.top();
        return new GuiEffectCore.DeviceRect(left, top, right, bottom);
    }

    static void writeMapping(ByteBuffer buffer, int offset, Region region) {
        GuiEffectCore.DeviceRect rect = region.rect();
        // Writes four floats spanning 16 bytes from offset, each a fraction of the framebuffer
        // size: left 20 of width 200 writes 0.1.
        buffer.putFloat(offset, (float) rect.left() / region.width());
        buffer.putFloat(offset + 4, (float) rect.top() / region.height());
        buffer.putFloat(offset + 8, (float) rect.width() / region.width());
        buffer.putFloat(offset + 12, (float) rect.height() / region.height());
    }

    record Region(GuiEffectCore.DeviceRect rect, int width, int height) {
    }
}
