/*
 * Renders SVG markup to a NativeImage with Batik. rasterize picks an oversampling factor so that
 * small SVGs still get enough pixels, then validates the pixel size and asks the transcoder for
 * that output size. It captures the BufferedImage the transcoder writes and copies it pixel by
 * pixel into a NativeImage. The result is a GuiLoadedAsset that carries both the logical size and
 * the real pixel size, and every failure is rethrown as one IOException.
 */
package com.lannonia.api.gui;

import com.mojang.blaze3d.platform.NativeImage;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.StringReader;

import org.apache.batik.transcoder.SVGAbstractTranscoder;
import org.apache.batik.transcoder.TranscoderException;
import org.apache.batik.transcoder.TranscoderInput;
import org.apache.batik.transcoder.TranscoderOutput;
import org.apache.batik.transcoder.image.ImageTranscoder;

final class GuiSvgRasterizer {
    /**
     * Target for the smaller side of the raster, reached by oversampling but capped by
     * MAX_OVERSAMPLE.
     */
    private static final float MIN_RASTER_DIMENSION = 64.0F;
    private static final int MAX_OVERSAMPLE = 4;

    private GuiSvgRasterizer() {
    }

    static GuiLoadedAsset rasterize(String svg, GuiSvgMetadata metadata) throws IOException {
        try {
            BufferedImageTranscoder transcoder = new BufferedImageTranscoder();
            float oversample = oversample(metadata);
            // Example: a 16 x 24 SVG oversampled by 4 gives a 64 x 96 raster. The rounded size is
            // validated before any transcoding work is done.
            int rasterWidth = Math.max(1, Math.round(metadata.width() * oversample));
            int rasterHeight = Math.max(1, Math.round(metadata.height() * oversample));
            GuiAssetIo.validateImageDimensions(rasterWidth, rasterHeight);
            transcoder.addTranscodingHint(SVGAbstractTranscoder.KEY_WIDTH, metadata.width() * oversample);
            transcoder.addTranscodingHint(SVGAbstractTranscoder.KEY_HEIGHT, metadata.height() * oversample);
            // The output is null because writeImage keeps the image in the transcoder instead of
            // writing it to a stream.
            transcoder.transcode(new TranscoderInput(new StringReader(svg)), null);
            BufferedImage buffered = transcoder.image();
            if (buffered == null) {
                throw new IOException("SVG rasterizer did not produce an image");
            }
            NativeImage image = toNativeImage(buffered);
            // The logical size is the rounded SVG size, so callers can draw at that size while the
            // texture holds the oversampled pixels.
            return new GuiLoadedAsset(
                    image,
                    Math.max(1, Math.round(metadata.width())),
                    Math.max(1, Math.round(metadata.height())),
                    image.getWidth(),
                    image.getHeight());
        } catch (Exception exception) {
            // This also catches the IOException from validation and the null-image check, so
            // callers see a single message with the cause attached.
            throw new IOException("Unable to rasterize SVG", exception);
        }
    }

    private static float oversample(GuiSvgMetadata metadata) {
        // The smaller side is clamped to at least 1 before dividing. Sides of 100 x 200 give
        // ceil(0.64) = 1. Sides of 10 x 10 give ceil(6.4) = 7, which is capped to 4.
        float minDimension = Math.max(1.0F, Math.min(metadata.width(), metadata.height()));
        float multiplier = (float) Math.ceil(MIN_RASTER_DIMENSION / minDimension);
        return Math.max(1.0F, Math.min((float) MAX_OVERSAMPLE, multiplier));
    }

    private static NativeImage toNativeImage(BufferedImage buffered) {
        // Copies each pixel's ARGB int from the buffered image.
        NativeImage image = new NativeImage(buffered.getWidth(), buffered.getHeight(), true);
        for (int y = 0; y < buffered.getHeight(); y++) {
            for (int x = 0; x < buffered.getWidth(); x++) {
                image.setPixel(x, y, buffered.getRGB(x, y));
            }
        }
        return image;
    }

    /**
     * One instance is made per rasterize call. createImage supplies an ARGB buffer and writeImage
     * stores the result, which image() returns after transcode finishes.
     */
    private static final class BufferedImageTranscoder extends ImageTranscoder {
        private BufferedImage image;

        @Override
        public BufferedImage createImage(int width, int height) {
            return new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        }

        @Override
        public void writeImage(BufferedImage image, TranscoderOutput output) throws TranscoderException {
            this.image = image;
        }

        private BufferedImage image() {
            return this.image;
        }
    }
}
