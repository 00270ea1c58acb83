/*
 * Defines three immutable paint operations: a solid fill, a box with one corner radius, and an
 * image drawn with an opacity. Every constructor rejects null bounds and null payloads.
 */
package com.lannonia.api.gui.paint;

import com.lannonia.api.RenderColor;
import com.lannonia.api.gui.GuiRect;

import java.util.Objects;

/// Immutable retained paint operation.
public sealed interface GuiPaintCommand permits GuiPaintCommand.Fill, GuiPaintCommand.Box, GuiPaintCommand.Image {
    record Fill(GuiRect bounds, RenderColor color) implements GuiPaintCommand {
        public Fill {
            Objects.requireNonNull(bounds, "bounds");
            Objects.requireNonNull(color, "color");
        }
    }

    record Box(GuiRect bounds, RenderColor color, float cornerRadius) implements GuiPaintCommand {
        public Box {
            Objects.requireNonNull(bounds, "bounds");
            Objects.requireNonNull(color, "color");
            // A negative radius becomes 0.
            cornerRadius = Math.max(0f, cornerRadius);
        }
    }

    record Image(GuiRect bounds, GuiImage image, float opacity) implements GuiPaintCommand {
        public Image {
            Objects.requireNonNull(bounds, "bounds");
            Objects.requireNonNull(image, "image");
            // Opacity is clamped to 0..1, so 1.5 becomes 1 and -0.2 becomes 0.
            opacity = Math.max(0f, Math.min(1f, opacity));
        }
    }
}
