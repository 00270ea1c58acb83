/*
 * Describes which components a style rule applies to and is built fluently: each builder method
 * returns a new selector with one more condition and leaves the receiver unchanged. A selector
 * tests its subject's type, id, classes, attributes, standard and custom states and nth positions.
 * It then checks at most one relation to another selector (a parent, ancestor or earlier sibling),
 * and that selector can carry its own relation to form a chain. Specificity is computed once in
 * the constructor from the subject's own conditions plus the related selector's. matches also
 * requires the selector's pseudo-element to equal the requested one.
 */
package com.lannonia.api.gui.style;

import com.lannonia.api.gui.GuiComponent;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;

/**
 * Immutable match side of a style rule. The optional pseudo-element selects generated parts.
 */
public final class GuiSelector {
    /**
     * null means any component type. The check uses isInstance, so subclasses also match.
     */
    private final Class<? extends GuiComponent<?>> componentType;
    private final String id;
    private final Set<String> classes;
    private final List<AttributeCondition<?>> attributes;
    private final Set<GuiPseudoClass> pseudoClasses;
    private final Set<String> customStates;
    /**
     * Each entry is one nth-child or nth-of-type test, and all entries must hold.
     */
    private final List<NthCondition> nthConditions;
    private final GuiPseudoElement pseudoElement;
    /**
     * relation and related are either both null or both set. related describes the other end of
     * the relation, not the subject.
     */
    private final Relation relation;
    private final GuiSelector related;
    private final GuiSpecificity specificity;

    private GuiSelector(
            Class<? extends GuiComponent<?>> componentType,
            String id,
            Set<String> classes,
            List<AttributeCondition<?>> attributes,
            Set<GuiPseudoClass> pseudoClasses,
            Set<String> customStates,
            List<NthCondition> nthConditions,
            GuiPseudoElement pseudoElement,
            Relation relation,
            GuiSelector related
    ) {
        this.componentType = componentType;
        this.id = id;
        // The copyOf calls produce unmodifiable collections, so every builder method first copies
        // them into a new collection before adding to it.
        this.classes = Set.copyOf(classes);
        this.attributes = List.copyOf(attributes);
        this.pseudoClasses = Set.copyOf(pseudoClasses);
        this.customStates = Set.copyOf(customStates);
        this.nthConditions = List.copyOf(nthConditions);
        this.pseudoElement = pseudoElement;
        this.relation = relation;
        this.related = related;
        // This runs last, after every field it reads has been set, including related.
        this.specificity = calculateSpecificity();
    }

    public static GuiSelector any() {
        return new GuiSelector(null, null, Set.of(), List.of(), Set.of(), Set.of(), List.of(), null, null, null);
    }

    public static GuiSelector type(Class<? extends GuiComponent<?>> type) {
        return any().ofType(type);
    }

    public static GuiSelector id(String id) {
        return any().withId(id);
    }

    public static GuiSelector styleClass(String styleClass) {
        return any().withClass(styleClass);
    }

    public GuiSelector ofType(Class<? extends GuiComponent<?>> type) {
        Objects.requireNonNull(type, "type");
        return copy(
                type,
                this.id,
                this.classes,
                this.attributes,
                this.pseudoClasses,
                this.customStates,
                this.nthConditions,
                this.pseudoElement,
                this.relation,
                this.related
        );
    }

    public GuiSelector withId(String id) {
        return copy(
                this.componentType,
                requireToken(id, "id"),
                this.classes,
                this.attributes,
                this.pseudoClasses,
                this.customStates,
                this.nthConditions,
                this.pseudoElement,
                this.relation,
                this.related
        );
    }

    public GuiSelector withClass(String styleClass) {
        // requireToken trims the class. Adding a class that is already present changes nothing,
        // including specificity.
        LinkedHashSet<String> next = new LinkedHashSet<>(this.classes);
        next.add(requireToken(styleClass, "styleClass"));
        return copy(
                this.componentType,
                this.id,
                next,
                this.attributes,
                this.pseudoClasses,
                this.customStates,
                this.nthConditions,
                this.pseudoElement,
                this.relation,
                this.related
        );
    }

    public <T> GuiSelector attribute(GuiStyleAttribute<T> attribute) {
        // This is a presence test. AttributeCondition already fails when the attribute has no
        // value, so an always-true predicate only requires that a value exists.
        return attribute(attribute, value -> true);
    }

    public <T> GuiSelector attributeEquals(GuiStyleAttribute<T> attribute, T expected) {
        // An expected value of null never matches, because a missing attribute fails before the
        // predicate runs.
        return attribute(attribute, value -> Objects.equals(value, expected));
    }

    public <T> GuiSelector attribute(GuiStyleAttribute<T> attribute, Predicate<? super T> predicate) {
        ArrayList<AttributeCondition<?>> next = new ArrayList<>(this.attributes);
        next.add(new AttributeCondition<>(
                Objects.requireNonNull(attribute, "attribute"),
                Objects.requireNonNull(predicate, "predicate")
        ));
        return copy(
                this.componentType,
                this.id,
                this.classes,
                next,
                this.pseudoClasses,
                this.customStates,
                this.nthConditions,
                this.pseudoElement,
                this.relation,
                this.related
        );
    }

    public GuiSelector pseudoClass(GuiPseudoClass pseudoClass) {
        LinkedHashSet<GuiPseudoClass> next = new LinkedHashSet<>(this.pseudoClasses);
        next.add(Objects.requireNonNull(pseudoClass, "pseudoClass"));
        return copy(
                this.componentType,
                this.id,
                this.classes,
                this.attributes,
                next,
                this.customStates,
                this.nthConditions,
                this.pseudoElement,
                this.relation,
                this.related
        );
    }

    public GuiSelector customState(String state) {
        LinkedHashSet<String> next = new LinkedHashSet<>(this.customStates);
        next.add(requireToken(state, "state"));
        return copy(
                this.componentType,
                this.id,
                this.classes,
                this.attributes,
                this.pseudoClasses,
                next,
                this.nthConditions,
                this.pseudoElement,
                this.relation,
                this.related
        );
    }

    /**
     * Matches 1-based positions a*n + b for n >= 0, counting all siblings; see
     * NthCondition.matchesPosition.
     */
    public GuiSelector nthChild(int a, int b) {
        return nth(a, b, false);
    }

    /**
     * Works like nthChild, but counts only siblings whose runtime class exactly equals the
     * component's.
     */
    public GuiSelector nthOfType(int a, int b) {
        return nth(a, b, true);
    }

    public GuiSelector pseudoElement(GuiPseudoElement pseudoElement) {
        return copy(
                this.componentType,
                this.id,
                this.classes,
                this.attributes,
                this.pseudoClasses,
                this.customStates,
                this.nthConditions,
                Objects.requireNonNull(pseudoElement, "pseudoElement"),
                this.relation,
                this.related
        );
    }

    public GuiSelector childOf(GuiSelector parent) {
        return related(Relation.CHILD, parent);
    }

    public GuiSelector descendantOf(GuiSelector ancestor) {
        return related(Relation.DESCENDANT, ancestor);
    }

    public GuiSelector adjacentSiblingOf(GuiSelector previousSibling) {
        return related(Relation.ADJACENT_SIBLING, previousSibling);
    }

    public GuiSelector siblingOf(GuiSelector earlierSibling) {
        return related(Relation.GENERAL_SIBLING, earlierSibling);
    }

    public GuiSpecificity specificity() {
        return this.specificity;
    }

    public GuiPseudoElement selectedPseudoElement() {
        return this.pseudoElement;
    }

    public Class<? extends GuiComponent<?>> subjectComponentType() {
        return this.componentType;
    }

    public String subjectId() {
        return this.id;
    }

    public Set<String> subjectClasses() {
        return this.classes;
    }

    public boolean matches(GuiComponent<?> component) {
        return matches(component, null);
    }

    public boolean matches(GuiComponent<?> component, GuiPseudoElement targetPseudoElement) {
        Objects.requireNonNull(component, "component");
        // A null target matches only selectors without a pseudo-element, and the reverse also
        // holds. The single-argument matches passes null.
        if (!Objects.equals(this.pseudoElement, targetPseudoElement)) {
            return false;
        }
        // The local checks run before matchesRelation, so tree walks happen only for components
        // that already meet their own conditions.
        if (this.componentType != null && !this.componentType.isInstance(component)) {
            return false;
        }
        if (this.id != null && !this.id.equals(component.id())) {
            return false;
        }
        // The component may have extra classes; it must only contain every class the selector
        // lists.
        if (!component.styleClasses().containsAll(this.classes)) {
            return false;
        }
        for (AttributeCondition<?> condition : this.attributes) {
            if (!condition.matches(component)) {
                return false;
            }
        }
        for (GuiPseudoClass state : this.pseudoClasses) {
            // Each required pseudo-class is wrapped as a standard style state and each custom
            // state as a custom one, and the component must report all of them.
            if (!component.matchesStyleState(GuiStyleState.standard(state))) {
                return false;
            }
        }
        for (String state : this.customStates) {
            if (!component.matchesStyleState(GuiStyleState.custom(state))) {
                return false;
            }
        }
        for (NthCondition condition : this.nthConditions) {
            if (!condition.matches(component)) {
                return false;
            }
        }
        return matchesRelation(component);
    }

    private boolean matchesRelation(GuiComponent<?> component) {
        if (this.relation == null) {
            return true;
        }
        // Related selectors are tested with the one-argument matches, so they are checked with no
        // pseudo-element. They recurse through their own relations.
        GuiComponent<?> parent = component.parent();
        return switch (this.relation) {
            case CHILD -> parent != null && this.related.matches(parent);
            case DESCENDANT -> {
                // The walk starts at the parent and climbs to the root, and the first matching
                // ancestor succeeds. For root C with child B and grandchild A,
                // type(A).descendantOf(type(C)) tests B and then C.
                GuiComponent<?> ancestor = parent;
                while (ancestor != null) {
                    if (this.related.matches(ancestor)) {
                        yield true;
                    }
                    ancestor = ancestor.parent();
                }
                yield false;
            }
            case ADJACENT_SIBLING -> {
                // Without a parent, the list is empty and indexOf returns -1; a first child gets
                // 0. Both cases fail the index > 0 test.
                List<GuiComponent<?>> siblings = parent == null ? List.of() : parent.children();
                int index = siblings.indexOf(component);
                yield index > 0 && this.related.matches(siblings.get(index - 1));
            }
            case GENERAL_SIBLING -> {
                List<GuiComponent<?>> siblings = parent == null ? List.of() : parent.children();
                int index = siblings.indexOf(component);
                // Every earlier sibling is tried. An index of -1 (no parent, or not found) skips
                // the loop.
                for (int cursor = 0; cursor < index; cursor++) {
                    if (this.related.matches(siblings.get(cursor))) {
                        yield true;
                    }
                }
                yield false;
            }
        };
    }

    private GuiSelector nth(int a, int b, boolean ofType) {
        ArrayList<NthCondition> next = new ArrayList<>(this.nthConditions);
        next.add(new NthCondition(a, b, ofType));
        return copy(
                this.componentType,
                this.id,
                this.classes,
                this.attributes,
                this.pseudoClasses,
                this.customStates,
                next,
                this.pseudoElement,
                this.relation,
                this.related
        );
    }

    private GuiSelector related(Relation relation, GuiSelector related) {
        // Only one relation is allowed per selector. Longer chains hang off the related selector,
        // for example type(A).childOf(type(B).descendantOf(type(C))).
        if (this.relation != null) {
            throw new IllegalStateException("A selector subject already has a relationship");
        }
        return copy(
                this.componentType,
                this.id,
                this.classes,
                this.attributes,
                this.pseudoClasses,
                this.customStates,
                this.nthConditions,
                this.pseudoElement,
                Objects.requireNonNull(relation, "relation"),
                Objects.requireNonNull(related, "related")
        );
    }

    private GuiSpecificity calculateSpecificity() {
        // The three counts are: the id; then classes, attributes, pseudo-classes, custom states
        // and nth conditions together; then type plus pseudo-element. For example,
        // type(T).withClass("a").withClass("b").pseudoClass(p) gives own counts (0, 3, 1). The
        // related selector's specificity is then combined through plus.
        GuiSpecificity own = new GuiSpecificity(
                this.id == null ? 0 : 1,
                this.classes.size()
                        + this.attributes.size()
                        + this.pseudoClasses.size()
                        + this.customStates.size()
                        + this.nthConditions.size(),
                (this.componentType == null ? 0 : 1) + (this.pseudoElement == null ? 0 : 1)
        );
        return this.related == null ? own : own.plus(this.related.specificity());
    }

    private static GuiSelector copy(
            Class<? extends GuiComponent<?>> componentType,
            String id,
            Set<String> classes,
            List<AttributeCondition<?>> attributes,
            Set<GuiPseudoClass> pseudoClasses,
            Set<String> customStates,
            List<NthCondition> nthConditions,
            GuiPseudoElement pseudoElement,
            Relation relation,
            GuiSelector related
    ) {
        return new GuiSelector(
                componentType,
                id,
                classes,
                attributes,
                pseudoClasses,
                customStates,
                nthConditions,
                pseudoElement,
                relation,
                related
        );
    }

    private static String requireToken(String value, String name) {
        Objects.requireNonNull(value, name);
        // The trimmed value is what gets stored, so " a " and "a" are the same token. Null or
        // blank input throws.
        String normalized = value.trim();
        if (normalized.isEmpty()) {
            throw new IllegalArgumentException(name + " must not be blank");
        }
        return normalized;
    }

    private enum Relation {
        CHILD,
        DESCENDANT,
        ADJACENT_SIBLING,
        GENERAL_SIBLING
    }

    private record AttributeCondition<T>(
            GuiStyleAttribute<T> attribute,
            Predicate<? super T> predicate
    ) {
        private boolean matches(GuiComponent<?> component) {
            // An absent attribute becomes null, and null never reaches the predicate.
            T value = component.styleAttribute(this.attribute).orElse(null);
            return value != null && this.predicate.test(value);
        }
    }

    private record NthCondition(int a, int b, boolean ofType) {
        private boolean matches(GuiComponent<?> component) {
            GuiComponent<?> parent = component.parent();
            if (parent == null) {
                return false;
            }
            // position counts the counted siblings from 1, up to and including the component
            // itself. The component is found by identity (==).
            int position = 0;
            for (GuiComponent<?> candidate : parent.children()) {
                // This is an exact class comparison, so an instance of a subclass counts as a
                // different type here.
                if (this.ofType && candidate.getClass() != component.getClass()) {
                    continue;
                }
                position++;
                if (candidate == component) {
                    return matchesPosition(position);
                }
            }
            // Reached only when the component is not among its parent's children. The component's
            // own class always equals itself, so ofType cannot skip it.
            return false;
        }

        private boolean matchesPosition(int position) {
            // When a = 0, only the b-th position matches.
            if (this.a == 0) {
                return position == this.b;
            }
            // Otherwise, position must equal a*n + b for some integer n >= 0. With a=2, b=1:
            // position 5 gives a difference of 4 and 4/2 = 2, so it matches; position 4 gives 3,
            // with remainder 1, so it fails. With a=-1, b=3, positions 3, 2 and 1 match, while
            // position 4 gives a quotient of -1 and fails.
            int difference = position - this.b;
            return difference % this.a == 0 && difference / this.a >= 0;
        }
    }
}
