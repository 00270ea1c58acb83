/*
 * Declares a named, typed graph parameter with a default value. It checks that the name is a 1–64
 * character identifier, that the type is not TEXTURE_2D, and that the default's type is compatible
 * with the declared type.
 */
package com.lannonia.api.world;

import java.util.Objects;

public record WorldVfxParameter(String name, WorldVfxValueType type, WorldVfxValue defaultValue) {
    public WorldVfxParameter {
        if (name == null || !name.matches("[A-Za-z_][A-Za-z0-9_]{0,63}")) throw new IllegalArgumentException("Invalid VFX parameter name: " + name);
        Objects.requireNonNull(type, "type");
        Objects.requireNonNull(defaultValue, "defaultValue");
        if (type == WorldVfxValueType.TEXTURE_2D) throw new IllegalArgumentException("Textures are declared on WorldVfxMaterial, not as graph parameters");
        if (!type.compatibleWith(defaultValue.type())) throw new IllegalArgumentException("Parameter default type mismatch: " + name);
    }
}
