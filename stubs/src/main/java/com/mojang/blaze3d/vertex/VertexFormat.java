// Stand-in for Minecraft's vertex format (the host's part, not render-lib's): named elements at byte offsets.
package com.mojang.blaze3d.vertex;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class VertexFormat {
    private final List<VertexFormatElement> elements;
    private final List<String> names;
    private final List<Integer> offsets;
    private final int vertexSize;

    private VertexFormat(List<VertexFormatElement> elements, List<String> names, List<Integer> offsets, int vertexSize) {
        this.elements = List.copyOf(elements);
        this.names = List.copyOf(names);
        this.offsets = List.copyOf(offsets);
        this.vertexSize = vertexSize;
    }

    public static Builder builder() {
        return new Builder();
    }

    public List<VertexFormatElement> getElements() {
        return elements;
    }

    public boolean contains(VertexFormatElement element) {
        return elements.contains(element);
    }

    public int getOffset(VertexFormatElement element) {
        return offsets.get(indexOf(element));
    }

    public String getElementName(VertexFormatElement element) {
        return names.get(indexOf(element));
    }

    public int getVertexSize() {
        return vertexSize;
    }

    private int indexOf(VertexFormatElement element) {
        int index = elements.indexOf(element);
        if (index < 0) {
            throw new IllegalArgumentException("Element " + element + " not in format " + names);
        }
        return index;
    }

    @Override
    public String toString() {
        return "VertexFormat" + names;
    }

    public static class Builder {
        private final Map<String, VertexFormatElement> elements = new LinkedHashMap<>();
        private final List<Integer> offsets = new ArrayList<>();
        private int offset;

        Builder() {
        }

        public Builder add(String name, VertexFormatElement element) {
            if (elements.containsValue(element) || elements.putIfAbsent(name, element) != null) {
                throw new IllegalStateException("Duplicate element " + name + " " + element);
            }
            offsets.add(offset);
            offset += element.byteSize();
            return this;
        }

        public Builder padding(int bytes) {
            offset += bytes;
            return this;
        }

        public VertexFormat build() {
            return new VertexFormat(new ArrayList<>(elements.values()), new ArrayList<>(elements.keySet()), offsets, offset);
        }
    }

    /**
     * Holds fewer modes than the real enum, which also has line modes such as LINES.
     */
    public enum Mode {
        TRIANGLES,
        TRIANGLE_STRIP,
        TRIANGLE_FAN,
        QUADS
    }

    public enum IndexType {
        SHORT(2),
        INT(4);

        public final int bytes;

        IndexType(int bytes) {
            this.bytes = bytes;
        }

        public static IndexType least(int vertexCount) {
            return (vertexCount & 0xFFFF0000) != 0 ? INT : SHORT;
        }
    }
}
