/*
 * Draws a render state built in local coordinates at an owner's position. The constructor copies
 * the pose, translates it by the owner offset and wraps the local state with
 * GuiTransformedRenderState. Vertices, pipeline and texture setup are delegated to the wrapped
 * state, while the scissor and clipped bounds are fixed once at construction.
 */
package com.lannonia.api.gui;

import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.gui.render.TextureSetup;
import net.minecraft.client.renderer.state.gui.GuiElementRenderState;

import org.joml.Matrix3x2f;
import org.joml.Matrix3x2fc;

/** Places a local text render state at an owner position with an optional scissor. */
final class GuiTextLocalSubmission implements GuiElementRenderState {
    private final GuiElementRenderState placed;
    private final ScreenRectangle scissor;
    private final ScreenRectangle bounds;

    GuiTextLocalSubmission(
            GuiElementRenderState local,
            Matrix3x2fc pose,
            float ownerX,
            float ownerY,
            ScreenRectangle scissor) {
        // new Matrix3x2f(pose) copies the pose, so translate changes the copy and not the caller's
        // matrix.
        this.placed = GuiTransformedRenderState.wrap(
                local,
                new Matrix3x2f(pose).translate(ownerX, ownerY));
        this.scissor = scissor;
        // Bounds are the wrapped bounds, or their intersection with the scissor when one is given.
        this.bounds = scissor == null ? placed.bounds()
                : scissor.intersection(placed.bounds());
    }

    @Override
    public void buildVertices(VertexConsumer output) {
        placed.buildVertices(output);
    }

    @Override
    public RenderPipeline pipeline() {
        return placed.pipeline();
    }

    @Override
    public TextureSetup textureSetup() {
        return placed.textureSetup();
    }

    @Override
    public ScreenRectangle scissorArea() {
        // Null when no scissor was passed.
        return scissor;
    }

    @Override
    public ScreenRectangle bounds() {
        return bounds;
    }
}
