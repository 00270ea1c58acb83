/*
 * Finds font faces on the local system for a font policy. It walks the policy's roots first, then
 * the standard OS font folders, looking for .ttf, .otf and .ttc files. Each file is validated with
 * GuiOpenTypeValidator, and one DiscoveredFace is produced per face in the file, with duplicates
 * dropped by file key and face index. The scan stops after 8192 candidate files. Files or roots
 * that fail are skipped silently, and faces found before a failure are kept.
 */
package com.lannonia.api.gui;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.FileVisitOption;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Stream;

/** Deterministic, bounded discovery of system faces accepted by the font policy. */
public final class GuiSystemFontDiscovery {
    /**
     * Counts candidate files across all roots combined, not faces.
     */
    private static final int MAX_DISCOVERED_FILES = 8_192;

    private GuiSystemFontDiscovery() {}

    public static List<DiscoveredFace> discover(GuiFontPolicy policy) {
        Objects.requireNonNull(policy, "policy");
        if (!policy.allowsSystemFonts()) return List.of();
        // Policy roots come first. The LinkedHashSet drops standard roots already listed while
        // keeping first-seen order.
        LinkedHashSet<Path> roots = new LinkedHashSet<>(policy.systemRoots());
        roots.addAll(standardRoots());
        ArrayList<DiscoveredFace> result = new ArrayList<>();
        Set<FaceIdentity> identities = new LinkedHashSet<>();
        int visited = 0;
        for (Path root : roots) {
            // Missing roots, non-directories and symlinked roots are skipped.
            if (!Files.isDirectory(root, LinkOption.NOFOLLOW_LINKS)) continue;
            // Walks to depth 8 without FOLLOW_LINKS, so symlinked subdirectories are not entered.
            // An error abandons the rest of this root only; faces found so far are kept and the
            // next root is walked.
            try (Stream<Path> paths = Files.walk(root, 8, new FileVisitOption[0])) {
                Iterable<Path> candidates = paths.filter(GuiSystemFontDiscovery::candidate)::iterator;
                for (Path path : candidates) {
                    // The post-increment lets exactly 8192 files be inspected; the next candidate
                    // ends discovery with the partial result.
                    if (visited++ >= MAX_DISCOVERED_FILES) return List.copyOf(result);
                    inspect(path, policy, identities, result);
                }
            } catch (IOException | UncheckedIOException | SecurityException ignored) {
            }
        }
        return List.copyOf(result);
    }

    static List<Path> standardRoots() {
        LinkedHashSet<Path> roots = new LinkedHashSet<>();
        // Windows is detected by "win" and macOS by "mac"; any other OS gets the Unix-style font
        // folders.
        String operatingSystem = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        Path userHome = Path.of(System.getProperty("user.home", ".")).toAbsolutePath().normalize();
        if (operatingSystem.contains("win")) {
            String windowsDirectory = System.getenv("WINDIR");
            if (windowsDirectory != null && !windowsDirectory.isBlank()) {
                roots.add(Path.of(windowsDirectory, "Fonts").toAbsolutePath().normalize());
            }
            roots.add(userHome.resolve("AppData/Local/Microsoft/Windows/Fonts").normalize());
        } else if (operatingSystem.contains("mac")) {
            roots.add(Path.of("/System/Library/Fonts"));
            roots.add(Path.of("/Library/Fonts"));
            roots.add(userHome.resolve("Library/Fonts").normalize());
        } else {
            roots.add(Path.of("/usr/share/fonts"));
            roots.add(Path.of("/usr/local/share/fonts"));
            roots.add(userHome.resolve(".local/share/fonts").normalize());
            roots.add(userHome.resolve(".fonts").normalize());
        }
        return List.copyOf(roots);
    }

    private static void inspect(
            Path path,
            GuiFontPolicy policy,
            Set<FaceIdentity> identities,
            List<DiscoveredFace> output) {
        try {
            Path realPath = path.toRealPath(LinkOption.NOFOLLOW_LINKS);
            // The policy is checked against the resolved real path, not the walked path.
            if (!policy.permitsSystemPath(realPath)) return;
            BasicFileAttributes attributes = Files.readAttributes(
                    realPath,
                    BasicFileAttributes.class,
                    LinkOption.NOFOLLOW_LINKS);
            long size = attributes.size();
            // Accepts only regular files from 12 bytes up to 33,554,432 bytes, which is 32 MiB.
            if (!attributes.isRegularFile()
                    || size < 12L
                    || size > 33_554_432L) return;
            try (FileChannel channel = FileChannel.open(realPath, StandardOpenOption.READ)) {
                ByteBuffer mapped = channel.map(FileChannel.MapMode.READ_ONLY, 0L, size);
                // Face 0 is validated first to learn the collection face count; the loop then
                // validates each further face by index. An exception stops the rest of that file,
                // but faces already added stay.
                GuiOpenTypeValidator.Metadata first = GuiOpenTypeValidator.validate(mapped, 0);
                // Prefers the filesystem file key so the same file reached through two roots or
                // two links is counted once; falls back to the real path.
                Object fileKey = attributes.fileKey() == null ? realPath : attributes.fileKey();
                for (int faceIndex = 0; faceIndex < first.collectionFaceCount(); faceIndex++) {
                    GuiOpenTypeValidator.Metadata metadata = faceIndex == 0
                            ? first
                            : GuiOpenTypeValidator.validate(mapped, faceIndex);
                    FaceIdentity identity = new FaceIdentity(fileKey, faceIndex);
                    // Set.add returns false for an identity already seen, which skips the
                    // duplicate face.
                    if (!identities.add(identity)) continue;
                    output.add(new DiscoveredFace(
                            realPath,
                            faceIndex,
                            metadata.collectionFaceCount(),
                            size,
                            attributes.lastModifiedTime().toInstant()));
                }
            }
        } catch (IOException | IllegalArgumentException | ArithmeticException | SecurityException ignored) {
        }
    }

    private static boolean candidate(Path path) {
        if (!Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS)) return false;
        String name = path.getFileName().toString().toLowerCase(Locale.ROOT);
        return name.endsWith(".ttf") || name.endsWith(".otf") || name.endsWith(".ttc");
    }

    /**
     * Identifies one face as a pair of file identity and collection index, used for deduplication.
     */
    private record FaceIdentity(Object fileKey, int collectionIndex) {}

    public record DiscoveredFace(
            Path path,
            int collectionIndex,
            int collectionFaceCount,
            long fileBytes,
            Instant lastModified) {
        public DiscoveredFace {
            // Paths are stored absolute and normalized.
            path = Objects.requireNonNull(path, "path").toAbsolutePath().normalize();
            lastModified = Objects.requireNonNull(lastModified, "lastModified");
        }

        public GuiFontFace toFontFace() {
            // Converts to a system font face at the recorded collection index.
            return GuiFontFace.system(this.path).collectionIndex(this.collectionIndex);
        }
    }
}
