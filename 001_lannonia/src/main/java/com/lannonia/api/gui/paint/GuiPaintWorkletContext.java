/*
 * Carries the size, device scale, state flags, properties and time a worklet paints against.
 * Negative sizes become zero, and the maps are copied, with null turning into an empty map.
 */
package com.lannonia.api.gui.paint;

import java.util.Map;

/// Context made available to a paint worklet.
public record GuiPaintWorkletContext(
        float width,
        float height,
        float deviceScale,
        Map<String, Boolean> states,
        Map<String, Object> properties,
        double timeSeconds
) {
    public GuiPaintWorkletContext {
        width = Math.max(0f, width);
        height = Math.max(0f, height);
        // Floored at 0.01, so the scale stays positive.
        deviceScale = Math.max(0.01f, deviceScale);
        states = states == null ? Map.of() : Map.copyOf(states);
        properties = properties == null ? Map.of() : Map.copyOf(properties);
    }
}
