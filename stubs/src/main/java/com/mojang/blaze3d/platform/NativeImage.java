// Stand-in for Minecraft's native image (the host's part, not render-lib's): RGBA pixels in a direct int buffer (ABGR, as
// native code reads them), readable and writable per pixel, decoded from and written to PNG with javax.imageio.
package com.mojang.blaze3d.platform;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import org.lwjgl.system.MemoryUtil;

/**
 * The useCalloc argument is ignored here; the direct buffer always starts zeroed, whereas the real
 * class picks between zeroed and uninitialised native memory.
 */
public class NativeImage implements AutoCloseable {
    private final int width;
    private final int height;
    private final ByteBuffer bytes;
    private final IntBuffer pixels;
    private boolean closed;

    public NativeImage(int width, int height, boolean useCalloc) {
        if (width <= 0 || height <= 0) {
            throw new IllegalArgumentException("Invalid texture size: " + width + "x" + height);
        }
        this.width = width;
        this.height = height;
        this.bytes = ByteBuffer.allocateDirect(Math.multiplyExact(width * height, 4)).order(ByteOrder.nativeOrder());
        this.pixels = bytes.asIntBuffer();
    }

    /**
     * Decodes through javax.imageio here, where the real class decodes with the native STB image
     * loader.
     */
    public static NativeImage read(byte[] data) throws IOException {
        BufferedImage decoded = ImageIO.read(new ByteArrayInputStream(data));
        if (decoded == null) {
            throw new IOException("Could not load image: unsupported format");
        }
        NativeImage image = new NativeImage(decoded.getWidth(), decoded.getHeight(), false);
        for (int y = 0; y < decoded.getHeight(); y++) {
            for (int x = 0; x < decoded.getWidth(); x++) {
                image.setPixel(x, y, decoded.getRGB(x, y));
            }
        }
        return image;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /** ARGB colour of one pixel. */
    public int getPixel(int x, int y) {
        return swapRedBlue(pixels.get(index(x, y)));
    }

    /** Sets one pixel from an ARGB colour. */
    public void setPixel(int x, int y, int argb) {
        pixels.put(index(x, y), swapRedBlue(argb));
    }

    /** Address of the ABGR pixels, row by row. */
    public long getPointer() {
        checkOpen();
        return MemoryUtil.memAddress(bytes);
    }

    public void writeToFile(Path file) throws IOException {
        checkOpen();
        BufferedImage out = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                out.setRGB(x, y, getPixel(x, y));
            }
        }
        try (var stream = Files.newOutputStream(file)) {
            ImageIO.write(out, "png", stream);
        }
    }

    public boolean isClosed() {
        return closed;
    }

    @Override
    public void close() {
        // Only sets the flag; the pixel buffer is not freed, unlike the real close, which releases
        // the native memory.
        closed = true;
    }

    private int index(int x, int y) {
        checkOpen();
        if (x < 0 || y < 0 || x >= width || y >= height) {
            throw new IllegalArgumentException("(" + x + ", " + y + ") outside of " + width + "x" + height);
        }
        return y * width + x;
    }

    private void checkOpen() {
        if (closed) {
            throw new IllegalStateException("Image is not allocated.");
        }
    }

    private static int swapRedBlue(int color) {
        return color & 0xFF00FF00 | (color & 0xFF) << 16 | color >> 16 & 0xFF;
    }
}
