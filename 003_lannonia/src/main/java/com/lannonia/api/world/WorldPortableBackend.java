/*
 * Converts a frame's world draw commands into vanilla submit-node geometry and text, with
 * per-vertex colors computed on the CPU. For each mesh, submit swaps in the material's portable
 * fallback and may draw the base geometry. It then adds one silhouette pass per active outline or
 * fresnel rim, pushing each vertex out along its normal. prepare computes the per-command values
 * once (time, opacity, effect lookups, light factors and a normal matrix), and emit and color read
 * them for every vertex. drawFallback runs the same prepare and emit path, but draws at once into
 * an exactly sized buffer instead of going through a collector.
 */
package com.lannonia.api.world;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.math.Axis;
import com.lannonia.api.RenderColor;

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

/** Immediate-mode fallback backend for world draw commands. */
final class WorldPortableBackend {
    /**
     * Keeps each triangle's stored winding; prepare uses it for base passes unless the material
     * culls front faces.
     */
    private static final int[] FRONT_CORNERS = {0, 1, 2};
    /**
     * Swaps each triangle's second and third index, which flips its facing; prepare uses it for
     * silhouette passes and front-culled materials.
     */
    private static final int[] REVERSED_CORNERS = {0, 2, 1};

    private WorldPortableBackend() {}

    /**
     * Walks frame.commands() in order and records each draw it submits. The fallback count starts
     * from the frame's existing stats, so the returned value is a running total rather than this
     * call's share. A command that throws is counted as one more fallback and reported, and the
     * loop goes on with the next command.
     */
    static SubmissionResult submit(LevelRenderContext context, WorldRenderFrame frame) {
        long started = System.nanoTime();
        int draws = 0;
        int fallbacks = frame.stats().fallbackSubmissions();
        int order = 0;
        // Read once per frame and handed to prepare, where an active bloom pass can switch normal
        // lighting off for glowing meshes.
        boolean bloomActive = WorldEngine.supports(WorldRenderCapability.BLOOM);
        for (WorldDrawCommand command : frame.commands()) {
            // The index is taken before the try, so a failed command still uses up its slot and
            // later commands keep their relative order.
            OrderedSubmitNodeCollector collector = context.submitNodeCollector().order(order++);
            try {
                if (command instanceof WorldDrawCommand.Mesh mesh) {
                    // portable returns the same instance when no material swap was needed, so the
                    // identity test below counts only real fallbacks.
                    WorldDrawCommand.Mesh portable = portable(mesh);
                    // The decision is made on the original command, not the swapped copy; the
                    // outline and fresnel passes below run whether or not the base is drawn.
                    boolean submitBase = WorldVfxBackend.shouldSubmitPortableFallback(mesh);
                    if (portable != mesh) fallbacks++;
                    if (submitBase) {
                        submitMesh(collector, portable, frame, bloomActive);
                        draws++;
                    }
                    WorldEffectStack.Effect outline = mesh.effects().first(WorldEffectStack.Type.OUTLINE);
                    if (outline != null && outline.amount() > 0f) {
                        // The outline amount becomes the silhouette's normal expansion, and
                        // secondary 1 leaves the command's opacity unscaled.
                        submitSilhouette(collector, portable, frame, new WorldEffectStack.Effect(
                                WorldEffectStack.Type.OUTLINE,
                                outline.color(),
                                outline.amount(),
                                1f,
                                0f));
                        draws++;
                        fallbacks++;
                    }
                    WorldEffectStack.Effect fresnel = mesh.effects().first(WorldEffectStack.Type.FRESNEL_RIM);
                    if (fresnel != null && fresnel.secondary() > 0f) {
                        // For the rim, expansion comes from fresnelWidth and the effect's
                        // secondary scales the silhouette alpha in prepare.
                        float width = WorldEffectStack.fresnelWidth(fresnel);
                        submitSilhouette(collector, portable, frame, new WorldEffectStack.Effect(
                                WorldEffectStack.Type.FRESNEL_RIM,
                                fresnel.color(),
                                width,
                                fresnel.secondary(),
                                0f));
                        draws++;
                        fallbacks++;
                    }
                } else if (command instanceof WorldDrawCommand.Text text) {
                    submitText(collector, text, frame);
                    draws++;
                } else {
                    // Anything other than Mesh or Text is cast to a beacon beam; a different type
                    // fails the cast and reaches the catch below. The beam uses the unordered
                    // collector and counts as two draws, one for the solid prism and one for the
                    // glow prism.
                    submitBeaconBeam(context.submitNodeCollector(), (WorldDrawCommand.BeaconBeam) command, frame);
                    draws += 2;
                }
            } catch (RuntimeException error) {
                // Reporting through WorldEngine keeps one bad command from dropping the rest of
                // the frame.
                fallbacks++;
                WorldEngine.reportBackendFailure("Portable submission failed for "
                        + command.getClass().getSimpleName()
                        + ": " + error.getClass().getSimpleName()
                        + ": " + error.getMessage());
            }
        }
        return new SubmissionResult(draws, fallbacks, System.nanoTime() - started);
    }

    /**
     * Compares the fallback material by reference, so an equal but separate instance still
     * produces a copy. The copy carries every field across except the material.
     */
    static WorldDrawCommand.Mesh portable(WorldDrawCommand.Mesh command) {
        WorldMaterial material = command.material().portableFallback();
        return material == command.material()
                ? command
                : new WorldDrawCommand.Mesh(
                command.mesh(),
                command.transform(),
                material,
                command.effects(),
                command.packedLight(),
                command.bounds(),
                command.owner(),
                command.pickId(),
                command.instanceHandle(),
                command.instanceColor(),
                command.instanceEffect(),
                command.distanceSquared(),
                command.advancedDecal(),
                command.softParticle());
    }

    /**
     * Draws immediately rather than submitting, using the portable material. bloomActive is passed
     * as false and no silhouette is given, so only the base pass is produced and glow never
     * suppresses its shading.
     */
    static void drawFallback(WorldDrawCommand.Mesh command, WorldRenderFrame frame) {
        WorldDrawCommand.Mesh fallback = portable(command);
        WorldMaterial material = fallback.material();
        material = WorldRenderOrder.effectiveMaterial(material, fallback.effects());
        RenderType type = material.texture() == null
                ? WorldRenderTypes.geometry(material)
                : textureType(material);
        // Untextured geometry only needs position and color, matching emit, which writes UV,
        // overlay, light and normal only for textured materials.
        VertexFormat format = material.texture() == null
                ? DefaultVertexFormat.POSITION_COLOR
                : DefaultVertexFormat.ENTITY;
        // emit writes one vertex per index with no sharing, so capacity is indexCount times vertex
        // size; a 36-index mesh in a 16-byte format needs 576 bytes. The max(1) keeps the buffer
        // non-empty for an empty mesh, and multiplyExact throws on int overflow rather than
        // allocating a wrapped size.
        int capacity = Math.multiplyExact(Math.max(1, fallback.mesh().indexCount()), format.getVertexSize());
        // try-with-resources frees the native buffer once the draw has consumed it.
        try (ByteBufferBuilder bytes = ByteBufferBuilder.exactlySized(capacity)) {
            BufferBuilder vertices = new BufferBuilder(bytes, VertexFormat.Mode.TRIANGLES, format);
            emit(prepare(fallback, frame, false, null), pose(fallback.transform(),
                    frame.cameraPosition()).last(), vertices);
            MeshData built = vertices.build();
            // build returns null when no vertices were written, such as for an empty mesh, so
            // nothing is drawn in that case.
            if (built != null) {
                type.draw(built);
            }
        }
    }

    /**
     * Prepares the command now and captures the result in the lambda. The collector calls emit
     * later, so time, opacity and light are fixed at submission.
     */
    private static void submitMesh(
            OrderedSubmitNodeCollector collector,
            WorldDrawCommand.Mesh command,
            WorldRenderFrame frame,
            boolean bloomActive) {
        PoseStack pose = pose(command.transform(), frame.cameraPosition());
        WorldMaterial renderMaterial = command.material();
        renderMaterial = WorldRenderOrder.effectiveMaterial(renderMaterial, command.effects());
        RenderType type = renderMaterial.texture() == null
                ? WorldRenderTypes.geometry(renderMaterial)
                : textureType(renderMaterial);
        PreparedMesh prepared = prepare(command, frame, bloomActive, null);
        collector.submitCustomGeometry(
                pose,
                type,
                (entry, consumer) -> emit(prepared, entry, consumer));
    }

    /**
     * Same deferred pattern as submitMesh, but prepare gets the silhouette effect, so every vertex
     * gets the one silhouette color and the normal expansion. The render type depends only on the
     * material's depth mode.
     */
    private static void submitSilhouette(
            OrderedSubmitNodeCollector collector,
            WorldDrawCommand.Mesh command,
            WorldRenderFrame frame,
            WorldEffectStack.Effect effect) {
        PoseStack pose = pose(command.transform(), frame.cameraPosition());
        PreparedMesh prepared = prepare(command, frame, false, effect);
        collector.submitCustomGeometry(
                pose,
                WorldRenderTypes.silhouette(command.material().depthMode()),
                (entry, consumer) -> emit(prepared, entry, consumer));
    }

    /**
     * Builds translate, then rotate, then scale, so vertices are scaled first, then rotated, then
     * placed relative to the camera. Subtracting the camera keeps coordinates small for float
     * precision.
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
        return WorldRenderTypes.textured(material);
    }

    /**
     * Rotation turns 2.25 degrees per unit of animation time and wraps at 360. The V range scrolls
     * with time, and its length of half the height repeats the texture every two blocks. Example:
     * time 10 gives 22.5 degrees and minV = frac(-2) = 0, so a beam of height 8 has maxV 4.
     */
    private static void submitBeaconBeam(
            SubmitNodeCollector collector,
            WorldDrawCommand.BeaconBeam command,
            WorldRenderFrame frame) {
        PoseStack pose = pose(command.transform(), frame.cameraPosition());
        float time = command.animationTime();
        float rotationDegrees = time * 2.25f % 360f;
        float minV = Mth.frac(-time * 0.2f);
        float maxV = command.height() * 0.5f + minV;
        pose.mulPose(Axis.YP.rotationDegrees(rotationDegrees));
        collector.submitCustomGeometry(
                pose,
                RenderTypes.beaconBeam(BeaconRenderer.BEAM_LOCATION, false),
                (entry, consumer) -> addBeamPrism(
                        entry,
                        consumer,
                        command.height(),
                        command.solidRadius(),
                        command.color().argb(),
                        minV,
                        maxV));
        // The glow prism uses a wider radius and a reduced-opacity color with the translucent
        // beacon type. It shares the pose, and so the rotation, of the solid prism.
        int glowColor = command.color().withOpacity(0.45f).argb();
        collector.submitCustomGeometry(
                pose,
                RenderTypes.beaconBeam(BeaconRenderer.BEAM_LOCATION, true),
                (entry, consumer) -> addBeamPrism(
                        entry,
                        consumer,
                        command.height(),
                        command.glowRadius(),
                        glowColor,
                        minV,
                        maxV));
    }

    /**
     * Emits only the four side faces of a square prism of half-width radius, from y = 0 to height,
     * with no caps. Normals point -Z, +X, +Z, -X in that order.
     */
    private static void addBeamPrism(
            PoseStack.Pose pose,
            VertexConsumer consumer,
            int height,
            float radius,
            int color,
            float minV,
            float maxV) {
        float min = -radius;
        float max = radius;
        addBeamFace(pose, consumer, min, 0f, min, min, height, min, max, height, min, max, 0f, min, color, minV, maxV, 0f, 0f, -1f);
        addBeamFace(pose, consumer, max, 0f, min, max, height, min, max, height, max, max, 0f, max, color, minV, maxV, 1f, 0f, 0f);
        addBeamFace(pose, consumer, max, 0f, max, max, height, max, min, height, max, min, 0f, max, color, minV, maxV, 0f, 0f, 1f);
        addBeamFace(pose, consumer, min, 0f, max, min, height, max, min, height, min, min, 0f, min, color, minV, maxV, -1f, 0f, 0f);
    }

    private static void addBeamFace(
            PoseStack.Pose pose,
            VertexConsumer consumer,
            float x1, float y1, float z1,
            float x2, float y2, float z2,
            float x3, float y3, float z3,
            float x4, float y4, float z4,
            int color,
            float minV,
            float maxV,
            float normalX,
            float normalY,
            float normalZ) {
        // Each face maps U from 0 to 1 across it and V from minV at the base to maxV at the top.
        addBeamVertex(pose, consumer, x1, y1, z1, color, 0f, minV, normalX, normalY, normalZ);
        addBeamVertex(pose, consumer, x2, y2, z2, color, 0f, maxV, normalX, normalY, normalZ);
        addBeamVertex(pose, consumer, x3, y3, z3, color, 1f, maxV, normalX, normalY, normalZ);
        addBeamVertex(pose, consumer, x4, y4, z4, color, 1f, minV, normalX, normalY, normalZ);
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
            float normalZ) {
        consumer.addVertex(pose, x, y, z)
                .setColor(color)
                .setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(15728880)
                .setNormal(pose, normalX, normalY, normalZ);
    }

    /**
     * Reads the index list in triples and visits each triangle's corners in the order given by
     * prepared.corners, so winding follows the pass type. Positions move along the mesh normal by
     * the expansion, which is 0 for base passes. UV scrolling adds amount and secondary times
     * time; amount 0.5 at time 4 shifts U by 2.
     */
    private static void emit(PreparedMesh prepared, PoseStack.Pose pose, VertexConsumer consumer) {
        WorldDrawCommand.Mesh command = prepared.command();
        WorldMesh mesh = command.mesh();
        WorldMaterial material = command.material();
        for (int offset = 0; offset < mesh.indexCount(); offset += 3) {
            for (int corner : prepared.corners()) {
                int vertex = mesh.index(offset + corner);
                int color = prepared.silhouette()
                        ? prepared.silhouetteColor()
                        : color(prepared, vertex);
                float expansion = prepared.expansion();
                float x = mesh.x(vertex) + mesh.nx(vertex) * expansion;
                float y = mesh.y(vertex) + mesh.ny(vertex) * expansion;
                float z = mesh.z(vertex) + mesh.nz(vertex) * expansion;
                VertexConsumer out = consumer.addVertex(pose, x, y, z).setColor(color);
                // Textured formats get the full entity vertex layout; untextured ones stop after
                // color to match POSITION_COLOR and silhouette types.
                if (material.texture() != null) {
                    float u = mesh.u(vertex);
                    float v = mesh.v(vertex);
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
     * Multiplies vertex color by paint sampled at the vertex's local position, channel by channel,
     * so 255 times 128 over 255 gives 128. Alpha is also scaled by the prepared opacity. Optional
     * shading, dissolve, scanlines and premultiplication follow, and clampByte bounds each channel
     * before packing.
     */
    static int color(PreparedMesh prepared, int vertex) {
        WorldDrawCommand.Mesh command = prepared.command();
        WorldMesh mesh = command.mesh();
        WorldMaterial material = command.material();
        int vertexColor = mesh.color(vertex);
        float localX = mesh.localX(vertex);
        float localY = mesh.localY(vertex);
        float localZ = mesh.localZ(vertex);
        int paint = material.paint().sampleArgb(localX, localY, localZ);
        int a = Math.round((vertexColor >>> 24) * (paint >>> 24) / 255.0f * prepared.opacity());
        int r = (vertexColor >>> 16 & 255) * (paint >>> 16 & 255) / 255;
        int g = (vertexColor >>> 8 & 255) * (paint >>> 8 & 255) / 255;
        int b = (vertexColor & 255) * (paint & 255) / 255;
        // Transforms the mesh normal by the prepared rotation and inverse-scale matrix, normalizes
        // it, then lights it from a fixed direction. Shade ranges from 0.34 to 1. An identity
        // transform with an up normal gives diffuse 0.85 and shade about 0.901.
        if (prepared.normalLighting()) {
            float normalX = prepared.m00() * mesh.nx(vertex)
                    + prepared.m01() * mesh.ny(vertex)
                    + prepared.m02() * mesh.nz(vertex);
            float normalY = prepared.m10() * mesh.nx(vertex)
                    + prepared.m11() * mesh.ny(vertex)
                    + prepared.m12() * mesh.nz(vertex);
            float normalZ = prepared.m20() * mesh.nx(vertex)
                    + prepared.m21() * mesh.ny(vertex)
                    + prepared.m22() * mesh.nz(vertex);
            float inverseLength = Mth.invSqrt(normalX * normalX + normalY * normalY + normalZ * normalZ);
            float diffuse = Math.max(0f, (normalX * 0.35f + normalY * 0.85f - normalZ * 0.4f) * inverseLength);
            float shade = 0.34f + 0.66f * diffuse;
            // World lighting also scales by the environment light and tints each channel: red
            // follows block light, green the brighter of the two, and blue sky light.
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
        WorldEffectStack.Effect dissolve = prepared.dissolve();
        // Alpha fades across a band of half-width edge around the threshold, and color blends
        // toward the dissolve color near it. Example: threshold 0.5, edge 0.1 and noise 0.45 give
        // coverage 0.156 and an edge mix of 0.5. Edge is held at 0.015 or more, so smoothstep
        // never divides by zero.
        if (dissolve != null) {
            float threshold = clamp(dissolve.amount());
            float edge = Math.max(0.015f, dissolve.secondary());
            float noise = dissolveNoise(localX, localY, localZ);
            float coverage = smoothstep(threshold - edge, threshold + edge, noise);
            float edgeMix = 1f - clamp(Math.abs(noise - threshold) / edge);
            r = Math.round(r + (dissolve.color().red() - r) * edgeMix);
            g = Math.round(g + (dissolve.color().green() - g) * edgeMix);
            b = Math.round(b + (dissolve.color().blue() - b) * edgeMix);
            a = Math.round(a * coverage);
        }
        WorldEffectStack.Effect scan = prepared.scanlines();
        // Bands repeat amount times per unit of local Y and drift with time times speed; they
        // scale alpha between 0.45 and 1.
        if (scan != null) {
            float band = (float) (0.5 + 0.5
                    * Math.sin(localY * scan.amount() * Math.PI * 2.0 + prepared.time() * scan.speed()));
            a = Math.round(a * (0.45f + 0.55f * band));
        }
        // Premultiplied blending expects color already scaled by alpha, so each channel is
        // multiplied by a / 255.
        if (material.blendMode() == WorldBlendMode.PREMULTIPLIED) {
            r = r * a / 255;
            g = g * a / 255;
            b = b * a / 255;
        }
        return clampByte(a) << 24
                | clampByte(r) << 16
                | clampByte(g) << 8
                | clampByte(b);
    }

    /**
     * Gathers the per-command values that color and emit read per vertex. When silhouette is
     * non-null, amount becomes the expansion and secondary scales the single silhouette alpha.
     * Silhouettes always use reversed winding.
     */
    static PreparedMesh prepare(
            WorldDrawCommand.Mesh command,
            WorldRenderFrame frame,
            boolean bloomActive,
            WorldEffectStack.Effect silhouette) {
        WorldEffectStack effects = command.effects();
        // A realSeconds value beyond float range falls back to 0 rather than becoming infinite.
        float time = frame.realSeconds() > Float.MAX_VALUE ? 0f : (float) frame.realSeconds();
        float opacity = command.material().opacity();
        WorldEffectStack.Effect pulse = effects.first(WorldEffectStack.Type.PULSE);
        if (pulse != null) {
            // Scales opacity between amount and secondary along a 0-to-1 sine at speed cycles per
            // second. Amount 0.2 and secondary 1 at the wave midpoint give 0.6.
            float wave = (float) (0.5 + 0.5 * Math.sin(time * pulse.speed() * Math.PI * 2.0));
            opacity *= pulse.amount() + (pulse.secondary() - pulse.amount()) * wave;
        }
        WorldEffectStack.Effect fade = effects.first(WorldEffectStack.Type.FADE);
        if (fade != null) {
            // Fades linearly from full opacity at distance amount to none at distance secondary.
            // With 16 and 32, a distance of 24 gives 0.5; a zero span hides the mesh entirely.
            double distance = Math.sqrt(command.distanceSquared());
            double span = fade.secondary() - fade.amount();
            opacity *= span == 0.0 ? 0f : (float) Math.max(0.0, Math.min(1.0,
                    1.0 - (distance - fade.amount()) / span));
        }
        // Only untextured materials are shaded on the CPU; textured ones carry light through
        // packed light and normals instead.
        boolean normalLighting = command.material().texture() == null
                && usesNormalLighting(command.material(), effects, bloomActive);
        // Block and sky light are normalized to 0–1 from the packed value only for world-lit
        // shading; otherwise both are 1 so they have no effect.
        float block = normalLighting && command.material().lighting() == WorldLighting.WORLD
                ? LightCoordsUtil.block(command.packedLight()) / 15f
                : 1f;
        float sky = normalLighting && command.material().lighting() == WorldLighting.WORLD
                ? LightCoordsUtil.sky(command.packedLight()) / 15f
                : 1f;
        float maximum = Math.max(block, sky);
        // Expands the quaternion into a rotation matrix. Each column is multiplied by the inverse
        // scale on its axis, giving R·S⁻¹, the inverse transpose of rotation times scale, which
        // keeps normals perpendicular under non-uniform scale.
        Quaternionf rotation = command.transform().rotation();
        float xx = rotation.x * rotation.x;
        float yy = rotation.y * rotation.y;
        float zz = rotation.z * rotation.z;
        float xy = rotation.x * rotation.y;
        float xz = rotation.x * rotation.z;
        float yz = rotation.y * rotation.z;
        float wx = rotation.w * rotation.x;
        float wy = rotation.w * rotation.y;
        float wz = rotation.w * rotation.z;
        // The silhouette alpha includes the pulse and fade opacity, so outlines fade along with
        // their mesh.
        int silhouetteColor = silhouette == null
                ? 0
                : opacityArgb(silhouette.color(), opacity * silhouette.secondary());
        return new PreparedMesh(
                command,
                time,
                opacity,
                effects.first(WorldEffectStack.Type.UV_SCROLL),
                effects.first(WorldEffectStack.Type.DISSOLVE),
                effects.first(WorldEffectStack.Type.SCANLINES),
                silhouette != null,
                silhouette == null ? 0f : silhouette.amount(),
                silhouetteColor,
                silhouette == null && command.material().cullMode() != WorldCullMode.FRONT
                        ? FRONT_CORNERS
                        : REVERSED_CORNERS,
                normalLighting,
                block,
                sky,
                maximum,
                0.18f + 0.82f * maximum,
                (1f - 2f * (yy + zz)) * (float) WorldTransform.inverseScale(command.transform().scale().x),
                (2f * (xy - wz)) * (float) WorldTransform.inverseScale(command.transform().scale().y),
                (2f * (xz + wy)) * (float) WorldTransform.inverseScale(command.transform().scale().z),
                (2f * (xy + wz)) * (float) WorldTransform.inverseScale(command.transform().scale().x),
                (1f - 2f * (xx + zz)) * (float) WorldTransform.inverseScale(command.transform().scale().y),
                (2f * (yz - wx)) * (float) WorldTransform.inverseScale(command.transform().scale().z),
                (2f * (xz - wy)) * (float) WorldTransform.inverseScale(command.transform().scale().x),
                (2f * (yz + wx)) * (float) WorldTransform.inverseScale(command.transform().scale().y),
                (1f - 2f * (xx + yy)) * (float) WorldTransform.inverseScale(command.transform().scale().z));
    }

    /**
     * Only alpha is scaled, by an opacity clamped to 0–1, and RGB is kept as given; alpha 200 at
     * opacity 0.5 becomes 100.
     */
    private static int opacityArgb(RenderColor color, float opacity) {
        int alpha = clampByte(Math.round(color.alpha() * Math.max(0f, Math.min(1f, opacity))));
        return (alpha << 24)
                | (color.red() << 16)
                | (color.green() << 8)
                | color.blue();
    }

    private static int clampByte(int value) {
        return Math.max(0, Math.min(255, value));
    }

    /**
     * Returns false for UNLIT materials, and also while bloom is active when the first GLOW effect
     * has a positive secondary.
     */
    static boolean usesNormalLighting(
            WorldMaterial material,
            WorldEffectStack effects,
            boolean bloomActive) {
        // While bloom is active, glow emitters keep their unlit color.
        WorldEffectStack.Effect glow = effects.first(WorldEffectStack.Type.GLOW);
        return material.lighting() != WorldLighting.UNLIT
                && (!bloomActive || glow == null || glow.secondary() <= 0f);
    }

    /**
     * A fixed sum of two sines of the local position, so the pattern stays in place on the mesh
     * from frame to frame. The result spans 0.1 to 0.9, so the clamp does not cut it.
     */
    private static float dissolveNoise(float x, float y, float z) {
        return clamp((float) (0.5
                + 0.24 * Math.sin(x * 3.1 + y * 4.7 + z * 2.2)
                + 0.16 * Math.sin(x * 7.3 - y * 2.1 + z * 5.9)));
    }

    /**
     * Cubic Hermite ease: 0 at or below edge0, 1 at or above edge1; the midpoint gives 0.5.
     */
    private static float smoothstep(float edge0, float edge1, float value) {
        float t = clamp((value - edge0) / (edge1 - edge0));
        return t * t * (3f - 2f * t);
    }

    private static float clamp(float value) {
        return Math.max(0f, Math.min(1f, value));
    }

    /**
     * Places text at its transform, then applies the camera rotation so it faces the viewer. Y is
     * negated because font coordinates grow downward. Pulse and fade use the same formulas as
     * prepare, and the negative half-width offset centers the line.
     */
    private static void submitText(
            OrderedSubmitNodeCollector collector, WorldDrawCommand.Text command, WorldRenderFrame frame) {
        Font font = Minecraft.getInstance().font;
        PoseStack pose = pose(command.transform(), frame.cameraPosition());
        pose.mulPose(frame.cameraRotation());
        pose.scale(command.scale(), -command.scale(), command.scale());
        FormattedCharSequence text = command.text().getVisualOrderText();
        float opacity = command.material().opacity();
        WorldEffectStack.Effect pulse = command.effects().first(WorldEffectStack.Type.PULSE);
        if (pulse != null) {
            float wave = (float) (0.5 + 0.5 * Math.sin(
                    frame.realSeconds() * pulse.speed() * Math.PI * 2.0));
            opacity *= pulse.amount() + (pulse.secondary() - pulse.amount()) * wave;
        }
        WorldEffectStack.Effect fade = command.effects().first(WorldEffectStack.Type.FADE);
        if (fade != null) {
            double distance = Math.sqrt(command.distanceSquared());
            double span = fade.secondary() - fade.amount();
            opacity *= span == 0.0
                    ? 0f
                    : (float) Math.max(0.0, Math.min(1.0, 1.0 - (distance - fade.amount()) / span));
        }
        int color = opacityArgb(command.material().paint().color(), opacity);
        // When a background is requested it reuses the text RGB at alpha 0x40; 0 means no
        // background.
        int background = command.background()
                ? (0x40 << 24) | (color & 0x00FFFFFF)
                : 0;
        submitTextNode(
                collector,
                pose,
                -font.width(text) / 2f,
                0f,
                text,
                false,
                command.material().depthMode() == WorldDepthMode.SEE_THROUGH
                        ? Font.DisplayMode.SEE_THROUGH
                        : Font.DisplayMode.NORMAL,
                command.packedLight(),
                color,
                background,
                0);
    }

    /**
     * Forwards the arguments to the collector unchanged, giving this class one place where text
     * submission happens.
     */
    static void submitTextNode(
            OrderedSubmitNodeCollector collector,
            PoseStack pose,
            float x,
            float y,
            FormattedCharSequence text,
            boolean dropShadow,
            Font.DisplayMode displayMode,
            int packedLight,
            int color,
            int backgroundColor,
            int outlineColor) {
        collector.submitText(
                pose,
                x,
                y,
                text,
                dropShadow,
                displayMode,
                packedLight,
                color,
                backgroundColor,
                outlineColor);
    }

    /**
     * The draw count covers this call only; the fallback count includes whatever the frame's stats
     * held beforehand; nanos is the wall time spent in submit.
     */
    record SubmissionResult(int drawSubmissions, int fallbackSubmissions, long nanos) {}

    /**
     * Per-command values built by prepare and read for every vertex by emit and color. m00 to m22
     * form the row-major normal matrix. corners refers to one of the shared static arrays, so it
     * must not be changed.
     */
    record PreparedMesh(
            WorldDrawCommand.Mesh command,
            float time,
            float opacity,
            WorldEffectStack.Effect uvScroll,
            WorldEffectStack.Effect dissolve,
            WorldEffectStack.Effect scanlines,
            boolean silhouette,
            float expansion,
            int silhouetteColor,
            int[] corners,
            boolean normalLighting,
            float blockLight,
            float skyLight,
            float maximumLight,
            float environmentLight,
            float m00,
            float m01,
            float m02,
            float m10,
            float m11,
            float m12,
            float m20,
            float m21,
            float m22) {}
}
