/*
 * Shows a player's face: the username and UUID setters store an unresolved profile, and rendering
 * draws the styled box, then passes the component and content bounds to the render context, which
 * reads profile, fit and hat flag back through the package-level accessors.
 */
package com.lannonia.api.gui;

import java.util.Objects;
import java.util.UUID;

import net.minecraft.world.item.component.ResolvableProfile;

import org.jspecify.annotations.Nullable;

public final class PlayerFaceComponent extends GuiComponent<PlayerFaceComponent> {

    /**
     * The face is 8 pixels square, so preferred size is 8 plus padding; padding of 4 on each side
     * gives 16.
     */
    private static final float INTRINSIC_SIZE = PlayerFaceRenderLayout.FACE_SIZE;

    /**
     * Null until a username or UUID is set.
     */
    private @Nullable ResolvableProfile profile;
    private GuiImageFit fit = GuiImageFit.CONTAIN;
    private boolean showHatLayer = true;

    public PlayerFaceComponent() {
    }

    public PlayerFaceComponent username(String username) {
        // Surrounding whitespace is trimmed and a blank name is rejected.
        String value = Objects.requireNonNull(username, "username").trim();
        if (value.isEmpty()) {
            throw new IllegalArgumentException("Player username must not be blank");
        }
        this.profile = ResolvableProfile.createUnresolved(value);
        return this;
    }

    public PlayerFaceComponent uuid(UUID uuid) {
        this.profile = ResolvableProfile.createUnresolved(Objects.requireNonNull(uuid, "uuid"));
        return this;
    }

    public PlayerFaceComponent uuid(String uuid) {
        String value = Objects.requireNonNull(uuid, "uuid").trim();
        if (value.isEmpty()) {
            throw new IllegalArgumentException("Player UUID must not be blank");
        }
        // Round-tripping rejects short forms that UUID.fromString accepts, such as "1-2-3-4-5";
        // both that check and parse failures are rethrown as one malformed-UUID error with the
        // cause kept.
        try {
            UUID parsed = UUID.fromString(value);
            if (!parsed.toString().equalsIgnoreCase(value)) {
                throw new IllegalArgumentException("Player UUID must use canonical 8-4-4-4-12 form");
            }
            return uuid(parsed);
        } catch (IllegalArgumentException exception) {
            throw new IllegalArgumentException("Malformed player UUID: " + value, exception);
        }
    }

    public PlayerFaceComponent fit(GuiImageFit fit) {
        this.fit = Objects.requireNonNull(fit, "fit");
        return this;
    }

    public PlayerFaceComponent showHatLayer(boolean showHatLayer) {
        this.showHatLayer = showHatLayer;
        return this;
    }

    @Override
    protected float preferredWidth(GuiRenderContext context) {
        return INTRINSIC_SIZE + animatedProperties().paddingLeft + animatedProperties().paddingRight;
    }

    @Override
    protected float preferredHeight(GuiRenderContext context) {
        return INTRINSIC_SIZE + animatedProperties().paddingTop + animatedProperties().paddingBottom;
    }

    @Override
    protected void renderSelf(GuiRenderContext context) {
        context.renderBox(borderBounds(), contentBounds(), resolvedStyle());
        context.renderPlayerFace(this, contentBounds());
    }

    @Nullable ResolvableProfile profileValue() {
        return this.profile;
    }

    GuiImageFit fitValue() {
        return this.fit;
    }

    boolean showsHatLayer() {
        return this.showHatLayer;
    }
}
