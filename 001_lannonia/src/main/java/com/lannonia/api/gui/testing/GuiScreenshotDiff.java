/*
 * Compares PNG screenshots pixel by pixel. compare reads both images and returns a failure at once
 * if their sizes differ. Otherwise it scores each pixel by its largest ARGB channel difference and
 * counts the pixels above the tolerance. It writes an optional diff image and passes when the
 * mismatch ratio is at most the allowed ratio. compareDirectories walks the baseline tree and
 * pairs each .png with the same relative path under the actual and diff directories. main drives
 * that from the command line and throws if any result fails.
 */
package com.lannonia.api.gui.testing;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

public final class GuiScreenshotDiff {
    private GuiScreenshotDiff() {}

    public static Result compare(Path baseline, Path actual, Path difference,
                                 int channelTolerance, double allowedMismatchRatio) throws IOException {
        // Arguments are checked before any file is read.
        if (channelTolerance < 0 || channelTolerance > 255) {
            throw new IllegalArgumentException("Channel tolerance must be between 0 and 255");
        }
        if (!Double.isFinite(allowedMismatchRatio) || allowedMismatchRatio < 0 || allowedMismatchRatio > 1) {
            throw new IllegalArgumentException("Allowed mismatch ratio must be between zero and one");
        }
        BufferedImage expected = read(baseline);
        BufferedImage observed = read(actual);
        if (expected.getWidth() != observed.getWidth() || expected.getHeight() != observed.getHeight()) {
            // On a size mismatch, the result reports ratio 1.0, delta Integer.MAX_VALUE and the
            // baseline's size. No diff image is written.
            return new Result(false, 1.0, Integer.MAX_VALUE, expected.getWidth(), expected.getHeight());
        }

        BufferedImage diff = new BufferedImage(expected.getWidth(), expected.getHeight(), BufferedImage.TYPE_INT_ARGB);
        long mismatches = 0;
        int maximumDelta = 0;
        for (int y = 0; y < expected.getHeight(); y++) {
            for (int x = 0; x < expected.getWidth(); x++) {
                int left = expected.getRGB(x, y);
                int right = observed.getRGB(x, y);
                // Example: 0xFF102030 against 0xFF10203A differs only in blue, by 10, so delta is
                // 10, which fails the default tolerance of 3.
                int delta = maximumChannelDelta(left, right);
                maximumDelta = Math.max(maximumDelta, delta);
                if (delta > channelTolerance) {
                    mismatches++;
                    // Failing pixels are opaque red whose green and blue fall as the delta grows:
                    // delta 10 gives (255,245,245), and delta 255 gives pure red.
                    diff.setRGB(x, y, new Color(255, Math.max(0, 255 - delta), 255 - Math.min(255, delta), 255).getRGB());
                } else {
                    // Passing pixels become a faint gray of the actual pixel's RGB average, at
                    // alpha 72, so red failures stand out.
                    int gray = (red(right) + green(right) + blue(right)) / 3;
                    diff.setRGB(x, y, new Color(gray, gray, gray, 72).getRGB());
                }
            }
        }
        if (difference != null) {
            // Making the path absolute gives even a bare file name a parent directory to create.
            Path parent = difference.toAbsolutePath().getParent();
            if (parent != null) {
                Files.createDirectories(parent);
            }
            ImageIO.write(diff, "png", difference.toFile());
        }
        // Example: a 100x100 image with 10 failing pixels gives 0.001. That equals the default
        // allowed ratio and passes, because the test is <=.
        double ratio = (double) mismatches / (expected.getWidth() * expected.getHeight());
        return new Result(ratio <= allowedMismatchRatio, ratio, maximumDelta,
                expected.getWidth(), expected.getHeight());
    }

    public static List<DirectoryResult> compareDirectories(Path baselines, Path actuals, Path differences,
                                                           int channelTolerance, double allowedMismatchRatio)
            throws IOException {
        ArrayList<DirectoryResult> results = new ArrayList<>();
        try (Stream<Path> files = Files.walk(baselines)) {
            // Only names ending in ".png" are compared, and sorting makes the result order
            // repeatable.
            for (Path baseline : files.filter(path -> path.getFileName().toString().endsWith(".png"))
                    .sorted(Comparator.naturalOrder()).toList()) {
                Path relative = baselines.relativize(baseline);
                Path actual = actuals.resolve(relative);
                if (!Files.isRegularFile(actual)) {
                    // A missing actual is recorded as a failure with zero size, and the walk goes
                    // on.
                    results.add(new DirectoryResult(relative, new Result(false, 1, Integer.MAX_VALUE, 0, 0), true));
                    continue;
                }
                // Diff images mirror the baseline layout. Here the differences path is always
                // resolved, so it must be non-null, unlike compare's optional argument.
                Result result = compare(baseline, actual, differences.resolve(relative),
                        channelTolerance, allowedMismatchRatio);
                results.add(new DirectoryResult(relative, result, false));
            }
        }
        return List.copyOf(results);
    }

    public static void main(String[] arguments) throws Exception {
        if (arguments.length < 3 || arguments.length > 5) {
            throw new IllegalArgumentException(
                    "Usage: GuiScreenshotDiff <baseline-dir> <actual-dir> <diff-dir> [channel-tolerance] [allowed-ratio]");
        }
        // Tolerance defaults to 3 and the allowed ratio to 0.001 when the optional arguments are
        // absent.
        int tolerance = arguments.length >= 4 ? Integer.parseInt(arguments[3]) : 3;
        double ratio = arguments.length >= 5 ? Double.parseDouble(arguments[4]) : 0.001;
        List<DirectoryResult> results = compareDirectories(Path.of(arguments[0]), Path.of(arguments[1]),
                Path.of(arguments[2]), tolerance, ratio);
        // Missing actuals are counted as failures because their Result has matches false.
        List<DirectoryResult> failures = results.stream().filter(result -> !result.result().matches()).toList();
        if (!failures.isEmpty()) {
            throw new IllegalStateException("GUI screenshot comparison failed: " + failures);
        }
    }

    private static BufferedImage read(Path path) throws IOException {
        // ImageIO.read returns null when no registered reader accepts the file, which is turned
        // into an IOException here.
        BufferedImage image = ImageIO.read(path.toFile());
        if (image == null) {
            throw new IOException("Unsupported or corrupt PNG: " + path);
        }
        return image;
    }

    private static int maximumChannelDelta(int left, int right) {
        return Math.max(Math.max(Math.abs(alpha(left) - alpha(right)),
                Math.abs(red(left) - red(right))), Math.max(
                Math.abs(green(left) - green(right)), Math.abs(blue(left) - blue(right))));
    }

    private static int alpha(int argb) {
        // The unsigned shift followed by a mask extracts one byte, giving 0 to 255 for each
        // channel.
        return (argb >>> 24) & 0xFF;
    }

    private static int red(int argb) {
        return (argb >>> 16) & 0xFF;
    }

    private static int green(int argb) {
        return (argb >>> 8) & 0xFF;
    }

    private static int blue(int argb) {
        return argb & 0xFF;
    }

    public record Result(boolean matches, double mismatchRatio, int maximumChannelDelta,
                         int width, int height) {
    }

    public record DirectoryResult(Path relativePath, Result result, boolean missingActual) {
    }
}
