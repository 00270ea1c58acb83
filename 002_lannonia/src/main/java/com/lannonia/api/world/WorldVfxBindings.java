/*
 * Collects typed parameter values by name in a Builder, checking each name and rejecting null
 * values, then freezes them into an unmodifiable map. Building with nothing set returns the shared
 * EMPTY instance instead of a new object.
 */
package com.lannonia.api.world;

import com.lannonia.api.RenderColor;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import net.minecraft.resources.Identifier;

/** Immutable typed parameter values supplied to a VFX material. */
public final class WorldVfxBindings {
    public static final WorldVfxBindings EMPTY = new WorldVfxBindings(Map.of());
    private final Map<String, WorldVfxValue> values;

    private WorldVfxBindings(Map<String, WorldVfxValue> values) {
        // Map.copyOf yields an unmodifiable copy, so later builder calls never change a built
        // instance, though the builder's insertion order is not kept.
        this.values = Map.copyOf(values);
    }

    public static Builder builder() { return new Builder(); }
    public Map<String, WorldVfxValue> values() { return values; }
    /**
     * Returns null when no value was bound under that name.
     */
    public WorldVfxValue get(String name) { return values.get(name); }

    public static final class Builder {
        private final Map<String, WorldVfxValue> values = new LinkedHashMap<>();

        public Builder set(String name, WorldVfxValue value) {
            // Setting a name twice replaces the earlier value, and the name keeps its first
            // position in the builder.
            values.put(validName(name), Objects.requireNonNull(value, "value"));
            return this;
        }
        public Builder scalar(String name, float value) { return set(name, WorldVfxValue.scalar(value)); }
        public Builder bool(String name, boolean value) { return set(name, WorldVfxValue.bool(value)); }
        public Builder vec2(String name, float x, float y) { return set(name, WorldVfxValue.vec2(x, y)); }
        public Builder vec3(String name, float x, float y, float z) { return set(name, WorldVfxValue.vec3(x, y, z)); }
        public Builder vec4(String name, float x, float y, float z, float w) { return set(name, WorldVfxValue.vec4(x, y, z, w)); }
        public Builder color(String name, RenderColor value) { return set(name, WorldVfxValue.color(value)); }
        public Builder texture(String name, Identifier value) { return set(name, WorldVfxValue.texture(value)); }
        /**
         * An empty builder yields the shared EMPTY instance, so callers can compare against EMPTY.
         */
        public WorldVfxBindings build() { return values.isEmpty() ? EMPTY : new WorldVfxBindings(values); }

        private static String validName(String name) {
            // The name must start with a letter or underscore and be 1 to 64 characters of
            // letters, digits and underscores, so "_tint2" passes while "2tint", "" and null all
            // throw.
            if (name == null || !name.matches("[A-Za-z_][A-Za-z0-9_]{0,63}")) {
                throw new IllegalArgumentException("Invalid VFX binding name: " + name);
            }
            return name;
        }
    }
}
