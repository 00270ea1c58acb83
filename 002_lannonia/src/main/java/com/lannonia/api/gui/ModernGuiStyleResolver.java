/*
 * Computes a style for every component in a tree against an ordered list of style sheets, using a
 * cascade modelled on CSS. Each value starts at its property's initial value and is then
 * overwritten in turn by component defaults, values inherited from the parent, matching rules in
 * cascade order, and inline declarations. A depth-first walk resolves each component, then its
 * pseudo-elements and their generated children, then its source children, and shares one counter
 * context so that list markers can number items. Sheets are compiled into a rule index that is
 * cached and reused until the sheet list or any sheet's revision changes. Each component gets the
 * set of dirty categories whose properties changed since its last style, and the root's dirty tree
 * is rebuilt once the walk ends.
 */
package com.lannonia.api.gui;

import com.lannonia.api.gui.layout.GuiDisplay;
import com.lannonia.api.gui.style.GuiComputedStyle;
import com.lannonia.api.gui.style.GuiDirtyCategory;
import com.lannonia.api.gui.style.GuiMatchedRule;
import com.lannonia.api.gui.style.GuiPropertySource;
import com.lannonia.api.gui.style.GuiPseudoElement;
import com.lannonia.api.gui.style.GuiRule;
import com.lannonia.api.gui.style.GuiSelector;
import com.lannonia.api.gui.style.GuiStyleBuilder;
import com.lannonia.api.gui.style.GuiStyleDeclarations;
import com.lannonia.api.gui.style.GuiStyleProperties;
import com.lannonia.api.gui.style.GuiStyleProperty;
import com.lannonia.api.gui.style.GuiStyleSheet;
import com.lannonia.api.gui.style.GuiStyleValue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Holds mutable state (the cached plan, a generation number and statistics) and takes no locks, so
 * one instance must not run resolve from two threads at once.
 */
final class ModernGuiStyleResolver {
    /**
     * Sorts candidates from weakest to strongest: layer, then selector specificity, then the
     * sheet's position in the list, then the rule's source order. Declarations are applied in this
     * order and later ones overwrite earlier ones, so a rule in layer 2 beats any rule in layer 1
     * whatever its specificity.
     */
    private static final Comparator<MatchedCandidate> CASCADE_ORDER = Comparator
            .comparingInt((MatchedCandidate candidate) -> candidate.rule.layer())
            .thenComparing(candidate -> candidate.rule.selector().specificity())
            .thenComparingInt(candidate -> candidate.sheetOrder)
            .thenComparingLong(candidate -> candidate.rule.sourceOrder());

    /**
     * Rises by one per resolve call and stamps every computed style built in that pass, so styles
     * from the same pass share a generation.
     */
    private long generation;
    /**
     * Starts as EMPTY, which records no sheets, so it matches only an empty sheet list and the
     * first call with any sheets compiles a new plan.
     */
    private CompiledPlan compiledPlan = CompiledPlan.EMPTY;
    /**
     * Statistics only: passes run and components resolved since construction or the last
     * resetCounters call.
     */
    private long resolutionPasses;
    private long resolvedComponents;

    /**
     * Entry point for one full pass. The plan is fetched or rebuilt before the generation is
     * raised, and the dirty tree is rebuilt only after every component, pseudo-element box and
     * generated child has received its new style.
     */
    void resolve(GuiComponent<?> root, List<GuiStyleSheet> styleSheets) {
        Objects.requireNonNull(root, "root");
        resolutionPasses++;
        CompiledPlan plan = compiledPlan(styleSheets);
        long currentGeneration = ++generation;
        // The root has no inherited style, so only initial values, defaults, rules and inline
        // declarations feed it; each recursive call passes down the same plan, generation and
        // counter context.
        resolveComponent(root, null, plan, currentGeneration, new GuiCounterContext());
        root.rebuildModernDirtyTree();
    }

    /**
     * Resolves one component and everything below it. Steps run in this order: own style, counter
     * scope, pseudo-elements with their generated content, clearing of stale pseudo-elements, then
     * the source children inside a fresh list-item scope.
     */
    private void resolveComponent(GuiComponent<?> component, GuiComputedStyle inheritedStyle, CompiledPlan plan,
                                  long currentGeneration, GuiCounterContext counters) {
        // Counts generated children of pseudo-element boxes as well as source components.
        resolvedComponents++;
        // Read before the new style is stored, because the changed categories are the difference
        // between this value and the new one; null on first resolution marks every category dirty.
        GuiComputedStyle previous = component.baseComputedStyle().orElse(null);
        GuiComputedStyle computed = computeTarget(
                component,
                null,
                inheritedStyle,
                component.modernComponentDefaults(),
                component.modernInlineDeclarations(),
                plan,
                currentGeneration);
        component.modernComputedStyle(computed, changedCategories(previous, computed));

        // Entered before pseudo-elements are resolved, so a marker's generated content reads the
        // counter value after this component's own reset, set and increment have taken effect.
        GuiCounterContext.Frame counterFrame = counters.enter(
                computed.get(GuiStyleProperties.COUNTER_RESET),
                computed.get(GuiStyleProperties.COUNTER_SET),
                withImplicitListIncrement(computed));
        Set<GuiPseudoElement> resolvedPseudoElements = new HashSet<>();
        // Starts with every pseudo-element that has at least one rule in the plan, already in the
        // plan's order. A list item adds MARKER if it is not there yet, and the LinkedHashSet
        // keeps that order and stops a duplicate.
        LinkedHashSet<GuiPseudoElement> selected = new LinkedHashSet<>(plan.pseudoElements());
        boolean listItem = computed.get(GuiStyleProperties.DISPLAY) == GuiDisplay.LIST_ITEM;
        if (listItem) {
            selected.add(GuiPseudoElement.MARKER);
        }
        for (GuiPseudoElement pseudoElement : selected) {
            List<MatchedCandidate> matches = matchingRules(component, pseudoElement, plan);
            // A list item always gets a marker, even with no marker rules, because it falls back
            // to the automatic defaults built below.
            boolean automaticMarker = listItem && pseudoElement.equals(GuiPseudoElement.MARKER);
            // Pseudo-elements whose rules all failed to match are skipped, left out of the
            // resolved set, and cleared further down.
            if (matches.isEmpty() && !automaticMarker) {
                continue;
            }
            GuiStyleDeclarations inlineDeclarations = GuiStyleDeclarations.empty();
            // The marker defaults come first and a tree-abiding box's own defaults are copied
            // after them. Other pseudo-elements start with no defaults and no inline declarations.
            GuiStyleDeclarations componentDefaults = automaticMarker
                    ? automaticMarkerDefaults(computed)
                    : GuiStyleDeclarations.empty();
            GuiPseudoElementComponent box = null;
            // Only tree-abiding pseudo-elements get a real child box that holds a style and
            // generated content; the others only have a style recorded on the component.
            if (pseudoElement.treeAbiding()) {
                box = component.ensurePseudoElementBox(pseudoElement);
                componentDefaults = mergeDeclarations(componentDefaults, box.modernComponentDefaults());
                inlineDeclarations = box.modernInlineDeclarations();
            }
            // Reuses the matches already computed instead of matching again. The component's own
            // computed style is the inherited style, so a pseudo-element inherits from its
            // originating component, not from that component's parent.
            GuiComputedStyle pseudoStyle = computeTargetFromMatches(
                    component,
                    pseudoElement,
                    computed,
                    componentDefaults,
                    inlineDeclarations,
                    matches,
                    currentGeneration);
            component.pseudoElementStyle(pseudoElement, pseudoStyle);
            if (box != null) {
                GuiComputedStyle previousBoxStyle = box.baseComputedStyle().orElse(null);
                box.modernComputedStyle(pseudoStyle, changedCategories(previousBoxStyle, pseudoStyle));
                // Generated content is built with the shared counter context, so it sees the
                // counters as this component's frame left them.
                box.applyGeneratedContent(pseudoStyle.get(GuiStyleProperties.CONTENT), counters, pseudoStyle);
                // Generated children inherit from the pseudo-element style and are resolved before
                // the source children, so any counter changes they make are seen by the source
                // children that follow.
                for (GuiComponent<?> generatedChild : box.sourceChildView()) {
                    resolveComponent(generatedChild, pseudoStyle, plan, currentGeneration, counters);
                }
            }
            resolvedPseudoElements.add(pseudoElement);
        }
        // Drops styles for pseudo-elements that were active in an earlier pass but produced
        // nothing in this one, for example after their rule was removed or stopped matching.
        for (GuiPseudoElement stale : component.activePseudoElements()) {
            if (!resolvedPseudoElements.contains(stale)) {
                component.clearPseudoElementStyle(stale);
            }
        }
        // Resets list-item to 0 in a new scope for the children only. Under CSS counter rules,
        // three list-item children each add 1 through their implicit increment and reach 1, 2 and
        // 3, and the scope closes after them.
        GuiCounterContext.Frame listFrame = counters.enter(
                List.of(GuiCounterOperation.named("list-item", 0)),
                List.of(),
                List.of());
        for (GuiComponent<?> child : component.sourceChildView()) {
            resolveComponent(child, computed, plan, currentGeneration, counters);
        }
        // Frames are left in the reverse of the order they were entered, so the children's list
        // scope closes before this component's own counter frame.
        counters.exit(listFrame);
        counters.exit(counterFrame);
    }

    long resolutionPasses() {
        return resolutionPasses;
    }

    long resolvedComponents() {
        return resolvedComponents;
    }

    /**
     * Clears only the statistics; the generation number and the cached plan are kept.
     */
    void resetCounters() {
        resolutionPasses = 0L;
        resolvedComponents = 0L;
    }

    /**
     * Adds an implicit "list-item" increment of 1 for list-item displays unless an authored
     * increment already names that counter. For example, authored [section 1] becomes [section 1,
     * list-item 1], while authored [list-item 5] is returned as it is.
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
     * Default marker for a list item. Without a list-style image its content is the list-item
     * counter, formatted in the list-style type and followed by "."; with an image it is that
     * image at the image's width and height. Either way it is displayed inline.
     */
    private static GuiStyleDeclarations automaticMarkerDefaults(GuiComputedStyle computed) {
        GuiListMarkerImage markerImage = computed.get(GuiStyleProperties.LIST_STYLE_IMAGE);
        GuiGeneratedContent content = markerImage == null
                ? GuiGeneratedContent.builder()
                        .counter("list-item", computed.get(GuiStyleProperties.LIST_STYLE_TYPE))
                        .text(".")
                        .build()
                : GuiGeneratedContent.image(
                        markerImage.image(),
                        markerImage.width(),
                        markerImage.height());
        return new GuiStyleBuilder()
                .set(GuiStyleProperties.DISPLAY, GuiDisplay.INLINE)
                .content(content)
                .build();
    }

    /**
     * Copies every declaration of first and then every declaration of second into a new builder,
     * so second's entries are set after first's for any property the two share.
     */
    private static GuiStyleDeclarations mergeDeclarations(GuiStyleDeclarations first, GuiStyleDeclarations second) {
        GuiStyleBuilder builder = new GuiStyleBuilder();
        first.asMap().forEach((property, value) -> copyDeclaration(builder, property, value));
        second.asMap().forEach((property, value) -> copyDeclaration(builder, property, value));
        return builder.build();
    }

    /**
     * The unchecked cast holds only if each declaration map pairs a property with a value of that
     * property's own type.
     */
    @SuppressWarnings("unchecked")
    private static <T> void copyDeclaration(
            GuiStyleBuilder builder,
            GuiStyleProperty<T> property,
            GuiStyleValue<?> value) {
        builder.set(property, (GuiStyleValue<T>) value);
    }

    /**
     * Matches rules for the target and then computes its style; used for components themselves,
     * where the pseudo-element is null.
     */
    private GuiComputedStyle computeTarget(GuiComponent<?> component,
                                           GuiPseudoElement pseudoElement,
                                           GuiComputedStyle inheritedStyle,
                                           GuiStyleDeclarations componentDefaults,
                                           GuiStyleDeclarations inlineDeclarations,
                                           CompiledPlan plan,
                                           long currentGeneration) {
        return computeTargetFromMatches(
                component,
                pseudoElement,
                inheritedStyle,
                componentDefaults,
                inlineDeclarations,
                matchingRules(component, pseudoElement, plan),
                currentGeneration);
    }

    /**
     * Builds the final style in cascade order: initial values, component defaults, inheritance,
     * matched rules in ascending cascade order, then inline declarations. Each step overwrites
     * entries in the same map, so the last writer wins for each property.
     */
    private GuiComputedStyle computeTargetFromMatches(GuiComponent<?> component,
                                                      GuiPseudoElement pseudoElement,
                                                      GuiComputedStyle inheritedStyle,
                                                      GuiStyleDeclarations componentDefaults,
                                                      GuiStyleDeclarations inlineDeclarations,
                                                      List<MatchedCandidate> matches,
                                                      long currentGeneration) {
        // A linked map keyed by every known property, so each property has an entry before any
        // step can read or overwrite it.
        Map<GuiStyleProperty<?>, ResolvedValue> values = new LinkedHashMap<>();
        for (GuiStyleProperty<?> property : GuiStyleProperties.values()) {
            initialize(property, values);
        }

        // Defaults are applied with no inherited style, so an inherit or unset keyword in defaults
        // resolves to the initial value, and the source is still recorded as INITIAL.
        applyDeclarations(componentDefaults, null, null, values, GuiPropertySource.INITIAL, null);

        // Records where an inherited value came from: the parent for a component, or the
        // originating component for a pseudo-element style.
        GuiComponent<?> inheritedFrom = pseudoElement == null ? component.parent() : component;
        // Runs after the defaults, so for an inheritable property a value inherited from the
        // parent replaces the component's default.
        applyInheritance(inheritedStyle, inheritedFrom, values);

        GuiComputedStyle.Builder builder = GuiComputedStyle.builder(currentGeneration);
        // Every matched rule is recorded for tracing, in cascade order, even when all its
        // declarations are later overwritten.
        for (MatchedCandidate candidate : matches) {
            GuiMatchedRule trace = candidate.trace();
            builder.matchedRule(trace);
            applyDeclarations(
                    candidate.rule.declarations(),
                    inheritedStyle,
                    inheritedFrom,
                    values,
                    GuiPropertySource.STYLESHEET,
                    trace);
        }

        // Inline declarations are applied last and so override every stylesheet rule.
        applyDeclarations(inlineDeclarations, inheritedStyle, inheritedFrom, values, GuiPropertySource.INLINE, null);
        for (GuiStyleProperty<?> property : GuiStyleProperties.values()) {
            addComputedValue(builder, property, values.get(property));
        }
        return builder.build();
    }

    /**
     * The plan gives only a coarse list of candidates chosen by id, first class, type or
     * universal; the full selector test here filters out those whose other conditions fail. The
     * result keeps the plan's cascade order.
     */
    private List<MatchedCandidate> matchingRules(GuiComponent<?> component,
                                                 GuiPseudoElement pseudoElement,
                                                 CompiledPlan plan) {
        List<MatchedCandidate> matches = new ArrayList<>();
        for (MatchedCandidate candidate : plan.candidates(component, pseudoElement)) {
            if (candidate.rule.selector().matches(component, pseudoElement)) {
                matches.add(candidate);
            }
        }
        return matches;
    }

    /**
     * Reuses the cached plan when the same sheet objects appear in the same order with unchanged
     * revisions; otherwise it compiles a new one and replaces the cache.
     */
    private CompiledPlan compiledPlan(List<GuiStyleSheet> styleSheets) {
        if (compiledPlan.matches(styleSheets)) {
            return compiledPlan;
        }
        compiledPlan = CompiledPlan.compile(styleSheets);
        return compiledPlan;
    }

    private static <T> void initialize(GuiStyleProperty<T> property, Map<GuiStyleProperty<?>, ResolvedValue> values) {
        values.put(property, new ResolvedValue(property.initialValue(), GuiPropertySource.INITIAL, null, null));
    }

    /**
     * Does nothing at the root, where there is no inherited style; otherwise it copies every
     * inheritable property from the inherited style and tags it with the source id.
     */
    private static void applyInheritance(GuiComputedStyle inheritedStyle,
                                         GuiComponent<?> inheritedFrom,
                                         Map<GuiStyleProperty<?>, ResolvedValue> values) {
        if (inheritedStyle == null) {
            return;
        }
        for (GuiStyleProperty<?> property : GuiStyleProperties.values()) {
            if (property.inheritable()) {
                inheritProperty(property, inheritedStyle, inheritedFrom, values);
            }
        }
    }

    /**
     * Stores the inherited value with no matched rule, and with the id of the component it came
     * from, when that component exists.
     */
    @SuppressWarnings("unchecked")
    private static <T> void inheritProperty(GuiStyleProperty<?> rawProperty,
                                            GuiComputedStyle inheritedStyle,
                                            GuiComponent<?> inheritedFrom,
                                            Map<GuiStyleProperty<?>, ResolvedValue> values) {
        GuiStyleProperty<T> property = (GuiStyleProperty<T>) rawProperty;
        values.put(property, new ResolvedValue(
                inheritedStyle.get(property),
                GuiPropertySource.INHERITED,
                null,
                inheritedFrom == null ? null : inheritedFrom.id()));
    }

    /**
     * Applies each declaration in the map's own iteration order, tagging each with the given
     * source and matched rule.
     */
    private static void applyDeclarations(GuiStyleDeclarations declarations,
                                          GuiComputedStyle inheritedStyle,
                                          GuiComponent<?> inheritedFrom,
                                          Map<GuiStyleProperty<?>, ResolvedValue> values,
                                          GuiPropertySource source,
                                          GuiMatchedRule matchedRule) {
        for (Map.Entry<GuiStyleProperty<?>, GuiStyleValue<?>> entry : declarations.asMap().entrySet()) {
            applyDeclaration(entry.getKey(), entry.getValue(), inheritedStyle, inheritedFrom, values, source, matchedRule);
        }
    }

    /**
     * A literal is cast to the property's value type. Any other declaration is cast to a keyword,
     * which then resolves to either the inherited or the initial value.
     */
    @SuppressWarnings("unchecked")
    private static <T> void applyDeclaration(GuiStyleProperty<?> rawProperty,
                                             GuiStyleValue<?> rawDeclaration,
                                             GuiComputedStyle inheritedStyle,
                                             GuiComponent<?> inheritedFrom,
                                             Map<GuiStyleProperty<?>, ResolvedValue> values,
                                             GuiPropertySource source,
                                             GuiMatchedRule matchedRule) {
        GuiStyleProperty<T> property = (GuiStyleProperty<T>) rawProperty;
        GuiStyleValue<T> declaration = (GuiStyleValue<T>) rawDeclaration;
        T value;
        String inheritedFromId = null;
        if (declaration instanceof GuiStyleValue.Literal<?> literal) {
            value = property.valueType().cast(literal.value());
        } else {
            GuiStyleValue.Keyword<?> keyword = (GuiStyleValue.Keyword<?>) declaration;
            // Since && binds tighter than ||, this reads as INHERIT, or else UNSET on an
            // inheritable property. So unset on a non-inheritable property, and any other keyword
            // kind, falls through to the initial value.
            boolean inherit = keyword.kind() == GuiStyleValue.Kind.INHERIT
                    || keyword.kind() == GuiStyleValue.Kind.UNSET && property.inheritable();
            // With no inherited style, which happens at the root and for component defaults, even
            // inherit falls back to the initial value and no source id is recorded.
            if (inherit && inheritedStyle != null) {
                value = inheritedStyle.get(property);
                inheritedFromId = inheritedFrom == null ? null : inheritedFrom.id();
            } else {
                value = property.initialValue();
            }
        }
        values.put(property, new ResolvedValue(value, source, matchedRule, inheritedFromId));
    }

    /**
     * Values are stored untyped in ResolvedValue; the cast restores the property's type when the
     * value is written into the builder.
     */
    @SuppressWarnings("unchecked")
    private static <T> void addComputedValue(GuiComputedStyle.Builder builder,
                                             GuiStyleProperty<?> rawProperty,
                                             ResolvedValue value) {
        GuiStyleProperty<T> property = (GuiStyleProperty<T>) rawProperty;
        builder.put(
                property,
                (T) value.value,
                value.source,
                value.matchedRule,
                value.inheritedFromId);
    }

    /**
     * Returns the union of the invalidation categories of every property whose value differs
     * between the two styles. With no previous style, the union over all properties is returned,
     * so the first resolution dirties everything the properties can invalidate.
     */
    private static Set<GuiDirtyCategory> changedCategories(GuiComputedStyle previous, GuiComputedStyle next) {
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
     * Shadows, glows, gradients and animated borders are compared with the animation-math helpers;
     * every other value, or any pair of differing kinds, uses Objects.equals.
     */
    @SuppressWarnings("unchecked")
    private static <T> boolean sameValue(GuiStyleProperty<?> rawProperty,
                                         GuiComputedStyle previous,
                                         GuiComputedStyle next) {
        GuiStyleProperty<T> property = (GuiStyleProperty<T>) rawProperty;
        T left = previous.get(property);
        T right = next.get(property);
        if (left instanceof GuiShadow leftShadow && right instanceof GuiShadow rightShadow) {
            return GuiAnimationMath.sameShadow(leftShadow, rightShadow);
        }
        if (left instanceof GuiGlow leftGlow && right instanceof GuiGlow rightGlow) {
            return GuiAnimationMath.sameGlow(leftGlow, rightGlow);
        }
        if (left instanceof GuiGradient leftGradient && right instanceof GuiGradient rightGradient) {
            return GuiAnimationMath.sameGradient(leftGradient, rightGradient);
        }
        if (left instanceof GuiAnimatedBorder leftBorder && right instanceof GuiAnimatedBorder rightBorder) {
            return GuiAnimationMath.sameAnimatedBorder(leftBorder, rightBorder);
        }
        return Objects.equals(left, right);
    }

    /**
     * One property's winning value, together with where it came from, while a style is being
     * computed.
     */
    private record ResolvedValue(Object value,
                                 GuiPropertySource source,
                                 GuiMatchedRule matchedRule,
                                 String inheritedFromId) {}

    /**
     * A rule paired with its sheet's position in the list. The trace copies out the fields that
     * the cascade comparator sorts by.
     */
    private record MatchedCandidate(GuiRule rule, int sheetOrder) {
        private GuiMatchedRule trace() {
            return new GuiMatchedRule(
                    rule.name(),
                    rule.selector(),
                    rule.selector().specificity(),
                    rule.layer(),
                    rule.sourceOrder(),
                    sheetOrder);
        }
    }

    /**
     * Keeps a sheet's revision as it was at compile time, so a later change to the sheet can be
     * detected even though the same object is passed again.
     */
    private record SheetRevision(GuiStyleSheet sheet, long revision) {}

    /**
     * A compiled form of one sheet list: rules for ordinary components, one index per
     * pseudo-element, and the pseudo-element targets in resolution order.
     */
    private record CompiledPlan(
            List<SheetRevision> revisions,
            RuleIndex ordinaryRules,
            Map<GuiPseudoElement, RuleIndex> pseudoRules,
            List<GuiPseudoElement> pseudoElements) {
        private static final CompiledPlan EMPTY = new CompiledPlan(List.of(), RuleIndex.EMPTY, Map.of(), List.of());

        /**
         * Routes each rule by the pseudo-element its selector targets. Sheet position is recorded
         * per rule so the comparator can rank later sheets above earlier ones.
         */
        private static CompiledPlan compile(List<GuiStyleSheet> sheets) {
            ArrayList<SheetRevision> revisions = new ArrayList<>(sheets.size());
            RuleIndex.Builder ordinary = new RuleIndex.Builder();
            Map<GuiPseudoElement, RuleIndex.Builder> pseudo = new LinkedHashMap<>();
            for (int sheetOrder = 0; sheetOrder < sheets.size(); sheetOrder++) {
                GuiStyleSheet sheet = sheets.get(sheetOrder);
                revisions.add(new SheetRevision(sheet, sheet.revision()));
                for (GuiRule rule : sheet.rules()) {
                    MatchedCandidate candidate = new MatchedCandidate(rule, sheetOrder);
                    GuiPseudoElement target = rule.selector().selectedPseudoElement();
                    if (target == null) {
                        ordinary.add(candidate);
                    } else {
                        pseudo.computeIfAbsent(target, ignored -> new RuleIndex.Builder()).add(candidate);
                    }
                }
            }
            Map<GuiPseudoElement, RuleIndex> compiledPseudo = new LinkedHashMap<>();
            pseudo.forEach((pseudoElement, builder) -> compiledPseudo.put(pseudoElement, builder.build()));
            // Sorts targets by kind ordinal, then by name, so pseudo-elements are resolved in the
            // same order whatever order the sheets list them in.
            List<GuiPseudoElement> targets = pseudo.keySet().stream()
                    .sorted(Comparator
                            .comparingInt((GuiPseudoElement target) -> target.kind().ordinal())
                            .thenComparing(GuiPseudoElement::name))
                    .toList();
            return new CompiledPlan(
                    List.copyOf(revisions),
                    ordinary.build(),
                    Collections.unmodifiableMap(compiledPseudo),
                    targets);
        }

        /**
         * Uses reference comparison, not equals, together with the stored revision; a sheet list
         * that is reordered or replaces a sheet with an equal copy forces a recompile.
         */
        private boolean matches(List<GuiStyleSheet> sheets) {
            if (sheets.size() != revisions.size()) {
                return false;
            }
            for (int index = 0; index < sheets.size(); index++) {
                GuiStyleSheet sheet = sheets.get(index);
                SheetRevision revision = revisions.get(index);
                if (sheet != revision.sheet() || sheet.revision() != revision.revision()) {
                    return false;
                }
            }
            return true;
        }

        /**
         * A null target means the component itself. A pseudo-element with no rules in the plan
         * yields an empty list.
         */
        private List<MatchedCandidate> candidates(GuiComponent<?> component, GuiPseudoElement target) {
            RuleIndex index = target == null ? ordinaryRules : pseudoRules.get(target);
            return index == null ? List.of() : index.candidates(component);
        }
    }

    private record RuleIndex(
            List<MatchedCandidate> universal,
            Map<String, List<MatchedCandidate>> byId,
            Map<String, List<MatchedCandidate>> byClass,
            Map<Class<? extends GuiComponent<?>>, List<MatchedCandidate>> byType) {
        private static final RuleIndex EMPTY = new RuleIndex(List.of(), Map.of(), Map.of(), Map.of());

        /**
         * Gathers the universal bucket, the bucket for the component's id, a bucket for each of
         * its style classes, and every type bucket whose class is the component's class or a
         * supertype of it. These merged buckets interleave, so the list is sorted again here even
         * though each bucket was pre-sorted.
         */
        private List<MatchedCandidate> candidates(GuiComponent<?> component) {
            ArrayList<MatchedCandidate> candidates = new ArrayList<>(universal);
            if (component.id() != null) {
                candidates.addAll(byId.getOrDefault(component.id(), List.of()));
            }
            for (String styleClass : component.styleClasses()) {
                candidates.addAll(byClass.getOrDefault(styleClass, List.of()));
            }
            for (Map.Entry<Class<? extends GuiComponent<?>>, List<MatchedCandidate>> entry : byType.entrySet()) {
                if (entry.getKey().isInstance(component)) {
                    candidates.addAll(entry.getValue());
                }
            }
            candidates.sort(CASCADE_ORDER);
            return candidates;
        }

        /**
         * Puts each rule into exactly one bucket, chosen by what its selector's subject requires
         * first: id, else the first listed class, else component type, else universal.
         */
        private static final class Builder {
            private final List<MatchedCandidate> universal = new ArrayList<>();
            private final Map<String, List<MatchedCandidate>> byId = new LinkedHashMap<>();
            private final Map<String, List<MatchedCandidate>> byClass = new LinkedHashMap<>();
            private final Map<Class<? extends GuiComponent<?>>, List<MatchedCandidate>> byType = new LinkedHashMap<>();

            private void add(MatchedCandidate candidate) {
                GuiSelector selector = candidate.rule().selector();
                if (selector.subjectId() != null) {
                    byId.computeIfAbsent(selector.subjectId(), ignored -> new ArrayList<>()).add(candidate);
                } else if (!selector.subjectClasses().isEmpty()) {
                    // Only the first subject class is used as the key; a rule needing classes a
                    // and b is found through a and rejected later by the full selector match if b
                    // is missing.
                    String styleClass = selector.subjectClasses().iterator().next();
                    byClass.computeIfAbsent(styleClass, ignored -> new ArrayList<>()).add(candidate);
                } else if (selector.subjectComponentType() != null) {
                    byType.computeIfAbsent(selector.subjectComponentType(), ignored -> new ArrayList<>()).add(candidate);
                } else {
                    universal.add(candidate);
                }
            }

            /**
             * Freezes the buckets into unmodifiable, pre-sorted copies so one compiled plan can be
             * reused safely across passes.
             */
            private RuleIndex build() {
                return new RuleIndex(
                        sortedCopy(universal),
                        sortedMap(byId),
                        sortedMap(byClass),
                        sortedMap(byType));
            }

            private static <K> Map<K, List<MatchedCandidate>> sortedMap(Map<K, List<MatchedCandidate>> source) {
                Map<K, List<MatchedCandidate>> result = new LinkedHashMap<>();
                source.forEach((key, value) -> result.put(key, sortedCopy(value)));
                return Collections.unmodifiableMap(result);
            }

            /**
             * Returns an unmodifiable copy sorted in cascade order, leaving the builder's own list
             * unchanged.
             */
            private static List<MatchedCandidate> sortedCopy(List<MatchedCandidate> source) {
                ArrayList<MatchedCandidate> result = new ArrayList<>(source);
                result.sort(CASCADE_ORDER);
                return List.copyOf(result);
            }
        }
    }
}
