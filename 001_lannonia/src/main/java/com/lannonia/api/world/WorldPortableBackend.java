/*
 * Turns a frame's draw commands into Minecraft submit-node calls and returns draw and fallback
 * counts with elapsed time. submit walks the commands in order and gives each its own collector
 * order slot. Meshes go through submitMesh, and outline and fresnel rim effects add extra
 * silhouette passes that count as fallbacks. Text goes through submitText, and beacon beams are
 * drawn as two prisms. Mesh vertices are written inside submitCustomGeometry callbacks by emit,
 * which gets each vertex's colour from color(). A failing command is caught, counted and reported,
 * and the remaining commands still run.
 */
package com.lannonia.api.world;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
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

import org.joml.Vector3f;

final class WorldPortableBackend {
    private WorldPortableBackend() {}

    /**
     * The fallback count starts from the frame's existing stats value, so the returned figure is a
     * running total rather than this call's count alone. The order counter advances for every
     * command, including ones that later throw, so order slots follow command positions.
     */
    static SubmissionResult submit(LevelRenderContext context, WorldRenderFrame frame) {
        long started = System.nanoTime();
        int draws = 0;
        int fallbacks = frame.stats().fallbackSubmissions();
        int order = 0;
        // Read once per frame and passed down to color(), where an active bloom lets glowing
        // materials skip the key light.
        boolean bloomActive = WorldEngine.compatibilityReport().supports(WorldRenderCapability.BLOOM);
        for (WorldDrawCommand command : frame.commands()) {
            OrderedSubmitNodeCollector collector = context.submitNodeCollector().order(order++);
            try {
                if (command instanceof WorldDrawCommand.Mesh mesh) {
                    submitMesh(collector, mesh, frame, bloomActive);
                    draws++;
                    WorldEffectStack.Effect outline = mesh.effects().first(WorldEffectStack.Type.OUTLINE);
                    // The outline is rebuilt so that its amount becomes the push along the normals
                    // and its secondary becomes a fixed 1.0 opacity multiplier. A zero or negative
                    // amount skips the extra pass.
                    if (outline != null && outline.amount() > 0.0F) {
                        submitSilhouette(collector, mesh, frame, new WorldEffectStack.Effect(
                            WorldEffectStack.Type.OUTLINE, outline.color(), outline.amount(), 1.0F, 0.0F));
                        draws++;
                        fallbacks++;
                    }
                    WorldEffectStack.Effect fresnel = mesh.effects().first(WorldEffectStack.Type.FRESNEL_RIM);
                    if (fresnel != null && fresnel.secondary() > 0.0F) {
                        // The rim width shrinks as the fresnel amount grows. An amount of 1 or
                        // less gives 0.035 + 0.055 = 0.09, and an amount of 5 gives 0.035 + 0.011
                        // = 0.046. The secondary value is reused as the silhouette's opacity
                        // multiplier.
                        float width = 0.035F + 0.055F / Math.max(1.0F, fresnel.amount());
                        submitSilhouette(collector, mesh, frame, new WorldEffectStack.Effect(
                            WorldEffectStack.Type.FRESNEL_RIM, fresnel.color(), width, fresnel.secondary(), 0.0F));
                        draws++;
                        fallbacks++;
                    }
                } else if (command instanceof WorldDrawCommand.Text text) {
                    submitText(collector, text, frame);
                    draws++;
                } else {
                    // Any command that is neither Mesh nor Text is cast to BeaconBeam. It is given
                    // the collector without an order slot, and it counts as two draws because it
                    // submits a core prism and a glow prism.
                    submitBeaconBeam(context.submitNodeCollector(), (WorldDrawCommand.BeaconBeam) command, frame);
                    draws += 2;
                }
            } catch (RuntimeException error) {
                fallbacks++;
                WorldEngine.reportBackendFailure("Portable submission failed for " + command.getClass().getSimpleName()
                    + ": " + error.getClass().getSimpleName() + ": " + error.getMessage());
            }
        }
        return new SubmissionResult(draws, fallbacks, System.nanoTime() - started);
    }

    private static void submitMesh(OrderedSubmitNodeCollector collector, WorldDrawCommand.Mesh command,
                                   WorldRenderFrame frame, boolean bloomActive) {
        PoseStack pose = pose(command.transform(), frame.cameraPosition());
        WorldMaterial renderMaterial = command.material();
        // An untextured mesh that carries DISSOLVE is switched to ALPHA blending for this
        // submission only. The command's own material is not changed, and emit and color() still
        // read it.
        if (command.effects().has(WorldEffectStack.Type.DISSOLVE) && renderMaterial.texture() == null) {
            renderMaterial = renderMaterial.toBuilder().blendMode(WorldBlendMode.ALPHA).build();
        }
        // The choice here must stay in line with emit, which writes UV, overlay, light and normal
        // only when the material has a texture.
        RenderType type = renderMaterial.texture() == null ? WorldRenderTypes.geometry(renderMaterial) : textureType(renderMaterial);
        collector.submitCustomGeometry(pose, type,
            (entry, consumer) -> emit(command, entry, consumer, false, null, bloomActive));
    }

    private static void submitSilhouette(OrderedSubmitNodeCollector collector, WorldDrawCommand.Mesh command,
                                         WorldRenderFrame frame, WorldEffectStack.Effect effect) {
        PoseStack pose = pose(command.transform(), frame.cameraPosition());
        // The silhouette always uses the silhouette render type. Its colour comes from the effect
        // rather than color(), so bloom plays no part in it.
        collector.submitCustomGeometry(pose, WorldRenderTypes.silhouette(),
            (entry, consumer) -> emit(command, entry, consumer, true, effect, false));
    }

    /**
     * The translation is made relative to the camera. For example, translation (10, 64, 5) with
     * the camera at (8, 64, 3) puts the pose at (2, 0, 2). Because rotation and scale are applied
     * after the translate, vertices are scaled first, then rotated, then moved.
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
        // SEE_THROUGH takes priority over lighting. Otherwise FULL_BRIGHT picks the emissive
        // translucent type and every other lighting mode gets the plain translucent type.
        if (material.depthMode() == WorldDepthMode.SEE_THROUGH) return RenderTypes.textSeeThrough(material.texture());
        return material.lighting() == WorldLighting.FULL_BRIGHT
            ? RenderTypes.entityTranslucentEmissive(material.texture())
            : RenderTypes.entityTranslucent(material.texture());
    }

    private static void submitBeaconBeam(SubmitNodeCollector collector, WorldDrawCommand.BeaconBeam command, WorldRenderFrame frame) {
        PoseStack pose = pose(command.transform(), frame.cameraPosition());
        float time = command.animationTime();
        // The beam spins 2.25 degrees per unit of animation time, wrapping at 360. For example,
        // time 10 gives 22.5 degrees.
        float rotationDegrees = time * 2.25F % 360.0F;
        // minV is the fractional part of -time * 0.2, so it stays in [0, 1). maxV adds half the
        // height, so the texture repeats every two blocks. At time 3 with height 8, minV =
        // frac(-0.6) = 0.4 and maxV = 4.4.
        float minV = Mth.frac(-time * 0.2F);
        float maxV = command.height() * 0.5F + minV;
        pose.mulPose(Axis.YP.rotationDegrees(rotationDegrees));

        // Submit the beam as a closed four-sided prism with outward-facing normals:
        // a solid core followed by a wider translucent glow.
        collector.submitCustomGeometry(pose,
            RenderTypes.beaconBeam(BeaconRenderer.BEAM_LOCATION, false),
            (entry, consumer) -> addBeamPrism(entry, consumer, command.height(),
                command.solidRadius(), command.color().argb(), minV, maxV));

        // The glow pass reuses the same pose and V range as the core. It uses the wider glow
        // radius, the translucent beam type and a colour passed through withOpacity(0.45F).
        int glowColor = command.color().withOpacity(0.45F).argb();
        collector.submitCustomGeometry(pose,
            RenderTypes.beaconBeam(BeaconRenderer.BEAM_LOCATION, true),
            (entry, consumer) -> addBeamPrism(entry, consumer, command.height(),
                command.glowRadius(), glowColor, minV, maxV));
    }

    /**
     * Builds a square tube from y = 0 to y = height, 2 * radius wide and centred on the local Y
     * axis. It has four side faces and no top or bottom caps.
     */
    private static void addBeamPrism(PoseStack.Pose pose, VertexConsumer consumer, int height,
                                     float radius, int color, float minV, float maxV) {
        final float min = -radius;
        final float max = radius;
        // Faces run -Z, +X, +Z, -X. Each face lists bottom, top, top, bottom corners, and its
        // normal is the axis the face looks along.
        addBeamFace(pose, consumer, min,      0, min, min, height, min, max, height, min, max,      0, min, color, minV, maxV, 0, 0, -1);
        addBeamFace(pose, consumer, max,      0, min, max, height, min, max, height, max, max,      0, max, color, minV, maxV, 1, 0,  0);
        addBeamFace(pose, consumer, max,      0, max, max, height, max, min, height, max, min,      0, max, color, minV, maxV, 0, 0,  1);
        addBeamFace(pose, consumer, min,      0, max, min, height, max, min, height, min, min,      0, min, color, minV, maxV, -1, 0,  0);
    }

    private static void addBeamFace(PoseStack.Pose pose, VertexConsumer consumer,
                                    float x1, float y1, float z1, float x2, float y2, float z2,
                                    float x3, float y3, float z3, float x4, float y4, float z4,
                                    int color, float minV, float maxV,
                                    float normalX, float normalY, float normalZ) {
        // U is 0 along the first vertical edge and 1 along the second. V is minV at the bottom and
        // maxV at the top, so the scrolling V offset slides the texture up the beam.
        addBeamVertex(pose, consumer, x1, y1, z1, color, 0.0F, minV, normalX, normalY, normalZ);
        addBeamVertex(pose, consumer, x2, y2, z2, color, 0.0F, maxV, normalX, normalY, normalZ);
        addBeamVertex(pose, consumer, x3, y3, z3, color, 1.0F, maxV, normalX, normalY, normalZ);
        addBeamVertex(pose, consumer, x4, y4, z4, color, 1.0F, minV, normalX, normalY, normalZ);
    }

    private static void addBeamVertex(PoseStack.Pose pose, VertexConsumer consumer,
                                      float x, float y, float z, int color, float u, float v,
                                      float normalX, float normalY, float normalZ) {
        consumer.addVertex(pose, x, y, z)
            .setColor(color)
            .setUv(u, v)
            .setOverlay(OverlayTexture.NO_OVERLAY)
            .setLight(15728880)
            .setNormal(pose, normalX, normalY, normalZ);
    }

    private static void emit(WorldDrawCommand.Mesh command, PoseStack.Pose pose, VertexConsumer consumer,
                             boolean silhouette, WorldEffectStack.Effect silhouetteEffect, boolean bloomActive) {
        WorldMesh mesh = command.mesh();
        WorldMaterial material = command.material();
        float opacity = material.opacity();
        // Seconds taken from nanoTime when the geometry callback runs, so pulse and UV scroll are
        // continuous rather than tied to frame count.
        double time = System.nanoTime() / 1_000_000_000.0D;
        WorldEffectStack.Effect pulse = command.effects().first(WorldEffectStack.Type.PULSE);
        if (pulse != null) {
            // wave swings between 0 and 1 with a period of 1 / speed seconds. Opacity is
            // multiplied by a value that moves between amount and secondary. With amount 0.2,
            // secondary 1 and speed 0.5, the factor cycles from 0.2 to 1 every 2 seconds.
            float wave = (float) (0.5D + 0.5D * Math.sin(time * pulse.speed() * Math.PI * 2.0D));
            opacity *= pulse.amount() + (pulse.secondary() - pulse.amount()) * wave;
        }
        WorldEffectStack.Effect fade = command.effects().first(WorldEffectStack.Type.FADE);
        if (fade != null) {
            double distance = Math.sqrt(command.distanceSquared());
            double span = fade.secondary() - fade.amount();
            // Full opacity up to amount and a linear fall to zero at secondary. With amount 16,
            // secondary 32 and distance 24, the factor is 1 - 8 / 16 = 0.5. Equal bounds hide the
            // mesh completely.
            opacity *= span == 0.0D ? 0.0F
                : (float) Math.max(0.0D, Math.min(1.0D, 1.0D - ((distance - fade.amount()) / span)));
        }
        WorldEffectStack.Effect uvScroll = command.effects().first(WorldEffectStack.Type.UV_SCROLL);

        // Swapping the second and third corners reverses each triangle's winding. This applies to
        // silhouettes and to materials that cull FRONT.
        int[] corners = silhouette || material.cullMode() == WorldCullMode.FRONT
            ? new int[]{0, 2, 1}
            : new int[]{0, 1, 2};
        // Indices are read in groups of three as a plain triangle list.
        for (int offset = 0; offset < mesh.indexCount(); offset += 3) {
            for (int corner : corners) {
                int vertex = mesh.index(offset + corner);
                int color = silhouette
                    ? silhouetteEffect.color().withOpacity(opacity * silhouetteEffect.secondary()).argb()
                    : color(command, vertex, opacity, bloomActive);
                // Silhouette vertices are pushed along their mesh-space normal by the effect
                // amount, before the pose's scale is applied.
                float expansion = silhouette ? silhouetteEffect.amount() : 0.0F;
                float x = mesh.x(vertex) + mesh.nx(vertex) * expansion;
                float y = mesh.y(vertex) + mesh.ny(vertex) * expansion;
                float z = mesh.z(vertex) + mesh.nz(vertex) * expansion;
                var out = consumer.addVertex(pose, x, y, z).setColor(color);
                if (material.texture() != null) {
                    float u = mesh.u(vertex);
                    float v = mesh.v(vertex);
                    if (uvScroll != null) {
                        // Scroll amounts are UV units per second, with amount for U and secondary
                        // for V.
                        u += uvScroll.amount() * (float) time;
                        v += uvScroll.secondary() * (float) time;
                    }
                    out.setUv(u, v).setOverlay(OverlayTexture.NO_OVERLAY)
                        .setLight(command.packedLight()).setNormal(pose, mesh.nx(vertex), mesh.ny(vertex), mesh.nz(vertex));
                }
            }
        }
    }

    private static int color(WorldDrawCommand.Mesh command, int vertex, float opacity, boolean bloomActive) {
        WorldMesh mesh = command.mesh();
        WorldMaterial material = command.material();
        WorldEffectStack effects = command.effects();
        // Vertex colour is multiplied channel by channel with the paint sampled at the vertex's
        // mesh-local position. For example, red 255 times paint red 128 gives 128. Alpha also
        // takes the opacity, so 255 × 255 at opacity 0.5 rounds to 128.
        RenderColor vertexColor = RenderColor.argb(mesh.color(vertex));
        RenderColor paint = material.paint().sample(new Vec3(mesh.x(vertex), mesh.y(vertex), mesh.z(vertex)));
        int a = Math.round(vertexColor.alpha() * paint.alpha() / 255.0F * opacity);
        int r = vertexColor.red() * paint.red() / 255;
        int g = vertexColor.green() * paint.green() / 255;
        int b = vertexColor.blue() * paint.blue() / 255;

        // Untextured, lit materials get a fixed key light. With bloom active, glowing
        // materials skip it so their core is not darkened.
        if (material.texture() == null && usesNormalLighting(material, effects, bloomActive)) {
            Vector3f normal = new Vector3f(mesh.nx(vertex), mesh.ny(vertex), mesh.nz(vertex));
            // The normal is rotated by the transform but not scaled, so lighting follows the
            // mesh's orientation.
            command.transform().rotation().transform(normal);
            normal.normalize();
            // Ambient floor keeps faces turned away from the key light from going pure black.
            float shade = 0.34F + 0.66F * Math.max(0.0F, normal.dot(0.35F, 0.85F, -0.4F));
            if (material.lighting() == WorldLighting.WORLD) {
                // Scale by the packed block/sky light, keeping a small ambient floor.
                float block = LightCoordsUtil.block(command.packedLight()) / 15.0F;
                float sky = LightCoordsUtil.sky(command.packedLight()) / 15.0F;
                // With full block or sky light the environment factor is 1.0, and in total
                // darkness it is 0.18.
                float environment = 0.18F + 0.82F * Math.max(block, sky);
                shade *= environment;
                // Block light warms red and sky light cools toward blue. With block 0 and sky 15,
                // red is scaled by 0.88 and blue by 1.0.
                r = Math.round(r * shade * (0.88F + 0.12F * block));
                g = Math.round(g * shade * (0.90F + 0.10F * Math.max(block, sky)));
                b = Math.round(b * shade * (0.78F + 0.22F * sky));
            } else {
                r = Math.round(r * shade);
                g = Math.round(g * shade);
                b = Math.round(b * shade);
            }
        }

        WorldEffectStack.Effect dissolve = effects.first(WorldEffectStack.Type.DISSOLVE);
        if (dissolve != null) {
            // edge never falls below 0.015, which keeps smoothstep's range from collapsing to zero
            // width. With threshold 0.5, edge 0.1 and noise 0.55, coverage is 0.84 and the edge
            // colour mix is 0.5.
            float threshold = clamp(dissolve.amount());
            float edge = Math.max(0.015F, dissolve.secondary());
            float noise = dissolveNoise(mesh.x(vertex), mesh.y(vertex), mesh.z(vertex));
            float coverage = smoothstep(threshold - edge, threshold + edge, noise);
            float edgeMix = 1.0F - clamp(Math.abs(noise - threshold) / edge);
            r = Math.round(r + (dissolve.color().red() - r) * edgeMix);
            g = Math.round(g + (dissolve.color().green() - g) * edgeMix);
            b = Math.round(b + (dissolve.color().blue() - b) * edgeMix);
            a = Math.round(a * coverage);
        }

        WorldEffectStack.Effect scan = effects.first(WorldEffectStack.Type.SCANLINES);
        if (scan != null) {
            // Bands repeat amount times per unit of mesh-space height and drift at speed radians
            // per second. Alpha is scaled between 0.45 and 1.
            float band = (float) (0.5D + 0.5D * Math.sin(mesh.y(vertex) * scan.amount() * Math.PI * 2.0D + System.nanoTime() / 1_000_000_000.0D * scan.speed()));
            a = Math.round(a * (0.45F + 0.55F * band));
        }

        // Premultiplying comes last, so it uses the alpha after dissolve and scanlines.
        if (material.blendMode() == WorldBlendMode.PREMULTIPLIED) {
            r = r * a / 255;
            g = g * a / 255;
            b = b * a / 255;
        }
        return RenderColor.argb(a, r, g, b).argb();
    }

    /**
     * UNLIT materials never take the key light. When bloom is on, a GLOW effect with a positive
     * secondary also turns it off.
     */
    static boolean usesNormalLighting(WorldMaterial material, WorldEffectStack effects, boolean bloomActive) {
        WorldEffectStack.Effect glow = effects.first(WorldEffectStack.Type.GLOW);
        return material.lighting() != WorldLighting.UNLIT
            && (!bloomActive || glow == null || glow.secondary() <= 0.0F);
    }

    /**
     * The two sine terms keep values between 0.1 and 0.9. A dissolve threshold of 0 therefore
     * leaves the mesh fully covered, and a threshold of 1 removes it entirely.
     */
    private static float dissolveNoise(float x, float y, float z) {
        // Deterministic position-based field, stable from frame to frame.
        return clamp((float) (0.5D + 0.24D * Math.sin(x * 3.1D + y * 4.7D + z * 2.2D)
            + 0.16D * Math.sin(x * 7.3D - y * 2.1D + z * 5.9D)));
    }

    private static float smoothstep(float edge0, float edge1, float value) {
        // Equal edges would divide by zero here. color() avoids this because it keeps the two
        // edges at least 0.03 apart.
        float t = clamp((value - edge0) / (edge1 - edge0));
        return t * t * (3.0F - 2.0F * t);
    }

    private static float clamp(float value) {
        return Math.max(0.0F, Math.min(1.0F, value));
    }

    private static void submitText(OrderedSubmitNodeCollector collector, WorldDrawCommand.Text command, WorldRenderFrame frame) {
        Font font = Minecraft.getInstance().font;
        PoseStack pose = pose(command.transform(), frame.cameraPosition());
        // The camera rotation makes the text face the viewer. The negative Y scale flips it
        // because font glyph coordinates grow downward.
        pose.mulPose(frame.cameraRotation());
        pose.scale(command.scale(), -command.scale(), command.scale());
        FormattedCharSequence text = command.text().getVisualOrderText();
        float opacity = command.material().opacity();
        // Pulse and fade use the same formulas as emit. Changing one copy without the other makes
        // text and meshes disagree.
        WorldEffectStack.Effect pulse = command.effects().first(WorldEffectStack.Type.PULSE);
        if (pulse != null) {
            float wave = (float) (0.5D + 0.5D * Math.sin(System.nanoTime() / 1_000_000_000.0D * pulse.speed() * Math.PI * 2.0D));
            opacity *= pulse.amount() + (pulse.secondary() - pulse.amount()) * wave;
        }
        WorldEffectStack.Effect textFade = command.effects().first(WorldEffectStack.Type.FADE);
        if (textFade != null) {
            double distance = Math.sqrt(command.distanceSquared());
            double span = textFade.secondary() - textFade.amount();
            opacity *= span == 0.0D ? 0.0F
                : (float) Math.max(0.0D, Math.min(1.0D, 1.0D - ((distance - textFade.amount()) / span)));
        }
        int color = command.material().paint().color().withOpacity(opacity).argb();
        // An enabled background uses the text colour at alpha 64, and a disabled one passes 0.
        int background = command.background() ? RenderColor.argb(color).withAlpha(64).argb() : 0;
        // Shifting by half the text width centres the line on the transform's origin.
        collector.submitText(pose, -font.width(text) / 2.0F, 0, text, false,
            command.material().depthMode() == WorldDepthMode.SEE_THROUGH ? Font.DisplayMode.SEE_THROUGH : Font.DisplayMode.NORMAL,
            color, background, command.packedLight(), 0);
    }

    /**
     * drawSubmissions counts submit calls, not vertices. nanos covers the time spent inside
     * submit.
     */
    record SubmissionResult(int drawSubmissions, int fallbackSubmissions, long nanos) {}
}
