// Stand-in for Fabric API's HUD element registry (the host's part, not render-lib's): keeps the HUD elements in
// drawing order (the vanilla ones draw nothing here); the start draws them each frame.
package net.fabricmc.fabric.api.client.rendering.v1.hud;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.resources.Identifier;

public final class HudElementRegistry {
    private static final List<Map.Entry<Identifier, HudElement>> ELEMENTS = new ArrayList<>(List.of(
            Map.entry(VanillaHudElements.BOSS_BAR, (graphics, deltaTracker) -> { })));

    private HudElementRegistry() {
    }

    public static synchronized void attachElementAfter(Identifier after, Identifier id, HudElement element) {
        int index = 0;
        while (index < ELEMENTS.size() && !ELEMENTS.get(index).getKey().equals(after)) index++;
        if (index == ELEMENTS.size()) throw new IllegalArgumentException("No HUD element " + after);
        ELEMENTS.add(index + 1, Map.entry(id, element));
    }

    /** The host draws the HUD: every element in order. */
    public static synchronized void render(GuiGraphicsExtractor graphics, DeltaTracker deltaTracker) {
        for (Map.Entry<Identifier, HudElement> element : List.copyOf(ELEMENTS)) {
            element.getValue().render(graphics, deltaTracker);
        }
    }
}
