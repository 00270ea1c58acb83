/*
 * Names the two shader stages, vertex and fragment.
 */
package com.lannonia.api.world;

public enum WorldVfxStage {
    VERTEX,
    FRAGMENT
}
