// Stand-in for Minecraft's overlay (the host's part, not render-lib's): a full-window layer over everything, such as the
// resource loading screen; the stand-in client shows none.
package net.minecraft.client.gui.screens;

public abstract class Overlay {
}
