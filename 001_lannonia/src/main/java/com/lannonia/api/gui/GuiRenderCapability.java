/*
 * Lists the rendering features a renderer can report, from direct painting to 3D transforms.
 */
package com.lannonia.api.gui;

/** Renderer capabilities. */
public enum GuiRenderCapability {
    DIRECT_PAINT,
    AXIS_ALIGNED_TRANSFORMS,
    TRANSFORMS_2D,
    MOTION_PATHS_2D,
    RECTANGULAR_CLIP,
    SHAPE_CLIP,
    OFFSCREEN_LAYERS,
    MASK_LAYERS,
    FILTER_CHAINS,
    BACKDROP_FILTERS,
    TRANSFORMS_3D
}
