/*
 * Stores one state's property patch plus a nullable text-shadow override.
 */
package com.lannonia.api.gui;

final class GuiStateStyle {
    final GuiPropertyPatch properties = new GuiPropertyPatch();
    Boolean textShadow;
}
