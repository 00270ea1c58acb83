/*
 * Caches remote web fonts on disk under the Fabric config directory, with each entry named by the
 * SHA-256 hex of its URI. bytes answers at once with the validated cached copy or null, and it
 * starts at most one background download per URI; the first lookup of a URI in a process also
 * triggers a conditional revalidation. A download sends the stored ETag and Last-Modified
 * validators, checks the body, writes the data and its metadata through temporary files, trims the
 * cache to 128 MiB and notifies GuiTextEngine. Per-URI generation counters let cancel and
 * cancelAll make downloads already in flight drop their result.
 */
package com.lannonia.api.gui;

import com.lannonia.Renderlib;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.FileTime;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

import net.fabricmc.loader.api.FabricLoader;

final class GuiRemoteFontCache {
    /**
     * One in-flight task per URI; each task removes its own entry when it finishes.
     */
    private static final Map<URI, CompletableFuture<Void>> PENDING = new ConcurrentHashMap<>();
    /**
     * URIs that have already been sent for revalidation in this process; cancel clears the mark so
     * a later lookup revalidates again.
     */
    private static final Map<URI, Boolean> REVALIDATED = new ConcurrentHashMap<>();
    /**
     * Raised on each new request and on each cancel, so a download compares this value with the
     * one it captured to learn whether it is stale.
     */
    private static final Map<URI, Long> REQUEST_GENERATIONS = new ConcurrentHashMap<>();

    private GuiRemoteFontCache() {
    }

    static byte[] bytes(GuiFontSource.Remote source, GuiFontPolicy policy) {
        if (!policy.permits(source)) return null;
        Path data = dataPath(source.uri());
        byte[] cached = readCached(data);
        // putIfAbsent returns null only for the first caller, so a valid cache entry is
        // revalidated once and later calls return it without a request; a missing or invalid entry
        // requests every time.
        if (cached == null || REVALIDATED.putIfAbsent(source.uri(), Boolean.TRUE) == null) request(source, policy, data);
        return cached; // Returns the cached copy (or null) immediately; the download runs asynchronously.
    }

    private static void request(GuiFontSource.Remote source, GuiFontPolicy policy, Path data) {
        // computeIfAbsent folds concurrent requests for one URI into a single task.
        PENDING.computeIfAbsent(source.uri(), ignored -> {
            long generation = REQUEST_GENERATIONS.merge(source.uri(), 1L, Long::sum);
            CompletableFuture<Void> task = CompletableFuture.runAsync(() -> {
                try {
                    download(source, policy, data, generation);
                } catch (Exception error) {
                    Renderlib.LOGGER.warn("Remote GUI font '{}' remains on fallback", source.uri(), error);
                }
            });
            // The two-argument remove drops the entry only while it still maps to this task, so a
            // newer task registered after a cancel is left in place.
            task.whenComplete((result, error) -> PENDING.remove(source.uri(), task));
            return task;
        });
    }

    private static void download(GuiFontSource.Remote source, GuiFontPolicy policy, Path data, long requestGeneration)
            throws IOException, InterruptedException {
        Path metadata = metadataPath(source.uri());
        Properties validators = loadMetadata(metadata);
        HttpRequest.Builder request = HttpRequest.newBuilder(source.uri()).GET().timeout(policy.readTimeout())
                .header("User-Agent", "RenderLib/render-lib");
        String etag = validators.getProperty("etag");
        String lastModified = validators.getProperty("lastModified");
        if (etag != null && !etag.isBlank()) request.header("If-None-Match", etag);
        if (lastModified != null && !lastModified.isBlank()) request.header("If-Modified-Since", lastModified);

        HttpClient client = HttpClient.newBuilder().connectTimeout(policy.connectTimeout())
                .followRedirects(HttpClient.Redirect.NORMAL).build();
        HttpResponse<InputStream> response = client.send(request.build(), HttpResponse.BodyHandlers.ofInputStream());
        try (InputStream body = response.body()) {
            // The final URI after redirects is checked against the policy before any of the body
            // is read.
            if (!policy.permitsRemoteUri(response.uri())) throw new IOException("Remote font redirected to a host or scheme outside the view policy");
            // A 304 counts only when the data file exists; without the file it falls through and
            // fails as a non-2xx status. Touching the file keeps it late in trim's oldest-first
            // order.
            if (response.statusCode() == 304 && Files.isRegularFile(data)) {
                touch(data);
                return;
            }
            if (response.statusCode() < 200 || response.statusCode() >= 300) throw new IOException("Remote font returned HTTP " + response.statusCode());
            // Reading one byte past the limit tells a body of exactly 32 MiB from a larger one.
            byte[] bytes = body.readNBytes(33554433);
            if (bytes.length > 33554432L) throw new IOException("Remote font exceeds 32 MiB");
            validateFont(bytes);

            // A stale generation is discarded before anything is written to disk.
            if (!current(source.uri(), requestGeneration)) return;
            Files.createDirectories(data.getParent());
            // The temporary file sits in the target directory, so the move stays on one file
            // system and the atomic move can apply.
            Path temporary = Files.createTempFile(data.getParent(), data.getFileName().toString(), ".tmp");
            try {
                Files.write(temporary, bytes, StandardOpenOption.TRUNCATE_EXISTING);
                moveReplace(temporary, data);
            } finally {
                // After a successful move this finds nothing to delete; after a failure it removes
                // the leftover file.
                Files.deleteIfExists(temporary);
            }
            // The metadata is rebuilt from scratch, so a response without an ETag drops the ETag
            // stored earlier.
            Properties updated = new Properties();
            response.headers().firstValue("ETag").ifPresent(value -> updated.setProperty("etag", value));
            response.headers().firstValue("Last-Modified").ifPresent(value -> updated.setProperty("lastModified", value));
            updated.setProperty("uri", source.uri().toString());
            updated.setProperty("validatedAt", Instant.now().toString());
            storeMetadata(metadata, updated);
            trim();
            // Checked again because a cancel during the write must still suppress the notice, even
            // though the file stays cached.
            if (current(source.uri(), requestGeneration)) GuiTextEngine.externalFontReady(source);
        }
    }

    private static byte[] readCached(Path path) {
        try {
            if (!Files.isRegularFile(path)) return null;
            long size = Files.size(path);
            // Entries under 12 bytes or over the 32 MiB download limit are treated as missing
            // without being read.
            if (size < 12L || size > 33554432L) return null;
            byte[] bytes = Files.readAllBytes(path);
            validateFont(bytes);
            // Each read refreshes the modification time, which trim uses as its recency order.
            touch(path);
            return bytes;
        } catch (IOException | IllegalArgumentException | SecurityException error) {
            return null; // A corrupt or unreadable cache entry falls back.
        }
    }

    private static void validateFont(byte[] bytes) throws IOException {
        GuiWebFontDecoder.validateContainer(bytes, 33554432);
    }

    static void cancel(GuiFontSource source) {
        if (source instanceof GuiFontSource.Remote remote) {
            CompletableFuture<Void> pending = PENDING.remove(remote.uri());
            // CompletableFuture.cancel does not interrupt a task already running, so raising the
            // generation is what makes that download discard its result.
            REQUEST_GENERATIONS.merge(remote.uri(), 1L, Long::sum);
            if (pending != null) pending.cancel(true);
            REVALIDATED.remove(remote.uri());
        }
    }

    static void cancelAll() {
        for (CompletableFuture<Void> pending : PENDING.values()) pending.cancel(true);
        PENDING.clear();
        REVALIDATED.clear();
        // Every URI seen so far gets a new generation, which invalidates all running downloads at
        // once.
        REQUEST_GENERATIONS.replaceAll((uri, generation) -> generation + 1L);
    }

    private static boolean current(URI uri, long generation) {
        // URIs never requested read as generation 0.
        return REQUEST_GENERATIONS.getOrDefault(uri, 0L) == generation;
    }

    private static void trim() {
        Path directory = cacheDirectory();
        try {
            if (!Files.isDirectory(directory)) return;
            ArrayList<Path> entries;
            try (Stream<Path> paths = Files.list(directory)) {
                entries = new ArrayList<>(paths.filter(path -> path.getFileName().toString().endsWith(".font")).toList());
            }
            // Oldest modification time first; a file whose time cannot be read gets Long.MIN_VALUE
            // and is deleted first.
            entries.sort(Comparator.comparingLong(GuiRemoteFontCache::lastModified));
            long total = 0L;
            for (Path entry : entries) total += Files.size(entry);
            for (Path entry : entries) {
                // Deletes from the oldest until the total is within 128 MiB: with 150 MiB, where
                // the oldest entry is 30 MiB, one deletion brings it to 120 MiB and the loop
                // stops.
                if (total <= 134217728L) return;
                long bytes = Files.size(entry);
                Files.deleteIfExists(entry);
                // The metadata file sharing the hash name is removed with its data file.
                Files.deleteIfExists(entry.resolveSibling(stripSuffix(entry.getFileName().toString()) + ".properties"));
                total -= bytes;
            }
        } catch (IOException | SecurityException ignored) {
            // The 128 MiB quota is best-effort.
        }
    }

    private static long lastModified(Path path) {
        try {
            return Files.getLastModifiedTime(path).toMillis();
        } catch (IOException ignored) {
            return Long.MIN_VALUE;
        }
    }

    private static void touch(Path path) {
        try {
            Files.setLastModifiedTime(path, FileTime.from(Instant.now()));
        } catch (IOException | SecurityException ignored) {
        }
    }

    private static Properties loadMetadata(Path path) {
        Properties properties = new Properties();
        try (InputStream input = Files.newInputStream(path)) {
            properties.load(input);
        } catch (IOException | SecurityException ignored) {
        }
        return properties;
    }

    private static void storeMetadata(Path path, Properties properties) throws IOException {
        Files.createDirectories(path.getParent());
        Path temporary = Files.createTempFile(path.getParent(), path.getFileName().toString(), ".tmp");
        try (OutputStream output = Files.newOutputStream(temporary, StandardOpenOption.TRUNCATE_EXISTING)) {
            properties.store(output, "RenderLib remote font validators");
        }
        try {
            moveReplace(temporary, path);
        } finally {
            Files.deleteIfExists(temporary);
        }
    }

    private static void moveReplace(Path source, Path target) throws IOException {
        try {
            Files.move(source, target, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        } catch (AtomicMoveNotSupportedException ignored) {
            // Falls back to a plain replacing move where the file system has no atomic move.
            Files.move(source, target, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    private static Path dataPath(URI uri) {
        // The hash gives every URI a fixed-length name of 64 hex digits.
        return cacheDirectory().resolve(hash(uri) + ".font");
    }

    private static Path metadataPath(URI uri) {
        return cacheDirectory().resolve(hash(uri) + ".properties");
    }

    private static Path cacheDirectory() {
        Path config = FabricLoader.getInstance().getConfigDir();
        return config.resolve("render-lib").resolve("font-cache");
    }

    private static String hash(URI uri) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(uri.toString().getBytes(StandardCharsets.UTF_8));
            return HexFormat.of().formatHex(digest);
        } catch (NoSuchAlgorithmException impossible) {
            throw new IllegalStateException("SHA-256 is unavailable", impossible);
        }
    }

    private static String stripSuffix(String fileName) {
        return fileName.endsWith(".font") ? fileName.substring(0, fileName.length() - ".font".length()) : fileName;
    }
}
