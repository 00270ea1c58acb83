/*
 * Hides the system cursor on the Minecraft window while at least one owner is registered as
 * active, and restores the normal, default cursor once the last owner leaves. The window is
 * touched only when set membership actually changes.
 */
package com.lannonia.api.gui;

import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.platform.cursor.CursorType;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

import net.minecraft.client.Minecraft;

import org.lwjgl.glfw.GLFW;

/** Shared owner-tracked software-cursor controller for the current Minecraft window. */
final class GuiSoftwareCursorController {
    /**
     * Owners are compared by identity, so two distinct objects that are equal by equals() still
     * count separately. Every access locks this set.
     */
    private static final Set<Object> OWNERS = Collections.newSetFromMap(new IdentityHashMap<>());

    private GuiSoftwareCursorController() {
    }

    static void setActive(Object owner, boolean active) {
        if (owner == null) return;
        boolean changed;
        synchronized (OWNERS) {
            // add and remove return false for a repeated activation or for removing an absent
            // owner, which skips reapplying.
            changed = active ? OWNERS.add(owner) : OWNERS.remove(owner);
        }
        if (changed) apply();
    }

    private static void apply() {
        Minecraft client = Minecraft.getInstance();
        // When there is no client or window, the membership change is kept but not applied until a
        // later change.
        if (client == null || client.getWindow() == null) return;
        Window window = client.getWindow();
        boolean hidden;
        synchronized (OWNERS) {
            hidden = !OWNERS.isEmpty();
        }
        // Hiding blocks cursor changes before it hides the cursor. Restoring unhides it first,
        // then allows changes again and selects the default cursor.
        if (hidden) {
            window.setAllowCursorChanges(false);
            GLFW.glfwSetInputMode(window.handle(), GLFW.GLFW_CURSOR, GLFW.GLFW_CURSOR_HIDDEN);
        } else {
            GLFW.glfwSetInputMode(window.handle(), GLFW.GLFW_CURSOR, GLFW.GLFW_CURSOR_NORMAL);
            window.setAllowCursorChanges(true);
            window.selectCursor(CursorType.DEFAULT);
        }
    }
}
