// Stand-in for Minecraft's screenshot helper (the host's part, not render-lib's): nothing is drawn, so the image
// handed over is a blank placeholder of the target's size.
package net.minecraft.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.NativeImage;
import java.util.function.Consumer;
import net.minecraft.client.main.FrameLog;

public final class Screenshot {
    private Screenshot() {
    }

    public static void takeScreenshot(RenderTarget target, Consumer<NativeImage> callback) {
        FrameLog.record("render", "screenshot " + target.width + "x" + target.height);
        callback.accept(new NativeImage(target.width, target.height, true));
    }
}
