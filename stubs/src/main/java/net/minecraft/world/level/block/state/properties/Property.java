// Stand-in for Minecraft's block-state property (the host's part, not render-lib's): a named key for a value of T.
package net.minecraft.world.level.block.state.properties;

public final class Property<T> {
    private final String name;

    public Property(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /** One property's value in a block state. */
    public record Value<T>(Property<T> property, T value) {
        public String valueName() {
            return String.valueOf(value);
        }
    }
}
