// Stand-in for Minecraft's utilities (the host's part, not render-lib's): the background executor.
package net.minecraft.util;

import java.util.concurrent.Executors;

public final class Util {
    private static final TracingExecutor BACKGROUND = new TracingExecutor(Executors.newCachedThreadPool(task -> {
        Thread thread = new Thread(task, "Worker-Main");
        thread.setDaemon(true);
        return thread;
    }));

    private Util() {
    }

    public static TracingExecutor backgroundExecutor() {
        return BACKGROUND;
    }
}
