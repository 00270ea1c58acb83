/*
 * Wires a showcase view into the client. A one-time bootstrap preloads the view, registers a key
 * mapping bound to R by default, and hooks an end-of-tick listener. That listener opens the view
 * on each key press, and opens it once on its own when the renderlib.demo.autopen system property
 * is true and a world is loaded.
 */
package com.lannonia.client;

import com.mojang.blaze3d.platform.InputConstants;
import com.lannonia.Renderlib;
import com.lannonia.client.showcase.RenderlibLibraryExplorerView;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import org.lwjgl.glfw.GLFW;

/**
 * Client-side showcase bootstrap.
 */
public final class RenderlibDemo {
    private static final RenderlibLibraryExplorerView VIEW = new RenderlibLibraryExplorerView();
    private static final KeyMapping.Category CATEGORY =
            KeyMapping.Category.register(Renderlib.id("showcase"));
    /**
     * Stays null until bootstrap runs, and tick is only registered after it is set.
     */
    private static KeyMapping openKey;
    private static boolean bootstrapped;
    private static boolean autoOpened;

    private RenderlibDemo() {
    }

    public static void bootstrap() {
        if (bootstrapped) return;
        bootstrapped = true;
        VIEW.preload();
        openKey = KeyMappingHelper.registerKeyMapping(new KeyMapping(
                "key.render-lib.open_showcase",
                InputConstants.Type.KEYSYM,
                GLFW.GLFW_KEY_R,
                CATEGORY
        ));
        ClientTickEvents.END_CLIENT_TICK.register(RenderlibDemo::tick);
    }

    private static void tick(Minecraft client) {
        while (openKey.consumeClick()) VIEW.open();
        if (!autoOpened
                && Boolean.getBoolean("renderlib.demo.autopen")
                && client.level != null) {
            VIEW.open();
            // Set from isOpen rather than to true, so if opening did not take effect the auto-open
            // is tried again next tick.
            autoOpened = VIEW.isOpen();
        }
    }
}
