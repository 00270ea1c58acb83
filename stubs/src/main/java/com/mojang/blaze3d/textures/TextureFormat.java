// Stand-in for Minecraft's texture format (the host's part, not render-lib's): a texture pixel format.
package com.mojang.blaze3d.textures;

public enum TextureFormat {
    RGBA8,
    DEPTH32
}
