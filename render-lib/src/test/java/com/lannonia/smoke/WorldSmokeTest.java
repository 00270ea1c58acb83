/*
 * Runs the world smoke checks through ModStart, driven by system properties, and checks the files
 * they write. The default run must print its pass line and leave a capture plus a JSON report
 * named after the profile. Each pixel check is only required to write a report that has the passed
 * and assertions keys.
 */
package com.lannonia.smoke;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lannonia.hud.ModStart;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/** With -Drenderlib.world.smoke=true the smoke checks run in the joined world and write their reports. */
class WorldSmokeTest {
    @Test
    void defaultGalleryPassesAndWritesItsReport() throws Exception {
        // The report is read from beside the capture, under the profile's name, vanilla.json.
        Path capture = Files.createTempDirectory("world-smoke").resolve("vanilla.png");
        // The script gives 50 rounds of 20 ticks and a frame, while the frames property sets the
        // gallery's own count to 10.
        String output = ModStart.start(null, Files.createTempDirectory("config"),
                "join\n" + "tick 20\nframe\n".repeat(50) + "quit\n",
                "-Drenderlib.world.smoke=true", "-Drenderlib.world.smoke.frames=10",
                "-Drenderlib.world.smoke.capture=" + capture);
        assertTrue(output.contains("RENDERLIB_SMOKE_PASS profile=vanilla"), output);
        assertTrue(Files.exists(capture), output);
        JsonObject report = JsonParser.parseString(Files.readString(capture.resolveSibling("vanilla.json"))).getAsJsonObject();
        assertEquals("vanilla", report.get("profile").getAsString());
    }

    /** The pixel checks need a real renderer's pixels to pass; on the stand-in each still runs to the end of its report. */
    @ParameterizedTest
    @CsvSource({"foundationPixels, foundationCapture, foundation-pixel-report.json",
            "packageA, packageACapture, package-a-pixel-report.json",
            "compositeBounds, compositeBoundsCapture, composite-bounds-pixel-report.json",
            "remainingBounds, remainingBoundsCapture, remaining-bounds-pixel-report.json",
            "modulation, modulationCapture, modulation-pixel-report.json"})
    void pixelCheckRunsToItsReport(String mode, String captureKey, String report) throws Exception {
        // Here the capture property names a directory, and the mode writes its report into it
        // under the name in the CSV row.
        Path capture = Files.createTempDirectory("pixels");
        // Both property names come from the CSV row: packageA gives
        // renderlib.world.smoke.packageA=true and renderlib.world.smoke.packageACapture set to the
        // directory.
        String output = ModStart.start(null, Files.createTempDirectory("config"),
                "join\n" + "tick\nframe\n".repeat(80) + "quit\n", "-Drenderlib.world.smoke=true",
                "-Drenderlib.world.smoke." + mode + "=true", "-Drenderlib.world.smoke." + captureKey + "=" + capture);
        JsonObject json = JsonParser.parseString(Files.readString(capture.resolve(report))).getAsJsonObject();
        // Only the presence of the keys is checked, not whether passed is true.
        assertTrue(json.has("passed") && json.has("assertions"), output);
    }
}
