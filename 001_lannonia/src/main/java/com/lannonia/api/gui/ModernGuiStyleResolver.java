/*
 * Computes cascaded styles for a component tree in one depth-first pass. For each component it
 * gathers the matching rules from the sheet list and sorts them into cascade order. It then layers
 * values in this order: initial values, component defaults, inherited values, rule declarations
 * and inline declarations. After an element's own style is set, it resolves each pseudo-element
 * named by any sheet's selectors, plus an automatic marker for list items; tree-abiding ones get
 * boxes whose generated children recurse. Counter frames are entered before pseudo-elements and
 * children and exited in reverse order afterwards. Each pass stamps a new generation on the styles
 * it builds and reports changed dirty categories against the previous style.
 */
package com.lannonia.api.gui;

import com.lannonia.api.gui.layout.GuiDisplay;
import com.lannonia.api.gui.style.GuiComputedStyle;
import com.lannonia.api.gui.style.GuiDirtyCategory;
import com.lannonia.api.gui.style.GuiMatchedRule;
import com.lannonia.api.gui.style.GuiPropertySource;
import com.lannonia.api.gui.style.GuiPseudoElement;
import com.lannonia.api.gui.style.GuiRule;
import com.lannonia.api.gui.style.GuiStyleBuilder;
import com.lannonia.api.gui.style.GuiStyleDeclarations;
import com.lannonia.api.gui.style.GuiStyleProperties;
import com.lannonia.api.gui.style.GuiStyleProperty;
import com.lannonia.api.gui.style.GuiStyleSheet;
import com.lannonia.api.gui.style.GuiStyleValue;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/** Resolves a stylesheet stack and inline declarations into computed component styles. */
final class ModernGuiStyleResolver {

    /**
     * Sorts ascending, so entries later in the list are applied later and overwrite earlier ones
     * for the same property. Layer decides first, then selector specificity, then sheet index,
     * then source order. For example, two rules with equal layer and specificity in sheets 0 and 1
     * resolve so that sheet 1's declaration wins.
     */
    private static final Comparator<MatchedCandidate> CASCADE_ORDER = Comparator
            .comparingInt((MatchedCandidate candidate) -> candidate.rule.layer())
            .thenComparing(candidate -> candidate.rule.selector().specificity())
            .thenComparingInt(candidate -> candidate.sheetOrder)
            .thenComparingLong(candidate -> candidate.rule.sourceOrder());

    /**
     * Incremented once per resolve call and passed to every computed-style builder of that pass,
     * so all styles from one pass share a generation number.
     */
    private long generation;

    /**
     * The sheet list is copied so the whole pass sees one fixed list, and List.copyOf rejects a
     * null list or null entries. The root inherits nothing, and each pass starts with a fresh
     * counter context.
     */
    void resolve(GuiComponent<?> root, List<GuiStyleSheet> styleSheets) {
        Objects.requireNonNull(root, "root");
        List<GuiStyleSheet> sheets = List.copyOf(styleSheets);
        long currentGeneration = ++generation;
        resolveComponent(root, null, sheets, currentGeneration, new GuiCounterContext());
    }

    private void resolveComponent(
            GuiComponent<?> component,
            GuiComputedStyle inheritedStyle,
            List<GuiStyleSheet> sheets,
            long currentGeneration,
            GuiCounterContext counters
    ) {
        // Captured before the new style is stored so that changedCategories can diff the old style
        // against the new one.
        GuiComputedStyle previous = component.baseComputedStyle().orElse(null);
        GuiComputedStyle computed = computeTarget(
                component,
                null,
                inheritedStyle,
                component.modernComponentDefaults(),
                component.modernInlineDeclarations(),
                sheets,
                currentGeneration
        );
        // The element's own style must be stored before pseudo-elements resolve, since they
        // inherit from it.
        component.modernComputedStyle(computed, changedCategories(previous, computed));
        // CSS counters are established before a list item generates its implicit marker counter and
        // must be destroyed when the element ends. Therefore all pseudo-elements, including ::marker,
        // resolve while their originating element frame is active; only the element's children run in
        // the narrower list-item frame.
        GuiCounterContext.Frame counterFrame = counters.enter(
                computed.get(GuiStyleProperties.COUNTER_RESET),
                computed.get(GuiStyleProperties.COUNTER_SET),
                withImplicitListIncrement(computed)
        );

        // Records which pseudo-elements got a style in this pass so the stale ones can be cleared
        // after the loop.
        Set<GuiPseudoElement> resolvedPseudoElements = new HashSet<>();
        // The linked set keeps the sorted order from selectedPseudoElements; a marker added for
        // list items goes last unless a sheet already names it.
        LinkedHashSet<GuiPseudoElement> selected =
                new LinkedHashSet<>(selectedPseudoElements(sheets));
        boolean listItem = computed.get(GuiStyleProperties.DISPLAY) == GuiDisplay.LIST_ITEM;
        if (listItem) {
            selected.add(GuiPseudoElement.MARKER);
        }
        for (GuiPseudoElement pseudoElement : selected) {
            List<MatchedCandidate> matches = matchingRules(component, pseudoElement, sheets);
            // A list item's marker resolves even when no rule selects it, using the generated
            // defaults instead.
            boolean automaticMarker = listItem
                    && pseudoElement.equals(GuiPseudoElement.MARKER);
            if (matches.isEmpty() && !automaticMarker) {
                continue;
            }
            GuiStyleDeclarations inlineDeclarations = GuiStyleDeclarations.empty();
            // Only the automatic marker gets built-in defaults; for tree-abiding pseudo-elements
            // the box's own defaults are merged on top and win on shared properties.
            GuiStyleDeclarations componentDefaults = automaticMarker
                    ? automaticMarkerDefaults(computed)
                    : GuiStyleDeclarations.empty();
            GuiPseudoElementComponent box = null;
            // Only tree-abiding pseudo-elements get a box with inline declarations and generated
            // content; the others receive just a style through pseudoElementStyle.
            if (pseudoElement.treeAbiding()) {
                box = component.ensurePseudoElementBox(pseudoElement);
                componentDefaults = mergeDeclarations(
                        componentDefaults, box.modernComponentDefaults());
                inlineDeclarations = box.modernInlineDeclarations();
            }
            // Reuses the matches already found instead of matching again, and inherits from the
            // element's computed style; a non-null pseudo-element makes the element itself the
            // inheritance source.
            GuiComputedStyle pseudoStyle = computeTargetFromMatches(
                    component,
                    pseudoElement,
                    computed,
                    componentDefaults,
                    inlineDeclarations,
                    matches,
                    currentGeneration
            );
            component.pseudoElementStyle(pseudoElement, pseudoStyle);
            if (box != null) {
                GuiComputedStyle previousBoxStyle = box.baseComputedStyle().orElse(null);
                box.modernComputedStyle(pseudoStyle, changedCategories(previousBoxStyle, pseudoStyle));
                // Runs while counterFrame is active, so a marker's counter content sees this
                // element's own list-item increment.
                box.applyGeneratedContent(
                        pseudoStyle.get(GuiStyleProperties.CONTENT), counters, pseudoStyle);
                // Generated children are resolved recursively, inheriting from this pseudo-element
                // in the counter scope active for it.
                for (GuiComponent<?> generatedChild : box.sourceChildView()) {
                    resolveComponent(
                            generatedChild,
                            pseudoStyle,
                            sheets,
                            currentGeneration,
                            counters
                    );
                }
            }
            resolvedPseudoElements.add(pseudoElement);
        }
        // Pseudo-elements that were not resolved in this pass lose their styles.
        for (GuiPseudoElement stale : component.activePseudoElements()) {
            if (!resolvedPseudoElements.contains(stale)) {
                component.clearPseudoElementStyle(stale);
            }
        }
        // Resets list-item to 0 in a frame entered after pseudo-elements, so this element's own
        // marker reads the outer counter while its children count from the new reset.
        GuiCounterContext.Frame listFrame = counters.enter(
                List.of(GuiCounterOperation.named("list-item", 0)), List.of(), List.of());
        for (GuiComponent<?> child : component.sourceChildView()) {
            resolveComponent(child, computed, sheets, currentGeneration, counters);
        }
        // Frames are exited in the reverse order they were entered; changing this order would
        // leave the counter scopes unbalanced.
        counters.exit(listFrame);
        counters.exit(counterFrame);
    }

    /**
     * Appends an increment of list-item by 1 only for list-item display when no authored operation
     * already names list-item. For example, authored [section 1] on a list item becomes [section
     * 1, list-item 1], while authored [list-item 2] is returned unchanged.
     */
    private static List<GuiCounterOperation> withImplicitListIncrement(GuiComputedStyle computed) {
        List<GuiCounterOperation> authored = computed.get(GuiStyleProperties.COUNTER_INCREMENT);
        if (computed.get(GuiStyleProperties.DISPLAY) != GuiDisplay.LIST_ITEM
                || authored.stream().anyMatch(operation -> operation.name().equals("list-item"))) {
            return authored;
        }
        ArrayList<GuiCounterOperation> result = new ArrayList<>(authored);
        result.add(GuiCounterOperation.named("list-item", 1));
        return List.copyOf(result);
    }

    /**
     * Without a list-style-image, the marker content is the list-item counter formatted with
     * list-style-type followed by "."; with one, it is that image at its width and height. The
     * marker is displayed inline in both cases.
     */
    private static GuiStyleDeclarations automaticMarkerDefaults(GuiComputedStyle computed) {
        GuiListMarkerImage markerImage = computed.get(GuiStyleProperties.LIST_STYLE_IMAGE);
        GuiGeneratedContent content = markerImage == null
                ? GuiGeneratedContent.builder()
                .counter("list-item", computed.get(GuiStyleProperties.LIST_STYLE_TYPE))
                .text(".")
                .build()
                : GuiGeneratedContent.image(
                markerImage.image(), markerImage.width(), markerImage.height());
        return new GuiStyleBuilder().set(GuiStyleProperties.DISPLAY, GuiDisplay.INLINE)
                .content(content).build();
    }

    /**
     * Entries of second are set after those of first, so second wins for properties present in
     * both.
     */
    private static GuiStyleDeclarations mergeDeclarations(
            GuiStyleDeclarations first,
            GuiStyleDeclarations second
    ) {
        GuiStyleBuilder builder = new GuiStyleBuilder();
        first.asMap().forEach((property, value) -> copyDeclaration(builder, property, value));
        second.asMap().forEach((property, value) -> copyDeclaration(builder, property, value));
        return builder.build();
    }

    /**
     * The wildcard value cannot be matched to the property's type parameter at compile time, so
     * the value is passed through a raw type.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    private static <T> void copyDeclaration(
            GuiStyleBuilder builder,
            GuiStyleProperty<T> property,
            GuiStyleValue<?> value
    ) {
        builder.set(property, (GuiStyleValue) value);
    }

    /**
     * Finds the matching rules for the target and then delegates to computeTargetFromMatches.
     */
    private GuiComputedStyle computeTarget(
            GuiComponent<?> component,
            GuiPseudoElement pseudoElement,
            GuiComputedStyle inheritedStyle,
            GuiStyleDeclarations componentDefaults,
            GuiStyleDeclarations inlineDeclarations,
            List<GuiStyleSheet> sheets,
            long currentGeneration
    ) {
        return computeTargetFromMatches(
                component,
                pseudoElement,
                inheritedStyle,
                componentDefaults,
                inlineDeclarations,
                matchingRules(component, pseudoElement, sheets),
                currentGeneration
        );
    }

    /**
     * Layers values by precedence: initial values, then component defaults, then inherited values,
     * then matched rules in cascade order, then inline declarations. Because inheritance runs
     * after the defaults, any inheritable property takes the inherited value over a component
     * default whenever an inherited style exists.
     */
    private GuiComputedStyle computeTargetFromMatches(
            GuiComponent<?> component,
            GuiPseudoElement pseudoElement,
            GuiComputedStyle inheritedStyle,
            GuiStyleDeclarations componentDefaults,
            GuiStyleDeclarations inlineDeclarations,
            List<MatchedCandidate> matches,
            long currentGeneration
    ) {
        Map<GuiStyleProperty<?>, ResolvedValue> values = new LinkedHashMap<>();
        for (GuiStyleProperty<?> property : GuiStyleProperties.values()) {
            initialize(property, values);
        }
        // Defaults are recorded with the INITIAL source and no inherited style, so an inherit or
        // unset keyword among them resolves to the property's initial value.
        applyDeclarations(componentDefaults, null, null, values, GuiPropertySource.INITIAL, null);

        // An element inherits from its parent and a pseudo-element from its originating component;
        // this only determines which id is recorded as the inheritance source.
        GuiComponent<?> inheritedFrom = pseudoElement == null ? component.parent() : component;
        applyInheritance(inheritedStyle, inheritedFrom, values);

        GuiComputedStyle.Builder builder = GuiComputedStyle.builder(currentGeneration);
        // Every match is recorded for tracing in cascade order, even when later declarations
        // override all of its values.
        for (MatchedCandidate candidate : matches) {
            GuiMatchedRule matchedRule = candidate.trace();
            builder.matchedRule(matchedRule);
            applyDeclarations(
                    candidate.rule.declarations(),
                    inheritedStyle,
                    inheritedFrom,
                    values,
                    GuiPropertySource.STYLESHEET,
                    matchedRule
            );
        }

        applyDeclarations(inlineDeclarations, inheritedStyle, inheritedFrom, values,
                GuiPropertySource.INLINE, null);

        // initialize put an entry for every property, so values.get never returns null here.
        for (GuiStyleProperty<?> property : GuiStyleProperties.values()) {
            addComputedValue(builder, property, values.get(property));
        }
        return builder.build();
    }

    /**
     * List.sort is stable, so candidates equal on all four keys keep the order of sheet index,
     * then rule order within each sheet.
     */
    private List<MatchedCandidate> matchingRules(
            GuiComponent<?> component,
            GuiPseudoElement pseudoElement,
            List<GuiStyleSheet> sheets
    ) {
        List<MatchedCandidate> matches = new ArrayList<>();
        for (int sheetOrder = 0; sheetOrder < sheets.size(); sheetOrder++) {
            for (GuiRule rule : sheets.get(sheetOrder).rules()) {
                if (rule.selector().matches(component, pseudoElement)) {
                    matches.add(new MatchedCandidate(rule, sheetOrder));
                }
            }
        }
        matches.sort(CASCADE_ORDER);
        return matches;
    }

    /**
     * The hash set removes duplicates, and sorting by kind ordinal and then name gives a fixed
     * resolution order.
     */
    private static List<GuiPseudoElement> selectedPseudoElements(
            List<GuiStyleSheet> sheets
    ) {
        Set<GuiPseudoElement> pseudoElements = new HashSet<>();
        for (GuiStyleSheet sheet : sheets) {
            for (GuiRule rule : sheet.rules()) {
                GuiPseudoElement pseudoElement =
                        rule.selector().selectedPseudoElement();
                if (pseudoElement != null) {
                    pseudoElements.add(pseudoElement);
                }
            }
        }
        return pseudoElements.stream()
                .sorted(Comparator.comparingInt(
                        (GuiPseudoElement pseudo) -> pseudo.kind().ordinal())
                        .thenComparing(GuiPseudoElement::name))
                .toList();
    }

    private static <T> void initialize(
            GuiStyleProperty<T> property,
            Map<GuiStyleProperty<?>, ResolvedValue> values
    ) {
        values.put(property, new ResolvedValue(
                property.initialValue(), GuiPropertySource.INITIAL, null, null));
    }

    /**
     * Inheritable properties are overwritten with the inherited style's values; with no inherited
     * style, as for the root, the current values stay.
     */
    private static void applyInheritance(
            GuiComputedStyle inheritedStyle,
            GuiComponent<?> inheritedFrom,
            Map<GuiStyleProperty<?>, ResolvedValue> values
    ) {
        if (inheritedStyle == null) {
            return;
        }
        for (GuiStyleProperty<?> property : GuiStyleProperties.values()) {
            if (property.inheritable()) {
                inheritProperty(property, inheritedStyle, inheritedFrom, values);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static <T> void inheritProperty(
            GuiStyleProperty<?> rawProperty,
            GuiComputedStyle inheritedStyle,
            GuiComponent<?> inheritedFrom,
            Map<GuiStyleProperty<?>, ResolvedValue> values
    ) {
        GuiStyleProperty<T> property = (GuiStyleProperty<T>) rawProperty;
        // Records the source component's id for tracing; it is null when there is no source
        // component.
        values.put(property, new ResolvedValue(
                inheritedStyle.get(property),
                GuiPropertySource.INHERITED,
                null,
                inheritedFrom == null ? null : inheritedFrom.id()
        ));
    }

    private static void applyDeclarations(
            GuiStyleDeclarations declarations,
            GuiComputedStyle inheritedStyle,
            GuiComponent<?> inheritedFrom,
            Map<GuiStyleProperty<?>, ResolvedValue> values,
            GuiPropertySource source,
            GuiMatchedRule matchedRule
    ) {
        for (Map.Entry<GuiStyleProperty<?>, GuiStyleValue<?>> entry
                : declarations.asMap().entrySet()) {
            applyDeclaration(
                    entry.getKey(),
                    entry.getValue(),
                    inheritedStyle,
                    inheritedFrom,
                    values,
                    source,
                    matchedRule
            );
        }
    }

    /**
     * Literals are cast to the property's value type, and Class.cast throws on a mismatch. Any
     * non-literal value must be a Keyword. INHERIT, or UNSET on an inheritable property, takes the
     * inherited value when one exists; every other keyword case falls back to the initial value.
     */
    @SuppressWarnings("unchecked")
    private static <T> void applyDeclaration(
            GuiStyleProperty<?> rawProperty,
            GuiStyleValue<?> rawDeclaration,
            GuiComputedStyle inheritedStyle,
            GuiComponent<?> inheritedFrom,
            Map<GuiStyleProperty<?>, ResolvedValue> values,
            GuiPropertySource source,
            GuiMatchedRule matchedRule
    ) {
        GuiStyleProperty<T> property = (GuiStyleProperty<T>) rawProperty;
        GuiStyleValue<T> declaration = (GuiStyleValue<T>) rawDeclaration;
        T value;
        String inheritedFromId = null;
        if (declaration instanceof GuiStyleValue.Literal<?> literal) {
            value = property.valueType().cast(literal.value());
        } else {
            GuiStyleValue.Keyword<?> keyword = (GuiStyleValue.Keyword<?>) declaration;
            // Since && binds tighter than ||, INHERIT always requests inheritance, while UNSET
            // requests it only for inheritable properties.
            boolean inherit = keyword.kind() == GuiStyleValue.Kind.INHERIT
                    || keyword.kind() == GuiStyleValue.Kind.UNSET && property.inheritable();
            if (inherit && inheritedStyle != null) {
                value = inheritedStyle.get(property);
                inheritedFromId = inheritedFrom == null ? null : inheritedFrom.id();
            } else {
                value = property.initialValue();
            }
        }
        // Overwrites any earlier entry, including its source and matched rule, so the last
        // declaration applied for a property wins.
        values.put(property, new ResolvedValue(value, source, matchedRule, inheritedFromId));
    }

    @SuppressWarnings("unchecked")
    private static <T> void addComputedValue(
            GuiComputedStyle.Builder builder,
            GuiStyleProperty<?> rawProperty,
            ResolvedValue value
    ) {
        GuiStyleProperty<T> property = (GuiStyleProperty<T>) rawProperty;
        builder.put(property, (T) value.value, value.source, value.matchedRule,
                value.inheritedFromId);
    }

    /**
     * With no previous style, the result is the union of every property's invalidation categories.
     * Otherwise it unions only the categories of properties whose values differ.
     */
    private static Set<GuiDirtyCategory> changedCategories(
            GuiComputedStyle previous,
            GuiComputedStyle next
    ) {
        EnumSet<GuiDirtyCategory> changed = EnumSet.noneOf(GuiDirtyCategory.class);
        if (previous == null) {
            for (GuiStyleProperty<?> property : GuiStyleProperties.values()) {
                changed.addAll(property.invalidation());
            }
            return changed;
        }
        for (GuiStyleProperty<?> property : GuiStyleProperties.values()) {
            if (!sameValue(property, previous, next)) {
                changed.addAll(property.invalidation());
            }
        }
        return changed;
    }

    /**
     * Shadows, glows, gradients and animated borders are compared through the GuiAnimationMath
     * helpers when both sides share the type; all other values use the null-safe Objects.equals.
     */
    @SuppressWarnings("unchecked")
    private static <T> boolean sameValue(
            GuiStyleProperty<?> rawProperty,
            GuiComputedStyle previous,
            GuiComputedStyle next
    ) {
        GuiStyleProperty<T> property = (GuiStyleProperty<T>) rawProperty;
        T left = previous.get(property);
        T right = next.get(property);
        if (left instanceof GuiShadow leftShadow && right instanceof GuiShadow rightShadow) {
            return GuiAnimationMath.sameShadow(leftShadow, rightShadow);
        }
        if (left instanceof GuiGlow leftGlow && right instanceof GuiGlow rightGlow) {
            return GuiAnimationMath.sameGlow(leftGlow, rightGlow);
        }
        if (left instanceof GuiGradient leftGradient
                && right instanceof GuiGradient rightGradient) {
            return GuiAnimationMath.sameGradient(leftGradient, rightGradient);
        }
        if (left instanceof GuiAnimatedBorder leftBorder
                && right instanceof GuiAnimatedBorder rightBorder) {
            return GuiAnimationMath.sameAnimatedBorder(leftBorder, rightBorder);
        }
        return Objects.equals(left, right);
    }

    /**
     * The value is held as Object so that properties of different types fit in one map;
     * addComputedValue casts it back to the property's type.
     */
    private record ResolvedValue(
            Object value,
            GuiPropertySource source,
            GuiMatchedRule matchedRule,
            String inheritedFromId
    ) {
    }

    /**
     * Keeps the sheet index alongside the rule, because the cascade order and the trace both need
     * it.
     */
    private record MatchedCandidate(GuiRule rule, int sheetOrder) {

        private GuiMatchedRule trace() {
            return new GuiMatchedRule(
                    rule.name(),
                    rule.selector(),
                    rule.selector().specificity(),
                    rule.layer(),
                    rule.sourceOrder(),
                    sheetOrder
            );
        }
    }
}
