/*
 * Chooses between game time and real time as a clock.
 */
package com.lannonia.api.world;

public enum WorldTimeSource {
    GAME,
    REAL
}
