/*
 * Caches one-pixel-tall gradient lookup textures, keyed by the gradient's render cache key and
 * checked against a fingerprint that depends on the reference length. A lookup returns a ready
 * texture or refreshes an existing texture of matching width in place. Otherwise it builds a new
 * one, storing a failure as a retry marker that blocks rebuilding for five seconds. The cache
 * holds at most 128 entries and evicts the least recently accessed by a shared counter. Removed
 * textures are only queued by disposeGradientTexture; releaseRetiredGradientTextures closes or
 * releases them later.
 */
package com.lannonia.api.gui;

import com.mojang.blaze3d.platform.NativeImage;
import com.lannonia.Renderlib;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;

abstract class RoundedGuiRendererResources extends RoundedGuiRendererGeometry {
    /**
     * Returns a ready entry, or null when creation failed or is still waiting out its retry delay.
     */
    static GradientTextureEntry resolveGradientTexture(GuiGradient gradient, float gradientReferenceLength) {
        // Evicted textures are disposed after the cache lock is released.
        ArrayList<GradientTextureEntry> evicted = new ArrayList<>(2);
        long now = System.nanoTime();
        java.lang.Object key = gradient.renderCacheKey();
        long fingerprint = gradient.renderFingerprint(gradientReferenceLength);
        // Texture width is 256 pixels per resolution step; for example, resolution 2 gives 512.
        int width = gradient.resolution() * 256;
        GradientTextureEntry entry;
        synchronized (GRADIENT_TEXTURES) {
            entry = GRADIENT_TEXTURES.get(key);
            // On a fingerprint match, access time is bumped. A ready texture is returned, and a
            // failure marker still inside its retry window returns null so the caller falls back.
            if (entry != null && entry.fingerprint == fingerprint) {
                entry.lastAccess = ++gradientTextureAccessClock;
                if (entry.texture != null && gradientTextureReady(entry)) {
                    return entry;
                }
                if (entry.texture == null && now < entry.retryAfterNanos) {
                    return null;
                }
            }
            // Reuse in place requires the same width and a successful refresh. This covers a
            // changed fingerprint and a matching texture that was not ready.
            if (entry != null && entry.texture != null && entry.width == width
                    && refreshGradientTexture(entry, gradient, gradientReferenceLength, fingerprint)) {
                entry.lastAccess = ++gradientTextureAccessClock;
                return entry;
            }

            // An entry that cannot be reused is removed and queued for disposal before a new one
            // takes its key.
            if (entry != null) {
                GRADIENT_TEXTURES.remove(key);
                evicted.add(entry);
            }
            // The entry is created inside the lock, and the new entry gets a fresh access number.
            entry = createGradientTexture(gradient, gradientReferenceLength, fingerprint, width, ++gradientTextureAccessClock, now);
            // Failed allocations stay cached as retry markers until their retry time passes.
            GRADIENT_TEXTURES.put(key, entry);
            // Linear scan for the lowest access number, never choosing the entry just inserted.
            // The loop repeats until at most 128 entries remain.
            while (GRADIENT_TEXTURES.size() > 128) {
                Map.Entry<java.lang.Object, GradientTextureEntry> eldest = null;
                for (Map.Entry<java.lang.Object, GradientTextureEntry> candidate : GRADIENT_TEXTURES.entrySet()) {
                    if (candidate.getValue() != entry
                            && (eldest == null || candidate.getValue().lastAccess < eldest.getValue().lastAccess)) {
                        eldest = candidate;
                    }
                }
                // Stops if only the new entry is left to choose from.
                if (eldest == null) {
                    break;
                }
                GRADIENT_TEXTURES.remove(eldest.getKey());
                evicted.add(eldest.getValue());
            }
        }
        for (GradientTextureEntry old : evicted) {
            disposeGradientTexture(old);
        }
        // A cached failure marker is reported as null.
        return entry.texture == null ? null : entry;
    }

    /**
     * Builds the image, wraps it in a dynamic texture and registers it under a unique id. On
     * failure, cleanup releases only the deepest object that exists: the registered id, else the
     * texture, else an open image. It then returns a failure marker instead of throwing.
     */
    static GradientTextureEntry createGradientTexture(GuiGradient gradient, float gradientReferenceLength,
                                                              long fingerprint, int width, long access, long now) {
        NativeImage image = null;
        GradientDynamicTexture texture = null;
        Identifier identifier = null;
        boolean registered = false;
        try {
            image = new NativeImage(width, 1, false);
            fillGradientImage(image, width, gradient, gradientReferenceLength);
            texture = new GradientDynamicTexture(image);
            // The id counter increments on every attempt and is written in base 36, so failed
            // attempts never reuse a name.
            identifier = Renderlib.id("runtime/gui_gradient_" + Long.toUnsignedString(++gradientTextureIdClock, 36));
            Minecraft minecraft = Minecraft.getInstance();
            if (minecraft == null) {
                throw new IllegalStateException("Minecraft client is unavailable while creating a GUI gradient texture");
            }
            minecraft.getTextureManager().register(identifier, texture);
            registered = true;
            gradientTextureUnavailableLogged = false;
            return GradientTextureEntry.success(fingerprint, width, identifier, texture, access);
        } catch (RuntimeException exception) {
            Minecraft minecraft = Minecraft.getInstance();
            if (registered && identifier != null && minecraft != null) {
                minecraft.getTextureManager().release(identifier);
            } else if (texture != null) {
                texture.close();
            } else if (image != null && !image.isClosed()) {
                image.close();
            }
            // Logged once until a later creation or refresh succeeds and resets the flag.
            if (!gradientTextureUnavailableLogged) {
                gradientTextureUnavailableLogged = true;
                Renderlib.LOGGER.error("Failed to create a GUI gradient lookup texture; using the mesh fallback", exception);
            }
            // The retry time is 5,000,000,000 nanoseconds, or five seconds, after this lookup's
            // start time.
            return GradientTextureEntry.failure(fingerprint, width, access,
                    now + 5000000000L);
        }
    }

    /**
     * Probes the texture view and sampler; an IllegalStateException from either means the texture
     * is not ready yet.
     */
    static boolean gradientTextureReady(GradientTextureEntry entry) {
        try {
            entry.texture.getTextureView();
            entry.texture.getSampler();
            return true;
        } catch (IllegalStateException unavailable) {
            return false;
        }
    }

    /**
     * Rewrites the existing pixel buffer and uploads it. The fingerprint is updated only after the
     * upload succeeds.
     */
    static boolean refreshGradientTexture(GradientTextureEntry entry, GuiGradient gradient,
                                                  float gradientReferenceLength, long fingerprint) {
        try {
            NativeImage image = entry.texture.getPixels();
            if (image == null || image.isClosed()) {
                return false;
            }
            fillGradientImage(image, entry.width, gradient, gradientReferenceLength);
            entry.texture.upload();
            entry.fingerprint = fingerprint;
            gradientTextureUnavailableLogged = false;
            return true;
        } catch (RuntimeException exception) {
            if (!gradientTextureUnavailableLogged) {
                gradientTextureUnavailableLogged = true;
                Renderlib.LOGGER.error("Failed to refresh an animated GUI gradient lookup texture", exception);
            }
            return false;
        }
    }

    static void fillGradientImage(NativeImage image, int width, GuiGradient gradient, float gradientReferenceLength) {
        for (int index = 0; index < width; index++) {
            // Maps pixels evenly from 0 to 1: with width 256, index 0 samples 0 and index 255
            // samples 1.
            float progress = index / (width - 1.0F);
            image.setPixel(index, 0, gradient.colorAt(progress, gradientReferenceLength).argb());
        }
    }

    /**
     * Copies and clears under the lock and resets the access counter. Disposal happens after the
     * lock is released.
     */
    static void clearGradientTextures() {
        List<GradientTextureEntry> evicted;
        synchronized (GRADIENT_TEXTURES) {
            evicted = List.copyOf(GRADIENT_TEXTURES.values());
            GRADIENT_TEXTURES.clear();
            gradientTextureAccessClock = 0L;
        }
        for (GradientTextureEntry entry : evicted) {
            disposeGradientTexture(entry);
        }
    }

    static void disposeGradientTexture(GradientTextureEntry entry) {
        // Failure markers have no texture and are never queued.
        if (entry == null || entry.texture == null) {
            return;
        }
        // Retired textures are released later by releaseRetiredGradientTextures.
        synchronized (RETIRED_GRADIENT_TEXTURES) {
            RETIRED_GRADIENT_TEXTURES.add(entry);
        }
    }

    /**
     * Drains the queue under its lock and releases outside it. Entries without an id are closed
     * directly; the rest are released through the texture manager.
     */
    static void releaseRetiredGradientTextures(Minecraft minecraft) {
        List<GradientTextureEntry> retired;
        synchronized (RETIRED_GRADIENT_TEXTURES) {
            if (RETIRED_GRADIENT_TEXTURES.isEmpty()) {
                return;
            }
            retired = List.copyOf(RETIRED_GRADIENT_TEXTURES);
            RETIRED_GRADIENT_TEXTURES.clear();
        }
        for (GradientTextureEntry entry : retired) {
            if (entry.textureId == null) {
                entry.texture.close();
            } else {
                minecraft.getTextureManager().release(entry.textureId);
            }
        }
    }
}
