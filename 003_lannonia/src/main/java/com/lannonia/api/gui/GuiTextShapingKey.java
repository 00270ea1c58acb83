/*
 * Gathers the style inputs that feed text shaping into one record, so two styles that agree on
 * these fields produce equal keys through record equality and hashing. Style fields outside the
 * record do not change the key.
 */
package com.lannonia.api.gui;

import java.util.Locale;
import java.util.Map;
import java.util.Set;

/** Style inputs that affect text shaping. */
record GuiTextShapingKey(
        float size,
        float weight,
        float stretch,
        GuiTextStyle.FontSlant slant,
        float oblique,
        GuiTextStyle.OpticalSizing opticalSizing,
        Map<String, Float> axes,
        Float sizeAdjust,
        Set<GuiTextStyle.FontSynthesis> synthesis,
        Locale locale,
        boolean kerning,
        Map<String, Integer> features) {
    static GuiTextShapingKey of(GuiTextStyle style) {
        // Reads each shaping input from the style in the record's component order.
        return new GuiTextShapingKey(style.fontSize(), style.weight(), style.stretch(),
                style.slant(), style.obliqueAngleDegrees(), style.opticalSizing(),
                style.variationAxes(), style.sizeAdjust(), style.synthesis(), style.locale(),
                style.kerning(), style.features());
    }
}
