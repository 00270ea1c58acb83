/*
 * Public entry point for screen extensions: bootstrap and registration forward to
 * ScreenInjectionRuntime, the extension null-checked first and its removal handle returned.
 */
package com.lannonia.api;

import com.lannonia.api.gui.ScreenInjectionRuntime;

import java.util.Objects;

public final class RenderLibScreen {
	private RenderLibScreen() {
	}

	public static void bootstrap() {
		ScreenInjectionRuntime.bootstrapScreen();
	}

	public static RenderRegistration register(ScreenExtension<?> extension) {
		return ScreenInjectionRuntime.registerExtension(Objects.requireNonNull(extension, "extension"));
	}
}
