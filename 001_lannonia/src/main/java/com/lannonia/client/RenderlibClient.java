/*
 * Fabric client entry point that bootstraps the GUI, HUD, world, screen and menu facades in that
 * order. It then starts the demo and the world smoke test only when the JVM system properties
 * renderlib.demo or renderlib.world.smoke are set to true.
 */
package com.lannonia.client;

import com.lannonia.Renderlib;
import com.lannonia.api.RenderLibGui;
import com.lannonia.api.RenderLibHud;
import com.lannonia.api.RenderLibMenu;
import com.lannonia.api.RenderLibScreen;
import com.lannonia.api.RenderLibWorld;

import net.fabricmc.api.ClientModInitializer;

public final class RenderlibClient implements ClientModInitializer {
    @Override
    public void onInitializeClient() {
        RenderLibGui.bootstrap();
        RenderLibHud.bootstrap();
        RenderLibWorld.bootstrap();
        RenderLibScreen.bootstrap();
        RenderLibMenu.bootstrap();
        if (Boolean.getBoolean("renderlib.demo")) {
            RenderlibDemo.bootstrap();
            Renderlib.LOGGER.info("RenderLib showcase enabled through -Drenderlib.demo=true");
        }
        if (Boolean.getBoolean("renderlib.world.smoke")) {
            WorldRenderSmoke.bootstrap();
        }
        Renderlib.LOGGER.info("Registered HUD and world render hooks");
    }
}
