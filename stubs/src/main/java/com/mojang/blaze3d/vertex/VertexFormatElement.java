// Stand-in for Minecraft's vertex format element (the host's part, not render-lib's): one vertex attribute and its size.
package com.mojang.blaze3d.vertex;

public record VertexFormatElement(String usage, int byteSize) {
    public static final VertexFormatElement POSITION = new VertexFormatElement("position", 12);
    public static final VertexFormatElement COLOR = new VertexFormatElement("color", 4);
    public static final VertexFormatElement UV0 = new VertexFormatElement("uv0", 8);
    public static final VertexFormatElement UV1 = new VertexFormatElement("uv1", 4);
    public static final VertexFormatElement UV2 = new VertexFormatElement("uv2", 4);
    public static final VertexFormatElement NORMAL = new VertexFormatElement("normal", 3);
    public static final VertexFormatElement LINE_WIDTH = new VertexFormatElement("line_width", 4);
}
