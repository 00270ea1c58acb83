/*
 * Tests font loading rules: which sources a GuiFontPolicy lets through, which containers
 * GuiOpenTypeValidator accepts, and how remote faces reach the disk cache. The first test checks
 * policy and validator directly on synthetic data, then uses Host.run to call remote. remote
 * serves a bundled font and a bad WOFF from a local HTTP server, points fabric.configDir at a temp
 * tree, opens a view whose text uses both, and waits on the cache. sfnt, sparse and sha256 build
 * inputs and expected file names, and the AfterEach hook closes the Host after each test.
 */
package com.lannonia.gui.rules;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lannonia.api.gui.GuiFont;
import com.lannonia.api.gui.GuiFontFace;
import com.lannonia.api.gui.GuiFontFamily;
import com.lannonia.api.gui.GuiFontPolicy;
import com.lannonia.api.gui.GuiFontSource;
import com.lannonia.api.gui.GuiOpenTypeValidator;
import com.lannonia.api.gui.TextComponent;
import com.sun.net.httpserver.HttpServer;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Duration;
import java.time.Instant;
import java.util.HexFormat;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Which system and remote faces a font policy lets through, which font containers are refused, and the remote font disk cache. */
class GuiFontRulesTest {
    @AfterEach
    void reset() throws Throwable {
        Host.close();
    }

    @Test
    void fontsComeOnlyFromAllowedPlacesAndValidContainers(@TempDir Path temp) throws Throwable {
        Path fonts = Files.createDirectories(temp.resolve("fonts"));
        Files.createDirectories(temp.resolve("fonts-evil"));
        // Host entries are trimmed and compared without case, so the padded mixed-case entry
        // allows fonts.example.com. Remote and system fonts must each be switched on.
        GuiFontPolicy policy = GuiFontPolicy.builder().allowRemoteFonts(true).allowHost(" Fonts.Example.COM ")
                .allowSystemFonts(true).systemRoot(fonts).build();
        // The port plays no part in the host match, but hosts match exactly, so a subdomain such
        // as cdn.fonts.example.com is refused.
        assertTrue(policy.permits(GuiFontSource.remote(URI.create("https://fonts.example.com:8443/a.woff2"))));
        assertFalse(policy.permits(GuiFontSource.remote(URI.create("https://cdn.fonts.example.com/a.ttf"))));
        // Plain http is refused unless allowInsecureHttp is set, as the next policy shows.
        assertFalse(policy.permits(GuiFontSource.remote(URI.create("http://fonts.example.com/a.ttf"))));
        assertTrue(GuiFontPolicy.builder().allowRemoteFonts(true).allowInsecureHttp(true).allowHost("fonts.example.com").build()
                .permits(GuiFontSource.remote(URI.create("http://fonts.example.com/a.ttf"))));
        // An allowed host alone is not enough while remote fonts stay off.
        assertFalse(GuiFontPolicy.builder().allowHost("fonts.example.com").build()
                .permits(GuiFontSource.remote(URI.create("https://fonts.example.com/a.ttf"))));
        // A host entry with a port is rejected by allowHost itself, before build.
        assertThrows(IllegalArgumentException.class, () -> GuiFontPolicy.builder().allowHost("fonts.example.com:443"));

        // System paths must lie inside systemRoot, subfolders included.
        assertTrue(policy.permits(GuiFontSource.system(fonts.resolve("sub/a.ttf"))));
        // The ../ path leaves the root, as does the sibling directory, and both are refused.
        assertFalse(policy.permits(GuiFontSource.system(fonts.resolve("../fonts-evil/a.ttf"))));
        assertFalse(policy.permits(GuiFontSource.system(temp.resolve("fonts-evil/a.ttf"))));
        // A root alone grants nothing while system fonts stay off.
        assertFalse(GuiFontPolicy.builder().systemRoot(fonts).build().permits(GuiFontSource.system(fonts.resolve("a.ttf"))));
        // A zero read timeout is rejected when the policy is built.
        assertThrows(IllegalArgumentException.class, () -> GuiFontPolicy.builder().readTimeout(Duration.ZERO).build());

        // A directory with cmap, head and maxp, each table in bounds, passes and reports its three
        // tables.
        GuiOpenTypeValidator.Metadata metadata = GuiOpenTypeValidator.validate(sfnt(0x00010000, 0, "cmap", "head", "maxp"), 0);
        assertEquals(3, metadata.tableCount());
        assertTrue(metadata.tableTags().contains(GuiOpenTypeValidator.tag("maxp")));
        // Refused in turn: a directory without maxp, a repeated head, a last table running 4096
        // bytes past the buffer, an unrecognised flavor, and face index 1 of a single font.
        assertThrows(IllegalArgumentException.class, () -> GuiOpenTypeValidator.validate(sfnt(0x00010000, 0, "cmap", "head", "glyf"), 0));
        assertThrows(IllegalArgumentException.class, () -> GuiOpenTypeValidator.validate(sfnt(0x00010000, 0, "cmap", "head", "maxp", "head"), 0));
        assertThrows(IllegalArgumentException.class, () -> GuiOpenTypeValidator.validate(sfnt(0x00010000, 4096, "cmap", "head", "maxp"), 0));
        assertThrows(IllegalArgumentException.class, () -> GuiOpenTypeValidator.validate(sfnt(0x12345678, 0, "cmap", "head", "maxp"), 0));
        assertThrows(IllegalArgumentException.class, () -> GuiOpenTypeValidator.validate(sfnt(0x00010000, 0, "cmap", "head", "maxp"), 1));

        // A collection of one face at offset 16: face 0 is read there, face 1 does not exist.
        ByteBuffer face = sfnt(GuiOpenTypeValidator.tag("OTTO"), 0, "cmap", "head", "maxp");
        // The collection header is four ints, 16 bytes: the ttcf tag, a version field, face count
        // 1 and face 0's offset 16. The face is copied straight after it.
        ByteBuffer collection = ByteBuffer.allocate(16 + face.remaining());
        collection.putInt(GuiOpenTypeValidator.tag("ttcf")).putInt(0x00010000).putInt(1).putInt(16).put(face).flip();
        GuiOpenTypeValidator.Metadata ttc = GuiOpenTypeValidator.validate(collection, 0);
        // faceOffset reports where face 0 starts, and flavor is the inner face's tag, not ttcf.
        assertEquals(16, ttc.faceOffset());
        assertEquals(GuiOpenTypeValidator.tag("OTTO"), ttc.flavor());
        assertThrows(IllegalArgumentException.class, () -> GuiOpenTypeValidator.validate(collection, 1));

        Host.run(getClass(), "remote");
    }

    /** A valid remote face is cached on disk, an invalid WOFF is not, and the cache is trimmed oldest-first to 128 MiB. */
    void remote() throws Throwable {
        Path config = Files.createTempDirectory("r3-config");
        Path cache = Files.createDirectories(config.resolve("render-lib/font-cache"));
        // Two 70 MiB entries make 140 MiB, already over the limit. The one backdated three days is
        // older and is expected to go, leaving 70 MiB plus the new face.
        Path oldest = sparse(cache.resolve("old.font"), 3);
        Path newer = sparse(cache.resolve("new.font"), 2);
        // old.properties sits beside old.font and must be removed with it.
        Files.writeString(cache.resolve("old.properties"), "uri=x");
        byte[] face;
        try (InputStream in = getClass().getResourceAsStream("/assets/render-lib/font/noto-sans-symbols2-regular.ttf")) {
            face = in.readAllBytes();
        }
        // An invalid WOFF body of 64 bytes, served for any path ending in .woff.
        byte[] badWoff = ByteBuffer.allocate(64).putInt(0x774F4646).putInt(0x00010000).putInt(64).array();
        Set<String> served = ConcurrentHashMap.newKeySet();
        // Bound to loopback on port 0 so the system picks a free port. served records each path
        // only after its response is sent, which tells the wait loop both fonts were fetched.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = exchange.getRequestURI().getPath().endsWith(".woff") ? badWoff : face;
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
            served.add(exchange.getRequestURI().getPath());
        });
        server.start();
        // fabric.configDir points the config directory at the temp tree, so the cache checked
        // below lives under config. It is cleared in finally.
        System.setProperty("fabric.configDir", config.toString());
        try {
            String base = "http://localhost:" + server.getAddress().getPort();
            GuiFontPolicy policy = GuiFontPolicy.builder().allowRemoteFonts(true).allowInsecureHttp(true).allowHost("localhost").build();
            Host.open(root -> root.add(new TextComponent().text("good").font(remoteFont(base + "/good.ttf")))
                    .add(new TextComponent().text("bad").position(0, 50).font(remoteFont(base + "/bad.woff")))).fontPolicy(policy);
            // Cache files are named by the lowercase hex SHA-256 of the full URI, plus .font.
            Path good = cache.resolve(sha256(base + "/good.ttf") + ".font");
            // Polls for up to 500 frames, about 10 ms apart, until the good face is cached and
            // both paths were served. The extra 200 ms lets the bad download and the trim finish.
            for (int attempt = 0; attempt < 500 && !(Files.exists(good) && served.size() == 2); attempt++) {
                Host.frame();
                Thread.sleep(10);
            }
            Thread.sleep(200);
            assertTrue(Files.exists(good));
            // The invalid WOFF never reaches the cache.
            assertFalse(Files.exists(cache.resolve(sha256(base + "/bad.woff") + ".font")));
            // Trimming removed the oldest entry with its properties and kept the newer one.
            assertFalse(Files.exists(oldest));
            assertFalse(Files.exists(cache.resolve("old.properties")));
            assertTrue(Files.exists(newer));
        } finally {
            server.stop(0);
            System.clearProperty("fabric.configDir");
            try (Stream<Path> files = Files.walk(config)) {
                // Reverse order visits files before their parent directories, so each directory is
                // empty when deleted.
                files.sorted(java.util.Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
            }
        }
    }

    private static GuiFont remoteFont(String uri) {
        // One family named remote with a single remote face at the given URI.
        return GuiFont.family(GuiFontFamily.builder("remote").face(GuiFontFace.remote(URI.create(uri))).build());
    }

    /** A 70 MiB sparse cache entry last used {@code daysAgo} days ago. */
    private static Path sparse(Path file, int daysAgo) throws Exception {
        try (RandomAccessFile out = new RandomAccessFile(file.toFile(), "rw")) {
            // setLength extends the file without writing data, so the file may be sparse where the
            // file system supports it.
            out.setLength(70L * 1024 * 1024);
        }
        // Backdating the modification time sets which entry counts as oldest.
        Files.setLastModifiedTime(file, FileTime.from(Instant.now().minus(Duration.ofDays(daysAgo))));
        return file;
    }

    private static String sha256(String uri) throws Exception {
        // HexFormat.of() gives lowercase hex, the form the expected cache file names use.
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(uri.getBytes(StandardCharsets.UTF_8)));
    }

    /** A bare table directory; every table is 4 bytes long, placed after the directory, plus {@code overrun} on the last. */
    private static ByteBuffer sfnt(int flavor, int overrun, String... tags) {
        // The header takes 12 bytes and each table record 16, so three tags put table data at 60
        // and need 72 bytes in all.
        int dataStart = 12 + tags.length * 16;
        ByteBuffer buffer = ByteBuffer.allocate(dataStart + tags.length * 4);
        // Flavor and table count, then the three search fields, left zero.
        buffer.putInt(flavor).putShort((short) tags.length).putShort((short) 0).putShort((short) 0).putShort((short) 0);
        for (int i = 0; i < tags.length; i++) {
            // Each record holds tag, a zero checksum, offset and length. With overrun 4096, the
            // last of three tables claims 4100 bytes from offset 68, far past the 72-byte buffer.
            buffer.putInt(GuiOpenTypeValidator.tag(tags[i])).putInt(0).putInt(dataStart + i * 4)
                    .putInt(4 + (i == tags.length - 1 ? overrun : 0));
        }
        // position(0) rewinds for reading. The limit is still the full capacity, which the puts
        // filled.
        return buffer.position(0);
    }
}
