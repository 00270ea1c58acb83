/*
 * Immutable holder of the client, the screen, its host bounds and the handled-screen context, all
 * passed to extension callbacks. The fields are final, set only in the constructor and not checked
 * for null.
 */
package com.lannonia.api;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

public final class ScreenExtensionContext {
    private final Minecraft client;
    private final Screen screen;
    private final ScreenBounds hostBounds;
    /**
     * May hold a MenuHostContext; VirtualMenuSession casts this value to that type.
     */
    private final HandledScreenContext handledScreen;

    public ScreenExtensionContext(
            Minecraft client,
            Screen screen,
            ScreenBounds hostBounds,
            HandledScreenContext handledScreen
    ) {
        this.client = client;
        this.screen = screen;
        this.hostBounds = hostBounds;
        this.handledScreen = handledScreen;
    }

    public Minecraft client() {
        return client;
    }

    public Screen screen() {
        return screen;
    }

    public ScreenBounds hostBounds() {
        return hostBounds;
    }

    public HandledScreenContext handledScreen() {
        return handledScreen;
    }
}
