/*
 * Turns SVG markup into a NativeImage using Batik. rasterize picks an oversampling factor from the
 * metadata and an optional target size, and has Batik render into a BufferedImage that the private
 * transcoder captures. It then copies the pixels row by row into native memory. The loaded asset
 * reports the SVG's logical size alongside the actual raster size.
 */
package com.lannonia.api.gui;

import com.mojang.blaze3d.platform.NativeImage;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.StringReader;
import java.nio.IntBuffer;

import net.minecraft.util.ARGB;

import org.apache.batik.transcoder.SVGAbstractTranscoder;
import org.apache.batik.transcoder.TranscoderException;
import org.apache.batik.transcoder.TranscoderInput;
import org.apache.batik.transcoder.TranscoderOutput;
import org.apache.batik.transcoder.image.ImageTranscoder;
import org.lwjgl.system.MemoryUtil;

final class GuiSvgRasterizer {
    private static final float MIN_RASTER_DIMENSION = 64.0F;
    /**
     * The base factor aims for the smaller side to reach MIN_RASTER_DIMENSION pixels but never
     * scales by more than this.
     */
    private static final int MAX_OVERSAMPLE = 4;

    private GuiSvgRasterizer() {
    }

    static GuiLoadedAsset rasterize(String svg, GuiSvgMetadata metadata) throws IOException {
        return rasterize(svg, metadata, 0, 0);
    }

    static GuiLoadedAsset rasterize(
            String svg,
            GuiSvgMetadata metadata,
            int targetWidth,
            int targetHeight
    ) throws IOException {
        try {
            var transcoder = new BufferedImageTranscoder();
            // A zero target gives zero ratios, so only the base factor applies. Example: a 16x16
            // SVG with a 128x128 target takes max(4, 8) = 8. The caps below allow 512 per side and
            // 256 by area, so it renders at 128x128.
            float oversample = Math.max(
                    oversample(metadata),
                    Math.max(targetWidth / metadata.width(), targetHeight / metadata.height())
            );
            // The caps keep each side at most 8192 pixels and the area at most 16,777,216 pixels.
            oversample = Math.min(
                    oversample,
                    Math.min(8192.0F / metadata.width(), 8192.0F / metadata.height())
            );
            oversample = Math.min(
                    oversample,
                    (float) Math.sqrt(16_777_216.0F
                            / (metadata.width() * metadata.height()))
            );
            int rasterWidth = Math.max(1, Math.round(metadata.width() * oversample));
            int rasterHeight = Math.max(1, Math.round(metadata.height() * oversample));
            GuiAssetIo.validateImageDimensions(rasterWidth, rasterHeight);
            transcoder.addTranscodingHint(
                    SVGAbstractTranscoder.KEY_WIDTH,
                    metadata.width() * oversample
            );
            transcoder.addTranscodingHint(
                    SVGAbstractTranscoder.KEY_HEIGHT,
                    metadata.height() * oversample
            );
            // No output is given because writeImage stores the image in the transcoder instead of
            // writing it out.
            transcoder.transcode(new TranscoderInput(new StringReader(svg)), null);

            BufferedImage buffered = transcoder.image();
            if (buffered == null) {
                throw new IOException("SVG rasterizer did not produce an image");
            }
            NativeImage image = toNativeImage(buffered);
            // The logical size is the rounded metadata size, at least 1, so callers can draw the
            // oversampled raster at its intended size.
            return new GuiLoadedAsset(
                    image,
                    Math.max(1, Math.round(metadata.width())),
                    Math.max(1, Math.round(metadata.height())),
                    image.getWidth(),
                    image.getHeight()
            );
        } catch (Exception exception) {
            // Every failure, including the missing-image case above, surfaces as an IOException
            // with the cause attached.
            throw new IOException("Unable to rasterize SVG", exception);
        }
    }

    private static float oversample(GuiSvgMetadata metadata) {
        float minDimension = Math.max(1.0F, Math.min(metadata.width(), metadata.height()));
        // Example: a 20x40 SVG gives ceil(64 / 20) = 4, and a 200x40 one gives ceil(64 / 40) = 2.
        // A side under 1 counts as 1.
        float multiplier = (float) Math.ceil(MIN_RASTER_DIMENSION / minDimension);
        return Math.max(1.0F, Math.min(MAX_OVERSAMPLE, multiplier));
    }

    static NativeImage toNativeImage(BufferedImage buffered) {
        NativeImage image = new NativeImage(buffered.getWidth(), buffered.getHeight(), true);
        try {
            int[] row = new int[buffered.getWidth()];
            var pixels = MemoryUtil.memIntBuffer(
                    image.getPointer(),
                    buffered.getWidth() * buffered.getHeight()
            );
            // Each put advances the buffer position, so rows land one after another from top to
            // bottom.
            for (int y = 0; y < buffered.getHeight(); y++) {
                buffered.getRGB(0, y, row.length, 1, row, 0, row.length);
                for (int i = 0; i < row.length; i++) {
                    // Batik returns platform ARGB; NativeImage expects little-endian ABGR.
                    row[i] = ARGB.toABGR(row[i]);
                }
                pixels.put(row);
            }
            return image;
        } catch (RuntimeException error) {
            image.close();
            throw error;
        }
    }

    private static final class BufferedImageTranscoder extends ImageTranscoder {
        private BufferedImage image;

        @Override
        public BufferedImage createImage(int width, int height) {
            return new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        }

        /**
         * Keeps only the last image Batik produces and ignores the output argument, which is why a
         * null output works.
         */
        @Override
        public void writeImage(BufferedImage image, TranscoderOutput output)
                throws TranscoderException {
            this.image = image;
        }

        private BufferedImage image() {
            return image;
        }
    }
}
