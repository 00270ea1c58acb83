package com.lannonia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.Test;

/** Runs the README's start in its own JVM, as a user would, and feeds it actions on standard input. */
public class StartTest {
    public static String start(String input, String... properties) throws Exception {
        return run(classpath(), input, properties);
    }

    /** Runs the start with one more mod on the classpath, after render-lib: {@code probe} is its client entrypoint. */
    public static String startWithProbe(Class<?> probe, String input) throws Exception {
        Path mod = Files.createTempDirectory("render-lib-probe");
        Files.writeString(mod.resolve("fabric.mod.json"),
                "{\"id\": \"start-probe\", \"entrypoints\": {\"client\": [\"" + probe.getName() + "\"]}}");
        return run(classpath() + File.pathSeparator + mod, input);
    }

    /** This JVM's classpath, with the tests' own class loader's when a launcher gave them one. */
    private static String classpath() throws Exception {
        StringBuilder classpath = new StringBuilder(System.getProperty("java.class.path"));
        if (StartTest.class.getClassLoader() instanceof URLClassLoader loader) {
            for (URL url : loader.getURLs()) classpath.append(File.pathSeparator).append(Path.of(url.toURI()));
        }
        return classpath.toString();
    }

    private static String run(String classpath, String input, String... properties) throws IOException, InterruptedException {
        Path log = Files.createTempFile("render-lib-start", ".log");
        List<String> command = new ArrayList<>();
        command.add(Path.of(System.getProperty("java.home"), "bin", "java").toString());
        command.add("-Dfabric.configDir=" + Files.createTempDirectory("render-lib-config"));
        command.addAll(List.of(properties));
        command.addAll(List.of("-cp", classpath, "net.minecraft.client.main.Main"));
        Process process = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(log.toFile()).start();
        process.getOutputStream().write(input.getBytes(StandardCharsets.UTF_8));
        process.getOutputStream().close();
        assertTrue(process.waitFor(120, TimeUnit.SECONDS), "the start did not end");
        String output = Files.readString(log);
        assertEquals(0, process.exitValue(), output);
        return output;
    }

    @Test
    void startLoadsRenderLibThroughItsEntrypoints() throws Exception {
        String output = start("tick\nframe\nquit\n");
        assertTrue(output.contains("Initialized render-lib"), output);
        assertTrue(output.contains("Registered HUD and world render hooks"), output);
        assertTrue(output.contains("bye"), output);
    }
}
