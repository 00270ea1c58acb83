/*
 * Assembles SVG markup as a string. A root builder collects attributes and child fragments in
 * insertion order. Each element call runs the caller's consumer against a fresh ElementBuilder,
 * renders it at once and stores the finished text as a child. Attribute values are escaped when
 * they are written out, and element text is escaped when text() is called, while raw fragments
 * pass through unchanged. Geometry numbers go through formatNumber, so integral values print
 * without a decimal part.
 */
package com.lannonia.api.gui;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;

/** Builder for SVG markup that escapes attribute values and text; raw fragments are appended as given. */
public final class GuiSvgBuilder {
    /**
     * Insertion-ordered so output is stable. Setting an existing name replaces its value but keeps
     * its original position, so xmlns and version stay first.
     */
    private final Map<String, String> attributes = new LinkedHashMap<>();
    private final List<String> children = new ArrayList<>();

    public GuiSvgBuilder() {
        this.attributes.put("xmlns", "http://www.w3.org/2000/svg");
        this.attributes.put("version", "1.1");
    }

    public GuiSvgBuilder size(float width, float height) {
        return attribute("width", formatNumber(width)).attribute("height", formatNumber(height));
    }

    public GuiSvgBuilder viewBox(float minX, float minY, float width, float height) {
        return attribute("viewBox", formatNumber(minX) + " " + formatNumber(minY) + " "
                + formatNumber(width) + " " + formatNumber(height));
    }

    public GuiSvgBuilder attribute(String name, Object value) {
        this.attributes.put(Objects.requireNonNull(name, "name"), Objects.requireNonNull(value, "value").toString());
        return this;
    }

    public GuiSvgBuilder raw(String markup) {
        this.children.add(Objects.requireNonNull(markup, "markup"));
        return this;
    }

    /**
     * The consumer runs before the name is checked. The element is rendered to text right away, so
     * changes made later to this ElementBuilder are not reflected in the output.
     */
    public GuiSvgBuilder element(String name, Consumer<ElementBuilder> consumer) {
        ElementBuilder element = new ElementBuilder();
        consumer.accept(element);
        this.children.add(element.build(Objects.requireNonNull(name, "name")));
        return this;
    }

    public GuiSvgBuilder rect(float x, float y, float width, float height, Consumer<ElementBuilder> consumer) {
        // Geometry attributes are set before the consumer runs, so a consumer can overwrite x, y,
        // width or height through attr without changing their order.
        return element("rect", element -> {
            element.attr("x", formatNumber(x))
                    .attr("y", formatNumber(y))
                    .attr("width", formatNumber(width))
                    .attr("height", formatNumber(height));
            consumer.accept(element);
        });
    }

    public GuiSvgBuilder circle(float cx, float cy, float radius, Consumer<ElementBuilder> consumer) {
        return element("circle", element -> {
            element.attr("cx", formatNumber(cx))
                    .attr("cy", formatNumber(cy))
                    .attr("r", formatNumber(radius));
            consumer.accept(element);
        });
    }

    public GuiSvgBuilder ellipse(
            float cx,
            float cy,
            float radiusX,
            float radiusY,
            Consumer<ElementBuilder> consumer
    ) {
        return element("ellipse", element -> {
            element.attr("cx", formatNumber(cx))
                    .attr("cy", formatNumber(cy))
                    .attr("rx", formatNumber(radiusX))
                    .attr("ry", formatNumber(radiusY));
            consumer.accept(element);
        });
    }

    public GuiSvgBuilder line(
            float x1,
            float y1,
            float x2,
            float y2,
            Consumer<ElementBuilder> consumer
    ) {
        return element("line", element -> {
            element.attr("x1", formatNumber(x1))
                    .attr("y1", formatNumber(y1))
                    .attr("x2", formatNumber(x2))
                    .attr("y2", formatNumber(y2));
            consumer.accept(element);
        });
    }

    public GuiSvgBuilder path(String data, Consumer<ElementBuilder> consumer) {
        return element("path", element -> {
            // A null data string fails inside attr with a NullPointerException during this call.
            element.attr("d", data);
            consumer.accept(element);
        });
    }

    public GuiSvgBuilder polygon(String points, Consumer<ElementBuilder> consumer) {
        return element("polygon", element -> {
            element.attr("points", points);
            consumer.accept(element);
        });
    }

    public GuiSvgBuilder polyline(String points, Consumer<ElementBuilder> consumer) {
        return element("polyline", element -> {
            element.attr("points", points);
            consumer.accept(element);
        });
    }

    /**
     * Children are concatenated in the order they were added. The root always gets an explicit
     * closing tag, even with no children.
     */
    public String build() {
        StringBuilder builder = new StringBuilder("<svg");
        appendAttributes(builder, this.attributes);
        builder.append(">");
        for (String child : this.children) {
            builder.append(child);
        }
        return builder.append("</svg>").toString();
    }

    public GuiSvgSource toSource() {
        return GuiSvgSource.string(build());
    }

    private static void appendAttributes(StringBuilder builder, Map<String, String> attributes) {
        for (Map.Entry<String, String> entry : attributes.entrySet()) {
            builder.append(" ")
                    .append(entry.getKey())
                    .append("=\"")
                    .append(escapeXml(entry.getValue()))
                    .append("\"");
        }
    }

    private static String formatNumber(float value) {
        // Values within 0.0001 of a whole number print as integers, so 2.00005f gives "2" while
        // 1.5f gives "1.5".
        if (Math.abs(value - Math.round(value)) < 0.0001f) {
            return Integer.toString(Math.round(value));
        }
        return Float.toString(value);
    }

    private static String escapeXml(String value) {
        // Ampersand is replaced first so the entities added by the later replacements are not
        // escaped again. Single quotes are left alone because attributes are always written in
        // double quotes.
        return value.replace("&", "&amp;")
                .replace("\"", "&quot;")
                .replace("<", "&lt;")
                .replace(">", "&gt;");
    }

    /**
     * Collects one element's attributes, optional text and raw children. It is rendered only
     * through GuiSvgBuilder.element, which calls build with the tag name.
     */
    public static final class ElementBuilder {
        private final Map<String, String> attributes = new LinkedHashMap<>();
        private final List<String> children = new ArrayList<>();
        /**
         * Holds text that is already escaped; null means no text was set, and each call to text
         * replaces the previous value.
         */
        private String text;

        public ElementBuilder attr(String name, Object value) {
            this.attributes.put(Objects.requireNonNull(name, "name"), Objects.requireNonNull(value, "value").toString());
            return this;
        }

        public ElementBuilder text(String text) {
            this.text = escapeXml(Objects.requireNonNull(text, "text"));
            return this;
        }

        public ElementBuilder raw(String markup) {
            this.children.add(Objects.requireNonNull(markup, "markup"));
            return this;
        }

        private String build(String name) {
            StringBuilder builder = new StringBuilder("<").append(name);
            appendAttributes(builder, this.attributes);
            // Elements with neither text nor children are written self-closing, for example
            // <circle cx="1" cy="2" r="3"/>.
            if (this.text == null && this.children.isEmpty()) {
                return builder.append("/>").toString();
            }
            builder.append(">");
            // Text is always written before raw children, whatever order text and raw were called
            // in.
            if (this.text != null) {
                builder.append(this.text);
            }
            for (String child : this.children) {
                builder.append(child);
            }
            return builder.append("</").append(name).append(">").toString();
        }
    }
}
