/*
 * Lists the engine-provided values a VFX graph can read, each with a fixed value type and the
 * scene inputs it needs. Only SCENE_COLOR and SCENE_DEPTH carry a scene input; every other
 * constant has an empty set.
 */
package com.lannonia.api.world;

import java.util.Set;

/** Engine values addressable from a graph. Scene color and scene depth reads require their {@link WorldVfxSceneInput}. */
public enum WorldVfxEngineInput {
    LOCAL_POSITION(WorldVfxValueType.VEC3),
    WORLD_POSITION(WorldVfxValueType.VEC3),
    NORMAL(WorldVfxValueType.VEC3),
    UV(WorldVfxValueType.VEC2),
    VERTEX_COLOR(WorldVfxValueType.COLOR),
    MATERIAL_COLOR(WorldVfxValueType.COLOR),
    INSTANCE_COLOR(WorldVfxValueType.COLOR),
    INSTANCE_EFFECT(WorldVfxValueType.FLOAT),
    CAMERA_POSITION(WorldVfxValueType.VEC3),
    VIEW_DIRECTION(WorldVfxValueType.VEC3),
    CAMERA_DISTANCE(WorldVfxValueType.FLOAT),
    SURFACE_DEPTH(WorldVfxValueType.FLOAT),
    GAME_TIME(WorldVfxValueType.FLOAT),
    REAL_TIME(WorldVfxValueType.FLOAT),
    SCREEN_UV(WorldVfxValueType.VEC2),
    SCENE_COLOR(WorldVfxValueType.COLOR, WorldVfxSceneInput.COLOR),
    SCENE_DEPTH(WorldVfxValueType.FLOAT, WorldVfxSceneInput.DEPTH);

    private final WorldVfxValueType type;
    private final Set<WorldVfxSceneInput> sceneInputs;

    /**
     * Set.of over the varargs gives an empty immutable set when no scene input is passed, and a
     * one-element set for SCENE_COLOR (COLOR) and SCENE_DEPTH (DEPTH).
     */
    WorldVfxEngineInput(WorldVfxValueType type, WorldVfxSceneInput... sceneInputs) {
        this.type = type;
        this.sceneInputs = Set.of(sceneInputs);
    }

    public WorldVfxValueType type() {
        return type;
    }

    public Set<WorldVfxSceneInput> sceneInputs() {
        return sceneInputs;
    }

    /**
     * True for exactly two constants, LOCAL_POSITION and INSTANCE_EFFECT; every other input
     * returns false.
     */
    boolean vertexAvailable() {
        return this == LOCAL_POSITION || this == INSTANCE_EFFECT;
    }
}
