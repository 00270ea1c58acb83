// Stand-in for Minecraft's option value (the host's part, not render-lib's): a value plus a hook run on change.
package net.minecraft.client;

import java.util.Objects;
import java.util.function.Consumer;

public final class OptionInstance<T> {
    private final Consumer<T> onValueUpdate;
    private T value;

    public OptionInstance(T initialValue, Consumer<T> onValueUpdate) {
        this.value = initialValue;
        this.onValueUpdate = onValueUpdate;
    }

    public T get() {
        return value;
    }

    public void set(T newValue) {
        if (!Objects.equals(value, newValue)) {
            value = newValue;
            onValueUpdate.accept(newValue);
        }
    }
}
