// Stand-in for Minecraft's uniform type (the host's part, not render-lib's): the kind of a pipeline uniform.
package com.mojang.blaze3d.shaders;

public enum UniformType {
    UNIFORM_BUFFER
}
