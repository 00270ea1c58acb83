/*
 * One background layer: an image plus its placement, sizing, repeat, box, attachment, opacity and
 * blend settings. The constructor fills every null setting with a default and clamps opacity, so
 * each instance is complete. Each with method copies the layer and replaces one setting (two for
 * withBoxes), and the copy passes through the same normalization.
 */
package com.lannonia.api.gui.paint;

import java.util.Objects;

public record GuiBackgroundLayer(
        GuiImage image,
        GuiBackgroundPosition position,
        GuiBackgroundSize size,
        GuiBackgroundRepeat repeat,
        GuiBackgroundBox origin,
        GuiBackgroundBox clip,
        GuiBackgroundAttachment attachment,
        float opacity,
        GuiBlendMode blendMode
) {
    public GuiBackgroundLayer {
        // The image is the only required component; a null image throws.
        Objects.requireNonNull(image, "image");
        // Null defaults: centered position, cover sizing, no repeat, padding-box origin,
        // border-box clip, scroll attachment and normal blending.
        position = position == null ? GuiBackgroundPosition.CENTER : position;
        size = size == null ? GuiBackgroundSize.cover() : size;
        repeat = repeat == null ? GuiBackgroundRepeat.NO_REPEAT : repeat;
        origin = origin == null ? GuiBackgroundBox.PADDING_BOX : origin;
        clip = clip == null ? GuiBackgroundBox.BORDER_BOX : clip;
        attachment = attachment == null ? GuiBackgroundAttachment.SCROLL : attachment;
        // Clamps opacity to [0, 1]; for example, 1.5 becomes 1 and -0.2 becomes 0. A NaN input
        // stays NaN, since Math.min and Math.max return NaN for it.
        opacity = Math.max(0F, Math.min(1F, opacity));
        blendMode = blendMode == null ? GuiBlendMode.NORMAL : blendMode;
    }

    /**
     * Uses the same values the constructor picks for null settings, with full opacity.
     */
    public static GuiBackgroundLayer image(GuiImage image) {
        return new GuiBackgroundLayer(image, GuiBackgroundPosition.CENTER, GuiBackgroundSize.cover(),
                GuiBackgroundRepeat.NO_REPEAT, GuiBackgroundBox.PADDING_BOX, GuiBackgroundBox.BORDER_BOX,
                GuiBackgroundAttachment.SCROLL, 1F, GuiBlendMode.NORMAL);
    }

    public GuiBackgroundLayer withPosition(GuiBackgroundPosition value) {
        return new GuiBackgroundLayer(image, value, size, repeat, origin, clip, attachment, opacity, blendMode);
    }

    public GuiBackgroundLayer withSize(GuiBackgroundSize value) {
        return new GuiBackgroundLayer(image, position, value, repeat, origin, clip, attachment, opacity, blendMode);
    }

    public GuiBackgroundLayer withRepeat(GuiBackgroundRepeat value) {
        return new GuiBackgroundLayer(image, position, size, value, origin, clip, attachment, opacity, blendMode);
    }

    /**
     * The parameters shadow the fields, so both origin and clip come from the arguments. Passing
     * null resets that box to its default.
     */
    public GuiBackgroundLayer withBoxes(GuiBackgroundBox origin, GuiBackgroundBox clip) {
        return new GuiBackgroundLayer(image, position, size, repeat, origin, clip, attachment, opacity, blendMode);
    }

    public GuiBackgroundLayer withAttachment(GuiBackgroundAttachment value) {
        return new GuiBackgroundLayer(image, position, size, repeat, origin, clip, value, opacity, blendMode);
    }

    /**
     * Out-of-range values are clamped by the constructor, not rejected.
     */
    public GuiBackgroundLayer withOpacity(float value) {
        return new GuiBackgroundLayer(image, position, size, repeat, origin, clip, attachment, value, blendMode);
    }

    public GuiBackgroundLayer withBlendMode(GuiBlendMode value) {
        return new GuiBackgroundLayer(image, position, size, repeat, origin, clip, attachment, opacity, value);
    }
}
