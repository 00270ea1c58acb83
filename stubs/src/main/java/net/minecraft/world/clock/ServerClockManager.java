// Stand-in for Minecraft's server clock manager (the host's part, not render-lib's): sets and pauses clocks.
package net.minecraft.world.clock;

public final class ServerClockManager {
    public void setTotalTicks(WorldClock clock, long ticks) {
        clock.totalTicks = ticks;
    }

    public void setPaused(WorldClock clock, boolean paused) {
        clock.paused = paused;
    }
}
