/*
 * Starts the GUI subsystems and registers the devtools key mapping once, then opens, closes and
 * queries managed screens for a GuiView. Opening wraps the view in a new ManagedGuiScreen given
 * the screen it replaces, after asking any managed screen already showing whether it accepts
 * replacement. Closing goes through the showing screen's requestClose. Until bootstrap() has run,
 * the devtools check compares against plain F12 instead of the user's binding.
 */
package com.lannonia.api;

import com.mojang.blaze3d.platform.InputConstants;
import com.lannonia.Renderlib;
import com.lannonia.api.gui.GuiAssetManager;
import com.lannonia.api.gui.GuiFontManager;
import com.lannonia.api.gui.GuiView;
import com.lannonia.api.gui.ManagedGuiScreen;
import com.lannonia.api.gui.ToastComponent;
import com.lannonia.api.gui.ToastHandle;
import com.lannonia.api.gui.internal.VanillaItemModelRuntime;

import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

import org.lwjgl.glfw.GLFW;

/**
 * Client-side integration bootstrap for GUI systems.
 */
public final class RenderLibGui {
    /**
     * Null until bootstrap registers it; being non-null also keeps later bootstrap calls from
     * registering the mapping again.
     */
    private static KeyMapping devtoolsKeyMapping;

    private RenderLibGui() {
    }

    public static void bootstrap() {
        // The font, asset and item model runtimes are bootstrapped on every call; only the key
        // mapping registration is guarded.
        GuiFontManager.bootstrap();
        GuiAssetManager.bootstrap();
        VanillaItemModelRuntime.bootstrap();
        if (devtoolsKeyMapping == null) {
            // Registers the devtools mapping as key.render-lib.devtools, F12 by default, in a
            // category identified by Renderlib.id("gui").
            devtoolsKeyMapping = KeyMappingHelper.registerKeyMapping(new KeyMapping(
                    "key.render-lib.devtools",
                    InputConstants.Type.KEYSYM,
                    GLFW.GLFW_KEY_F12,
                    KeyMapping.Category.register(Renderlib.id("gui"))
            ));
        }
    }

    public static void clearAssetCache() {
        GuiAssetManager.clear();
    }

    /**
     * Starts preloading vanilla GUI item models.
     */
    public static void preloadVanillaItemModels() {
        VanillaItemModelRuntime.preload();
    }

    public static boolean isVanillaItemModelsReady() {
        return VanillaItemModelRuntime.isReady();
    }

    public static void open(GuiView view) {
        Minecraft client = Minecraft.getInstance();
        if (client == null) {
            return;
        }

        Screen current = client.screen;
        // Opening the view that is already showing does nothing, so a view is not stacked on top
        // of itself.
        if (current instanceof ManagedGuiScreen managed && managed.isFor(view)) {
            return;
        }
        // A managed screen that declines replacement stays open and this open request is dropped.
        if (current instanceof ManagedGuiScreen managed && !managed.requestReplacement()) {
            return;
        }

        // The view is built before its screen is created, and the screen that was showing is
        // passed to the new ManagedGuiScreen.
        view.ensureBuilt();
        client.setScreen(new ManagedGuiScreen(view, current));
    }

    public static void close(GuiView view) {
        Minecraft client = Minecraft.getInstance();
        if (client == null) {
            return;
        }

        // Only acts when this view is the one showing, and closes through requestClose instead of
        // setting a screen directly.
        if (client.screen instanceof ManagedGuiScreen managed && managed.isFor(view)) {
            managed.requestClose();
        }
    }

    public static boolean isOpen(GuiView view) {
        Minecraft client = Minecraft.getInstance();
        return client != null && client.screen instanceof ManagedGuiScreen managed && managed.isFor(view);
    }

    /**
     * Shows a toast through the given view.
     */
    public static ToastHandle showToast(GuiView view, ToastComponent toast) {
        return view.showToast(toast);
    }

    /**
     * Checks the key bound to the registered mapping; before bootstrap it falls back to F12.
     */
    public static boolean isDevtoolsToggle(int keyCode) {
        if (devtoolsKeyMapping == null) {
            return keyCode == GLFW.GLFW_KEY_F12;
        }
        InputConstants.Key bound = KeyMappingHelper.getBoundKeyOf(devtoolsKeyMapping);
        // Matches only keyboard-symbol bindings, so a mapping rebound to a mouse button never
        // matches a key code.
        return bound.getType() == InputConstants.Type.KEYSYM && bound.getValue() == keyCode;
    }
}
