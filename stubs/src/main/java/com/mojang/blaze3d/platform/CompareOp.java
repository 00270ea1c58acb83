// Stand-in for Minecraft's compare operation (the host's part, not render-lib's): a depth test function.
package com.mojang.blaze3d.platform;

public enum CompareOp {
    ALWAYS_PASS,
    LESS_THAN_OR_EQUAL
}
