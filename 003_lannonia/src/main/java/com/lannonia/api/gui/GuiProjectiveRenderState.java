/*
 * Reprojects GUI element geometry through a per-thread stack of 3x3 projective matrices. Callers
 * bracket drawing with push and pop. wrap snapshots the current stack and folds it into one matrix
 * when the wrapper is built. Texture setup and scissor area come from the wrapped element. At draw
 * time, buildVertices hands the element a ProjectiveConsumer that maps each vertex: it either
 * divides by w itself or carries w in the line-width slot when the resolved pipeline differs from
 * the element's own.
 */
package com.lannonia.api.gui;

import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.lannonia.api.gui.effects.GuiTransform;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import java.util.Objects;

import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.gui.render.TextureSetup;
import net.minecraft.client.renderer.state.gui.GuiElementRenderState;

/** Wraps a GUI element so its geometry is drawn through the active projective transforms. */
public final class GuiProjectiveRenderState implements GuiElementRenderState {
    /**
     * ArrayDeque.push adds to the front, so iteration and getFirst both see the most recently
     * pushed entry first.
     */
    private static final ThreadLocal<Deque<Active>> ACTIVE = ThreadLocal.withInitial(ArrayDeque::new);
    private final GuiElementRenderState delegate;
    private final GuiTransform.Projective transform;
    private final RenderPipeline pipeline;
    private final ScreenRectangle bounds;

    private GuiProjectiveRenderState(GuiElementRenderState delegate, List<Active> transforms) {
        this.delegate = delegate;
        this.transform = combine(transforms);
        this.pipeline = GuiProjectivePipelines.resolve(delegate.pipeline());
        // wrap only builds this with a non-empty list, so getFirst always succeeds; it yields the
        // innermost entry, whose screen size is the fallback bound.
        this.bounds = transformBounds(delegate.bounds(), transform, transforms.getFirst());
    }

    /**
     * Must be paired with pop; every wrap call in between picks this transform up together with
     * any outer entries still on the stack.
     */
    static void push(GuiTransform.Projective transform, GuiScreenSpace screenSpace) {
        ACTIVE.get().push(new Active(transform, screenSpace.scale(), screenSpace.offsetX(), screenSpace.offsetY(),
                screenSpace.screenWidth(), screenSpace.screenHeight()));
    }

    static void pop() {
        Deque<Active> stack = ACTIVE.get();
        if (!stack.isEmpty()) stack.pop();
        // An unmatched pop is ignored. Removing the thread-local once the stack is empty makes the
        // next ACTIVE.get() install a fresh empty deque.
        if (stack.isEmpty()) ACTIVE.remove();
    }

    /** Wraps the supplied state when a projective transform is active. */
    public static GuiElementRenderState wrap(GuiElementRenderState state) {
        Objects.requireNonNull(state, "state");
        Deque<Active> stack = ACTIVE.get();
        // With nothing pushed, the original state comes back unchanged. List.copyOf freezes the
        // stack head-first, so later push or pop calls do not affect this wrapper.
        return stack.isEmpty() ? state : new GuiProjectiveRenderState(state, List.copyOf(stack));
    }

    @Override
    public void buildVertices(VertexConsumer consumer) {
        delegate.buildVertices(new ProjectiveConsumer(consumer, transform, pipeline != delegate.pipeline()));
    }

    @Override
    public RenderPipeline pipeline() {
        return pipeline;
    }

    @Override
    public TextureSetup textureSetup() {
        return delegate.textureSetup();
    }

    @Override
    public ScreenRectangle scissorArea() {
        return delegate.scissorArea();
    }

    @Override
    public ScreenRectangle bounds() {
        return bounds;
    }

    /**
     * Only corners with w above 1e-6 count, each divided by w. No corner in front gives an empty
     * 0x0 rectangle, and a mix of front and behind corners falls back to the innermost entry's
     * full screen size. Otherwise the box is widened to whole pixels: projected x from 10.2 to
     * 50.7 gives left 10 and width 51 - 10 = 41.
     */
    private static ScreenRectangle transformBounds(ScreenRectangle bounds, GuiTransform.Projective transform, Active active) {
        if (bounds == null) return null;
        float[] xs = {bounds.left(), bounds.right(), bounds.right(), bounds.left()};
        float[] ys = {bounds.top(), bounds.top(), bounds.bottom(), bounds.bottom()};
        float minX = Float.POSITIVE_INFINITY;
        float minY = Float.POSITIVE_INFINITY;
        float maxX = Float.NEGATIVE_INFINITY;
        float maxY = Float.NEGATIVE_INFINITY;
        boolean behind = false;
        boolean front = false;
        for (int index = 0; index < 4; index++) {
            Homogeneous point = project(transform, xs[index], ys[index]);
            behind |= point.w() <= 0.000001F;
            front |= point.w() > 0.000001F;
            if (point.w() <= 0.000001F) continue;
            minX = Math.min(minX, point.x() / point.w());
            minY = Math.min(minY, point.y() / point.w());
            maxX = Math.max(maxX, point.x() / point.w());
            maxY = Math.max(maxY, point.y() / point.w());
        }
        if (!front) return new ScreenRectangle(0, 0, 0, 0);
        if (behind) return new ScreenRectangle(0, 0, (int) Math.ceil(active.width()), (int) Math.ceil(active.height()));
        return new ScreenRectangle((int) Math.floor(minX), (int) Math.floor(minY),
                Math.max(0, (int) Math.ceil(maxX) - (int) Math.floor(minX)),
                Math.max(0, (int) Math.ceil(maxY) - (int) Math.floor(minY)));
    }

    /**
     * Each entry's matrix works in design units, so it sits between toDesign (subtract offset,
     * divide by scale) and toScreen; with scale 2 and offset 10, screen x 30 becomes design x 10.
     * The list is innermost first, and each product is multiplied on the left, so a point meets
     * the innermost transform first and the outermost last.
     */
    private static GuiTransform.Projective combine(List<Active> transforms) {
        GuiTransform.Projective combined = new GuiTransform.Projective(
                1.0F, 0.0F, 0.0F,
                0.0F, 1.0F, 0.0F,
                0.0F, 0.0F, 1.0F);
        for (Active active : transforms) {
            GuiTransform.Projective toDesign = new GuiTransform.Projective(
                    1.0F / active.scale(), 0.0F, -active.offsetX() / active.scale(),
                    0.0F, 1.0F / active.scale(), -active.offsetY() / active.scale(),
                    0.0F, 0.0F, 1.0F);
            GuiTransform.Projective toScreen = new GuiTransform.Projective(
                    active.scale(), 0.0F, active.offsetX(),
                    0.0F, active.scale(), active.offsetY(),
                    0.0F, 0.0F, 1.0F);
            combined = toScreen.multiply(active.transform())
                    .multiply(toDesign)
                    .multiply(combined);
        }
        return combined;
    }

    /**
     * Multiplies (x, y, 1) by the row-major matrix and leaves the result undivided, so callers can
     * test the sign of w before dividing.
     */
    static Homogeneous project(GuiTransform.Projective transform, float x, float y) {
        return new Homogeneous(
                transform.h00() * x + transform.h01() * y + transform.h02(),
                transform.h10() * x + transform.h11() * y + transform.h12(),
                transform.h20() * x + transform.h21() * y + transform.h22());
    }

    record Homogeneous(float x, float y, float w) {}
    private record Active(GuiTransform.Projective transform, float scale, float offsetX,
            float offsetY, float width, float height) {}

    private static final class ProjectiveConsumer implements VertexConsumer {
        private final VertexConsumer delegate;
        private final GuiTransform.Projective transform;
        private final boolean hardware;

        private ProjectiveConsumer(VertexConsumer delegate, GuiTransform.Projective transform, boolean hardware) {
            this.delegate = delegate;
            this.transform = transform;
            this.hardware = hardware;
        }

        @Override
        public VertexConsumer addVertex(float x, float y, float z) {
            Homogeneous point = project(transform, x, y);
            if (hardware) {
                // In hardware mode x and y stay undivided and w is stored in the same vertex's
                // line-width field; z is never projected.
                delegate.addVertex(point.x(), point.y(), z).setLineWidth(point.w());
            } else {
                // A w within 1e-6 of zero, of either sign, becomes +1e-6 so the division never
                // hits zero; other negative w values keep their sign.
                float w = Math.abs(point.w()) <= 0.000001F ? 0.000001F : point.w();
                delegate.addVertex(point.x() / w, point.y() / w, z);
            }
            return this;
        }

        @Override
        public VertexConsumer setColor(int red, int green, int blue, int alpha) {
            delegate.setColor(red, green, blue, alpha);
            return this;
        }

        @Override
        public VertexConsumer setColor(int color) {
            delegate.setColor(color);
            return this;
        }

        @Override
        public VertexConsumer setUv(float u, float v) {
            delegate.setUv(u, v);
            return this;
        }

        @Override
        public VertexConsumer setUv1(int u, int v) {
            delegate.setUv1(u, v);
            return this;
        }

        @Override
        public VertexConsumer setUv2(int u, int v) {
            delegate.setUv2(u, v);
            return this;
        }

        @Override
        public VertexConsumer setNormal(float x, float y, float z) {
            delegate.setNormal(x, y, z);
            return this;
        }

        @Override
        public VertexConsumer setLineWidth(float width) {
            // In hardware mode the line-width field already holds w from addVertex, so the
            // element's own width is dropped instead of overwriting it.
            if (!hardware) delegate.setLineWidth(width);
            return this;
        }
    }
}
