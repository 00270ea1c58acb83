/*
 * Parses builder markup once into a tree of Node objects, which callers look up by id and attach
 * attribute animations to. sampleAnimations walks the tree, writes each animation's value into its
 * attribute, and bumps generation when any value differs. snapshotForLoad serializes the tree as
 * it is at that moment and leaves rasterizing to the returned snapshot, tagged with that
 * generation. The per-instance cache key and the generation together tell a raster cache when this
 * document's image is stale.
 */
package com.lannonia.api.gui;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

/**
 * Retained SVG: a tree of nodes that keep their identity while attribute animations change them.
 * Each load serializes the tree as it stands and rasterizes it like inline SVG markup; every
 * sampled change moves the generation, so the cached raster reloads.
 */
public final class GuiSvgDocument implements GuiAssetSource {
    private final Node root;
    /**
     * A random UUID per instance, so two documents built from equal markup still get separate
     * cache keys.
     */
    private final String cacheKey = "svg-document:" + UUID.randomUUID();
    /**
     * Read from the root's width, height and viewBox once at construction; values animations write
     * into those attributes later do not change it.
     */
    private final GuiSvgMetadata metadata;
    /**
     * Volatile so threads that read generation() see the latest increment; only sampleAnimations
     * changes it.
     */
    private volatile long generation;

    private GuiSvgDocument(Node root) {
        this.root = root;
        this.metadata = GuiSvgMetadata.of(root.attributes.get("width"), root.attributes.get("height"),
                root.attributes.get("viewBox"));
    }

    /** Parses the builder's markup into a retained tree. */
    public static GuiSvgDocument builder(GuiSvgBuilder builder) {
        String markup = Objects.requireNonNull(builder, "builder").build();
        try {
            // The default factory is not namespace-aware, so tag and attribute names come back as
            // written, prefixes and xmlns attributes included, and write emits them the same way.
            Element element = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new InputSource(new StringReader(markup))).getDocumentElement();
            return new GuiSvgDocument(node(element, null));
        } catch (Exception exception) {
            // Any parser setup or parse failure becomes an IllegalArgumentException with the cause
            // kept.
            throw new IllegalArgumentException("Invalid SVG builder markup", exception);
        }
    }

    /** Depth-first search from the root for the first node with this id. */
    public Optional<Node> byId(String id) {
        Objects.requireNonNull(id, "id");
        // Used as a stack: children are pushed at the front in order, so nodes are visited in
        // document order. For root with children A (holding A1) and B, the visits are root, A, A1,
        // B.
        ArrayList<Node> pending = new ArrayList<>(List.of(root));
        while (!pending.isEmpty()) {
            Node node = pending.removeFirst();
            if (node.id().equals(id)) {
                return Optional.of(node);
            }
            pending.addAll(0, node.children);
        }
        return Optional.empty();
    }

    /** Writes every animated attribute's value at this clock time; a changed value moves the generation. */
    void sampleAnimations(double timeSeconds) {
        // The generation rises by at most one per call, however many attributes changed.
        if (sample(root, timeSeconds)) {
            generation++;
        }
    }

    /** Serializes the tree now, on the render thread, and rasterizes it later at the bucket size. */
    LoadSnapshot snapshotForLoad(int width, int height) {
        StringBuilder markup = new StringBuilder();
        // Serializing here fixes the attribute values of this moment; sampling after this call
        // does not reach the pending rasterization.
        root.write(markup);
        String svg = markup.toString();
        // The generation is captured together with the markup, so the snapshot records which state
        // its raster shows.
        return new LoadSnapshot(generation, () -> GuiSvgRasterizer.rasterize(svg, metadata, width, height));
    }

    @Override
    public LoadSnapshot snapshotForLoad() {
        return snapshotForLoad(0, 0);
    }

    @Override
    public String cacheKey() {
        return cacheKey;
    }

    @Override
    public float hintWidth() {
        return metadata.width();
    }

    @Override
    public float hintHeight() {
        return metadata.height();
    }

    @Override
    public GuiLoadedAsset load() throws Exception {
        // Serializes and rasterizes on the calling thread.
        return snapshotForLoad().load();
    }

    @Override
    public long generation() {
        return generation;
    }

    @Override
    public GuiAssetSource rasterVariant(float physicalWidth, float physicalHeight) {
        return GuiSvgRasterVariant.of(this, physicalWidth, physicalHeight);
    }

    private static boolean sample(Node node, double timeSeconds) {
        boolean changed = false;
        for (Map.Entry<String, GuiSvgAnimation> entry : node.animations.entrySet()) {
            String value = entry.getValue().sample(timeSeconds);
            // Map.put returns the previous value, which is null when an animation sets an
            // attribute for the first time; that counts as a change. A null sample throws here.
            changed |= !value.equals(node.attributes.put(entry.getKey(), value));
        }
        for (Node child : node.children) {
            // The non-short-circuit |= makes every child get sampled even after a change has
            // already been found.
            changed |= sample(child, timeSeconds);
        }
        return changed;
    }

    private static Node node(Element element, Node parent) {
        Node node = new Node(element.getTagName(), parent);
        for (int index = 0; index < element.getAttributes().getLength(); index++) {
            org.w3c.dom.Node attribute = element.getAttributes().item(index);
            // The LinkedHashMap keeps the order the DOM reported, and write emits attributes in
            // that order.
            node.attributes.put(attribute.getNodeName(), attribute.getNodeValue());
        }
        StringBuilder text = new StringBuilder();
        // Text and CDATA children are joined into one string wherever they stand among the child
        // elements, and other node types are dropped. On write, that text comes before all
        // children, so <a>x<b/>y</a> comes back as <a>xy<b/></a>.
        for (org.w3c.dom.Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child instanceof Element childElement) {
                node.children.add(node(childElement, node));
            } else if (child.getNodeType() == org.w3c.dom.Node.TEXT_NODE
                    || child.getNodeType() == org.w3c.dom.Node.CDATA_SECTION_NODE) {
                text.append(child.getNodeValue());
            }
        }
        node.text = text.toString();
        return node;
    }

    private static String escape(String value) {
        // & is replaced first so the entities added afterwards are not escaped again: a<"b"
        // becomes a&lt;&quot;b&quot;.
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** One element of the tree. Attribute animations write into its attributes when sampled. */
    public static final class Node {
        private final String tag;
        private final Node parent;
        private final Map<String, String> attributes = new LinkedHashMap<>();
        private final List<Node> children = new ArrayList<>();
        /**
         * At most one animation per attribute name, sampled in insertion order.
         */
        private final Map<String, GuiSvgAnimation> animations = new LinkedHashMap<>();
        private String text = "";

        private Node(String tag, Node parent) {
            this.tag = tag;
            this.parent = parent;
        }

        public String tag() {
            return tag;
        }

        /** The id attribute, or "" without one. */
        public String id() {
            return attributes.getOrDefault("id", "");
        }

        /** The whitespace-separated entries of the class attribute. */
        public Set<String> classes() {
            String value = attributes.getOrDefault("class", "").trim();
            // Splits on runs of whitespace after trimming and collapses duplicates: " a  b a "
            // gives {a, b}. Each call builds a new set.
            return value.isEmpty() ? Set.of() : new LinkedHashSet<>(List.of(value.split("\\s+")));
        }

        public Map<String, String> attributes() {
            return Collections.unmodifiableMap(attributes);
        }

        public Node parent() {
            return parent;
        }

        public List<Node> children() {
            return Collections.unmodifiableList(children);
        }

        /** Drives one attribute from the view's animation clock; a later call for the same attribute replaces it. */
        public Node animate(String attribute, GuiSvgAnimation animation) {
            // Both arguments are null-checked before the map is touched.
            animations.put(Objects.requireNonNull(attribute, "attribute"), Objects.requireNonNull(animation, "animation"));
            return this;
        }

        private void write(StringBuilder out) {
            out.append('<').append(tag);
            attributes.forEach((name, value) -> out.append(' ').append(name).append("=\"").append(escape(value)).append('"'));
            // Self-closing only when there are no children and no text; anything else gets an
            // explicit end tag.
            if (children.isEmpty() && text.isEmpty()) {
                out.append("/>");
                return;
            }
            out.append('>').append(escape(text));
            for (Node child : children) {
                child.write(out);
            }
            out.append("</").append(tag).append('>');
        }
    }
}
