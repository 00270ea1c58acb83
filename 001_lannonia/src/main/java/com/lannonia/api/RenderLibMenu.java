/*
 * Public entry point for virtual menus: bootstrap and registration forward to
 * ScreenInjectionRuntime, the definition null-checked first and its removal handle returned.
 */
package com.lannonia.api;

import com.lannonia.api.gui.ScreenInjectionRuntime;

import java.util.Objects;

public final class RenderLibMenu {
	private RenderLibMenu() {
	}

	public static void bootstrap() {
		ScreenInjectionRuntime.bootstrapMenu();
	}

	public static RenderRegistration register(VirtualMenuDefinition definition) {
		return ScreenInjectionRuntime.registerMenu(Objects.requireNonNull(definition, "definition"));
	}
}
