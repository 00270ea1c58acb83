// Stand-in for Minecraft's GUI render state (the host's part, not render-lib's): what one frame's GUI extraction produced,
// in strata (drawn in order); each stratum keeps its elements, items and glyph runs in the order they came.
package net.minecraft.client.renderer.state.gui;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

public class GuiRenderState {
    private final List<Stratum> strata = new ArrayList<>();
    /** Index of the first stratum drawn after the menu blur; MAX_VALUE while nothing asked for blur. */
    private int firstStratumAfterBlur = Integer.MAX_VALUE;
    private Stratum current;

    public GuiRenderState() {
        nextStratum();
    }

    /** Starts a new stratum, drawn after everything added so far. */
    public void nextStratum() {
        current = new Stratum();
        strata.add(current);
    }

    /** Marks what comes next as drawn after the menu blur (a screen background asks for it). */
    public void blurBeforeThisStratum() {
        if (firstStratumAfterBlur == Integer.MAX_VALUE) {
            nextStratum();
            firstStratumAfterBlur = strata.size() - 1;
        }
    }

    public void addGuiElement(GuiElementRenderState state) {
        current.elements.add(state);
    }

    public void addGlyphToCurrentLayer(GuiElementRenderState state) {
        current.glyphs.add(state);
    }

    public void addItem(GuiItemRenderState state) {
        current.items.add(state);
    }

    public int strataCount() {
        return strata.size();
    }

    public int firstStratumAfterBlur() {
        return firstStratumAfterBlur;
    }

    /** Walks stratum {@code index}: its elements, then its glyph runs (text sits over its own layer). */
    public void forEachElement(int index, Consumer<GuiElementRenderState> action) {
        Stratum stratum = strata.get(index);
        stratum.elements.forEach(action);
        stratum.glyphs.forEach(action);
    }

    public void forEachItem(int index, Consumer<GuiItemRenderState> action) {
        strata.get(index).items.forEach(action);
    }

    private static final class Stratum {
        private final List<GuiElementRenderState> elements = new ArrayList<>();
        private final List<GuiElementRenderState> glyphs = new ArrayList<>();
        private final List<GuiItemRenderState> items = new ArrayList<>();
    }
}
