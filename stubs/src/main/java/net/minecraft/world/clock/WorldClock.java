// Stand-in for Minecraft's world clock (the host's part, not render-lib's): total ticks, advanced unless paused.
package net.minecraft.world.clock;

public final class WorldClock {
    long totalTicks;
    boolean paused;

    public void tick() {
        if (!paused) {
            totalTicks++;
        }
    }
}
