/*
 * Lists VFX value types with their component counts. TEXTURE_2D counts as one component but is the
 * only non-numeric type. compatibleWith treats COLOR and VEC4 as interchangeable in both
 * directions, while every other type matches only itself, so FLOAT and BOOL stay incompatible.
 */
package com.lannonia.api.world;

public enum WorldVfxValueType {
    FLOAT(1),
    BOOL(1),
    VEC2(2),
    VEC3(3),
    VEC4(4),
    COLOR(4),
    TEXTURE_2D(1);

    private final int components;

    WorldVfxValueType(int components) {
        this.components = components;
    }

    public int components() {
        return components;
    }

    public boolean numeric() {
        return this != TEXTURE_2D;
    }

    public boolean compatibleWith(WorldVfxValueType other) {
        return this == other || this == COLOR && other == VEC4 || this == VEC4 && other == COLOR;
    }
}
