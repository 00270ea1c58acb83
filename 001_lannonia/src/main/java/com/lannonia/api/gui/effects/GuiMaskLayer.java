/*
 * Bundles one mask layer's image with its placement settings; every setting except the image falls
 * back to a default when null.
 */
package com.lannonia.api.gui.effects;

import com.lannonia.api.gui.paint.GuiBackgroundBox;
import com.lannonia.api.gui.paint.GuiBackgroundPosition;
import com.lannonia.api.gui.paint.GuiBackgroundRepeat;
import com.lannonia.api.gui.paint.GuiBackgroundSize;
import com.lannonia.api.gui.paint.GuiImage;

import java.util.Objects;

/** One {@code mask-image} layer and its geometry controls. */
public record GuiMaskLayer(GuiImage image, GuiMaskMode mode, GuiBackgroundPosition position,
        GuiBackgroundSize size, GuiBackgroundBox origin, GuiBackgroundBox clip,
        GuiBackgroundRepeat repeat, GuiMaskComposite composite) {
    /**
     * A missing image throws; other null settings default to alpha mode, centred position, auto
     * size, border boxes, no repeat and ADD composite.
     */
    public GuiMaskLayer {
        Objects.requireNonNull(image, "image");
        mode = mode == null ? GuiMaskMode.ALPHA : mode;
        position = position == null ? GuiBackgroundPosition.CENTER : position;
        size = size == null ? GuiBackgroundSize.auto() : size;
        origin = origin == null ? GuiBackgroundBox.BORDER_BOX : origin;
        clip = clip == null ? GuiBackgroundBox.BORDER_BOX : clip;
        repeat = repeat == null ? GuiBackgroundRepeat.NO_REPEAT : repeat;
        composite = composite == null ? GuiMaskComposite.ADD : composite;
    }

    /**
     * Differs from the constructor's defaults only in size: cover instead of auto, so the image
     * fills the border box.
     */
    public static GuiMaskLayer alpha(GuiImage image) {
        return new GuiMaskLayer(image, GuiMaskMode.ALPHA, GuiBackgroundPosition.CENTER,
                GuiBackgroundSize.cover(), GuiBackgroundBox.BORDER_BOX, GuiBackgroundBox.BORDER_BOX,
                GuiBackgroundRepeat.NO_REPEAT, GuiMaskComposite.ADD);
    }
}
