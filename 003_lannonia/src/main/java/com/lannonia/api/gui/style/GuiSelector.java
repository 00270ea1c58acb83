/*
 * Builds CSS-like selectors without mutation: each builder method copies every field into a new
 * instance through copy, appending to a class, attribute, pseudo-class, custom-state or nth list
 * or replacing a single value, so earlier selectors stay unchanged. Specificity is computed once
 * in the constructor and folds in the related selector's. matches tests the subject's
 * pseudo-element, type, id, classes, attributes, states and sibling position in turn, then follows
 * parent and sibling links for the one relation the selector may hold. dependencies reports the
 * kinds of input a match reads, recursing through the related selector.
 */
package com.lannonia.api.gui.style;

import com.lannonia.api.gui.GuiComponent;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;

public final class GuiSelector {
  /**
   * Null means any type; checked with isInstance, so subclasses of the type also match.
   */
  private final Class<? extends GuiComponent<?>> componentType;
  private final String id;
  /**
   * Every listed class must be on the component; tokens are trimmed and duplicates are dropped
   * before storage.
   */
  private final Set<String> classes;
  private final List<AttributeCondition<?>> attributes;
  private final Set<GuiPseudoClass> pseudoClasses;
  private final Set<String> customStates;
  private final List<NthCondition> nthConditions;
  private final GuiPseudoElement pseudoElement;
  /**
   * Relation and related are either both null or both set; a selector holds at most one relation,
   * and longer chains come from the related selector carrying its own.
   */
  private final Relation relation;
  private final GuiSelector related;
  private final GuiSpecificity specificity;

  private GuiSelector(
      final Class<? extends GuiComponent<?>> componentType,
      final String id,
      final Set<String> classes,
      final List<AttributeCondition<?>> attributes,
      final Set<GuiPseudoClass> pseudoClasses,
      final Set<String> customStates,
      final List<NthCondition> nthConditions,
      final GuiPseudoElement pseudoElement,
      final Relation relation,
      final GuiSelector related) {
    this.componentType = componentType;
    this.id = id;
    // The copies keep the selector independent of the builder's working collections; Set.copyOf
    // and List.copyOf also reject null elements.
    this.classes = Set.copyOf(classes);
    this.attributes = List.copyOf(attributes);
    this.pseudoClasses = Set.copyOf(pseudoClasses);
    this.customStates = Set.copyOf(customStates);
    this.nthConditions = List.copyOf(nthConditions);
    this.pseudoElement = pseudoElement;
    this.relation = relation;
    this.related = related;
    // Must run after every field is assigned, because the calculation reads them and the related
    // selector's already computed specificity.
    this.specificity = calculateSpecificity();
  }

  /**
   * No constraints and zero specificity; it matches every component when matches is called without
   * a target pseudo-element.
   */
  public static GuiSelector any() {
    return new GuiSelector(
        null, null, Set.of(), List.of(), Set.of(), Set.of(), List.of(), null, null, null);
  }

  public static GuiSelector type(final Class<? extends GuiComponent<?>> type) {
    return any().ofType(type);
  }

  public static GuiSelector id(final String id) {
    return any().withId(id);
  }

  public static GuiSelector styleClass(final String styleClass) {
    return any().withClass(styleClass);
  }

  public GuiSelector ofType(final Class<? extends GuiComponent<?>> type) {
    return copy(
        Objects.requireNonNull(type, "type"),
        id,
        classes,
        attributes,
        pseudoClasses,
        customStates,
        nthConditions,
        pseudoElement,
        relation,
        related);
  }

  public GuiSelector withId(final String id) {
    return copy(
        componentType,
        requireToken(id, "id"),
        classes,
        attributes,
        pseudoClasses,
        customStates,
        nthConditions,
        pseudoElement,
        relation,
        related);
  }

  /**
   * Adding a class already present changes nothing: withClass("a").withClass(" a ") holds one
   * class, and the class count in specificity stays 1.
   */
  public GuiSelector withClass(final String styleClass) {
    final LinkedHashSet<String> next = new LinkedHashSet<>(classes);
    next.add(requireToken(styleClass, "styleClass"));
    return copy(
        componentType,
        id,
        next,
        attributes,
        pseudoClasses,
        customStates,
        nthConditions,
        pseudoElement,
        relation,
        related);
  }

  /**
   * Presence test only: the predicate always passes, but AttributeCondition still fails when the
   * attribute is absent or null.
   */
  public <T> GuiSelector attribute(final GuiStyleAttribute<T> attribute) {
    return attribute(attribute, value -> true);
  }

  /**
   * An expected value of null can never match, because null attribute values fail before the
   * predicate runs.
   */
  public <T> GuiSelector attributeEquals(final GuiStyleAttribute<T> attribute, final T expected) {
    return attribute(attribute, value -> Objects.equals(value, expected));
  }

  /**
   * Each call appends a condition, even for the same attribute, and each one adds 1 to the middle
   * specificity component.
   */
  public <T> GuiSelector attribute(
      final GuiStyleAttribute<T> attribute, final Predicate<? super T> predicate) {
    final List<AttributeCondition<?>> next = new ArrayList<>(attributes);
    next.add(
        new AttributeCondition<>(
            Objects.requireNonNull(attribute, "attribute"),
            Objects.requireNonNull(predicate, "predicate")));
    return copy(
        componentType,
        id,
        classes,
        next,
        pseudoClasses,
        customStates,
        nthConditions,
        pseudoElement,
        relation,
        related);
  }

  public GuiSelector pseudoClass(final GuiPseudoClass pseudoClass) {
    final LinkedHashSet<GuiPseudoClass> next = new LinkedHashSet<>(pseudoClasses);
    next.add(Objects.requireNonNull(pseudoClass, "pseudoClass"));
    return copy(
        componentType,
        id,
        classes,
        attributes,
        next,
        customStates,
        nthConditions,
        pseudoElement,
        relation,
        related);
  }

  public GuiSelector customState(final String state) {
    final LinkedHashSet<String> next = new LinkedHashSet<>(customStates);
    next.add(requireToken(state, "state"));
    return copy(
        componentType,
        id,
        classes,
        attributes,
        pseudoClasses,
        next,
        nthConditions,
        pseudoElement,
        relation,
        related);
  }

  /**
   * Worked example: nthChild(2, 1) matches positions 1, 3, 5 and so on among all children of the
   * parent.
   */
  public GuiSelector nthChild(final int step, final int offset) {
    return nth(step, offset, false);
  }

  /**
   * Counts only siblings whose runtime class equals the component's exactly, not the selector's
   * componentType.
   */
  public GuiSelector nthOfType(final int step, final int offset) {
    return nth(step, offset, true);
  }

  /**
   * Replaces any pseudo-element set earlier rather than adding a second one.
   */
  public GuiSelector pseudoElement(final GuiPseudoElement pseudoElement) {
    return copy(
        componentType,
        id,
        classes,
        attributes,
        pseudoClasses,
        customStates,
        nthConditions,
        Objects.requireNonNull(pseudoElement, "pseudoElement"),
        relation,
        related);
  }

  /**
   * The relation constrains this selector's subject; calling any relation method on a selector
   * that already has one throws IllegalStateException.
   */
  public GuiSelector childOf(final GuiSelector parent) {
    return related(Relation.CHILD, parent);
  }

  public GuiSelector descendantOf(final GuiSelector ancestor) {
    return related(Relation.DESCENDANT, ancestor);
  }

  public GuiSelector adjacentSiblingOf(final GuiSelector previousSibling) {
    return related(Relation.ADJACENT_SIBLING, previousSibling);
  }

  public GuiSelector siblingOf(final GuiSelector earlierSibling) {
    return related(Relation.GENERAL_SIBLING, earlierSibling);
  }

  public GuiSpecificity specificity() {
    return specificity;
  }

  public GuiPseudoElement selectedPseudoElement() {
    return pseudoElement;
  }

  public Class<? extends GuiComponent<?>> subjectComponentType() {
    return componentType;
  }

  public String subjectId() {
    return id;
  }

  public Set<String> subjectClasses() {
    return classes;
  }

  /**
   * Example: a selector with pseudo-class FIRST_CHILD related by childOf to one with an attribute
   * condition yields RELATIONSHIP, STRUCTURE and OPAQUE_PREDICATE.
   */
  public Set<Dependency> dependencies() {
    final EnumSet<Dependency> result = EnumSet.noneOf(Dependency.class);
    if (relation != null) {
      result.add(Dependency.RELATIONSHIP);
      result.addAll(related.dependencies());
    }
    if (!nthConditions.isEmpty()
        || pseudoClasses.stream().anyMatch(GuiSelector::structural)) {
      result.add(Dependency.STRUCTURE);
    }
    if (!attributes.isEmpty()) {
      result.add(Dependency.OPAQUE_PREDICATE);
    }
    if (pseudoClasses.contains(GuiPseudoClass.FOCUS_WITHIN)) {
      result.add(Dependency.DESCENDANT_STATE);
    }
    return Set.copyOf(result);
  }

  public enum Dependency {
    RELATIONSHIP,
    STRUCTURE,
    DESCENDANT_STATE,
    OPAQUE_PREDICATE
  }

  /**
   * Only these pseudo-classes depend on the component's place among its siblings or children;
   * every other pseudo-class falls to false.
   */
  private static boolean structural(final GuiPseudoClass pseudoClass) {
    return switch (pseudoClass) {
      case ROOT,
          EMPTY,
          FIRST_CHILD,
          LAST_CHILD,
          ONLY_CHILD,
          FIRST_OF_TYPE,
          LAST_OF_TYPE,
          ONLY_OF_TYPE -> true;
      default -> false;
    };
  }

  public boolean matches(final GuiComponent<?> component) {
    return matches(component, null);
  }

  /**
   * The pseudo-element must equal the target exactly, so a selector without one matches only when
   * the target is null, and the reverse. Any failing check returns false at once, and the relation
   * is walked last.
   */
  public boolean matches(
      final GuiComponent<?> component, final GuiPseudoElement targetPseudoElement) {
    Objects.requireNonNull(component, "component");
    if (!Objects.equals(pseudoElement, targetPseudoElement)) {
      return false;
    }
    if (componentType != null && !componentType.isInstance(component)) {
      return false;
    }
    if (id != null && !id.equals(component.id())) {
      return false;
    }
    // An empty class set always passes, since containsAll of an empty set is true.
    if (!component.styleClasses().containsAll(classes)) {
      return false;
    }
    for (final AttributeCondition<?> condition : attributes) {
      if (!condition.matches(component)) {
        return false;
      }
    }
    // Standard and custom states are both judged by the component through matchesStyleState; this
    // selector only names them.
    for (final GuiPseudoClass pseudoClass : pseudoClasses) {
      if (!component.matchesStyleState(GuiStyleState.standard(pseudoClass))) {
        return false;
      }
    }
    for (final String state : customStates) {
      if (!component.matchesStyleState(GuiStyleState.custom(state))) {
        return false;
      }
    }
    for (final NthCondition condition : nthConditions) {
      if (!condition.matches(component)) {
        return false;
      }
    }
    return matchesRelation(component);
  }

  private boolean matchesRelation(final GuiComponent<?> component) {
    if (relation == null) {
      return true;
    }
    // A parentless component fails every relation, because CHILD needs a parent and the sibling
    // cases then see an empty list.
    final GuiComponent<?> parent = component.parent();
    return switch (relation) {
      case CHILD -> parent != null && related.matches(parent);
      case DESCENDANT -> {
        // Starts at the parent, so the component itself is never tested as its own ancestor; the
        // first matching ancestor ends the walk.
        for (GuiComponent<?> cursor = parent; cursor != null; cursor = cursor.parent()) {
          if (related.matches(cursor)) {
            yield true;
          }
        }
        yield false;
      }
      case ADJACENT_SIBLING -> {
        final List<GuiComponent<?>> siblings =
            parent == null ? List.of() : parent.children();
        // indexOf compares with equals; a result of -1 (not found) or 0 (first child) gives false,
        // since there is no previous sibling.
        final int index = siblings.indexOf(component);
        yield index > 0 && related.matches(siblings.get(index - 1));
      }
      case GENERAL_SIBLING -> {
        final List<GuiComponent<?>> siblings =
            parent == null ? List.of() : parent.children();
        final int index = siblings.indexOf(component);
        boolean matched = false;
        // Scans only siblings before the component; an index of -1 or 0 means the loop never runs
        // and the result is false.
        for (int siblingIndex = 0; siblingIndex < index; siblingIndex++) {
          if (related.matches(siblings.get(siblingIndex))) {
            matched = true;
            break;
          }
        }
        yield matched;
      }
    };
  }

  private GuiSelector nth(final int step, final int offset, final boolean ofType) {
    final List<NthCondition> next = new ArrayList<>(nthConditions);
    next.add(new NthCondition(step, offset, ofType));
    return copy(
        componentType,
        id,
        classes,
        attributes,
        pseudoClasses,
        customStates,
        next,
        pseudoElement,
        relation,
        related);
  }

  /**
   * The two requireNonNull calls are unreachable with null relation from the public methods, but
   * null related throws NullPointerException.
   */
  private GuiSelector related(final Relation relation, final GuiSelector related) {
    if (this.relation != null) {
      throw new IllegalStateException("A selector subject already has a relationship");
    }
    return copy(
        componentType,
        id,
        classes,
        attributes,
        pseudoClasses,
        customStates,
        nthConditions,
        pseudoElement,
        Objects.requireNonNull(relation, "relation"),
        Objects.requireNonNull(related, "related"));
  }

  /**
   * Worked example: type(Button).withClass("x").withId("y") gives own specificity (1, 1, 1); with
   * a relation, the related selector's specificity is added through plus.
   */
  private GuiSpecificity calculateSpecificity() {
    final GuiSpecificity own =
        new GuiSpecificity(
            id == null ? 0 : 1,
            classes.size()
                + attributes.size()
                + pseudoClasses.size()
                + customStates.size()
                + nthConditions.size(),
            (componentType == null ? 0 : 1) + (pseudoElement == null ? 0 : 1));
    return related == null ? own : own.plus(related.specificity());
  }

  private static GuiSelector copy(
      final Class<? extends GuiComponent<?>> componentType,
      final String id,
      final Set<String> classes,
      final List<AttributeCondition<?>> attributes,
      final Set<GuiPseudoClass> pseudoClasses,
      final Set<String> customStates,
      final List<NthCondition> nthConditions,
      final GuiPseudoElement pseudoElement,
      final Relation relation,
      final GuiSelector related) {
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
        related);
  }

  /**
   * Example: " a " becomes "a"; a blank string such as "  " throws IllegalArgumentException and
   * null throws NullPointerException, each labelled.
   */
  private static String requireToken(final String value, final String label) {
    Objects.requireNonNull(value, label);
    final String normalized = value.trim();
    if (normalized.isEmpty()) {
      throw new IllegalArgumentException(label + " must not be blank");
    }
    return normalized;
  }

  private enum Relation {
    CHILD,
    DESCENDANT,
    ADJACENT_SIBLING,
    GENERAL_SIBLING
  }

  /**
   * A missing attribute is read as null, and null fails before the predicate sees it, so
   * predicates never receive null.
   */
  private record AttributeCondition<T>(
      GuiStyleAttribute<T> attribute, Predicate<? super T> predicate) {
    private boolean matches(final GuiComponent<?> component) {
      final T value = component.styleAttribute(attribute).orElse(null);
      return value != null && predicate.test(value);
    }
  }

  /**
   * Positions are 1-based and counted among the parent's children in list order; a component
   * without a parent never matches.
   */
  private record NthCondition(int step, int offset, boolean ofType) {
    private boolean matches(final GuiComponent<?> component) {
      final GuiComponent<?> parent = component.parent();
      if (parent == null) {
        return false;
      }
      int position = 0;
      for (final GuiComponent<?> sibling : parent.children()) {
        if (ofType && sibling.getClass() != component.getClass()) {
          continue;
        }
        position++;
        // Identity comparison, so the position comes from the component instance itself even if
        // another child is equal to it.
        if (sibling == component) {
          return matchesPosition(position);
        }
      }
      return false;
    }

    // True when position == step * n + offset for some n >= 0 (1-based positions).
    private boolean matchesPosition(final int position) {
      // With step 0 only the exact position matches: step 0, offset 3 matches position 3 alone.
      if (step == 0) {
        return position == offset;
      }
      // Worked examples: step 2, offset 1, position 5 gives difference 4, 4 % 2 == 0 and 4 / 2 ==
      // 2, so it matches; step -1, offset 3 matches positions 3, 2 and 1, while position 4 gives 1
      // / -1 == -1 and fails.
      final int difference = position - offset;
      return difference % step == 0 && difference / step >= 0;
    }
  }
}
