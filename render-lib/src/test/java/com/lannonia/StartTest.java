package com.lannonia;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lannonia.hud.ModStart;
import java.nio.file.Files;
import org.junit.jupiter.api.Test;

/** Runs the README's start in its own JVM, as a user would, and feeds it actions on standard input. */
public class StartTest {
    public static String start(String input, String... properties) throws Exception {
        return ModStart.start(null, Files.createTempDirectory("render-lib-config"), input, properties);
    }

    /** Runs the start with one more mod on the classpath, after render-lib: {@code probe} is its client entrypoint. */
    public static String startWithProbe(Class<?> probe, String input) throws Exception {
        return ModStart.start(probe, Files.createTempDirectory("render-lib-config"), input);
    }

    @Test
    void startLoadsRenderLibThroughItsEntrypoints() throws Exception {
        String output = start("tick\nframe\nquit\n");
        assertTrue(output.contains("Initialized render-lib"), output);
        assertTrue(output.contains("Registered HUD and world render hooks"), output);
        assertTrue(output.contains("bye"), output);
    }
}
