/*
 * Opens, closes and queries a GuiView by wrapping it in a ManagedGuiScreen set as the client's
 * current screen. bootstrap also registers the devtools key mapping, which isDevtoolsToggle later
 * reads. Every screen operation does nothing when no client instance exists.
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

import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

public final class RenderLibGui {
	private static KeyMapping devtoolsKeyMapping;

	private RenderLibGui() {
	}

	public static void bootstrap() {
		GuiFontManager.bootstrap();
		GuiAssetManager.bootstrap();
		// Guarded so a repeated bootstrap registers no second mapping, while the font and asset
		// bootstraps above run on every call.
		if (devtoolsKeyMapping == null) {
			devtoolsKeyMapping = KeyMappingHelper.registerKeyMapping(new KeyMapping(
					"key.render-lib.devtools",
					InputConstants.Type.KEYSYM,
					InputConstants.KEY_F12,
					KeyMapping.Category.register(Renderlib.id("gui"))
			));
		}
	}

	public static void clearAssetCache() {
		GuiAssetManager.clear();
	}

	public static void open(GuiView view) {
		Minecraft client = Minecraft.getInstance();
		if (client == null) {
			return;
		}
		Screen current = client.screen;
		// Reopening the view already on screen is a no-op.
		if (current instanceof ManagedGuiScreen managed && managed.isFor(view)) {
			return;
		}
		// A different managed view may refuse to be replaced, and then the request is dropped.
		if (current instanceof ManagedGuiScreen managed && !managed.requestReplacement()) {
			return;
		}
		view.ensureBuilt();
		// The screen being replaced, of whatever kind, is handed to the new one.
		client.setScreen(new ManagedGuiScreen(view, current));
	}

	public static void close(GuiView view) {
		Minecraft client = Minecraft.getInstance();
		if (client == null) {
			return;
		}
		// Only the screen showing this exact view is asked to close; any other screen is left
		// alone.
		if (client.screen instanceof ManagedGuiScreen managed && managed.isFor(view)) {
			managed.requestClose();
		}
	}

	public static boolean isOpen(GuiView view) {
		Minecraft client = Minecraft.getInstance();
		return client != null
				&& client.screen instanceof ManagedGuiScreen managed
				&& managed.isFor(view);
	}

	public static ToastHandle showToast(GuiView view, ToastComponent toast) {
		return view.showToast(toast);
	}

	public static boolean isDevtoolsToggle(int keyCode) {
		// Compares against the key bound to the registered mapping; before bootstrap it falls
		// back to F12.
		if (devtoolsKeyMapping == null) {
			return keyCode == InputConstants.KEY_F12;
		}
		InputConstants.Key bound = KeyMappingHelper.getBoundKeyOf(devtoolsKeyMapping);
		// A binding to anything other than a keyboard key never matches a key code.
		return bound.getType() == InputConstants.Type.KEYSYM && bound.getValue() == keyCode;
	}
}
