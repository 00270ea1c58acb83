/*
 * Lighting choice carried by materials; WorldMaterial's builder defaults to WORLD.
 */
package com.lannonia.api.world;

public enum WorldLighting { WORLD, FULL_BRIGHT, UNLIT }
