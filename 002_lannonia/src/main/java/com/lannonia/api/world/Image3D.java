/*
 * Defines a textured rectangle that is turned to face the camera every frame and drawn at full
 * brightness on both sides. The texture, width and height live in volatile fields. Each call to
 * extract skips drawing when there is no texture or a zero dimension. It then replaces the
 * object's rotation with the camera's, keeping translation and scale, and submits a cached
 * billboard mesh. The mesh cache stores the size it was built for and is rebuilt under the
 * object's lock when the size changes.
 */
package com.lannonia.api.world;

import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;

/** Camera-facing textured plate. */
public final class Image3D extends WorldObject<Image3D> {
    /**
     * May be null, and extract then draws nothing.
     */
    private volatile Identifier texture;
    private volatile float width = 1, height = 1;
    private volatile MeshSnapshot cachedMesh;

    public Image3D() {
    }

    public Image3D(Identifier texture) {
        this.texture = texture;
    }

    public Image3D(Vec3 position, Identifier texture) {
        position(position);
        this.texture = texture;
    }

    public Image3D(double x, double y, double z, Identifier texture) {
        position(x, y, z);
        this.texture = texture;
    }

    /**
     * Null is accepted and hides the image. The texture is not part of the mesh, so the cache is
     * left alone.
     */
    public Image3D texture(Identifier value) {
        this.texture = value;
        return this;
    }

    /**
     * Non-finite values are rejected; negatives clamp to zero, which hides the image.
     */
    public Image3D size(float width, float height) {
        if (!Float.isFinite(width) || !Float.isFinite(height)) {
            throw new IllegalArgumentException("size");
        }
        this.width = Math.max(0, width);
        this.height = Math.max(0, height);
        cachedMesh = null;
        return this;
    }

    @Override
    protected WorldBounds localBounds() {
        // The rectangle is centered, so a size of 2 by 1 spans -1..1 and -0.5..0.5, with a ±0.01
        // depth.
        return new WorldBounds(new Vec3(-width / 2, -height / 2, -0.01), new Vec3(width / 2, height / 2, 0.01));
    }

    @Override
    protected void extract(WorldRenderContext context) {
        // The texture is read once so the null check and the material use the same value.
        Identifier current = texture;
        if (current == null || width <= 0 || height <= 0) return;
        WorldTransform base = effectiveTransform(context);
        // Only the rotation is swapped for the camera's; position and scale still come from the
        // effective transform.
        WorldTransform billboard = new WorldTransform(base.translation(), context.cameraRotation(), base.scale());
        // Copies the object's material, then forces the texture, full-bright lighting and
        // double-sided drawing.
        WorldMaterial imageMaterial = material().toBuilder()
                .texture(current)
                .lighting(WorldLighting.FULL_BRIGHT)
                .doubleSided(true)
                .build();
        context.mesh(mesh(width, height), billboard, imageMaterial, effects());
    }

    private WorldMesh mesh(float currentWidth, float currentHeight) {
        MeshSnapshot current = cachedMesh;
        // Floats are compared with ==, so setting the same size again reuses the mesh.
        if (current != null && current.width() == currentWidth && current.height() == currentHeight) {
            return current.mesh();
        }
        synchronized (this) {
            current = cachedMesh;
            if (current == null || current.width() != currentWidth || current.height() != currentHeight) {
                current = new MeshSnapshot(currentWidth, currentHeight,
                        WorldMeshes.billboard(currentWidth, currentHeight));
                cachedMesh = current;
            }
            return current.mesh();
        }
    }

    private record MeshSnapshot(float width, float height, WorldMesh mesh) {
    }
}
