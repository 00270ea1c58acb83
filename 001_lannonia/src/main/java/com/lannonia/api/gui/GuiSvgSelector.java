/*
 * Matches GuiSvgDocument nodes with an immutable selector: a list of node predicates plus at most
 * one relation to another selector. Each builder method returns a new instance that either appends
 * a predicate or sets the relation. matches first requires every predicate to pass on the node
 * itself. If a relative is set, it then walks the node's parent or sibling links and recursively
 * matches the relative against them.
 */
package com.lannonia.api.gui;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;

/** Immutable, typed selector over the engine SVG DOM. It never evaluates CSS. */
public final class GuiSvgSelector {
    /**
     * All predicates are ANDed; the constructor copies the list.
     */
    private final List<Predicate<GuiSvgDocument.Node>> predicates;
    /**
     * Null with Relation.NONE for plain selectors; related() sets this together with relation.
     */
    private final GuiSvgSelector relative;
    private final Relation relation;

    private GuiSvgSelector(
            List<Predicate<GuiSvgDocument.Node>> predicates,
            GuiSvgSelector relative,
            Relation relation) {
        this.predicates = List.copyOf(predicates);
        this.relative = relative;
        this.relation = relation;
    }

    public static GuiSvgSelector any() { return new GuiSvgSelector(List.of(), null, Relation.NONE); }

    public static GuiSvgSelector tag(String tag) {
        String expected = requireToken(tag, "tag");
        // The token is trimmed, and the comparison is exact and case-sensitive.
        return any().and(node -> node.tag().equals(expected));
    }

    public static GuiSvgSelector id(String id) {
        String expected = requireToken(id, "id");
        return any().and(node -> node.id().equals(expected));
    }

    public static GuiSvgSelector styleClass(String styleClass) {
        String expected = requireToken(styleClass, "styleClass");
        return any().and(node -> node.classes().contains(expected));
    }

    public GuiSvgSelector attribute(String name) {
        String expected = requireToken(name, "name");
        return and(node -> node.attributes().containsKey(expected));
    }

    public GuiSvgSelector attributeEquals(String name, String value) {
        String expectedName = requireToken(name, "name");
        String expectedValue = Objects.requireNonNull(value, "value");
        // The value is not trimmed. A missing attribute yields null, which never equals the value,
        // so such nodes fail.
        return and(node -> expectedValue.equals(node.attributes().get(expectedName)));
    }

    public GuiSvgSelector descendantOf(GuiSvgSelector selector) {
        // Deeper chains are built by nesting, for example
        // tag("rect").childOf(tag("g").childOf(id("root"))).
        return related(selector, Relation.ANCESTOR);
    }

    public GuiSvgSelector childOf(GuiSvgSelector selector) {
        return related(selector, Relation.PARENT);
    }

    public GuiSvgSelector adjacentTo(GuiSvgSelector selector) {
        return related(selector, Relation.ADJACENT_SIBLING);
    }

    public GuiSvgSelector precededBy(GuiSvgSelector selector) {
        return related(selector, Relation.PRECEDING_SIBLING);
    }

    public GuiSvgSelector firstChild() {
        // A root node has no parent and so never matches.
        return and(node -> node.parent() != null && node.parent().children().getFirst() == node);
    }

    public GuiSvgSelector lastChild() {
        return and(node -> node.parent() != null && node.parent().children().getLast() == node);
    }

    public GuiSvgSelector nthChild(int index) {
        if (index <= 0) {
            throw new IllegalArgumentException("SVG child index must be positive");
        }
        // Uses a 1-based index: nthChild(2) matches the node at list index 1, the second child.
        return and(node -> node.parent() != null
                && node.parent().children().indexOf(node) == index - 1);
    }

    public boolean matches(GuiSvgDocument.Node node) {
        Objects.requireNonNull(node, "node");
        for (Predicate<GuiSvgDocument.Node> predicate : this.predicates) {
            // Stops at the first failing predicate, so relation walks only run for nodes that pass
            // their own tests.
            if (!predicate.test(node)) return false;
        }
        if (this.relative == null) return true;
        return switch (this.relation) {
            case NONE -> true;
            // Starts from the parent, so the node never counts as its own ancestor; the walk stops
            // at the first ancestor that matches.
            case ANCESTOR -> {
                boolean matched = false;
                GuiSvgDocument.Node current = node.parent();
                while (current != null && !matched) {
                    matched = this.relative.matches(current);
                    current = current.parent();
                }
                yield matched;
            }
            case PARENT -> node.parent() != null && this.relative.matches(node.parent());
            case ADJACENT_SIBLING -> {
                List<GuiSvgDocument.Node> siblings = node.parent() == null
                        ? List.of()
                        : node.parent().children();
                int index = siblings.indexOf(node);
                // Only the sibling directly before the node counts. For a root node, the empty
                // list gives index -1, which fails the index > 0 test.
                yield index > 0 && this.relative.matches(siblings.get(index - 1));
            }
            case PRECEDING_SIBLING -> {
                List<GuiSvgDocument.Node> siblings = node.parent() == null
                        ? List.of()
                        : node.parent().children();
                int index = siblings.indexOf(node);
                boolean matched = false;
                // Matches if any earlier sibling matches; later siblings are never examined.
                for (int sibling = 0; sibling < index && !matched; sibling++) {
                    matched = this.relative.matches(siblings.get(sibling));
                }
                yield matched;
            }
        };
    }

    private GuiSvgSelector and(Predicate<GuiSvgDocument.Node> predicate) {
        // Copies the list so the receiver stays unchanged and can be reused as a base.
        List<Predicate<GuiSvgDocument.Node>> next = new ArrayList<>(this.predicates);
        next.add(predicate);
        return new GuiSvgSelector(next, this.relative, this.relation);
    }

    private GuiSvgSelector related(GuiSvgSelector selector, Relation relation) {
        // Keeps the current predicates but replaces any earlier relative and relation.
        return new GuiSvgSelector(this.predicates, Objects.requireNonNull(selector, "selector"), relation);
    }

    private static String requireToken(String value, String label) {
        Objects.requireNonNull(value, label);
        // Tokens are trimmed, and an empty result is rejected, so "  " throws.
        String normalized = value.trim();
        if (normalized.isEmpty()) {
            throw new IllegalArgumentException(label + " must not be blank");
        }
        return normalized;
    }

    private enum Relation {
        NONE, ANCESTOR, PARENT, ADJACENT_SIBLING, PRECEDING_SIBLING
    }
}
