/*
 * A typed VFX port whose name must be a 1–64 character identifier and whose type must not be null.
 */
package com.lannonia.api.world;

import java.util.Objects;

public record WorldVfxPort(String name, WorldVfxValueType type) {
    public WorldVfxPort {
        if (name == null || !name.matches("[A-Za-z_][A-Za-z0-9_]{0,63}")) throw new IllegalArgumentException("Invalid VFX port: " + name);
        Objects.requireNonNull(type, "type");
    }
}
