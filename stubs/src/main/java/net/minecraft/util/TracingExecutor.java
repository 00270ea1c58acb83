// Stand-in for Minecraft's named executor (the host's part, not render-lib's): runs tasks on a shared pool.
package net.minecraft.util;

import java.util.concurrent.Executor;

public record TracingExecutor(Executor service) implements Executor {
    /** The same pool; the name only labels work in the real game. */
    public Executor forName(String name) {
        return this;
    }

    @Override
    public void execute(Runnable task) {
        service.execute(task);
    }
}
