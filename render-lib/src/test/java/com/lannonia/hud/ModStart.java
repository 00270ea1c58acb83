package com.lannonia.hud;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lannonia.api.world.WorldRenderInteropProvider;
import com.lannonia.api.world.WorldVfxNodeProvider;
import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Runs the README's start in its own JVM, with one more mod on the classpath (or none): a test class that is its client
 * entrypoint and, where it provides them, its renderlib-world-vfx-node and renderlib-world-interop entrypoint. The
 * mod's classpath entry holds its fabric.mod.json and that class, so the host's class loader defines it as a mod's.
 */
public final class ModStart {
    private ModStart() {
    }

    /** Output of the start fed {@code input}; {@code configDir} is the run's config directory. */
    public static String start(Class<?> clientEntrypoint, Path configDir, String input, String... properties) throws Exception {
        Path mod = Files.createTempDirectory("render-lib-test-mod");
        if (clientEntrypoint != null) {
            String entrypoint = "[\"" + clientEntrypoint.getName() + "\"]";
            Files.writeString(mod.resolve("fabric.mod.json"), "{\"schemaVersion\":1,\"id\":\"render-lib-test\",\"version\":\"1\","
                    + "\"entrypoints\":{\"client\":" + entrypoint
                    + (WorldVfxNodeProvider.class.isAssignableFrom(clientEntrypoint)
                            ? ",\"renderlib-world-vfx-node\":" + entrypoint : "")
                    + (WorldRenderInteropProvider.class.isAssignableFrom(clientEntrypoint)
                            ? ",\"renderlib-world-interop\":" + entrypoint : "") + "}}");
            String file = clientEntrypoint.getName().replace('.', '/') + ".class";
            Path classes = Path.of(clientEntrypoint.getProtectionDomain().getCodeSource().getLocation().toURI());
            Files.createDirectories(mod.resolve(file).getParent());
            Files.copy(classes.resolve(file), mod.resolve(file));
        }
        Path log = Files.createTempFile("render-lib-start", ".log");
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-Dfabric.configDir=" + configDir));
        command.addAll(List.of(properties));
        command.addAll(List.of("-cp", classpath() + File.pathSeparator + mod,
                "net.minecraft.client.main.Main"));
        Process process = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(log.toFile()).start();
        process.getOutputStream().write(input.getBytes(StandardCharsets.UTF_8));
        process.getOutputStream().close();
        assertTrue(process.waitFor(120, TimeUnit.SECONDS), "the start did not end");
        String output = Files.readString(log);
        assertEquals(0, process.exitValue(), output);
        return output;
    }

    /** This JVM's classpath, with the tests' own class loader's when a launcher gave them one. */
    private static String classpath() throws Exception {
        StringBuilder classpath = new StringBuilder(System.getProperty("java.class.path"));
        if (ModStart.class.getClassLoader() instanceof URLClassLoader loader) {
            for (URL url : loader.getURLs()) classpath.append(File.pathSeparator).append(Path.of(url.toURI()));
        }
        return classpath.toString();
    }
}
