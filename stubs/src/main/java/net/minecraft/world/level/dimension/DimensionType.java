// Stand-in for Minecraft's dimension type (the host's part, not render-lib's): its default day clock.
package net.minecraft.world.level.dimension;

import java.util.Optional;
import net.minecraft.world.clock.WorldClock;

public record DimensionType(Optional<WorldClock> defaultClock) {
}
