package com.lannonia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.Test;

/** Runs the README's start in its own JVM, as a user would, and feeds it actions on standard input. */
class StartTest {
    static String start(String input, String... properties) throws IOException, InterruptedException {
        Path log = Files.createTempFile("render-lib-start", ".log");
        List<String> command = new ArrayList<>();
        command.add(Path.of(System.getProperty("java.home"), "bin", "java").toString());
        command.add("-Dfabric.configDir=" + Files.createTempDirectory("render-lib-config"));
        command.addAll(List.of(properties));
        command.addAll(List.of("-cp", System.getProperty("java.class.path"), "net.minecraft.client.main.Main"));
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
        assertTrue(output.contains("bye"), output);
    }
}
