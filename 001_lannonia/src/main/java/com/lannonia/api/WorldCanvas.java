/*
 * Writes one frame's geometry into the supplied vertex consumers: billboarded text and rectangles,
 * filled boxes, inflated overlays, wire outlines and rotating beacon beams. Each draw first
 * removes the camera position so that vertices are camera-relative. Text, rect and the beam
 * subtract it in doubles before translating, while cube and blockOverlay put the negated camera
 * position into the pose matrix. Each method that transforms the pose stack calls method_22903
 * before its work and method_22909 after it. Colors are packed ARGB ints, and blockOverlay,
 * wireBox and beaconBeam return early when the alpha byte is zero.
 */
package com.lannonia.api;

import net.minecraft.class_12249;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_259;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_3532;
import net.minecraft.class_4184;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_7833;
import net.minecraft.class_9974;

import org.joml.Matrix4f;

/**
 * World-space drawing handle for one frame of 3D rendering.
 *
 * <p>Coordinates passed to draw methods are absolute world coordinates; the canvas
 * translates them into camera-relative space internally, so callers never deal with
 * camera offsets. Created by {@link RenderLibWorld} and handed to {@link WorldRenderer}s.</p>
 */
public final class WorldCanvas {
    /**
     * Shared texture for both beam prisms; the two layers differ only in the boolean passed to
     * method_75988.
     */
    private static final class_2960 BEAM_TEXTURE = class_2960.method_60654("minecraft:textures/entity/beacon_beam.png");
    /**
     * Borrowed for the frame. Draw methods place their transforms between their own method_22903
     * and method_22909 calls, so any new early return must keep that pair intact.
     */
    private final class_4587 poseStack;
    /**
     * Each draw asks this for the consumer of its own layer through method_73477.
     */
    private final class_4597 consumers;
    /**
     * Supplies the camera position that is subtracted from every coordinate, and the method_23767
     * rotation that text and rect apply.
     */
    private final class_4184 camera;
    private final class_327 font;

    /**
     * Package-private, so only code in this package builds a canvas; none of the arguments are
     * null-checked.
     */
    WorldCanvas(class_4587 poseStack, class_4597 consumers, class_4184 camera, class_327 font) {
        this.poseStack = poseStack;
        this.consumers = consumers;
        this.camera = camera;
        this.font = font;
    }

    /** Draws camera-facing text at a world position. */
    public void text(class_243 position, String text, RenderColor color) {
        // Convenience overload: wraps the string through method_43470 and uses scale 0.025 with
        // see-through and background both on.
        this.text(position, class_2561.method_43470(text), color, 0.025f, true, true);
    }

    /** Draws camera-facing text at a world position. */
    public void text(class_243 position, class_2561 text, RenderColor color) {
        this.text(position, text, color, 0.025f, true, true);
    }

    /** Draws camera-facing text at a world position with explicit rendering flags. */
    public void text(class_243 position, class_2561 text, RenderColor color, float scale, boolean seeThrough, boolean drawBackground) {
        // The subtraction happens in double and only the small difference is cast to float, which
        // keeps precision at large world coordinates.
        class_243 cameraPos = this.camera.method_71156();
        float x = (float) (position.field_1352 - cameraPos.field_1352);
        float y = (float) (position.field_1351 - cameraPos.field_1351);
        float z = (float) (position.field_1350 - cameraPos.field_1350);
        // Starting at minus half of method_27525's result centers the line on the position: a
        // result of 40 starts the text at -20.
        float textX = -this.font.method_27525(text) / 2.0f;
        int argb = color.argb();
        // The background reuses the text's RGB at alpha 64; a value of 0 turns it off.
        int backgroundColor = drawBackground ? withAlpha(argb, 64) : 0;
        this.poseStack.method_22903();
        this.poseStack.method_46416(x, y, z);
        // The rotation comes after the translation, so the text turns about its own anchor rather
        // than about the camera.
        this.poseStack.method_22907(this.camera.method_23767());
        // Y gets -scale, which flips the vertical axis relative to X and Z; scale 0.025 makes each
        // font unit 0.025 world units.
        this.poseStack.method_22905(scale, -scale, scale);
        org.joml.Matrix4f matrix = this.poseStack.method_23760().method_23761();
        // seeThrough selects field_33994, otherwise field_33993.
        this.font.method_27522(text, textX, 0.0f, argb, false, matrix, this.consumers,
                seeThrough ? class_327.class_6415.field_33994 : class_327.class_6415.field_33993,
                backgroundColor, 0xF000F0);
        this.poseStack.method_22909();
    }

    /** Draws a camera-facing tinted rectangle at a world position. */
    public void rect(class_243 center, float width, float height, RenderColor color) {
        // Width 2 and height 1 give a quad from (-1, -0.5) to (1, 0.5) around the center, in the
        // rotated plane.
        float halfWidth = width * 0.5f;
        float halfHeight = height * 0.5f;
        this.poseStack.method_22903();
        // Unlike text, the camera offset is applied in double through method_22904 instead of
        // being cast to float first.
        this.translateToWorldPosition(center);
        this.poseStack.method_22907(this.camera.method_23767());
        org.joml.Matrix4f matrix = this.poseStack.method_23760().method_23761();
        // This is the same layer blockOverlay uses; addQuad writes only position and color for
        // each vertex.
        class_4588 consumer = this.consumers.method_73477(class_12249.method_76023());
        addQuad(consumer, matrix, -halfWidth, -halfHeight, 0.0f, halfWidth, halfHeight, color.argb());
        this.poseStack.method_22909();
    }

    /** Draws a filled cube (as flat quads) plus a wireframe outline. */
    public void cube(class_238 box, RenderColor fillColor, RenderColor outlineColor) {
        int fillArgb = fillColor.argb();
        int outlineArgb = outlineColor.argb();
        class_243 cameraPos = this.camera.method_71156();
        double offsetX = -cameraPos.field_1352;
        double offsetY = -cameraPos.field_1351;
        double offsetZ = -cameraPos.field_1350;
        // The fill is skipped when its alpha byte is zero, while the outline still goes through
        // wireBox and its own alpha test.
        if (fillArgb >>> 24 > 0) {
            this.poseStack.method_22903();
            // The camera offset lives in the matrix, so addBox receives the absolute box corners.
            this.poseStack.method_22904(offsetX, offsetY, offsetZ);
            org.joml.Matrix4f matrix = this.poseStack.method_23760().method_23761();
            // The fill uses method_76019, a different layer from the one rect and blockOverlay
            // use.
            class_4588 fillConsumer = this.consumers.method_73477(class_12249.method_76019());
            addBox(fillConsumer, matrix, box, fillArgb);
            this.poseStack.method_22909();
        }
        this.wireBox(box, outlineColor);
    }

    /** Draws a filled cube centered on {@code center} plus a wireframe outline. */
    public void cube(class_243 center, float size, RenderColor fillColor, RenderColor outlineColor) {
        // Size is widened to double before halving; size 1 puts the corners at the center minus
        // and plus 0.5 on every axis.
        double halfSize = size * 0.5;
        this.cube(new class_238(
                center.field_1352 - halfSize,
                center.field_1351 - halfSize,
                center.field_1350 - halfSize,
                center.field_1352 + halfSize,
                center.field_1351 + halfSize,
                center.field_1350 + halfSize), fillColor, outlineColor);
    }

    /** Draws a translucent rectangular block overlay inflated by {@code offset} along each axis. */
    public void blockOverlay(class_238 box, double offset, RenderColor fillColor) {
        int fillArgb = fillColor.argb();
        // Fully transparent overlays return before the pose stack or a consumer is touched.
        if ((fillArgb >>> 24) <= 0) {
            return;
        }
        class_243 cameraPos = this.camera.method_71156();
        double offsetX = -cameraPos.field_1352;
        double offsetY = -cameraPos.field_1351;
        double offsetZ = -cameraPos.field_1350;
        this.poseStack.method_22903();
        this.poseStack.method_22904(offsetX, offsetY, offsetZ);
        org.joml.Matrix4f matrix = this.poseStack.method_23760().method_23761();
        class_4588 consumer = this.consumers.method_73477(class_12249.method_76023());

        // Every side moves outward by offset: a box from 0 to 1 with offset 0.002 spans -0.002 to
        // 1.002, and a negative offset shrinks it instead.
        float minX = (float) (box.field_1323 - offset);
        float minY = (float) (box.field_1322 - offset);
        float minZ = (float) (box.field_1321 - offset);
        float maxX = (float) (box.field_1320 + offset);
        float maxY = (float) (box.field_1325 + offset);
        float maxZ = (float) (box.field_1324 + offset);

        // One face for each side of the inflated box, written with a single color to the
        // method_76023 layer.
        addFace(consumer, matrix, minX, minY, minZ, maxX, minY, minZ, maxX, maxY, minZ, minX, maxY, minZ, fillArgb);
        addFace(consumer, matrix, maxX, minY, maxZ, minX, minY, maxZ, minX, maxY, maxZ, maxX, maxY, maxZ, fillArgb);
        addFace(consumer, matrix, minX, maxY, minZ, maxX, maxY, minZ, maxX, maxY, maxZ, minX, maxY, maxZ, fillArgb);
        addFace(consumer, matrix, minX, minY, maxZ, maxX, minY, maxZ, maxX, minY, minZ, minX, minY, minZ, fillArgb);
        addFace(consumer, matrix, minX, minY, maxZ, minX, minY, minZ, minX, maxY, minZ, minX, maxY, maxZ, fillArgb);
        addFace(consumer, matrix, maxX, minY, minZ, maxX, minY, maxZ, maxX, maxY, maxZ, maxX, maxY, minZ, fillArgb);

        this.poseStack.method_22909();
    }

    /** Draws a wireframe box using vanilla shape outline rendering. */
    public void wireBox(class_238 box, RenderColor outlineColor) {
        int outlineArgb = outlineColor.argb();
        // Transparent outlines return before a consumer is requested.
        if ((outlineArgb >>> 24) <= 0) {
            return;
        }
        class_243 cameraPos = this.camera.method_71156();
        double offsetX = -cameraPos.field_1352;
        double offsetY = -cameraPos.field_1351;
        double offsetZ = -cameraPos.field_1350;
        class_4588 lineConsumer = this.consumers.method_73477(class_12249.method_76015());
        // Alpha is also passed as a float: an alpha byte of 0x80 gives 128 / 255, about 0.502.
        float alpha = ((outlineArgb >>> 24) / 255.0f);
        // No matrix translation here: the negated camera position goes to method_62296 as offsets,
        // together with the shape from class_259.method_1078.
        class_9974.method_62296(this.poseStack, lineConsumer, class_259.method_1078(box), offsetX, offsetY, offsetZ, outlineArgb, alpha);
    }

    /** Current camera world position, for callers doing their own distance culling. */
    public class_243 cameraPosition() {
        // This is the same value every draw method subtracts, so distances measured against it
        // match the canvas's own offsets.
        return this.camera.method_71156();
    }

    /**
     * Draws a beacon-style light beam rising from {@code position}: a rotating core prism plus a
     * translucent glow prism, both using vanilla's beacon texture.
     */
    public void beaconBeam(class_243 position, float height, float coreRadius, float glowRadius, RenderColor color) {
        int argb = color.argb();
        // Nothing is drawn for a transparent color or for a height of zero or less.
        if ((argb >>> 24) <= 0 || height <= 0.0f) {
            return;
        }
        class_243 cameraPos = this.camera.method_71156();
        float x = (float) (position.field_1352 - cameraPos.field_1352);
        float y = (float) (position.field_1351 - cameraPos.field_1351);
        float z = (float) (position.field_1350 - cameraPos.field_1350);
        // Time comes from method_75260 on the client's field_1687 when that is set; otherwise it
        // is 0, which holds the rotation at 0 and keeps minV fixed.
        float time = class_310.method_1551().field_1687 == null ? 0.0f : class_310.method_1551().field_1687.method_75260();
        // The beam turns 2.25 degrees per time unit, wrapped below 360: time 200 gives 450 % 360 =
        // 90 degrees.
        float rotationDegrees = time * 2.25f % 360.0f;
        // minV moves with time at a factor of -0.2 through method_22450, and both prisms share it.
        float minV = class_3532.method_22450(-time * 0.2f);
        // V spans half the height: a beam 1024 high covers 512 units of V above minV.
        float maxV = height * 0.5f + minV;

        this.poseStack.method_22903();
        this.poseStack.method_46416(x, y, z);
        // The rotation comes after the translation, so both prisms spin about the beam's base
        // point on axis field_40716.
        this.poseStack.method_22907(class_7833.field_40716.rotationDegrees(rotationDegrees));
        org.joml.Matrix4f matrix = this.poseStack.method_23760().method_23761();

        // Core prism, drawn with the full color and the method_75988 flag set to false.
        addBeamPrism(this.consumers.method_73477(class_12249.method_75988(BEAM_TEXTURE, false)),
                matrix, height, coreRadius, argb, minV, maxV);
        // Glow prism, with the same texture and V range but the flag set to true. It uses the glow
        // radius and the color after applyOpacity with 0.45.
        addBeamPrism(this.consumers.method_73477(class_12249.method_75988(BEAM_TEXTURE, true)),
                matrix, height, glowRadius, WorldRenderMath.applyOpacity(color, 0.45f).argb(), minV, maxV);

        this.poseStack.method_22909();
    }

    /**
     * Subtracts the camera position in double before translating; it is meant to run between
     * method_22903 and method_22909, as rect calls it.
     */
    private void translateToWorldPosition(class_243 position) {
        class_243 cameraPos = this.camera.method_71156();
        this.poseStack.method_22904(
                position.field_1352 - cameraPos.field_1352,
                position.field_1351 - cameraPos.field_1351,
                position.field_1350 - cameraPos.field_1350);
    }

    /**
     * Casts the absolute corners to float and writes all six faces in one color; the caller puts
     * the camera offset in the matrix.
     */
    private static void addBox(class_4588 consumer, Matrix4f matrix, class_238 box, int argb) {
        float minX = (float) box.field_1323;
        float minY = (float) box.field_1322;
        float minZ = (float) box.field_1321;
        float maxX = (float) box.field_1320;
        float maxY = (float) box.field_1325;
        float maxZ = (float) box.field_1324;
        addFace(consumer, matrix, minX, minY, minZ, maxX, minY, minZ, maxX, maxY, minZ, minX, maxY, minZ, argb);
        addFace(consumer, matrix, minX, minY, maxZ, minX, maxY, maxZ, maxX, maxY, maxZ, maxX, minY, maxZ, argb);
        addFace(consumer, matrix, minX, maxY, minZ, maxX, maxY, minZ, maxX, maxY, maxZ, minX, maxY, maxZ, argb);
        addFace(consumer, matrix, minX, minY, minZ, minX, minY, maxZ, maxX, minY, maxZ, maxX, minY, minZ, argb);
        addFace(consumer, matrix, minX, minY, minZ, minX, maxY, minZ, minX, maxY, maxZ, minX, minY, maxZ, argb);
        addFace(consumer, matrix, maxX, minY, minZ, maxX, minY, maxZ, maxX, maxY, maxZ, maxX, maxY, minZ, argb);
    }

    /**
     * A single face in a plane of constant z; rect uses it for its billboard.
     */
    private static void addQuad(class_4588 consumer, Matrix4f matrix, float minX, float minY, float z, float maxX,
            float maxY, int argb) {
        addFace(consumer, matrix, minX, minY, z, maxX, minY, z, maxX, maxY, z, minX, maxY, z, argb);
    }

    /** Emits the four textured side faces of a square prism of the given half-width. */
    private static void addBeamPrism(class_4588 consumer, Matrix4f matrix, float height, float radius, int argb,
            float minV, float maxV) {
        // Faces run from y 0 to height at plus or minus radius, each with its outward normal:
        // (0,0,-1), (1,0,0), (0,0,1) and (-1,0,0). No top or bottom face is emitted, and U always
        // spans 0 to 1.
        float min = -radius;
        float max = radius;
        addTexturedFace(consumer, matrix, min, 0.0f, min, min, height, min, max, height, min, max, 0.0f, min, argb,
                0.0f, 1.0f, minV, maxV, 0.0f, 0.0f, -1.0f);
        addTexturedFace(consumer, matrix, max, 0.0f, min, max, height, min, max, height, max, max, 0.0f, max, argb,
                0.0f, 1.0f, minV, maxV, 1.0f, 0.0f, 0.0f);
        addTexturedFace(consumer, matrix, max, 0.0f, max, max, height, max, min, height, max, min, 0.0f, max, argb,
                0.0f, 1.0f, minV, maxV, 0.0f, 0.0f, 1.0f);
        addTexturedFace(consumer, matrix, min, 0.0f, max, min, height, max, min, height, min, min, 0.0f, min, argb,
                0.0f, 1.0f, minV, maxV, -1.0f, 0.0f, 0.0f);
    }

    private static void addTexturedFace(class_4588 consumer, Matrix4f matrix, float x1, float y1, float z1, float x2,
            float y2, float z2, float x3, float y3, float z3, float x4, float y4, float z4, int argb, float minU,
            float maxU, float minV, float maxV, float normalX, float normalY, float normalZ) {
        // Each vertex gets a position, the color, a UV, the fixed pair 240, 240 through
        // method_22921, and the normal. The V order is minV, maxV, maxV, minV, so in addBeamPrism
        // the vertices at y 0 take minV.
        consumer.method_22918(matrix, x1, y1, z1).method_39415(argb).method_22913(minU, minV).method_22921(240, 240)
                .method_22914(normalX, normalY, normalZ);
        consumer.method_22918(matrix, x2, y2, z2).method_39415(argb).method_22913(minU, maxV).method_22921(240, 240)
                .method_22914(normalX, normalY, normalZ);
        consumer.method_22918(matrix, x3, y3, z3).method_39415(argb).method_22913(maxU, maxV).method_22921(240, 240)
                .method_22914(normalX, normalY, normalZ);
        consumer.method_22918(matrix, x4, y4, z4).method_39415(argb).method_22913(maxU, minV).method_22921(240, 240)
                .method_22914(normalX, normalY, normalZ);
    }

    private static void addFace(class_4588 consumer, Matrix4f matrix, float x1, float y1, float z1, float x2, float y2,
            float z2, float x3, float y3, float z3, float x4, float y4, float z4, int argb) {
        // Only position and color are written per vertex; this feeds just the method_76023 and
        // method_76019 consumers.
        consumer.method_22918(matrix, x1, y1, z1).method_39415(argb);
        consumer.method_22918(matrix, x2, y2, z2).method_39415(argb);
        consumer.method_22918(matrix, x3, y3, z3).method_39415(argb);
        consumer.method_22918(matrix, x4, y4, z4).method_39415(argb);
    }

    private static int withAlpha(int argb, int alpha) {
        // method_15340 bounds alpha to 0 and 255, and the result goes into the top byte while argb
        // keeps its low 24 bits: 0xFF112233 with alpha 64 gives 0x40112233.
        return class_3532.method_15340(alpha, 0, 255) << 24 | argb & 0xffffff;
    }
}
