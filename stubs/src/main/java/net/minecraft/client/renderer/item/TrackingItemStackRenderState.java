// Stand-in for Minecraft's tracking item render state (the host's part, not render-lib's): an item render state used for GUI items.
package net.minecraft.client.renderer.item;

public class TrackingItemStackRenderState extends ItemStackRenderState {
}
