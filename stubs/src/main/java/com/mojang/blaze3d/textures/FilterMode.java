// Stand-in for Minecraft's filter mode (the host's part, not render-lib's): texture filtering.
package com.mojang.blaze3d.textures;

public enum FilterMode {
    NEAREST,
    LINEAR
}
