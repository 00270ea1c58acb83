// Stand-in for Fabric API's level extraction context (the host's part, not render-lib's): what the level frame
// being extracted sees.
package net.fabricmc.fabric.api.client.rendering.v1.level;

import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.multiplayer.ClientLevel;

public interface LevelExtractionContext {
    ClientLevel level();

    Camera camera();

    DeltaTracker deltaTracker();
}
