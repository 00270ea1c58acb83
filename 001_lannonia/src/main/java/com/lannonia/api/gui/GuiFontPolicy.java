/*
 * Immutable permission set for GUI font sources: resources are always allowed, system files only
 * with system fonts enabled and under a standard or configured root, and remote URIs only with
 * remote fonts enabled, over HTTPS (or HTTP when allowed) to an exactly listed host. Instances
 * come from Builder, which normalizes hosts and roots as they are added; the constructor copies
 * the sets and requires positive timeouts. The byte limits and timeouts are exposed for callers
 * and are not enforced here.
 */
package com.lannonia.api.gui;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.time.Duration;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;

/**
 * Explicit permissions for non-resource GUI fonts. Every access method fails closed so a
 * renderer must be deliberately granted system or remote font lookup.
 */
public final class GuiFontPolicy {
    /**
     * 32 MiB per source and 128 MiB for the disk cache.
     */
    public static final long MAX_SOURCE_BYTES = 32L * 1024L * 1024L;
    public static final long MAX_DISK_CACHE_BYTES = 128L * 1024L * 1024L;
    /**
     * Builder defaults: no system or remote fonts, no hosts or roots, timeouts of 5 and 15
     * seconds.
     */
    public static final GuiFontPolicy RESOURCE_ONLY = builder().build();

    private final boolean systemFonts;
    private final boolean remoteFonts;
    private final boolean insecureHttp;
    private final Set<String> allowedHosts;
    private final Set<Path> systemRoots;
    private final Duration connectTimeout;
    private final Duration readTimeout;

    private GuiFontPolicy(Builder builder) {
        this.systemFonts = builder.systemFonts;
        this.remoteFonts = builder.remoteFonts;
        this.insecureHttp = builder.insecureHttp;
        // Copies make the sets unmodifiable and detach a built policy from later builder calls.
        this.allowedHosts = Set.copyOf(builder.allowedHosts);
        this.systemRoots = Set.copyOf(builder.systemRoots);
        // A null or non-positive timeout on the builder fails here, at build time.
        this.connectTimeout = positive(builder.connectTimeout, "connectTimeout");
        this.readTimeout = positive(builder.readTimeout, "readTimeout");
    }

    public static Builder builder() {
        return new Builder();
    }

    public boolean allowsSystemFonts() {
        return systemFonts;
    }

    public boolean allowsRemoteFonts() {
        return remoteFonts;
    }

    public boolean allowsInsecureHttp() {
        return insecureHttp;
    }

    public Set<String> allowedHosts() {
        return allowedHosts;
    }

    public Set<Path> systemRoots() {
        return systemRoots;
    }

    public Duration connectTimeout() {
        return connectTimeout;
    }

    public Duration readTimeout() {
        return readTimeout;
    }

    public boolean permits(GuiFontSource source) {
        return switch (Objects.requireNonNull(source, "source")) {
            case GuiFontSource.Resource ignored -> true;
            // Resources need no permission; system and remote sources each require their own flag,
            // which the helpers check as well.
            case GuiFontSource.System system -> systemFonts && permitsSystemPath(system.path());
            case GuiFontSource.Remote remote -> permitsRemoteUri(remote.uri());
        };
    }

    boolean permitsSystemPath(Path path) {
        if (!systemFonts) {
            return false;
        }
        // Made absolute and normalized, then resolved against the file system without following
        // symbolic links; if the file is missing, only its parent is resolved, so ".." segments
        // are gone before the prefix test.
        Path normalized = path.toAbsolutePath().normalize();
        try {
            if (Files.exists(normalized, LinkOption.NOFOLLOW_LINKS)) {
                normalized = normalized.toRealPath(LinkOption.NOFOLLOW_LINKS);
            } else if (normalized.getParent() != null) {
                // Resolve the parent canonically when the target itself does not exist.
                normalized = normalized.getParent().toRealPath(LinkOption.NOFOLLOW_LINKS)
                        .resolve(normalized.getFileName())
                        .normalize();
            }
        } catch (IOException | SecurityException ignored) {
            // Keeps the lexical path when it cannot be resolved.
        }
        // Path.startsWith compares whole name elements, so a root /fonts admits /fonts/a.ttf but
        // not /fontsX/a.ttf.
        for (Path root : GuiSystemFontDiscovery.standardRoots()) {
            if (normalized.startsWith(root)) {
                return true;
            }
        }
        for (Path root : systemRoots) {
            if (normalized.startsWith(root)) {
                return true;
            }
        }
        return false;
    }

    boolean permitsRemoteUri(URI uri) {
        // The scheme must be https, or http only with allowInsecureHttp; the host must match a
        // listed host exactly after lowercasing, so subdomains of an allowed host are refused.
        if (!remoteFonts || uri == null || uri.getHost() == null) {
            return false;
        }
        String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.ROOT);
        if (!scheme.equals("https") && !(scheme.equals("http") && insecureHttp)) {
            return false;
        }
        return allowedHosts.contains(uri.getHost().toLowerCase(Locale.ROOT));
    }

    /**
     * Null gives a NullPointerException naming the field, and zero or negative gives
     * IllegalArgumentException.
     */
    private static Duration positive(Duration duration, String name) {
        Objects.requireNonNull(duration, name);
        if (duration.isZero() || duration.isNegative()) {
            throw new IllegalArgumentException(name + " must be positive");
        }
        return duration;
    }

    public static final class Builder {
        private boolean systemFonts;
        private boolean remoteFonts;
        private boolean insecureHttp;
        private final Set<String> allowedHosts = new LinkedHashSet<>();
        private final Set<Path> systemRoots = new LinkedHashSet<>();
        private Duration connectTimeout = Duration.ofSeconds(5);
        private Duration readTimeout = Duration.ofSeconds(15);

        private Builder() {
        }

        public Builder allowSystemFonts(boolean value) {
            this.systemFonts = value;
            return this;
        }

        public Builder allowRemoteFonts(boolean value) {
            this.remoteFonts = value;
            return this;
        }

        public Builder allowInsecureHttp(boolean value) {
            this.insecureHttp = value;
            return this;
        }

        /**
         * Trims and lowercases, then rejects empty values and anything with a slash or colon,
         * which refuses URLs, ports and IPv6 literals; e.g. " Fonts.Example " is stored as
         * "fonts.example".
         */
        public Builder allowHost(String host) {
            String normalized = Objects.requireNonNull(host, "host").trim().toLowerCase(Locale.ROOT);
            if (normalized.isEmpty() || normalized.contains("/") || normalized.contains(":")) {
                throw new IllegalArgumentException("Font host must be a bare DNS name");
            }
            allowedHosts.add(normalized);
            return this;
        }

        /**
         * Stored in the same absolute, normalized, real-path form that permitsSystemPath produces,
         * so prefix tests compare like with like; a root that cannot be resolved stays lexical.
         */
        public Builder systemRoot(Path root) {
            Path normalized = Objects.requireNonNull(root, "root").toAbsolutePath().normalize();
            try {
                normalized = normalized.toRealPath(LinkOption.NOFOLLOW_LINKS);
            } catch (IOException | SecurityException ignored) {
                // Keeps the lexical path when the root cannot be resolved.
            }
            systemRoots.add(normalized);
            return this;
        }

        public Builder connectTimeout(Duration timeout) {
            this.connectTimeout = timeout;
            return this;
        }

        public Builder readTimeout(Duration timeout) {
            this.readTimeout = timeout;
            return this;
        }

        public GuiFontPolicy build() {
            return new GuiFontPolicy(this);
        }
    }
}
