// Stand-in for Fabric API's level render context (the host's part, not render-lib's): where a level render stage
// submits its draws.
package net.fabricmc.fabric.api.client.rendering.v1.level;

import net.minecraft.client.renderer.SubmitNodeCollector;

public interface LevelRenderContext {
    SubmitNodeCollector submitNodeCollector();
}
