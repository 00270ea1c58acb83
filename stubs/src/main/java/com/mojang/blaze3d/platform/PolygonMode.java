// Stand-in for Minecraft's polygon mode (the host's part, not render-lib's): how a pipeline fills polygons.
package com.mojang.blaze3d.platform;

public enum PolygonMode {
    FILL
}
