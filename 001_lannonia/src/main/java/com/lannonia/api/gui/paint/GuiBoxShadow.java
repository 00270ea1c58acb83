/*
 * A box shadow with offset, blur, spread, color and an inset flag, convertible to and from
 * GuiShadow. Blur is clamped at zero, while spread may stay negative here.
 */
package com.lannonia.api.gui.paint;

import com.lannonia.api.RenderColor;
import com.lannonia.api.gui.GuiShadow;

import java.util.Objects;

public record GuiBoxShadow(
        float offsetX,
        float offsetY,
        float blur,
        float spread,
        RenderColor color,
        boolean inset
) {
    public GuiBoxShadow {
        blur = Math.max(0F, blur);
        color = Objects.requireNonNull(color, "color");
    }

    public static GuiBoxShadow outer(float x, float y, float blur, float spread, RenderColor color) {
        return new GuiBoxShadow(x, y, blur, spread, color, false);
    }

    public static GuiBoxShadow inset(float x, float y, float blur, float spread, RenderColor color) {
        return new GuiBoxShadow(x, y, blur, spread, color, true);
    }

    public static GuiBoxShadow fromLegacy(GuiShadow shadow) {
        Objects.requireNonNull(shadow, "shadow");
        // A legacy shadow always becomes an outer shadow.
        return outer(shadow.offsetX(), shadow.offsetY(), shadow.blur(), shadow.spread(), shadow.color());
    }

    public GuiShadow toLegacy() {
        // The inset flag is not passed on and a negative spread is raised to 0. Round-tripping an
        // inset or negative-spread shadow therefore does not return the same values.
        return new GuiShadow().offset(offsetX, offsetY).blur(blur)
                .spread(Math.max(0F, spread)).color(color);
    }
}
