/*
 * Validated value types naming where a GUI font comes from: a resource id, a local file path or an
 * HTTP(S) URI. Each record's compact constructor normalizes its value and rejects unsupported
 * extensions, so two spellings of the same source compare equal.
 */
package com.lannonia.api.gui;

import java.net.URI;
import java.nio.file.Path;
import java.util.Locale;
import java.util.Objects;

import net.minecraft.resources.Identifier;

/**
 * Canonical identity of a GUI font source.
 */
public sealed interface GuiFontSource
        permits GuiFontSource.Resource, GuiFontSource.System, GuiFontSource.Remote {
    static Resource resource(Identifier asset) {
        return new Resource(asset);
    }

    static System system(Path path) {
        return new System(path);
    }

    static Remote remote(URI uri) {
        return new Remote(uri);
    }

    record Resource(Identifier asset) implements GuiFontSource {
        public Resource {
            // A leading "font/" is dropped, so "ns:font/a.ttf" and "ns:a.ttf" are the same
            // resource.
            asset = normalizeResource(Objects.requireNonNull(asset, "asset"));
        }
    }

    record System(Path path) implements GuiFontSource {
        public System {
            path = Objects.requireNonNull(path, "path").toAbsolutePath().normalize();
            // A path with no file name, such as a file-system root, is checked as "" and rejected.
            validateExtension(path.getFileName() == null ? "" : path.getFileName().toString(), false);
        }
    }

    record Remote(URI uri) implements GuiFontSource {
        public Remote {
            uri = Objects.requireNonNull(uri, "uri").normalize();
            String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.ROOT);
            // Only http or https URIs with a non-blank host pass, and user info or fragments are
            // refused; the extension is then tested on the path alone, so a query string does not
            // affect it.
            if ((!scheme.equals("https") && !scheme.equals("http")) || uri.getHost() == null || uri.getHost().isBlank()
                    || uri.getUserInfo() != null || uri.getFragment() != null) {
                throw new IllegalArgumentException("Remote font sources require an absolute HTTP(S) URI without credentials or a fragment");
            }
            validateExtension(uri.getPath(), true);
        }
    }

    private static Identifier normalizeResource(Identifier asset) {
        String path = asset.getPath();
        if (path.startsWith("font/")) {
            path = path.substring("font/".length());
        }
        validateExtension(path, false);
        return Identifier.fromNamespaceAndPath(asset.getNamespace(), path);
    }

    /**
     * Case-insensitive suffix test: ttf, otf and ttc always, plus woff and woff2 for remote URIs.
     */
    private static void validateExtension(String path, boolean webContainer) {
        String lower = path.toLowerCase(Locale.ROOT);
        boolean supported = lower.endsWith(".ttf") || lower.endsWith(".otf") || lower.endsWith(".ttc");
        if (webContainer) {
            supported |= lower.endsWith(".woff") || lower.endsWith(".woff2");
        }
        if (!supported) {
            throw new IllegalArgumentException(webContainer
                    ? "Remote GUI fonts support TTF, OTF, TTC, WOFF, or WOFF2: " + path
                    : "GUI font faces support TTF, OTF, or TTC: " + path);
        }
    }
}
