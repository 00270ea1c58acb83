/*
 * Turns a GuiImage into a sampler over normalized u,v coordinates, together with a size, a
 * fingerprint and the resources it must release. prepare dispatches on the image kind. Gradients
 * and meshes become samplers sized to the bounds. Worklets resolve paint commands and recursively
 * prepare nested images up to a fixed depth. Raster and SVG sources acquire a pixel lease through
 * a PixelResolver. Nested images and the lease belong to the prepared image, so close must be
 * called once it is no longer sampled. The fingerprint is a value-equality key for what is drawn,
 * or null when no such key can be built.
 */
package com.lannonia.api.gui;

import com.lannonia.api.RenderColor;
import com.lannonia.api.gui.effects.GuiClipPath;
import com.lannonia.api.gui.paint.GuiImage;
import com.lannonia.api.gui.paint.GuiMeshGradient;
import com.lannonia.api.gui.paint.GuiPaintCommand;
import com.lannonia.api.gui.paint.GuiPaintWorkletContext;

import java.util.ArrayList;
import java.util.List;

/// Renderer-ready image that releases its asset lease and nested images when closed.
final class GuiPreparedImage implements AutoCloseable {
    /**
     * Maps normalized coordinates, where 0 and 1 are the edges of the prepared image, to a color.
     */
    @FunctionalInterface
    private interface Sampler {
        RenderColor sample(float u, float v);
    }

    /**
     * Supplies pixel leases; the three-argument prepare uses GuiAssetManager::acquirePixels, and a
     * null lease leaves the image transparent.
     */
    @FunctionalInterface
    interface PixelResolver {
        GuiAssetManager.PixelLease acquire(GuiAssetSource source);
    }

    /**
     * Depth starts at 0 and only depth above this is rejected, so nine worklet levels resolve and
     * anything deeper samples as transparent.
     */
    private static final int MAX_WORKLET_DEPTH = 8;

    private final Sampler sampler;
    private final float width;
    private final float height;
    /**
     * Nested prepared images owned by this one and closed with it; only worklets fill this list.
     */
    private final List<GuiPreparedImage> children;
    /**
     * Lease held for raster and SVG images, null otherwise; it must stay open while sampling,
     * since lease::sample is the sampler.
     */
    private final GuiAssetManager.PixelLease pixels;
    /**
     * A null key also makes any worklet containing this image unidentifiable.
     */
    private final Object fingerprint;

    private GuiPreparedImage(
            Sampler sampler,
            float width,
            float height,
            List<GuiPreparedImage> children,
            GuiAssetManager.PixelLease pixels,
            Object fingerprint
    ) {
        this.sampler = sampler;
        this.width = width;
        this.height = height;
        this.children = children;
        this.pixels = pixels;
        this.fingerprint = fingerprint;
    }

    static GuiPreparedImage prepare(GuiImage image, GuiRect bounds, GuiPaintWorkletContext context) {
        return prepare(image, bounds, context, GuiAssetManager::acquirePixels);
    }

    static GuiPreparedImage prepare(GuiImage image, GuiRect bounds,
                                    GuiPaintWorkletContext context, PixelResolver resolver) {
        return prepare(image, bounds, context, resolver, 0);
    }

    private static GuiPreparedImage prepare(GuiImage image, GuiRect bounds,
                                            GuiPaintWorkletContext context, PixelResolver resolver, int depth) {
        // A missing or too deeply nested image still yields a usable transparent image of the
        // bounds' size, with no fingerprint.
        if (image == null || depth > MAX_WORKLET_DEPTH) return plain((u, v) -> RenderColor.TRANSPARENT, bounds, null);
        if (image instanceof GuiImage.Gradient gradient) {
            // The sampler and the fingerprint both read this one copy rather than the retained
            // gradient.
            GuiGradient source = gradient.retainedGradient().immutableCopy();
            // The reference length is resolved once from the bounds; the lambda converts u,v to
            // local pixels, so u=0.5 on a 200-wide bound samples x=100.
            GuiGradient.ColorSampler resolved = source.resolvedSampler(RoundedGuiRendererGeometry.gradientReferenceLength(
                    source, 0.0F, 0.0F, bounds.width(), bounds.height()));
            return plain((u, v) -> resolved.sample(RoundedGuiRendererGeometry.gradientSampleProgress(
                        source, u * bounds.width(), v * bounds.height(), 0.0F, 0.0F,
                        bounds.width(), bounds.height())), bounds,
                    new GradientFingerprint(source.type(), source.angleDegrees(), source.centerX(), source.centerY(),
                            source.radius(), source.repeating(), source.resolution(), source.interpolationSpace(),
                            source.hueDirection(), List.copyOf(source.stops()), List.copyOf(source.steps()), bounds));
        }
        if (image instanceof GuiImage.Mesh meshImage) {
            // Tessellated once at this size and device scale, so sampling only walks the prepared
            // buckets; scale is in the key because the tessellation receives it.
            GuiPreparedMesh mesh = new GuiPreparedMesh(
                    meshImage.mesh(), bounds.width(), bounds.height(), context.deviceScale());
            return plain(mesh::sample, bounds, new MeshFingerprint(meshImage.mesh().columns(),
                    meshImage.mesh().rows(), meshImage.mesh().patches(), meshImage.mesh().quality(),
                    bounds, context.deviceScale()));
        }
        if (image instanceof GuiImage.Worklet worklet) {
            // Nested images prepared so far, kept so they can be closed if resolving fails part
            // way.
            List<GuiPreparedImage> owned = new ArrayList<>();
            List<Operation> commands = new ArrayList<>();
            try {
                for (GuiPaintCommand command : GuiPaintWorkletCache.resolve(worklet.worklet(), context)) {
                    switch (command) {
                        // A Box is a fill plus a zero-inset clip with the box's corner radius.
                        case GuiPaintCommand.Fill fill -> commands.add(
                                new Operation(fill.bounds(), null, fill.color(), null, 1.0F));
                        case GuiPaintCommand.Box box -> commands.add(new Operation(
                                box.bounds(), GuiClipPath.inset(0, 0, 0, 0, box.cornerRadius()),
                                box.color(), null, 1.0F));
                        case GuiPaintCommand.Image nested -> {
                            GuiRect nestedBounds = nested.bounds();
                            // A nested image gets a context sized to its own bounds but keeps the
                            // parent's scale, states, properties and time.
                            GuiPreparedImage preparedNested = prepare(nested.image(), nestedBounds,
                                    new GuiPaintWorkletContext(nestedBounds.width(), nestedBounds.height(),
                                            context.deviceScale(), context.states(), context.properties(),
                                            context.timeSeconds()), resolver, depth + 1);
                            owned.add(preparedNested);
                            commands.add(new Operation(nestedBounds, null, null, preparedNested, nested.opacity()));
                        }
                    }
                }
            } catch (RuntimeException | Error failure) {
                owned.forEach(GuiPreparedImage::close);
                throw failure;
            }
            List<Operation> sealed = List.copyOf(commands);
            List<OperationFingerprint> operationFingerprints = new ArrayList<>(sealed.size());
            boolean identifiable = true;
            for (Operation operation : sealed) {
                Object imageFingerprint = operation.image == null ? null : operation.image.fingerprint;
                // A single nested image without a fingerprint makes the whole worklet's
                // fingerprint null.
                identifiable &= operation.image == null || imageFingerprint != null;
                operationFingerprints.add(new OperationFingerprint(operation.bounds, operation.clip,
                        operation.color, imageFingerprint, operation.opacity));
            }
            // Operations paint in command order with source-over, starting from transparent; a
            // point outside an operation's bounds or clip is skipped.
            return new GuiPreparedImage((u, v) -> {
                float localX = u * bounds.width();
                float localY = v * bounds.height();
                RenderColor result = RenderColor.TRANSPARENT;
                for (Operation operation : sealed) {
                    if (!operation.bounds.contains(localX, localY)
                            || operation.clip != null && !operation.clip.contains(operation.bounds, localX, localY)) continue;
                    RenderColor source = operation.color;
                    if (operation.image != null) {
                        // A nested image samples in its own normalized space: local x=30 inside
                        // bounds starting at x=10 and 40 wide gives u=0.5.
                        source = operation.image.sample(
                                (localX - operation.bounds.x()) / operation.bounds.width(),
                                (localY - operation.bounds.y()) / operation.bounds.height());
                        // Opacity scales only alpha, rounded: alpha 200 at opacity 0.5 becomes
                        // 100.
                        source = RenderColor.argb(Math.round(source.alpha() * operation.opacity),
                                source.red(), source.green(), source.blue());
                    }
                    result = GuiEffectCore.sourceOver(result, source);
                }
                return result;
            }, bounds.width(), bounds.height(), List.copyOf(owned), null,
                    identifiable ? new WorkletFingerprint(bounds, List.copyOf(operationFingerprints)) : null);
        }
        if (image instanceof GuiImage.RetainedSvg retained) {
            // Animations are advanced to the context time before the document serves as the asset
            // source below.
            retained.document().sampleAnimations(context.timeSeconds());
        }
        GuiAssetSource source = switch (image) {
            case GuiImage.Raster raster -> raster.source();
            case GuiImage.Svg svg -> svg.source();
            case GuiImage.RetainedSvg svg -> svg.document();
            default -> null;
        };
        GuiAssetManager.PixelLease lease = source == null ? null : resolver.acquire(source);
        // Without pixels the image is transparent. It keeps the source's hinted size when positive
        // and the bounds' size otherwise. Its null fingerprint marks it unidentifiable.
        if (lease == null) {
            return new GuiPreparedImage((u, v) -> RenderColor.TRANSPARENT,
                    source == null || source.hintWidth() <= 0 ? bounds.width()
                            : GuiImageTiling.intrinsicDimension(source.hintWidth(), 0),
                    source == null || source.hintHeight() <= 0 ? bounds.height()
                            : GuiImageTiling.intrinsicDimension(source.hintHeight(), 0), List.of(), null, null);
        }
        // Size comes from the lease, not the bounds, and the key compares the lease's publication
        // by reference.
        return new GuiPreparedImage(lease::sample, lease.width(), lease.height(), List.of(), lease,
                new AssetFingerprint(new PublicationIdentity(lease.publicationIdentity()),
                        lease.width(), lease.height()));
    }

    private static GuiPreparedImage plain(Sampler sampler, GuiRect bounds, Object fingerprint) {
        return new GuiPreparedImage(sampler, bounds.width(), bounds.height(), List.of(), null, fingerprint);
    }

    Object fingerprint() {
        return fingerprint;
    }

    float width() {
        return width;
    }

    float height() {
        return height;
    }

    RenderColor sample(float u, float v) {
        return sampler.sample(u, v);
    }

    @Override
    public void close() {
        // Children close before this image's own lease, so closing a worklet releases its whole
        // nested tree.
        for (GuiPreparedImage child : children) child.close();
        if (pixels != null) pixels.close();
    }

    /**
     * Fill and Box set color, Image sets image, and only Box sets clip.
     */
    private record Operation(GuiRect bounds, GuiClipPath clip, RenderColor color,
                             GuiPreparedImage image, float opacity) {}
    private record AssetFingerprint(PublicationIdentity publication, int width, int height) {}
    /**
     * Equality is reference identity of the publication object, so distinct but equal-valued
     * publications give different fingerprints.
     */
    private record PublicationIdentity(Object value) { @Override public boolean equals(Object other) { return other instanceof PublicationIdentity identity && value == identity.value; } @Override public int hashCode() { return System.identityHashCode(value); } }
    private record GradientFingerprint(GuiGradient.Type type, float angle, float centerX, float centerY,
                                       float radius, boolean repeating, int resolution,
                                       GuiGradient.InterpolationSpace interpolation,
                                       GuiGradient.HueDirection hue, List<GuiGradient.Stop> stops,
                                       List<GuiGradient.Step> steps, GuiRect bounds) {}
    private record MeshFingerprint(int columns, int rows, List<GuiMeshGradient.Patch> patches,
                                   int quality, GuiRect bounds, float deviceScale) {}
    private record WorkletFingerprint(GuiRect bounds, List<OperationFingerprint> operations) {}
    /**
     * child holds the nested image's fingerprint, so worklet keys compare nested content by value.
     */
    private record OperationFingerprint(GuiRect bounds, GuiClipPath clip, RenderColor color,
                                        Object child, float opacity) {}
}
