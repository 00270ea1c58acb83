/*
 * Layout limits for text: maximum width and height, device scale and font policy. The compact
 * constructor validates them, and the three-argument constructor defaults the policy to
 * RESOURCE_ONLY.
 */
package com.lannonia.api.gui;

import java.util.Objects;

public record GuiTextConstraints(
        float maxWidth,
        float maxHeight,
        float deviceScale,
        GuiFontPolicy fontPolicy) {
    public static final GuiTextConstraints UNBOUNDED =
            new GuiTextConstraints(Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY, 1.0F);

    public GuiTextConstraints(float maxWidth, float maxHeight, float deviceScale) {
        this(maxWidth, maxHeight, deviceScale, GuiFontPolicy.RESOURCE_ONLY);
    }

    public GuiTextConstraints {
        // Zero and infinity are allowed, but NaN and negative limits are rejected.
        if (Float.isNaN(maxWidth) || maxWidth < 0.0F || Float.isNaN(maxHeight) || maxHeight < 0.0F) {
            throw new IllegalArgumentException("Text constraints must be non-negative");
        }
        // A scale of 0, a negative scale, infinity or NaN all throw.
        if (!Float.isFinite(deviceScale) || deviceScale <= 0.0F) {
            throw new IllegalArgumentException("deviceScale must be finite and positive");
        }
        fontPolicy = Objects.requireNonNull(fontPolicy, "fontPolicy");
    }

    public static GuiTextConstraints width(float maxWidth) {
        // Bounds only the width; the height stays infinite and the scale stays 1.
        return new GuiTextConstraints(maxWidth, Float.POSITIVE_INFINITY, 1.0F);
    }
}
