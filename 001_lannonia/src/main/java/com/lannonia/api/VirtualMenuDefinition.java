/*
 * Describes a virtual menu for a host menu. The defaults give a null menu type, a title matcher
 * that accepts any title, acceptance of every host and priority zero; createSession builds the
 * session.
 */
package com.lannonia.api;

import net.minecraft.world.inventory.MenuType;

public interface VirtualMenuDefinition {
    default MenuType<?> screenHandlerType() {
        return null;
    }

    default MenuTitleMatcher titleMatcher() {
        return MenuTitleMatcher.any();
    }

    default boolean matches(MenuHostContext host) {
        return true;
    }

    VirtualMenuSession createSession(MenuHostContext host);

    default int priority() {
        return 0;
    }
}
