package com.lannonia.start;

import com.lannonia.api.RenderColor;
import com.lannonia.api.RenderLibHud;
import com.lannonia.api.RenderLibWorld;
import com.lannonia.api.world.WorldMaterial;
import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.world.phys.AABB;

/** A test mod run by the start: counts client ticks, draws a bar as long as the count on the HUD and draws a box in the level. */
public final class StartProbe implements ClientModInitializer {
    private static int ticks;

    @Override
    public void onInitializeClient() {
        ClientTickEvents.END_CLIENT_TICK.register(client -> ticks++);
        RenderLibHud.register((root, deltaTracker) -> root.rect(0, 0, 10 * ticks, 5, RenderColor.RED));
        RenderLibWorld.register(context -> context.box(new AABB(0, 64, 4, 1, 65, 5), WorldMaterial.DEFAULT));
    }
}
