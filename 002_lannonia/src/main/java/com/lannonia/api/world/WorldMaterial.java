/*
 * Describes an immutable surface, assembled through its Builder. Builder defaults are a white
 * solid paint, no texture, TEST_WRITE depth, opaque blending, back-face culling, world lighting
 * and full opacity. Required settings reject null, while texture and vfx may be null. Opacity is
 * clamped, and double-sided materials always store cull mode NONE. toBuilder copies every stored
 * field back into a new Builder.
 */
package com.lannonia.api.world;

import com.lannonia.api.RenderColor;

import java.util.Objects;

import net.minecraft.resources.Identifier;

/** Immutable backend-neutral surface description. */
public final class WorldMaterial {
  /**
   * Built from the builder defaults at class initialization.
   */
  public static final WorldMaterial DEFAULT = builder().build();

  private final WorldPaint paint;
  private final Identifier texture;
  private final WorldDepthMode depthMode;
  private final WorldBlendMode blendMode;
  private final WorldCullMode cullMode;
  private final WorldLighting lighting;
  private final float opacity;
  private final boolean doubleSided;
  private final WorldVfxMaterial vfx;

  private WorldMaterial(Builder builder) {
    this.paint = builder.paint;
    this.texture = builder.texture;
    this.depthMode = builder.depthMode;
    this.blendMode = builder.blendMode;
    // Double-sided overrides the requested cull mode, so any cullMode given to the builder is
    // ignored.
    this.cullMode = builder.doubleSided ? WorldCullMode.NONE : builder.cullMode;
    this.lighting = builder.lighting;
    this.opacity = builder.opacity;
    this.doubleSided = builder.doubleSided;
    this.vfx = builder.vfx;
  }

  public static Builder builder() {
    return new Builder();
  }

  /**
   * Copies the stored cull mode, which is NONE for double-sided materials. Turning doubleSided off
   * on the copy therefore leaves culling at NONE instead of restoring an earlier mode.
   */
  public Builder toBuilder() {
    return new Builder()
        .paint(paint)
        .texture(texture)
        .depthMode(depthMode)
        .blendMode(blendMode)
        .cullMode(cullMode)
        .lighting(lighting)
        .opacity(opacity)
        .doubleSided(doubleSided)
        .vfx(vfx);
  }

  public WorldPaint paint() {
    return paint;
  }

  public Identifier texture() {
    return texture;
  }

  public WorldDepthMode depthMode() {
    return depthMode;
  }

  public WorldBlendMode blendMode() {
    return blendMode;
  }

  public WorldCullMode cullMode() {
    return cullMode;
  }

  public WorldLighting lighting() {
    return lighting;
  }

  public float opacity() {
    return opacity;
  }

  public boolean doubleSided() {
    return doubleSided;
  }

  public WorldVfxMaterial vfx() {
    return vfx;
  }

  /** Returns the VFX material's fallback, or this material when it has no VFX. */
  public WorldMaterial portableFallback() {
    return vfx == null ? this : vfx.fallback();
  }

  /**
   * Any one condition is enough. For example, opaque blending at opacity 1 with paint alpha 128
   * still counts as translucent.
   */
  public boolean translucent() {
    return blendMode != WorldBlendMode.OPAQUE
        || opacity < 1.0F
        || paint.color().alpha() < 255;
  }

  public static final class Builder {
    private WorldPaint paint = WorldPaint.solid(RenderColor.WHITE);
    /**
     * Null means untextured.
     */
    private Identifier texture;
    private WorldDepthMode depthMode = WorldDepthMode.TEST_WRITE;
    private WorldBlendMode blendMode = WorldBlendMode.OPAQUE;
    private WorldCullMode cullMode = WorldCullMode.BACK;
    private WorldLighting lighting = WorldLighting.WORLD;
    private float opacity = 1.0F;
    private boolean doubleSided;
    /**
     * Null means no VFX, in which case portableFallback returns the material itself.
     */
    private WorldVfxMaterial vfx;

    public Builder paint(WorldPaint value) {
      this.paint = Objects.requireNonNull(value, "paint");
      return this;
    }

    /**
     * Replaces any previous paint, including a gradient, with a solid one.
     */
    public Builder color(RenderColor value) {
      return paint(WorldPaint.solid(value));
    }

    public Builder texture(Identifier value) {
      this.texture = value;
      return this;
    }

    public Builder depthMode(WorldDepthMode value) {
      this.depthMode = Objects.requireNonNull(value, "depthMode");
      return this;
    }

    public Builder blendMode(WorldBlendMode value) {
      this.blendMode = Objects.requireNonNull(value, "blendMode");
      return this;
    }

    public Builder cullMode(WorldCullMode value) {
      this.cullMode = Objects.requireNonNull(value, "cullMode");
      return this;
    }

    public Builder lighting(WorldLighting value) {
      this.lighting = Objects.requireNonNull(value, "lighting");
      return this;
    }

    public Builder opacity(float value) {
      if (!Float.isFinite(value)) {
        throw new IllegalArgumentException("opacity must be finite");
      }
      // Out-of-range values are clamped rather than rejected: 1.5 becomes 1.0 and -0.2 becomes
      // 0.0. NaN and infinities throw.
      this.opacity = Math.max(0.0F, Math.min(1.0F, value));
      return this;
    }

    public Builder doubleSided(boolean value) {
      this.doubleSided = value;
      return this;
    }

    public Builder vfx(WorldVfxMaterial value) {
      this.vfx = value;
      return this;
    }

    public WorldMaterial build() {
      return new WorldMaterial(this);
    }
  }
}
