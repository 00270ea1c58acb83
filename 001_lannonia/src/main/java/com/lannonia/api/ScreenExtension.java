/*
 * Describes an extension for screens of one class: matches filters individual instances,
 * createView builds the view, and mode and priority default to additive and zero.
 */
package com.lannonia.api;

import com.lannonia.api.gui.ScreenExtensionView;

import net.minecraft.client.gui.screens.Screen;

public interface ScreenExtension<T extends Screen> {
    Class<T> screenClass();

    default boolean matches(T screen, ScreenExtensionContext context) {
        return true;
    }

    ScreenExtensionView createView(T screen, ScreenExtensionContext context);

    default ScreenExtensionMode mode() {
        return ScreenExtensionMode.ADDITIVE;
    }

    default int priority() {
        return 0;
    }
}
