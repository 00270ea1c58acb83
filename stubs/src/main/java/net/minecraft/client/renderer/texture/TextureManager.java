// Stand-in for Minecraft's texture manager (the host's part, not render-lib's): registers textures by id and records it; an id
// nobody registered is read as an image from the resources, or becomes a blank placeholder when there is none.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.main.FrameLog;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;

public class TextureManager implements ResourceManagerReloadListener, AutoCloseable {
    private final Map<Identifier, AbstractTexture> byPath = new HashMap<>();
    private ResourceManager resourceManager;

    public TextureManager(ResourceManager resourceManager) {
        this.resourceManager = resourceManager;
    }

    public void register(Identifier id, AbstractTexture texture) {
        AbstractTexture previous = byPath.put(id, texture);
        if (previous != null && previous != texture) {
            previous.close();
        }
        FrameLog.record("texture", "texture register " + id);
    }

    public AbstractTexture getTexture(Identifier id) {
        AbstractTexture texture = byPath.get(id);
        if (texture == null) {
            texture = new DynamicTexture(id::toString, load(id));
            register(id, texture);
        }
        return texture;
    }

    private NativeImage load(Identifier id) {
        var resource = resourceManager.getResource(id);
        if (resource.isPresent()) {
            try (InputStream in = resource.get().open()) {
                return NativeImage.read(in.readAllBytes());
            } catch (IOException | RuntimeException e) {
                FrameLog.record("texture", "texture unreadable " + id + ": " + e.getMessage());
            }
        }
        FrameLog.record("texture", "texture placeholder " + id);
        return new NativeImage(16, 16, true);
    }

    public void release(Identifier id) {
        AbstractTexture texture = byPath.remove(id);
        if (texture != null) {
            texture.close();
            FrameLog.record("texture", "texture release " + id);
        }
    }

    /** Registered textures stay; the next lookup of an unregistered id reads the reloaded resources. */
    @Override
    public void onResourceManagerReload(ResourceManager manager) {
        this.resourceManager = manager;
    }

    @Override
    public void close() {
        byPath.values().forEach(AbstractTexture::close);
        byPath.clear();
    }
}
