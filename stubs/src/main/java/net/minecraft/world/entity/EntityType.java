// Stand-in for Minecraft's entity kind (the host's part, not render-lib's): makes an entity of its kind in a level.
package net.minecraft.world.entity;

import java.util.function.Function;
import net.minecraft.world.entity.decoration.Mannequin;
import net.minecraft.world.level.Level;

public final class EntityType<T extends Entity> {
    public static final EntityType<Mannequin> MANNEQUIN = new EntityType<>("mannequin", Mannequin::new);

    private final String name;
    private final Function<Level, T> factory;

    private EntityType(String name, Function<Level, T> factory) {
        this.name = name;
        this.factory = factory;
    }

    public T create(Level level, EntitySpawnReason reason) {
        return factory.apply(level);
    }

    @Override
    public String toString() {
        return "minecraft:" + name;
    }
}
