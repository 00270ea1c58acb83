// Stand-in for Minecraft's mannequin entity (the host's part, not render-lib's): a player-shaped entity with
// item-style components such as the profile it shows.
package net.minecraft.world.entity.decoration;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

public class Mannequin extends Entity {
    private final Map<DataComponentType<?>, Object> components = new HashMap<>();

    public Mannequin(Level level) {
        super(level);
    }

    public <T> void setComponent(DataComponentType<T> type, T value) {
        components.put(type, value);
    }
}
