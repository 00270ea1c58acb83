/*
 * Choice of which polygon faces to skip: back, front or none.
 */
package com.lannonia.api.world;

public enum WorldCullMode {
    BACK,
    FRONT,
    NONE
}
