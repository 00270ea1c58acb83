/*
 * Immutable typed VFX value: a type tag plus either a float component array or a texture
 * identifier. The factories fix the component count for each type. Colors from RenderColor are
 * scaled from 0–255 channels into 0–1, and the constructor rejects any NaN or infinite component.
 * equals and hashCode compare type, components and texture together, so equal values hash alike.
 */
package com.lannonia.api.world;

import com.lannonia.api.RenderColor;

import java.util.Arrays;
import java.util.Objects;

import net.minecraft.resources.Identifier;

import org.joml.Vector2f;
import org.joml.Vector3f;
import org.joml.Vector4f;

public final class WorldVfxValue {
    private final WorldVfxValueType type;
    private final float[] values;
    private final Identifier texture;

    private WorldVfxValue(WorldVfxValueType type, float[] values, Identifier texture) {
        this.type = Objects.requireNonNull(type, "type");
        // The array is cloned, so later changes to the caller's array cannot alter this value.
        // Texture values get an empty array.
        this.values = values == null ? new float[0] : values.clone();
        this.texture = texture;
        for (float value : this.values) {
            // Rejects NaN and both infinities, for example scalar(Float.NaN) throws.
            if (!Float.isFinite(value)) throw new IllegalArgumentException("VFX values must be finite");
        }
    }

    public static WorldVfxValue scalar(float value) {
        return new WorldVfxValue(WorldVfxValueType.FLOAT, new float[] {value}, null);
    }

    public static WorldVfxValue bool(boolean value) {
        return new WorldVfxValue(WorldVfxValueType.BOOL, new float[] {value ? 1.0f : 0.0f}, null);
    }

    public static WorldVfxValue vec2(float x, float y) {
        return new WorldVfxValue(WorldVfxValueType.VEC2, new float[] {x, y}, null);
    }

    public static WorldVfxValue vec2(Vector2f value) {
        return vec2(value.x, value.y);
    }

    public static WorldVfxValue vec3(float x, float y, float z) {
        return new WorldVfxValue(WorldVfxValueType.VEC3, new float[] {x, y, z}, null);
    }

    public static WorldVfxValue vec3(Vector3f value) {
        return vec3(value.x, value.y, value.z);
    }

    public static WorldVfxValue vec4(float x, float y, float z, float w) {
        return new WorldVfxValue(WorldVfxValueType.VEC4, new float[] {x, y, z, w}, null);
    }

    public static WorldVfxValue vec4(Vector4f value) {
        return vec4(value.x, value.y, value.z, value.w);
    }

    public static WorldVfxValue color(float red, float green, float blue, float alpha) {
        return new WorldVfxValue(WorldVfxValueType.COLOR, new float[] {red, green, blue, alpha}, null);
    }

    public static WorldVfxValue color(RenderColor value) {
        Objects.requireNonNull(value, "value");
        // Each 0–255 channel is divided by 255, so 255 becomes 1.0 and 128 becomes about 0.502.
        return color(value.red() / 255.0f, value.green() / 255.0f, value.blue() / 255.0f, value.alpha() / 255.0f);
    }

    public static WorldVfxValue texture(Identifier value) {
        // A texture value carries no components, so component(0) on it throws
        // ArrayIndexOutOfBoundsException.
        return new WorldVfxValue(WorldVfxValueType.TEXTURE_2D, null, Objects.requireNonNull(value, "value"));
    }

    public WorldVfxValueType type() {
        return type;
    }

    public float component(int index) {
        // Only the array bounds limit the index, so it must be below the type's component count,
        // such as 0–3 for COLOR or VEC4.
        return values[index];
    }

    public float[] components() {
        // Returns a copy so callers cannot change the stored components.
        return values.clone();
    }

    public Identifier texture() {
        return texture;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof WorldVfxValue value
                && type == value.type
                && Arrays.equals(values, value.values)
                && Objects.equals(texture, value.texture);
    }

    @Override
    public int hashCode() {
        // Combines the same three fields that equals compares, with the usual 31 multiplier.
        return 31 * (31 * type.hashCode() + Arrays.hashCode(values)) + Objects.hashCode(texture);
    }

    @Override
    public String toString() {
        // Textures print their identifier; every other type prints its name and components, for
        // example FLOAT[9.0].
        return type == WorldVfxValueType.TEXTURE_2D ? "texture(" + texture + ")" : type + Arrays.toString(values);
    }
}
