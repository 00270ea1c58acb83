/*
 * Holds the fixed skin geometry for player faces: texture size, face size and the face and hat
 * regions, plus resolve, which fits an 8 by 8 face into a box with the shared image layout and the
 * given fit and keeps only the resulting quad.
 */
package com.lannonia.api.gui;

import java.util.Objects;

final class PlayerFaceRenderLayout {

    static final int SKIN_TEXTURE_SIZE = 64;
    static final int FACE_SIZE = 8;
    // Face and hat overlay regions within the skin texture
    static final TextureRegion BASE_FACE = new TextureRegion(8, 8, 8, 8);
    static final TextureRegion HAT_LAYER = new TextureRegion(40, 8, 8, 8);

    private PlayerFaceRenderLayout() {
    }

    static FaceDrawLayout resolve(GuiBox box, GuiImageFit fit) {
        Objects.requireNonNull(box, "box");
        GuiImageRenderLayout.ImageDrawLayout image = GuiImageRenderLayout.resolve(
            box,
            FACE_SIZE,
            FACE_SIZE,
            Objects.requireNonNull(fit, "fit"),
            0.0F
        );
        return new FaceDrawLayout(
            image.quadX(),
            image.quadY(),
            image.quadWidth(),
            image.quadHeight()
        );
    }

    record TextureRegion(int x, int y, int width, int height) {
    }

    record FaceDrawLayout(float x, float y, float width, float height) {
    }
}
