// Stand-in for Minecraft's camera (the host's part, not render-lib's): placed at an entity's eyes each frame with
// its yaw and pitch, the FOV option and the window's aspect; gives position, rotation and the view-projection.
package net.minecraft.client;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import org.joml.Matrix4f;
import org.joml.Quaternionf;

public class Camera {
    private Vec3 position = Vec3.ZERO;
    private final Quaternionf rotation = new Quaternionf();
    private final Matrix4f projection = new Matrix4f();
    private float yRot;
    private float xRot;
    private float fov = 70.0F;

    /** Follows the entity's eyes; the stand-in has no third-person offset or mirroring. */
    public void setup(Level level, Entity entity, boolean detached, boolean mirrored, float partialTick) {
        Minecraft minecraft = Minecraft.getInstance();
        position = entity.getEyePosition();
        yRot = entity.getYRot();
        xRot = entity.getXRot();
        rotation.rotationYXZ((float) Math.PI - (float) Math.toRadians(yRot), (float) Math.toRadians(-xRot), 0.0F);
        fov = minecraft.options.fov().get();
        float aspect = minecraft.getWindow().getWidth() / (float) minecraft.getWindow().getHeight();
        projection.setPerspective((float) Math.toRadians(fov), aspect, 0.05F, minecraft.options.getEffectiveRenderDistance() * 64.0F);
    }

    public Vec3 position() {
        return position;
    }

    public Quaternionf rotation() {
        return rotation;
    }

    public float yaw() {
        return yRot;
    }

    public float xRot() {
        return xRot;
    }

    public float getFov() {
        return fov;
    }

    /** Projection times the inverse camera rotation, as the game's camera gives it. */
    public Matrix4f getViewRotationProjectionMatrix(Matrix4f dest) {
        return dest.set(projection).rotate(new Quaternionf(rotation).conjugate());
    }
}
