/*
 * Builds the immutable input for one paint worklet call from the component that owns the current
 * paint. It gathers a name-to-boolean map of style states together with the owner's paint
 * properties, and computes a device scale. Without an owner, the worklet gets empty states and
 * GuiPaintInputs.EMPTY.
 */
package com.lannonia.api.gui;

import com.lannonia.api.gui.paint.GuiPaintInputs;
import com.lannonia.api.gui.paint.GuiPaintWorkletContext;
import com.lannonia.api.gui.style.GuiPseudoClass;
import com.lannonia.api.gui.style.GuiStyleState;

import java.util.LinkedHashMap;
import java.util.Map;

final class GuiWorkletInputs {
    /**
     * Standard interaction states that every worklet receives, whether or not it asked for them.
     */
    private static final GuiPseudoClass[] INTERACTION_STATES = {
            GuiPseudoClass.HOVER, GuiPseudoClass.ACTIVE, GuiPseudoClass.FOCUS,
            GuiPseudoClass.FOCUS_VISIBLE, GuiPseudoClass.ENABLED, GuiPseudoClass.DISABLED,
            GuiPseudoClass.READ_ONLY, GuiPseudoClass.READ_WRITE, GuiPseudoClass.CHECKED,
            GuiPseudoClass.OPEN
    };

    private GuiWorkletInputs() {
    }

    static GuiPaintWorkletContext snapshot(GuiRenderCore context, float width, float height) {
        GuiComponent<?> owner = context.paintOwner;
        GuiPaintInputs inputs = owner == null ? GuiPaintInputs.EMPTY : owner.paintInputs;
        Map<String, Boolean> states = Map.of();
        if (owner != null) {
            // LinkedHashMap keeps insertion order. Later puts override earlier ones: standard
            // states first, then explicit states, then the worklet's own state queries, which are
            // evaluated live last.
            Map<String, Boolean> next = new LinkedHashMap<>();
            for (GuiPseudoClass state : INTERACTION_STATES) {
                GuiStyleState query = GuiStyleState.standard(state);
                next.put(query.name(), owner.matchesStyleState(query));
            }
            next.putAll(owner.explicitStyleStates);
            for (GuiStyleState state : inputs.stateQueries()) {
                next.put(state.name(), owner.matchesStyleState(state));
            }
            states = next;
        }
        // The pixel scale is the screen-space scale times the GUI scale times the horizontal paint
        // scale; for example, 1.5 × 2 × 1 gives 3.
        return new GuiPaintWorkletContext(width, height,
                context.screenSpace.scale() * context.guiScale * context.paintScaleX(), states, inputs.properties(),
                context.animationTimeSeconds);
    }
}
