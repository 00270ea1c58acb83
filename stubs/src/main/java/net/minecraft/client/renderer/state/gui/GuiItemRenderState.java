// Stand-in for Minecraft's GUI item render state (the host's part, not render-lib's): an item model placed in a 16x16 GUI slot.
package net.minecraft.client.renderer.state.gui;

import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.renderer.item.TrackingItemStackRenderState;
import org.joml.Matrix3x2f;

public record GuiItemRenderState(Matrix3x2f pose, TrackingItemStackRenderState itemStackRenderState, int x, int y,
        ScreenRectangle scissorArea) {
}
