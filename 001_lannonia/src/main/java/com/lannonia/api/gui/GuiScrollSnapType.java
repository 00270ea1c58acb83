package com.lannonia.api.gui;

import java.util.Objects;

/**
 * CSS {@code scroll-snap-type} equivalent used by scroll containers.
 */
public record GuiScrollSnapType(Axis axis, Strictness strictness) {
    /** Values for axis. */
    public enum Axis { X, Y, BOTH }

    /** Values for strictness. */
    public enum Strictness { NONE, PROXIMITY, MANDATORY }

    /** Default disabled snap type. */
    public static final GuiScrollSnapType NONE = new GuiScrollSnapType(Axis.BOTH, Strictness.NONE);

    /**
     * Both parts are required; snapping is turned off through Strictness.NONE, as in the NONE
     * constant, never through a null axis.
     */
    public GuiScrollSnapType {
        Objects.requireNonNull(axis, "axis");
        Objects.requireNonNull(strictness, "strictness");
    }
}
