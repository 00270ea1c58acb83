/*
 * Compares two PNG screenshots pixel by pixel and writes a heat-map image of where they differ,
 * either for one pair or for every PNG under a baseline directory tree. compare reads both images
 * and fails a pair of different sizes at once. It scores each pixel by its largest ARGB channel
 * difference and passes when the share of pixels beyond the tolerance stays within the allowed
 * ratio. compareDirectories calls compare for each baseline, then walks the capture tree for extra
 * captures, and main turns any non-matching entry into an exception so a build step fails.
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

/** Compares two captured GUI surfaces and emits a heat-map of pixel differences. */
public final class GuiScreenshotDiff {
   private GuiScreenshotDiff() {
   }

   /**
    * Both limits are checked before any file is read, so a bad tolerance or ratio fails even when
    * the image paths are wrong.
    */
   public static Result compare(Path baseline, Path actual, Path differenceOut, int channelTolerance, double allowedMismatchRatio) throws IOException {
      if (channelTolerance < 0 || channelTolerance > 255) {
         throw new IllegalArgumentException("Channel tolerance must be between 0 and 255");
      }
      if (!Double.isFinite(allowedMismatchRatio) || allowedMismatchRatio < 0.0D || allowedMismatchRatio > 1.0D) {
         throw new IllegalArgumentException("Allowed mismatch ratio must be between zero and one");
      }

      BufferedImage expected = read(baseline);
      BufferedImage observed = read(actual);
      // Images of different sizes are never compared pixel by pixel: the result reports a mismatch
      // ratio of 1.0 and Integer.MAX_VALUE as the worst delta, and no diff image is written.
      if (expected.getWidth() != observed.getWidth() || expected.getHeight() != observed.getHeight()) {
         return new Result(false, 1.0D, Integer.MAX_VALUE, expected.getWidth(), expected.getHeight());
      }

      BufferedImage difference = new BufferedImage(expected.getWidth(), expected.getHeight(), BufferedImage.TYPE_INT_ARGB);
      long mismatches = 0L;
      int worst = 0;
      for (int y = 0; y < expected.getHeight(); y++) {
         for (int x = 0; x < expected.getWidth(); x++) {
            int left = expected.getRGB(x, y);
            int right = observed.getRGB(x, y);
            int delta = maximumChannelDelta(left, right);
            worst = Math.max(worst, delta);
            // A pixel is a mismatch only when its delta is strictly above the tolerance, so with
            // tolerance 3 a delta of 3 still passes. Mismatches are painted opaque, shading from
            // white towards pure red as delta grows: delta 200 gives (255, 55, 55).
            if (delta > channelTolerance) {
               mismatches++;
               difference.setRGB(x, y, new Color(255, Math.max(0, 255 - delta), 255 - Math.min(255, delta), 255).getRGB());
            } else {
               // Matching pixels show the observed image as faint grey at alpha 72, so the red
               // marks keep their surroundings for context.
               int average = (red(right) + green(right) + blue(right)) / 3;
               difference.setRGB(x, y, new Color(average, average, average, 72).getRGB());
            }
         }
      }

      // A null path skips writing the heat map; otherwise missing parent directories are created
      // first so ImageIO can create the file.
      if (differenceOut != null) {
         Path parent = differenceOut.toAbsolutePath().getParent();
         if (parent != null) Files.createDirectories(parent);
         ImageIO.write(difference, "png", differenceOut.toFile());
      }

      // Example: 10 mismatching pixels in a 100x100 image give 10 / 10000 = 0.001, which passes at
      // the default ratio of 0.001 because the test below is inclusive.
      double ratio = (double) mismatches / (expected.getWidth() * expected.getHeight());
      return new Result(ratio <= allowedMismatchRatio, ratio, worst, expected.getWidth(), expected.getHeight());
   }

   /** Compares every PNG baseline in a directory tree and writes diffs using the same relative path. */
   public static List<DirectoryResult> compareDirectories(Path baselineDir, Path actualDir, Path differenceDir, int channelTolerance, double allowedMismatchRatio) throws IOException {
      if (!Files.isDirectory(baselineDir) || !Files.isDirectory(actualDir)) {
         throw new IOException("Both screenshot baseline and actual directories must exist");
      }

      ArrayList<DirectoryResult> results = new ArrayList<>();
      // Baselines are sorted so results come back in a stable path order, and each one is paired
      // with the capture at the same relative path.
      try (Stream<Path> files = Files.walk(baselineDir)) {
         for (Path baseline : files
            .filter(path -> path.getFileName().toString().endsWith(".png"))
            .sorted(Comparator.naturalOrder())
            .toList()) {
            Path relative = baselineDir.relativize(baseline);
            Path actual = actualDir.resolve(relative);
            // A baseline with no capture is recorded as a failure with missingActual true and zero
            // size, and no diff is written for it.
            if (!Files.isRegularFile(actual)) {
               results.add(new DirectoryResult(relative, new Result(false, 1.0D, Integer.MAX_VALUE, 0, 0), true));
               continue;
            }
            Result result = compare(baseline, actual, differenceDir.resolve(relative), channelTolerance, allowedMismatchRatio);
            results.add(new DirectoryResult(relative, result, false));
         }
      }
      // An empty baseline tree is an error rather than a pass with nothing compared.
      if (results.isEmpty()) {
         throw new IOException("Screenshot baseline contains no PNG fixtures: " + baselineDir);
      }

      // Captures without a matching baseline are reported as failures.
      try (Stream<Path> files = Files.walk(actualDir)) {
         for (Path actual : files
            .filter(Files::isRegularFile)
            .filter(path -> path.getFileName().toString().endsWith(".png"))
            .sorted()
            .toList()) {
            Path relative = actualDir.relativize(actual);
            // Extra captures get the same failing result but keep missingActual false, which tells
            // them apart from missing captures.
            if (!Files.isRegularFile(baselineDir.resolve(relative))) {
               results.add(new DirectoryResult(relative, new Result(false, 1.0D, Integer.MAX_VALUE, 0, 0), false));
            }
         }
      }
      // The returned list cannot be modified by callers.
      return List.copyOf(results);
   }

   public static void main(String[] arguments) throws Exception {
      if (arguments.length < 3 || arguments.length > 5) {
         throw new IllegalArgumentException(
            "Usage: GuiScreenshotDiff <baseline-dir> <actual-dir> <diff-dir> [channel-tolerance] [allowed-ratio]"
         );
      }

      // Defaults when the optional arguments are omitted: a tolerance of 3 per channel and a ratio
      // of 0.001, one pixel in a thousand.
      int tolerance = arguments.length >= 4 ? Integer.parseInt(arguments[3]) : 3;
      double ratio = arguments.length >= 5 ? Double.parseDouble(arguments[4]) : 0.001D;
      List<DirectoryResult> results = compareDirectories(
         Path.of(arguments[0]),
         Path.of(arguments[1]),
         Path.of(arguments[2]),
         tolerance,
         ratio
      );
      // Only failing entries go into the exception message; when every entry matches, main returns
      // normally.
      List<DirectoryResult> failures = results.stream().filter(result -> !result.result().matches()).toList();
      if (!failures.isEmpty()) {
         throw new IllegalStateException("GUI screenshot comparison failed: " + failures);
      }
   }

   private static BufferedImage read(Path path) throws IOException {
      // ImageIO.read returns null when no installed reader accepts the file, so that case is
      // turned into an IOException.
      BufferedImage image = ImageIO.read(path.toFile());
      if (image == null) {
         throw new IOException("Unsupported or corrupt PNG: " + path);
      }
      return image;
   }

   private static int maximumChannelDelta(int left, int right) {
      // Example: 0xFF102030 against 0xFF10203A differ only in blue, by 10, so the delta is 10;
      // alpha counts like any colour channel.
      return Math.max(
         Math.max(Math.abs(alpha(left) - alpha(right)), Math.abs(red(left) - red(right))),
         Math.max(Math.abs(green(left) - green(right)), Math.abs(blue(left) - blue(right)))
      );
   }

   /**
    * The unsigned shift binds before the mask, so each channel accessor yields a value from 0 to
    * 255.
    */
   private static int alpha(int argb) {
      return argb >>> 24 & 255;
   }

   private static int red(int argb) {
      return argb >>> 16 & 255;
   }

   private static int green(int argb) {
      return argb >>> 8 & 255;
   }

   private static int blue(int argb) {
      return argb & 255;
   }

   /** Outcome of one pixel-space comparison. */
   public record Result(boolean matches, double mismatchRatio, int maximumChannelDelta, int width, int height) {
   }

   public record DirectoryResult(Path relativePath, Result result, boolean missingActual) {
   }
}
