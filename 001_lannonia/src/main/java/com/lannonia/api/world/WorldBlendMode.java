/*
 * Lists four blend modes: opaque, alpha, additive and premultiplied.
 */
package com.lannonia.api.world;

public enum WorldBlendMode {
    OPAQUE,
    ALPHA,
    ADDITIVE,
    PREMULTIPLIED
}
