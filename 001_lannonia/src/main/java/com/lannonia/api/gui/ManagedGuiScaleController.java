/*
 * Counts nested managed screens so that only the outermost one forces GUI scale 1 and later
 * restores the saved scale; acquire and release return the scale to apply, or null when nothing
 * should change.
 */
package com.lannonia.api.gui;

final class ManagedGuiScaleController {
    private int managedScreenDepth;
    private Integer savedGuiScale;

    Integer acquire(int currentGuiScale) {
        if (managedScreenDepth++ != 0) {
            return null;
        }
        savedGuiScale = currentGuiScale;
        return currentGuiScale == 1 ? null : 1;
    }

    Integer release(int currentGuiScale) {
        if (managedScreenDepth <= 0) {
            return null;
        }
        managedScreenDepth--;
        if (managedScreenDepth != 0 || savedGuiScale == null) {
            return null;
        }
        int restoredGuiScale = savedGuiScale;
        savedGuiScale = null;
        return currentGuiScale == restoredGuiScale ? null : restoredGuiScale;
    }
}
