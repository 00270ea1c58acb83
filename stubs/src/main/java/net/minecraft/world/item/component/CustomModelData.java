// Stand-in for Minecraft's custom-model-data item component (the host's part, not render-lib's).
package net.minecraft.world.item.component;

import java.util.List;

public record CustomModelData(List<Float> floats, List<Boolean> flags, List<String> strings, List<Integer> colors) {
}
