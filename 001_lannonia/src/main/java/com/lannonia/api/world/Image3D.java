/*
 * Renders a textured billboard that faces the camera. Position and scale come from the object's
 * effective transform, but its rotation is replaced with the camera rotation on each extract. The
 * image is lit at full brightness and drawn double-sided, and nothing is drawn for a null texture
 * or a zero width or height.
 */
package com.lannonia.api.world;

import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;

/** A three-dimensional camera-aligned image. */
public final class Image3D extends WorldObject<Image3D> {
    private volatile Identifier texture;
    private volatile float width = 1.0F;
    private volatile float height = 1.0F;

    public Image3D() {}

    /** Creates an image at the object origin. */
    public Image3D(Identifier texture) {
        // The texture can be null in every constructor, and extract checks for it.
        this.texture = texture;
    }

    /** Creates a positioned image. */
    public Image3D(Vec3 position, Identifier texture) {
        position(position);
        this.texture = texture;
    }

    /** Creates a positioned image. */
    public Image3D(double x, double y, double z, Identifier texture) {
        position(x, y, z);
        this.texture = texture;
    }

    /** Sets the image texture. */
    public Image3D texture(Identifier value) { texture = value; return this; }

    /** Sets billboard width and height. */
    public Image3D size(float width, float height) {
        // Non-finite sizes throw, while negative ones are clamped to zero.
        if (!Float.isFinite(width) || !Float.isFinite(height)) throw new IllegalArgumentException("size");
        this.width = Math.max(0.0F, width);
        this.height = Math.max(0.0F, height);
        return this;
    }

    @Override protected WorldBounds localBounds() {
        // The bounds are a slab 0.02 thick in the local XY plane.
        return new WorldBounds(new Vec3(-width / 2.0F, -height / 2.0F, -0.01), new Vec3(width / 2.0F, height / 2.0F, 0.01));
    }

    @Override protected void extract(WorldRenderContext context) {
        // Reading the volatile field once means the null check and the material use the same
        // texture, even if another thread changes it in between.
        Identifier current = texture;
        if (current == null || width <= 0.0F || height <= 0.0F) return;
        WorldTransform base = effectiveTransform(context);
        // The object's own rotation is dropped so the image faces the camera.
        WorldTransform billboard = new WorldTransform(base.translation(), context.cameraRotation(), base.scale());
        WorldMaterial imageMaterial = material().toBuilder().texture(current)
                .lighting(WorldLighting.FULL_BRIGHT).doubleSided(true).build();
        context.mesh(WorldMeshes.billboard(width, height), billboard, imageMaterial, effects());
    }
}
