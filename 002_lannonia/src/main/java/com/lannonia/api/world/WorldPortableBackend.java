/*
 * Turns a frame's draw commands into Minecraft submit-node calls. Meshes become custom geometry
 * whose vertex colors are computed on the CPU, text goes through the font submit path, and beacon
 * beams become two rotating prisms. submit walks the commands in order and gives each one its own
 * ordered collector. A mesh is switched to its material's portable fallback and may get extra
 * outline and fresnel silhouette passes. prepare packs per-command values such as time, opacity,
 * light factors, winding and the rotation matrix into a PreparedMesh, which emit and color read
 * for every vertex inside the geometry callback. A failing command is reported and counted as a
 * fallback, and the rest of the frame still draws.
 */
package com.lannonia.api.world;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.lannonia.api.RenderColor;
import com.lannonia.api.world.WorldEffectStack.Effect;

import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderContext;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.OrderedSubmitNodeCollector;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.blockentity.BeaconRenderer;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.LightCoordsUtil;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;

final class WorldPortableBackend {
    /**
     * Corner order for each index triple: the indices stay in mesh order here, while
     * REVERSED_CORNERS swaps the last two to flip the triangle winding.
     */
    private static final int[] FRONT_CORNERS = {0, 1, 2};
    private static final int[] REVERSED_CORNERS = {0, 2, 1};

    private WorldPortableBackend() {}

    /**
     * The fallback count starts from the frame's existing stats, so the result carries the running
     * total rather than only this pass. Each command takes the next order slot whether or not it
     * uses the ordered collector.
     */
    static SubmissionResult submit(LevelRenderContext context, WorldRenderFrame frame) {
        long started = System.nanoTime();
        int draws = 0;
        int fallbacks = frame.stats().fallbackSubmissions();
        int order = 0;
        // Bloom support is queried once per frame and passed into every mesh's lighting decision.
        boolean bloomActive = WorldEngine.supports(WorldRenderCapability.BLOOM);
        for (WorldDrawCommand command : frame.commands()) {
            OrderedSubmitNodeCollector collector = context.submitNodeCollector().order(order++);
            try {
                if (command instanceof WorldDrawCommand.Mesh mesh) {
                    WorldDrawCommand.Mesh portable = portable(mesh);
                    // The decision uses the original command, while drawing uses the possibly
                    // swapped copy.
                    boolean submitBase = WorldVfxBackend.shouldSubmitPortableFallback(mesh);
                    // Reference comparison works because portable returns the same instance when
                    // the material's fallback is the material itself.
                    if (portable != mesh) {
                        fallbacks++;
                    }
                    if (submitBase) {
                        submitMesh(collector, portable, frame, bloomActive);
                        draws++;
                    }
                    // The outline is rebuilt with secondary 1.0, so its full opacity carries into
                    // the silhouette color, and amount becomes the outward push distance.
                    Effect outline = mesh.effects().first(WorldEffectStack.Type.OUTLINE);
                    if (outline != null && outline.amount() > 0.0f) {
                        submitSilhouette(collector, portable, frame,
                                new Effect(WorldEffectStack.Type.OUTLINE, outline.color(), outline.amount(), 1.0f,
                                        0.0f));
                        draws++;
                        fallbacks++;
                    }
                    Effect fresnel = mesh.effects().first(WorldEffectStack.Type.FRESNEL_RIM);
                    if (fresnel != null && fresnel.secondary() > 0.0f) {
                        // The silhouette width shrinks as amount grows but never goes below 0.035.
                        // Amount 1 or less gives 0.035 + 0.055 = 0.09, and amount 5 gives 0.035 +
                        // 0.011 = 0.046. The fresnel secondary becomes the silhouette's opacity
                        // factor.
                        float width = 0.035f + 0.055f / Math.max(1.0f, fresnel.amount());
                        submitSilhouette(collector, portable, frame,
                                new Effect(WorldEffectStack.Type.FRESNEL_RIM, fresnel.color(), width,
                                        fresnel.secondary(), 0.0f));
                        draws++;
                        fallbacks++;
                    }
                } else if (command instanceof WorldDrawCommand.Text text) {
                    submitText(collector, text, frame);
                    draws++;
                } else {
                    // Any command that is neither Mesh nor Text is cast to BeaconBeam; another
                    // type would throw here and land in the catch below. Two draws are counted,
                    // one for the solid prism and one for the glow prism.
                    submitBeaconBeam(context.submitNodeCollector(), (WorldDrawCommand.BeaconBeam) command, frame);
                    draws += 2;
                }
            } catch (RuntimeException error) {
                fallbacks++;
                WorldEngine.reportBackendFailure("Portable submission failed for "
                        + command.getClass().getSimpleName() + ": " + error.getClass().getSimpleName()
                        + ": " + error.getMessage());
            }
        }
        return new SubmissionResult(draws, fallbacks, System.nanoTime() - started);
    }

    /**
     * Copies every field and replaces only the material, so effects, light, bounds and instance
     * data carry over unchanged.
     */
    private static WorldDrawCommand.Mesh portable(WorldDrawCommand.Mesh command) {
        WorldMaterial material = command.material().portableFallback();
        return material == command.material() ? command : new WorldDrawCommand.Mesh(command.mesh(), command.transform(),
                material, command.effects(), command.packedLight(), command.bounds(), command.owner(),
                command.pickId(), command.instanceHandle(), command.instanceColor(), command.instanceEffect(),
                command.distanceSquared(), command.advancedDecal(), command.softParticle());
    }

    private static void submitMesh(
            OrderedSubmitNodeCollector collector,
            WorldDrawCommand.Mesh command,
            WorldRenderFrame frame,
            boolean bloomActive
    ) {
        PoseStack pose = pose(command.transform(), frame.cameraPosition());
        WorldMaterial renderMaterial = command.material();
        // For untextured meshes, dissolve forces alpha blending in the render type, so the alpha
        // coverage that color() computes becomes visible. emit and color still read the command's
        // own material.
        if (command.effects().has(WorldEffectStack.Type.DISSOLVE) && renderMaterial.texture() == null) {
            renderMaterial = renderMaterial.toBuilder().blendMode(WorldBlendMode.ALPHA).build();
        }
        RenderType type = renderMaterial.texture() == null
                ? WorldRenderTypes.geometry(renderMaterial)
                : textureType(renderMaterial);
        // A null silhouette gives per-vertex colors, zero expansion and winding chosen by cull
        // mode.
        PreparedMesh prepared = prepare(command, frame, bloomActive, null);
        collector.submitCustomGeometry(pose, type, (entry, consumer) -> emit(prepared, entry, consumer));
    }

    private static void submitSilhouette(
            OrderedSubmitNodeCollector collector,
            WorldDrawCommand.Mesh command,
            WorldRenderFrame frame,
            Effect effect
    ) {
        PoseStack pose = pose(command.transform(), frame.cameraPosition());
        // Bloom is passed as false, but the silhouette color replaces the per-vertex color anyway.
        PreparedMesh prepared = prepare(command, frame, false, effect);
        collector.submitCustomGeometry(pose, WorldRenderTypes.silhouette(),
                (entry, consumer) -> emit(prepared, entry, consumer));
    }

    /**
     * Translation is taken relative to the camera. For example, an object at (10, 64, 5) seen from
     * (8, 64, 5) is translated by (2, 0, 0). Rotation and then scale are applied after it, so
     * vertices are scaled in local space first.
     */
    private static PoseStack pose(WorldTransform transform, Vec3 camera) {
        PoseStack pose = new PoseStack();
        Vec3 at = transform.translation().subtract(camera);
        pose.translate(at.x, at.y, at.z);
        pose.mulPose(transform.rotation());
        pose.scale((float) transform.scale().x, (float) transform.scale().y, (float) transform.scale().z);
        return pose;
    }

    private static RenderType textureType(WorldMaterial material) {
        // A see-through depth mode takes priority over the lighting mode.
        if (material.depthMode() == WorldDepthMode.SEE_THROUGH) {
            return RenderTypes.textSeeThrough(material.texture());
        }
        return material.lighting() == WorldLighting.FULL_BRIGHT
                ? RenderTypes.entityTranslucentEmissive(material.texture())
                : RenderTypes.entityTranslucent(material.texture());
    }

    private static void submitBeaconBeam(
            SubmitNodeCollector collector,
            WorldDrawCommand.BeaconBeam command,
            WorldRenderFrame frame
    ) {
        PoseStack pose = pose(command.transform(), frame.cameraPosition());
        float time = command.animationTime();
        // The beam spins 2.25 degrees per time unit and wraps at 360; time 200 gives 450 % 360 =
        // 90 degrees. minV scrolls the texture: time 1 gives frac(-0.2) = 0.8.
        float rotationDegrees = time * 2.25F % 360.0F;
        float minV = Mth.frac(-time * 0.2F);
        // V spans half the height, so the texture repeats every two blocks. Height 10 with minV
        // 0.8 gives maxV 5.8.
        float maxV = command.height() * 0.5F + minV;
        pose.mulPose(Axis.YP.rotationDegrees(rotationDegrees));
        collector.submitCustomGeometry(pose, RenderTypes.beaconBeam(BeaconRenderer.BEAM_LOCATION, false),
                (entry, consumer) -> addBeamPrism(entry, consumer, command.height(), command.solidRadius(),
                        command.color().argb(), minV, maxV));
        // The glow prism uses the same color at 45% opacity with the translucent beam type, which
        // is the true flag.
        int glowColor = command.color().withOpacity(0.45f).argb();
        collector.submitCustomGeometry(pose, RenderTypes.beaconBeam(BeaconRenderer.BEAM_LOCATION, true),
                (entry, consumer) -> addBeamPrism(entry, consumer, command.height(), command.glowRadius(), glowColor,
                        minV, maxV));
    }

    /**
     * Emits four side faces of a square prism, 2 × radius wide and centered on the local Y axis,
     * from y = 0 to height. No caps are drawn.
     */
    private static void addBeamPrism(
            PoseStack.Pose pose,
            VertexConsumer consumer,
            int height,
            float radius,
            int color,
            float minV,
            float maxV
    ) {
        float min = -radius;
        float max = radius;
        // Each face lists bottom, top, top, bottom corners and passes its outward axis normal: -Z,
        // +X, +Z and -X in turn.
        addBeamFace(pose, consumer, min, 0.0F, min, min, height, min, max, height, min, max, 0.0F, min,
                color, minV, maxV, 0.0F, 0.0F, -1.0F);
        addBeamFace(pose, consumer, max, 0.0F, min, max, height, min, max, height, max, max, 0.0F, max,
                color, minV, maxV, 1.0F, 0.0F, 0.0F);
        addBeamFace(pose, consumer, max, 0.0F, max, max, height, max, min, height, max, min, 0.0F, max,
                color, minV, maxV, 0.0F, 0.0F, 1.0F);
        addBeamFace(pose, consumer, min, 0.0F, max, min, height, max, min, height, min, min, 0.0F, min,
                color, minV, maxV, -1.0F, 0.0F, 0.0F);
    }

    private static void addBeamFace(
            PoseStack.Pose pose,
            VertexConsumer consumer,
            float x1,
            float y1,
            float z1,
            float x2,
            float y2,
            float z2,
            float x3,
            float y3,
            float z3,
            float x4,
            float y4,
            float z4,
            int color,
            float minV,
            float maxV,
            float normalX,
            float normalY,
            float normalZ
    ) {
        // U runs 0 to 1 across the face, and V runs from minV at the base to maxV at the top.
        addBeamVertex(pose, consumer, x1, y1, z1, color, 0.0F, minV, normalX, normalY, normalZ);
        addBeamVertex(pose, consumer, x2, y2, z2, color, 0.0F, maxV, normalX, normalY, normalZ);
        addBeamVertex(pose, consumer, x3, y3, z3, color, 1.0F, maxV, normalX, normalY, normalZ);
        addBeamVertex(pose, consumer, x4, y4, z4, color, 1.0F, minV, normalX, normalY, normalZ);
    }

    private static void addBeamVertex(
            PoseStack.Pose pose,
            VertexConsumer consumer,
            float x,
            float y,
            float z,
            int color,
            float u,
            float v,
            float normalX,
            float normalY,
            float normalZ
    ) {
        // A fixed packed light value is used, so the beam ignores the command's light and the
        // world light at its position.
        consumer.addVertex(pose, x, y, z)
                .setColor(color)
                .setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(15728880)
                .setNormal(pose, normalX, normalY, normalZ);
    }

    /**
     * Reads indices three at a time, one triangle each, and uses prepared.corners() to choose the
     * winding. Untextured materials write only position and color. UV, overlay, light and normal
     * are written only when the material has a texture.
     */
    private static void emit(PreparedMesh prepared, PoseStack.Pose pose, VertexConsumer consumer) {
        WorldDrawCommand.Mesh command = prepared.command();
        WorldMesh mesh = command.mesh();
        WorldMaterial material = command.material();
        for (int offset = 0; offset < mesh.indexCount(); offset += 3) {
            for (int corner : prepared.corners()) {
                int vertex = mesh.index(offset + corner);
                int color = prepared.silhouette() ? prepared.silhouetteColor() : color(prepared, vertex);
                // Silhouettes push each vertex outward along its normal.
                float expansion = prepared.expansion();
                // Ordinary meshes have zero expansion, so positions are unchanged. With expansion
                // 0.09 and normal (0, 1, 0), y rises by 0.09 in mesh space, before the pose scale
                // is applied.
                float x = mesh.x(vertex) + mesh.nx(vertex) * expansion;
                float y = mesh.y(vertex) + mesh.ny(vertex) * expansion;
                float z = mesh.z(vertex) + mesh.nz(vertex) * expansion;
                VertexConsumer out = consumer.addVertex(pose, x, y, z).setColor(color);
                if (material.texture() != null) {
                    float u = mesh.u(vertex);
                    float v = mesh.v(vertex);
                    // The scroll offset grows linearly with time, with amount driving U and
                    // secondary driving V. Amount 0.5 at time 4 shifts U by 2.
                    if (prepared.uvScroll() != null) {
                        u += prepared.uvScroll().amount() * prepared.time();
                        v += prepared.uvScroll().secondary() * prepared.time();
                    }
                    out.setUv(u, v)
                            .setOverlay(OverlayTexture.NO_OVERLAY)
                            .setLight(command.packedLight())
                            .setNormal(pose, mesh.nx(vertex), mesh.ny(vertex), mesh.nz(vertex));
                }
            }
        }
    }

    /**
     * Multiplies vertex color and paint channel by channel. Alpha also takes opacity, so vertex
     * alpha 255, paint alpha 128 and opacity 0.5 give round(64) = 64.
     */
    private static int color(PreparedMesh prepared, int vertex) {
        WorldDrawCommand.Mesh command = prepared.command();
        WorldMesh mesh = command.mesh();
        WorldMaterial material = command.material();
        int vertexColor = mesh.color(vertex);
        int paint = material.paint().sampleArgb(mesh.x(vertex), mesh.y(vertex), mesh.z(vertex));
        int a = Math.round((vertexColor >>> 24) * (paint >>> 24) / 255.0f * prepared.opacity());
        int r = ((vertexColor >>> 16) & 0xFF) * ((paint >>> 16) & 0xFF) / 255;
        int g = ((vertexColor >>> 8) & 0xFF) * ((paint >>> 8) & 0xFF) / 255;
        int b = (vertexColor & 0xFF) * (paint & 0xFF) / 255;

        if (prepared.normalLighting()) {
            // Rotates the mesh normal by the transform's rotation only; scale is ignored here.
            float normalX = prepared.m00() * mesh.nx(vertex) + prepared.m01() * mesh.ny(vertex)
                    + prepared.m02() * mesh.nz(vertex);
            float normalY = prepared.m10() * mesh.nx(vertex) + prepared.m11() * mesh.ny(vertex)
                    + prepared.m12() * mesh.nz(vertex);
            float normalZ = prepared.m20() * mesh.nx(vertex) + prepared.m21() * mesh.ny(vertex)
                    + prepared.m22() * mesh.nz(vertex);
            float inverseLength = Mth.invSqrt(normalX * normalX + normalY * normalY + normalZ * normalZ);
            // Light comes from a fixed direction (0.35, 0.85, -0.40), and shade ranges from 0.34
            // to 1. An upward normal gives diffuse 0.85 and shade 0.34 + 0.561 = 0.901.
            float diffuse = Math.max(0.0f,
                    (normalX * 0.35f + normalY * 0.85f - normalZ * 0.40f) * inverseLength);
            float shade = 0.34f + 0.66f * diffuse;
            // World lighting dims by the environment light and then tints each channel. Block
            // light weights red, the brighter of block and sky weights green, and sky light
            // weights blue. With all light at 1 every factor is 1.
            if (material.lighting() == WorldLighting.WORLD) {
                shade *= prepared.environmentLight();
                r = Math.round(r * shade * (0.88f + 0.12f * prepared.blockLight()));
                g = Math.round(g * shade * (0.90f + 0.10f * prepared.maximumLight()));
                b = Math.round(b * shade * (0.78f + 0.22f * prepared.skyLight()));
            } else {
                r = Math.round(r * shade);
                g = Math.round(g * shade);
                b = Math.round(b * shade);
            }
        }

        Effect dissolve = prepared.dissolve();
        if (dissolve != null) {
            // Noise below threshold - edge is hidden and noise above threshold + edge is kept.
            // Color is pulled toward the dissolve color as noise nears the threshold. With
            // threshold 0.5, edge 0.05 and noise 0.52, t = 0.7, coverage = 0.784 and edgeMix =
            // 0.6.
            float threshold = clamp(dissolve.amount());
            // The 0.015 floor keeps both the edgeMix division and the smoothstep range from
            // reaching zero width.
            float edge = Math.max(0.015f, dissolve.secondary());
            float noise = dissolveNoise(mesh.x(vertex), mesh.y(vertex), mesh.z(vertex));
            float coverage = smoothstep(threshold - edge, threshold + edge, noise);
            float edgeMix = 1.0f - clamp(Math.abs(noise - threshold) / edge);
            r = Math.round(r + (dissolve.color().red() - r) * edgeMix);
            g = Math.round(g + (dissolve.color().green() - g) * edgeMix);
            b = Math.round(b + (dissolve.color().blue() - b) * edgeMix);
            a = Math.round(a * coverage);
        }
        Effect scan = prepared.scanlines();
        if (scan != null) {
            // band swings between 0 and 1 along local Y. amount sets bands per unit and speed
            // moves the phase over time, so alpha stays between 45% and 100%.
            float band = (float) (0.5 + 0.5 * Math.sin(
                    mesh.y(vertex) * scan.amount() * Math.PI * 2.0 + prepared.time() * scan.speed()));
            a = Math.round(a * (0.45f + 0.55f * band));
        }
        // Premultiplied blending scales RGB by the final alpha, computed after dissolve and
        // scanlines have changed it.
        if (material.blendMode() == WorldBlendMode.PREMULTIPLIED) {
            r = r * a / 255;
            g = g * a / 255;
            b = b * a / 255;
        }
        // Each channel is clamped to 0 to 255 before packing, so rounding or tint overshoot cannot
        // leak into neighbouring bytes.
        return clampByte(a) << 24 | clampByte(r) << 16 | clampByte(g) << 8 | clampByte(b);
    }

    /**
     * Computes per-command constants once so the per-vertex callbacks only read them. Silhouette
     * is null for the base pass and carries the width in amount and the opacity factor in
     * secondary.
     */
    static PreparedMesh prepare(
            WorldDrawCommand.Mesh command,
            WorldRenderFrame frame,
            boolean bloomActive,
            Effect silhouette
    ) {
        WorldEffectStack effects = command.effects();
        // Times too large for a float fall back to 0 rather than becoming infinite.
        float time = frame.realSeconds() > Float.MAX_VALUE ? 0.0f : (float) frame.realSeconds();
        float opacity = command.material().opacity();
        Effect pulse = effects.first(WorldEffectStack.Type.PULSE);
        if (pulse != null) {
            // Opacity swings between the amount and secondary factors at speed cycles per second.
            // With amount 0.2 and secondary 1, mid-wave gives 0.6.
            float wave = (float) (0.5 + 0.5 * Math.sin(time * pulse.speed() * Math.PI * 2.0));
            opacity *= pulse.amount() + (pulse.secondary() - pulse.amount()) * wave;
        }
        Effect fade = effects.first(WorldEffectStack.Type.FADE);
        if (fade != null) {
            // Opacity is full up to distance amount, zero from distance secondary, and linear in
            // between. Amount 10, secondary 20 and distance 15 give 0.5. A zero span hides the
            // mesh entirely.
            double distance = Math.sqrt(command.distanceSquared());
            double span = fade.secondary() - fade.amount();
            opacity *= span == 0.0 ? 0.0f : (float) Math.max(0.0,
                    Math.min(1.0, 1.0 - (distance - fade.amount()) / span));
        }
        boolean normalLighting = command.material().texture() == null
                && usesNormalLighting(command.material(), effects, bloomActive);
        // Block and sky light are read from the packed light as fractions of 15, and only when
        // world-lit shading applies; otherwise both are 1.
        float block = normalLighting && command.material().lighting() == WorldLighting.WORLD
                ? LightCoordsUtil.block(command.packedLight()) / 15.0f : 1.0f;
        float sky = normalLighting && command.material().lighting() == WorldLighting.WORLD
                ? LightCoordsUtil.sky(command.packedLight()) / 15.0f : 1.0f;
        float maximum = Math.max(block, sky);
        // Rotation matrix of the transform quaternion, used to light normals in world space.
        Quaternionf rotation = command.transform().rotation();
        // Products for the standard unit-quaternion-to-matrix formula. The nine results below are
        // the matrix row by row, m00 through m22.
        float xx = rotation.x * rotation.x;
        float yy = rotation.y * rotation.y;
        float zz = rotation.z * rotation.z;
        float xy = rotation.x * rotation.y;
        float xz = rotation.x * rotation.z;
        float yz = rotation.y * rotation.z;
        float wx = rotation.w * rotation.x;
        float wy = rotation.w * rotation.y;
        float wz = rotation.w * rotation.z;
        // The silhouette alpha is the effect color's alpha scaled by the mesh opacity times the
        // effect's secondary.
        int silhouetteColor = silhouette == null
                ? 0 : opacityArgb(silhouette.color(), opacity * silhouette.secondary());
        return new PreparedMesh(
                command, time, opacity,
                effects.first(WorldEffectStack.Type.UV_SCROLL),
                effects.first(WorldEffectStack.Type.DISSOLVE),
                effects.first(WorldEffectStack.Type.SCANLINES),
                silhouette != null,
                silhouette == null ? 0.0f : silhouette.amount(),
                silhouetteColor,
                silhouette == null && command.material().cullMode() != WorldCullMode.FRONT
                        ? FRONT_CORNERS : REVERSED_CORNERS,
                normalLighting, block, sky, maximum, 0.18f + 0.82f * maximum,
                1.0f - 2.0f * (yy + zz), 2.0f * (xy - wz), 2.0f * (xz + wy),
                2.0f * (xy + wz), 1.0f - 2.0f * (xx + zz), 2.0f * (yz - wx),
                2.0f * (xz - wy), 2.0f * (yz + wx), 1.0f - 2.0f * (xx + yy));
    }

    /**
     * Opacity is clamped to 0 to 1 before scaling alpha. The RGB bytes are packed as given.
     */
    private static int opacityArgb(RenderColor color, float opacity) {
        int alpha = clampByte(Math.round(color.alpha() * Math.max(0.0f, Math.min(1.0f, opacity))));
        return alpha << 24 | color.red() << 16 | color.green() << 8 | color.blue();
    }

    private static int clampByte(int value) {
        return Math.max(0, Math.min(255, value));
    }

    /**
     * Shading applies unless the material is unlit, or bloom is active and a glow effect with
     * positive secondary is present.
     */
    static boolean usesNormalLighting(WorldMaterial material, WorldEffectStack effects, boolean bloomActive) {
        Effect glow = effects.first(WorldEffectStack.Type.GLOW);
        return material.lighting() != WorldLighting.UNLIT && (!bloomActive || glow == null || glow.secondary() <= 0.0f);
    }

    /**
     * Deterministic noise from local position, made of two summed sine waves and clamped to 0 to
     * 1. A given vertex therefore dissolves at the same threshold every frame.
     */
    private static float dissolveNoise(float x, float y, float z) {
        return clamp((float) (0.5 + 0.24 * Math.sin(x * 3.1 + y * 4.7 + z * 2.2)
                + 0.16 * Math.sin(x * 7.3 - y * 2.1 + z * 5.9)));
    }

    /**
     * Hermite smoothstep from 0 to 1. Equal edges would divide by zero, which the edge floor in
     * color() prevents.
     */
    private static float smoothstep(float edge0, float edge1, float value) {
        float t = clamp((value - edge0) / (edge1 - edge0));
        return t * t * (3.0f - 2.0f * t);
    }

    private static float clamp(float value) {
        return Math.max(0.0f, Math.min(1.0f, value));
    }

    /**
     * The camera rotation makes the text face the viewer. The negative Y scale flips the font's
     * downward Y axis, and x = -width / 2 centers the line.
     */
    private static void submitText(
            OrderedSubmitNodeCollector collector,
            WorldDrawCommand.Text command,
            WorldRenderFrame frame
    ) {
        Font font = Minecraft.getInstance().font;
        PoseStack pose = pose(command.transform(), frame.cameraPosition());
        pose.mulPose(frame.cameraRotation());
        pose.scale(command.scale(), -command.scale(), command.scale());
        var text = command.text().getVisualOrderText();
        float opacity = command.material().opacity();
        Effect pulse = command.effects().first(WorldEffectStack.Type.PULSE);
        if (pulse != null) {
            // Repeats the mesh pulse and fade opacity math, but reads realSeconds without the
            // float overflow guard used in prepare.
            float wave = (float) (0.5 + 0.5 * Math.sin(frame.realSeconds() * pulse.speed() * Math.PI * 2.0));
            opacity *= pulse.amount() + (pulse.secondary() - pulse.amount()) * wave;
        }
        Effect fade = command.effects().first(WorldEffectStack.Type.FADE);
        if (fade != null) {
            double distance = Math.sqrt(command.distanceSquared());
            double span = fade.secondary() - fade.amount();
            opacity *= span == 0.0 ? 0.0f : (float) Math.max(0.0,
                    Math.min(1.0, 1.0 - (distance - fade.amount()) / span));
        }
        int color = opacityArgb(command.material().paint().color(), opacity);
        // The optional background uses the text's RGB at a fixed low alpha; zero means no
        // background.
        int background = command.background() ? 0x40000000 | (color & 0x00FFFFFF) : 0;
        submitTextNode(collector, pose, -font.width(text) / 2.0f, 0.0f, text, false,
                command.material().depthMode() == WorldDepthMode.SEE_THROUGH
                        ? Font.DisplayMode.SEE_THROUGH : Font.DisplayMode.NORMAL,
                command.packedLight(), color, background, 0);
    }

    static void submitTextNode(OrderedSubmitNodeCollector collector, PoseStack pose,
            float x, float y, FormattedCharSequence text, boolean dropShadow,
            Font.DisplayMode displayMode, int packedLight, int color, int backgroundColor, int outlineColor) {
        collector.submitText(pose, x, y, text, dropShadow, displayMode, packedLight,
                color, backgroundColor, outlineColor);
    }

    /**
     * corners holds one of the shared static arrays, so it must not be modified. m00 through m22
     * are the rotation matrix rows applied to normals.
     */
    record PreparedMesh(WorldDrawCommand.Mesh command, float time, float opacity,
            Effect uvScroll, Effect dissolve, Effect scanlines,
            boolean silhouette, float expansion, int silhouetteColor, int[] corners,
            boolean normalLighting, float blockLight, float skyLight, float maximumLight, float environmentLight,
            float m00, float m01, float m02, float m10, float m11, float m12, float m20, float m21, float m22) {}

    /**
     * nanos is the wall-clock time spent building submissions, not GPU time.
     */
    record SubmissionResult(int drawSubmissions, int fallbackSubmissions, long nanos) {}
}
