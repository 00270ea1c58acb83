/*
 * Supplies SVG assets from a resource id, a remote URL or inline markup. The constructor fixes the
 * cache key for the kind. Only inline markup is parsed up front, so the size hints are 0 for the
 * other two kinds. load reads the markup for the kind, parses metadata if none is stored, and
 * hands both to GuiSvgRasterizer.
 */
package com.lannonia.api.gui;

import java.nio.charset.StandardCharsets;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.resources.Identifier;

public final class GuiSvgSource implements GuiAssetSource {
    private final Kind kind;
    private final Identifier resourceId;
    private final String url;
    private final String svg;
    private final String cacheKey;
    private final GuiSvgMetadata metadata;

    private GuiSvgSource(Kind kind, Identifier resourceId, String url, String svg, GuiSvgMetadata metadata) {
        this.kind = kind;
        this.resourceId = resourceId;
        this.url = url;
        this.svg = svg;
        this.metadata = metadata;
        // Inline markup is keyed by a name-based UUID of its UTF-8 bytes, so identical strings
        // share one cache entry. URL keys use the normalized URL.
        this.cacheKey = switch (kind) {
            case RESOURCE -> "svg-resource:" + resourceId;
            case URL -> "svg-url:" + url;
            case STRING -> "svg-string:" + UUID.nameUUIDFromBytes(svg.getBytes(StandardCharsets.UTF_8));
        };
    }

    public static GuiSvgSource resource(Identifier resourceId) {
        return new GuiSvgSource(Kind.RESOURCE, Objects.requireNonNull(resourceId, "resourceId"), null, null, null);
    }

    public static GuiSvgSource url(String url) {
        // The normalized URL is used for both the key and the later download.
        String normalized = GuiAssetIo.normalizeRemoteUrl(url);
        return new GuiSvgSource(Kind.URL, null, normalized, null, null);
    }

    public static GuiSvgSource string(String svg) {
        String markup = Objects.requireNonNull(svg, "svg");
        return new GuiSvgSource(Kind.STRING, null, null, markup, GuiSvgMetadata.parse(markup));
    }

    public static GuiSvgSource builder(GuiSvgBuilder builder) {
        // Builder output is treated exactly like inline markup, including its cache key.
        return string(Objects.requireNonNull(builder, "builder").build());
    }

    @Override
    public String cacheKey() {
        return this.cacheKey;
    }

    @Override
    public float hintWidth() {
        // Resource and URL sources never store metadata, so they always report 0 here.
        return this.metadata == null ? 0.0F : this.metadata.width();
    }

    @Override
    public float hintHeight() {
        return this.metadata == null ? 0.0F : this.metadata.height();
    }

    @Override
    public GuiLoadedAsset load() throws Exception {
        String markup = switch (this.kind) {
            case RESOURCE -> GuiAssetIo.readResourceString(this.resourceId);
            case URL -> GuiAssetIo.readUrlString(this.url);
            case STRING -> this.svg;
        };
        // Metadata for resource and URL sources is parsed on every load and is not kept.
        GuiSvgMetadata metadata = this.metadata == null ? GuiSvgMetadata.parse(markup) : this.metadata;
        return GuiSvgRasterizer.rasterize(markup, metadata);
    }

    private enum Kind {
        RESOURCE,
        URL,
        STRING
    }
}
