// Stand-in for Minecraft's item stack render state (the host's part, not render-lib's): the resolved model of one stack, its
// extents and its submit (recorded).
package net.minecraft.client.renderer.item;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.main.FrameLog;
import net.minecraft.client.renderer.SubmitNodeCollector;

import org.joml.Vector3f;
import org.joml.Vector3fc;

public class ItemStackRenderState {
    private final List<Object> modelIdentity = new ArrayList<>();
    private String model;
    private boolean oversizedInGui;

    void setModel(String model) {
        this.model = model;
        modelIdentity.clear();
        oversizedInGui = false;
        if (model != null) {
            modelIdentity.add(model);
        }
    }

    public boolean isEmpty() {
        return model == null;
    }

    public void appendModelIdentityElement(Object element) {
        modelIdentity.add(element);
    }

    public void setOversizedInGui(boolean oversizedInGui) {
        this.oversizedInGui = oversizedInGui;
    }

    /** The corners of the model's unit cube, centred on the origin. */
    public void visitExtents(Consumer<Vector3fc> output) {
        for (int corner = 0; corner < 8; corner++) {
            output.accept(new Vector3f((corner & 1) - 0.5F, (corner >> 1 & 1) - 0.5F, (corner >> 2 & 1) - 0.5F));
        }
    }

    public void submit(PoseStack poseStack, SubmitNodeCollector submitNodeCollector, int lightCoords, int overlayCoords,
            int outlineColor) {
        if (model != null) {
            FrameLog.record("render", "item " + model + (oversizedInGui ? " oversized" : "") + " identity " + modelIdentity);
        }
    }
}
