// Stand-in for Minecraft's in-game HUD (the host's part, not render-lib's): only the subtitle pass screens ask for
// (the stand-in game plays no sounds, so there are no subtitles to draw).
package net.minecraft.client.gui;

public class Gui {
    /** Draws subtitles a screen deferred until after its own content; none exist here. */
    public void extractDeferredSubtitles() {
    }
}
