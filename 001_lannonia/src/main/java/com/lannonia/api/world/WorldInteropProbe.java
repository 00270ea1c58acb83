package com.lannonia.api.world;

/** Immutable compatibility probe. */
public record WorldInteropProbe(String rendererId, RenderCompatibilityMode mode,
    boolean shaderPackActive) {}
