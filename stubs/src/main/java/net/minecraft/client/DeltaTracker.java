// Stand-in for Minecraft's frame timing (the host's part, not render-lib's): the partial tick of a frame.
package net.minecraft.client;

public interface DeltaTracker {
    DeltaTracker ZERO = ignored -> 0.0F;

    float getGameTimeDeltaPartialTick(boolean runsNormally);
}
