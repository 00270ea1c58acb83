/*
 * Exercises GuiScreenshotDiff on a temporary folder tree. A first run over near-identical captures
 * must return. After a changed, a missing and an extra capture are added, a second run must throw
 * naming every failing file and write a diff image. compare is then called directly to check the
 * mismatch ratio.
 */
package com.lannonia.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lannonia.api.gui.testing.GuiScreenshotDiff;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import javax.imageio.ImageIO;
import org.junit.jupiter.api.Test;

/** The screenshot diff CLI compares two folders of PNGs, writes diffs and fails on any mismatch. */
class GuiScreenshotDiffTest {
    /**
     * Writes a 4x4 PNG filled with argb except pixel 5, which is x 1, y 1, set to oddPixel; parent
     * folders are created so nested names such as menu/changed.png work.
     */
    private static void png(Path file, int argb, int oddPixel) throws IOException {
        BufferedImage image = new BufferedImage(4, 4, BufferedImage.TYPE_INT_ARGB);
        for (int i = 0; i < 16; i++) {
            image.setRGB(i % 4, i / 4, i == 5 ? oddPixel : argb);
        }
        Files.createDirectories(file.getParent());
        ImageIO.write(image, "png", file.toFile());
    }

    @Test
    void cliPassesWithinToleranceAndFailsOnChangedMissingOrExtraCaptures() throws Exception {
        Path root = Files.createTempDirectory("screenshots");
        Path baseline = root.resolve("baseline");
        Path actual = root.resolve("actual");
        Path diff = root.resolve("diff");
        png(baseline.resolve("same.png"), 0xFFFF0000, 0xFFFF0000);
        // Each channel differs by 2 from the baseline, which the first run accepts.
        png(actual.resolve("same.png"), 0xFFFD0202, 0xFFFD0202);
        GuiScreenshotDiff.main(new String[] {baseline.toString(), actual.toString(), diff.toString()});

        png(baseline.resolve("menu/changed.png"), 0xFFFF0000, 0xFFFF0000);
        png(actual.resolve("menu/changed.png"), 0xFFFF0000, 0xFF0000FF);
        png(baseline.resolve("missing.png"), 0xFFFF0000, 0xFFFF0000);
        png(actual.resolve("extra.png"), 0xFFFF0000, 0xFFFF0000);
        // The message must name changed, missing and extra captures but not the matching one.
        IllegalStateException failure = assertThrows(IllegalStateException.class,
                () -> GuiScreenshotDiff.main(new String[] {baseline.toString(), actual.toString(), diff.toString()}));
        assertTrue(failure.getMessage().contains("changed.png") && failure.getMessage().contains("missing.png")
                && failure.getMessage().contains("extra.png"), failure.getMessage());
        assertTrue(!failure.getMessage().contains("same.png"), failure.getMessage());
        assertTrue(Files.exists(diff.resolve("menu/changed.png")));
        // Only the odd pixel differs, one of 16, so the ratio is 1/16.
        assertEquals(1.0 / 16.0, GuiScreenshotDiff.compare(baseline.resolve("menu/changed.png"),
                actual.resolve("menu/changed.png"), diff.resolve("again.png"), 3, 0.001).mismatchRatio(), 1e-9);
    }
}
