/*
 * Wraps a GUI element render state so its vertex positions pass through a 2D affine matrix before
 * reaching the real consumer. Pipeline, texture setup and scissor all come from the wrapped state.
 * Bounds are the transformed bounds clipped to the scissor and are computed once in the
 * constructor. wrap skips wrapping when the matrix is null, or when it is near identity and there
 * is no scissor.
 */
package com.lannonia.api.gui;

import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.Objects;

import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.gui.render.TextureSetup;
import net.minecraft.client.renderer.state.gui.GuiElementRenderState;

import org.joml.Matrix3x2f;
import org.joml.Matrix3x2fc;
import org.joml.Vector2f;

final class GuiTransformedRenderState implements GuiElementRenderState {
    /**
     * The tolerance allowed for each matrix entry when deciding whether a matrix counts as
     * identity.
     */
    private static final float EPSILON = 1.0e-6F;

    private final GuiElementRenderState delegate;
    private final Matrix3x2f transform;
    private final boolean identity;
    private final ScreenRectangle scissor;
    private final ScreenRectangle bounds;

    private GuiTransformedRenderState(GuiElementRenderState delegate, Matrix3x2fc transform) {
        this.delegate = Objects.requireNonNull(delegate, "delegate");
        // The matrix is copied, so later changes to the caller's matrix do not affect this state.
        this.transform = new Matrix3x2f(Objects.requireNonNull(transform, "transform"));
        this.identity = identity(this.transform);
        this.scissor = delegate.scissorArea();
        ScreenRectangle transformedBounds = identity ? delegate.bounds() : transform(delegate.bounds(), this.transform);
        // Bounds become the overlap of scissor and transformed bounds when both exist; otherwise
        // they are the transformed bounds, which may be null.
        this.bounds = scissor == null || transformedBounds == null ? transformedBounds : scissor.intersection(transformedBounds);
    }

    static GuiElementRenderState wrap(GuiElementRenderState state, Matrix3x2fc transform) {
        Objects.requireNonNull(state, "state");
        if (transform == null) return state;
        // An identity matrix with a scissor still gets wrapped, so its bounds are clipped to the
        // scissor.
        if (identity(transform) && state.scissorArea() == null) return state;
        return new GuiTransformedRenderState(state, transform);
    }

    @Override
    public void buildVertices(VertexConsumer consumer) {
        if (identity) delegate.buildVertices(consumer);
        else delegate.buildVertices(new TransformingVertexConsumer(consumer, transform));
    }

    @Override
    public RenderPipeline pipeline() {
        return delegate.pipeline();
    }

    @Override
    public TextureSetup textureSetup() {
        return delegate.textureSetup();
    }

    @Override
    public ScreenRectangle scissorArea() {
        return scissor;
    }

    @Override
    public ScreenRectangle bounds() {
        return bounds;
    }

    private static ScreenRectangle transform(ScreenRectangle rectangle, Matrix3x2fc transform) {
        // Null bounds stay null; otherwise the rectangle is mapped with transformMaxBounds.
        return rectangle == null ? null : rectangle.transformMaxBounds(transform);
    }

    private static boolean identity(Matrix3x2fc matrix) {
        // All six entries must be within EPSILON of the identity, including the m20 and m21
        // translation. A 0.5 pixel shift therefore counts as a real transform.
        return near(matrix.m00(), 1) && near(matrix.m01(), 0) && near(matrix.m10(), 0)
                && near(matrix.m11(), 1) && near(matrix.m20(), 0) && near(matrix.m21(), 0);
    }

    private static boolean near(float value, float expected) {
        return Math.abs(value - expected) <= EPSILON;
    }

    /**
     * Only x and y of each position are transformed. z, color, UVs, normals and line width pass
     * through unchanged.
     */
    private static final class TransformingVertexConsumer implements VertexConsumer {
        private final VertexConsumer delegate;
        private final Matrix3x2fc transform;
        /**
         * Scratch vector reused by every addVertex call on this consumer.
         */
        private final Vector2f point = new Vector2f();

        private TransformingVertexConsumer(VertexConsumer delegate, Matrix3x2fc transform) {
            this.delegate = delegate;
            this.transform = transform;
        }

        @Override public VertexConsumer addVertex(float x, float y, float z) {
            // For a translation of (10, 5), the vertex (2, 3) is emitted as (12, 8).
            transform.transformPosition(x, y, point);
            delegate.addVertex(point.x, point.y, z);
            // Each setter returns this wrapper rather than the delegate's result, so chained calls
            // keep going through the transform.
            return this;
        }

        @Override public VertexConsumer setColor(int red, int green, int blue, int alpha) {
            delegate.setColor(red, green, blue, alpha);
            return this;
        }

        @Override public VertexConsumer setColor(int argb) {
            delegate.setColor(argb);
            return this;
        }

        @Override public VertexConsumer setUv(float u, float v) {
            delegate.setUv(u, v);
            return this;
        }

        @Override public VertexConsumer setUv1(int u, int v) {
            delegate.setUv1(u, v);
            return this;
        }

        @Override public VertexConsumer setUv2(int u, int v) {
            delegate.setUv2(u, v);
            return this;
        }

        @Override public VertexConsumer setNormal(float x, float y, float z) {
            delegate.setNormal(x, y, z);
            return this;
        }

        @Override public VertexConsumer setLineWidth(float width) {
            delegate.setLineWidth(width);
            return this;
        }
    }
}
