/*
 * Describes an SVG asset taken from a resource, a remote URL or an inline markup string. It loads
 * the asset by reading the markup and handing it to the rasterizer. Only string sources know their
 * size up front, since their markup is parsed at construction; the other kinds parse metadata on
 * every load. rasterVariant wraps the source in a size-bucketed variant, and that variant calls
 * load with an explicit target size.
 */
package com.lannonia.api.gui;

import java.nio.charset.StandardCharsets;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.resources.Identifier;

public final class GuiSvgSource implements GuiAssetSource {
    private enum Kind {
        RESOURCE,
        URL,
        STRING
    }

    private final Kind kind;
    private final Identifier resourceId;
    private final String url;
    private final String svg;
    private final GuiSvgMetadata metadata;
    private final String cacheKey;

    private GuiSvgSource(Kind kind, Identifier resourceId, String url, String svg,
                         GuiSvgMetadata metadata) {
        this.kind = kind;
        this.resourceId = resourceId;
        this.url = url;
        this.svg = svg;
        this.metadata = metadata;
        // The key is fixed at construction. It is the resource id, the normalized URL, or a
        // name-based UUID of the UTF-8 markup, so identical strings share a cache entry.
        this.cacheKey = switch (kind) {
            case RESOURCE -> "svg-resource:" + resourceId;
            case URL -> "svg-url:" + url;
            case STRING -> "svg-string:"
                    + UUID.nameUUIDFromBytes(svg.getBytes(StandardCharsets.UTF_8));
        };
    }

    public static GuiSvgSource resource(Identifier resourceId) {
        return new GuiSvgSource(
                Kind.RESOURCE,
                Objects.requireNonNull(resourceId, "resourceId"),
                null,
                null,
                null
        );
    }

    public static GuiSvgSource url(String url) {
        String normalized = GuiAssetIo.normalizeRemoteUrl(url);
        return new GuiSvgSource(Kind.URL, null, normalized, null, null);
    }

    public static GuiSvgSource string(String svg) {
        String markup = Objects.requireNonNull(svg, "svg");
        return new GuiSvgSource(
                Kind.STRING,
                null,
                null,
                markup,
                GuiSvgMetadata.parse(markup)
        );
    }

    public static GuiSvgSource builder(GuiSvgBuilder builder) {
        Objects.requireNonNull(builder, "builder");
        return string(builder.build());
    }

    @Override
    public String cacheKey() {
        return cacheKey;
    }

    @Override
    public float hintWidth() {
        // Resource and URL sources report 0 here because their markup has not been read yet.
        return metadata == null ? 0.0F : metadata.width();
    }

    @Override
    public float hintHeight() {
        return metadata == null ? 0.0F : metadata.height();
    }

    @Override
    public GuiLoadedAsset load() throws Exception {
        // A zero target size means the rasterizer applies only its own minimum oversampling.
        return load(0, 0);
    }

    GuiLoadedAsset load(int width, int height) throws Exception {
        String markup = switch (kind) {
            // Resource and URL markup is read again on every call; nothing here caches it.
            case RESOURCE -> GuiAssetIo.readResourceString(resourceId);
            case URL -> GuiAssetIo.readUrlString(url);
            case STRING -> svg;
        };
        GuiSvgMetadata resolvedMetadata = metadata == null
                ? GuiSvgMetadata.parse(markup)
                : metadata;
        return GuiSvgRasterizer.rasterize(
                markup,
                resolvedMetadata,
                width,
                height
        );
    }

    @Override
    public GuiAssetSource rasterVariant(float physicalWidth, float physicalHeight) {
        return GuiSvgRasterVariant.of(this, physicalWidth, physicalHeight);
    }
}
