/*
 * Static entry points for the GUI library: it bootstraps fonts, assets and vanilla item models,
 * clears the asset cache, and opens or closes GuiViews as ManagedGuiScreen instances over the
 * current screen. It also registers a devtools key mapping that defaults to F12. Before that
 * mapping exists, the toggle check compares against F12 directly.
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

public final class RenderLibGui {
    private static KeyMapping devtoolsKeyMapping;

    private RenderLibGui() {}

    public static void bootstrap() {
        // The managers are bootstrapped on every call; only the key mapping is guarded, so it is
        // registered at most once.
        GuiFontManager.bootstrap();
        GuiAssetManager.bootstrap();
        VanillaItemModelRuntime.bootstrap();
        if (devtoolsKeyMapping == null) {
            devtoolsKeyMapping = KeyMappingHelper.registerKeyMapping(new KeyMapping(
                    "key.render-lib.devtools",
                    InputConstants.Type.KEYSYM,
                    GLFW.GLFW_KEY_F12,
                    KeyMapping.Category.register(Renderlib.id("gui"))));
        }
    }

    public static void clearAssetCache() {
        GuiAssetManager.clear();
    }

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
        // Opening the view already on screen does nothing. If the current managed screen refuses
        // replacement, the open is dropped. Otherwise the new screen receives the screen it
        // replaces.
        if (current instanceof ManagedGuiScreen managed && managed.isFor(view)) {
            return;
        }
        if (current instanceof ManagedGuiScreen managed && !managed.requestReplacement()) {
            return;
        }
        client.setScreen(new ManagedGuiScreen(view, current));
    }

    public static void close(GuiView view) {
        Minecraft client = Minecraft.getInstance();
        if (client == null) {
            return;
        }
        // Only closes when the current screen shows this view, and does it through requestClose
        // rather than replacing the screen directly.
        if (client.screen instanceof ManagedGuiScreen managed && managed.isFor(view)) {
            managed.requestClose();
        }
    }

    public static boolean isOpen(GuiView view) {
        Minecraft client = Minecraft.getInstance();
        return client != null && client.screen instanceof ManagedGuiScreen managed && managed.isFor(view);
    }

    public static ToastHandle showToast(GuiView view, ToastComponent toast) {
        // Delegates straight to the view and does not check whether it is open.
        return view.showToast(toast);
    }

    /**
     * Compares against the key bound to the registered mapping; before bootstrap it falls back to
     * F12.
     */
    public static boolean isDevtoolsToggle(int keyCode) {
        if (devtoolsKeyMapping == null) {
            return keyCode == GLFW.GLFW_KEY_F12;
        }
        InputConstants.Key bound = KeyMappingHelper.getBoundKeyOf(devtoolsKeyMapping);
        // Only keyboard bindings can match, so a mapping rebound to a mouse button never equals a
        // key code.
        return bound.getType() == InputConstants.Type.KEYSYM && bound.getValue() == keyCode;
    }
}
