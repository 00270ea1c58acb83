/*
 * Wraps a tracking item render state with a fixed scale and an XYZ rotation given in degrees. The
 * same transform is applied to the submitted geometry through the pose stack and to every reported
 * extent, so the bounds match what is drawn.
 */
package com.lannonia.api.gui;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.function.Consumer;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.item.TrackingItemStackRenderState;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.joml.Vector3fc;

final class TransformingItemStackRenderState extends TrackingItemStackRenderState {
    private final Quaternionf rotation;
    private final Matrix4f extentTransform;
    private final float renderScale;

    TransformingItemStackRenderState(float rotationX, float rotationY, float rotationZ, float renderScale) {
        this.renderScale = renderScale;
        // The angles are converted from degrees to radians because rotationXYZ expects radians.
        this.rotation = new Quaternionf().rotationXYZ(
            (float) Math.toRadians(rotationX),
            (float) Math.toRadians(rotationY),
            (float) Math.toRadians(rotationZ)
        );
        // The matrix is scale times rotation, so a point is rotated first and then scaled. This is
        // the same order that submit builds on the pose stack.
        this.extentTransform = new Matrix4f().scaling(renderScale).rotate(this.rotation);
    }

    @Override
    public void visitExtents(Consumer<Vector3fc> output) {
        // Each extent is copied first because mulPosition writes its result into the vector it is
        // called on.
        super.visitExtents(extent -> output.accept(new Vector3f(extent).mulPosition(this.extentTransform)));
    }

    @Override
    public void submit(PoseStack poseStack, SubmitNodeCollector submitNodeCollector, int lightCoords, int overlayCoords, int outlineColor) {
        // The push and matching pop keep the scale and rotation from leaking into later
        // submissions.
        poseStack.pushPose();
        poseStack.scale(this.renderScale, this.renderScale, this.renderScale);
        poseStack.mulPose(this.rotation);
        super.submit(poseStack, submitNodeCollector, lightCoords, overlayCoords, outlineColor);
        poseStack.popPose();
    }
}
