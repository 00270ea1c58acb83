/*
 * Computes cascaded styles for a component tree and tracks which components must be recomputed
 * when rules, components or the canvas change. Stylesheets are compiled into a cached CompiledPlan
 * that indexes rules by subject and orders them for the cascade; the plan is reused while every
 * sheet keeps its identity and revision. resolve chooses either a full depth-first pass
 * (resolveComponent), which also runs counters and pseudo-element boxes, or a selective pass
 * (resolveChanged) that recomputes only components whose local or inherited inputs changed. The
 * selective pass falls back to a full pass when it meets list items, counters or state providers.
 * synchronizeEnvironment evaluates conditional rules against the canvas size and invalidates
 * components subscribed to rules whose result flipped, while rememberResolution stamps generations
 * so later passes can skip clean subtrees.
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
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/** Incremental style invalidator and cascade resolver. */
final class ModernGuiStyleResolver {
    /**
     * Sorts ascending by layer, then selector specificity, then sheet index, then rule source
     * order. computeTargetFromMatches applies matches in list order and each put overwrites the
     * last, so later entries win. For example, two rules with equal layer and specificity from
     * sheets 0 and 1 are ordered sheet 0 first, so the sheet 1 declarations override.
     */
    private static final Comparator<MatchedCandidate> CASCADE_ORDER = Comparator
            .comparingInt((MatchedCandidate candidate) -> candidate.rule.layer())
            .thenComparing(candidate -> candidate.rule.selector().specificity())
            .thenComparingInt(candidate -> candidate.sheetOrder)
            .thenComparingLong(candidate -> candidate.rule.sourceOrder());

    /**
     * Incremented once per resolution pass that does not return early and passed to
     * GuiComputedStyle.builder, so every style built in one pass, including a fallback full pass,
     * carries the same value.
     */
    private long generation;
    /**
     * Starts as EMPTY, whose revision list is empty, so it matches only an empty sheet list; any
     * other list triggers a compile. Components keep the plan they were resolved with, and resolve
     * compares it by identity to detect a recompile.
     */
    private CompiledPlan compiledPlan = CompiledPlan.EMPTY;
    /**
     * Counts resolve calls that passed the early return; read through resolutionPasses() and
     * zeroed by resetCounters.
     */
    private long resolutionPasses;
    /**
     * Counts computeStyle calls, that is, components whose style was actually recomputed.
     */
    private long resolvedComponents;
    /**
     * Counts components entered by either traversal, including those skipped after the dirty
     * check.
     */
    private long visitedComponents;
    // Set when a resolved component uses list items, counters or state providers.
    private boolean orderedTraversalRequired;
    /**
     * True only during a selective pass; computeStyle then throws RequiresOrderedTraversal instead
     * of just recording the need.
     */
    private boolean selectiveTraversal;
    /**
     * Maps each component, by identity, to the conditional rules among its ordinary and
     * pseudo-element candidates. rememberConditionCandidates fills it during computeStyle, and
     * synchronizeEnvironment invalidates only owners whose set meets a flipped rule.
     */
    private final Map<GuiComponent<?>, Set<GuiRule>> conditionSubscriptions = new IdentityHashMap<>();
    /**
     * Last evaluated result of each conditional rule for the current environment; matchingRules
     * treats a missing entry as false.
     */
    private final Map<GuiRule, Boolean> conditionTruth = new IdentityHashMap<>();
    /**
     * Separates never having synchronized from a synchronized null environment, because
     * sameCanvas(null, null) is true and would otherwise skip the first evaluation.
     */
    private boolean environmentInitialized;
    private GuiEnvironment environment;
    /**
     * Last seen sourceStructureGeneration of the content and overlay roots; Long.MIN_VALUE makes
     * the first synchronization prune subscriptions.
     */
    private long contentStructure = Long.MIN_VALUE;
    private long overlayStructure = Long.MIN_VALUE;

    /** Reevaluates conditional rules on a changed logical canvas and invalidates their subscribers. */
    void synchronizeEnvironment(GuiEnvironment next, List<GuiStyleSheet> sheets,
            GuiComponent<?> content, GuiComponent<?> overlays) {
        // Fetching the plan first may recompile it, which clears subscriptions and results and
        // resets environmentInitialized, so the canvas check below cannot skip reevaluation after
        // a sheet change.
        CompiledPlan plan = compiledPlan(sheets);
        // When either root's structure changed, drops subscriptions whose owner has neither root
        // as an ancestor, so detached components are no longer held here or invalidated.
        if (contentStructure != content.sourceStructureGeneration
                || overlayStructure != overlays.sourceStructureGeneration) {
            conditionSubscriptions.keySet().removeIf(owner -> !belongsTo(owner, content) && !belongsTo(owner, overlays));
            contentStructure = content.sourceStructureGeneration;
            overlayStructure = overlays.sourceStructureGeneration;
        }
        // The pruning above still runs when the canvas size is unchanged; only the condition
        // reevaluation is skipped.
        if (environmentInitialized && sameCanvas(environment, next)) {
            return;
        }
        environment = next;
        environmentInitialized = true;
        Set<GuiRule> changed = Collections.newSetFromMap(new IdentityHashMap<>());
        // Every conditional rule of the plan is evaluated; a null environment makes all of them
        // false.
        for (GuiRule rule : plan.conditionalRules()) {
                boolean accepted = next != null && rule.condition().matches(next);
                Boolean previous = conditionTruth.put(rule, accepted);
                // A rule with no recorded result counts as false, as it does during resolve.
                // Invalidation happens only when that result flips.
                if ((previous != null && previous) != accepted) {
                    changed.add(rule);
                }
        }
        // Each owner is invalidated at most once, even when several of its subscribed rules
        // flipped.
        if (!changed.isEmpty()) {
            conditionSubscriptions.forEach((owner, subscriptions) -> {
                if (!Collections.disjoint(subscriptions, changed)) {
                    owner.invalidateModernStyle("logical canvas condition changed", GuiDirtyCategory.COMPUTED_STYLE);
                }
            });
        }
    }

    /**
     * Only width and height are compared; the same instance, including both null, counts as the
     * same canvas, while one null side does not.
     */
    private static boolean sameCanvas(GuiEnvironment left, GuiEnvironment right) {
        return left == right
                || left != null && right != null && left.canvasWidth() == right.canvasWidth()
                && left.canvasHeight() == right.canvasHeight();
    }

    /**
     * Walks up the parent chain starting at the owner itself, so the root counts as belonging to
     * itself.
     */
    private static boolean belongsTo(GuiComponent<?> owner, GuiComponent<?> root) {
        for (GuiComponent<?> cursor = owner; cursor != null; cursor = cursor.parent()) {
            if (cursor == root) {
                return true;
            }
        }
        return false;
    }

    /**
     * Resets condition state and the cached plan; the next compiledPlan call recompiles for any
     * non-empty sheet list, and the next synchronizeEnvironment reevaluates all conditions.
     */
    void clearEnvironment() {
            conditionSubscriptions.clear();
            conditionTruth.clear();
            environment = null;
            environmentInitialized = false;
            compiledPlan = CompiledPlan.EMPTY;
            contentStructure = Long.MIN_VALUE;
            overlayStructure = Long.MIN_VALUE;
    }

    /**
     * Number of components currently holding at least one conditional rule subscription.
     */
    int conditionSubscriberCount() {
            return conditionSubscriptions.size();
    }

    void resolve(GuiComponent<?> root, List<GuiStyleSheet> styleSheets) {
        resolve(root, styleSheets, false);
    }

    /**
     * True when any rule's selector has an opaque predicate dependency, or when either root's
     * subtree had a component with state providers at its last resolution, as rolled up by
     * rememberResolution.
     */
    boolean requiresCrossRootResolution(List<GuiStyleSheet> styleSheets,
                                        GuiComponent<?> root,
                                        GuiComponent<?> overlays) {
        return compiledPlan(styleSheets).opaquePredicates()
                || root.modernStyleHasOpaqueProviders
                || overlays.modernStyleHasOpaqueProviders;
    }

    /**
     * Resolves the whole subtree under root, choosing a full or selective pass and falling back to
     * full when the selective pass meets ordered content.
     */
    void resolve(GuiComponent<?> root, List<GuiStyleSheet> styleSheets, boolean force) {
        Objects.requireNonNull(root, "root");
        CompiledPlan plan = compiledPlan(styleSheets);
        // A full pass is needed when forced, when root was last resolved with another plan
        // instance, or when it has never been resolved.
        boolean full = force
                || root.modernResolvedStylePlan != plan
                || root.modernBaseComputedStyle == null;
        // Nothing in root's subtree was invalidated since its last resolution, so no work and no
        // pass is counted.
        if (!full && root.modernResolvedSubtreeStyleGeneration == root.modernStyleInvalidationGeneration) {
            return;
        }
        // && binds tighter than ||, so only nonlocal selectors depend on SELECTOR dirtiness;
        // tree-abiding pseudo-elements, a previous pass that needed ordered traversal, or opaque
        // predicates force a full pass on their own.
        full |= plan.orderedTraversal()
                || root.modernStyleRequiresFullTraversal
                || plan.opaquePredicates()
                || plan.nonlocalSelectors()
                && root.modernSubtreeDirty.contains(GuiDirtyCategory.SELECTOR);
        resolutionPasses++;
        long currentGeneration = ++generation;
        orderedTraversalRequired = false;
        selectiveTraversal = !full;
        try {
            if (full) {
                resolveComponent(root, null, plan, currentGeneration, new GuiCounterContext());
            } else {
                // Styles are collected rather than published, so if RequiresOrderedTraversal is
                // thrown midway no computed style has been applied and the full pass starts from
                // the old styles.
                List<PendingStyle> pending = new ArrayList<>();
                List<GuiComponent<?>> branches = new ArrayList<>();
                resolveChanged(root, null, Set.of(), plan, currentGeneration, pending, branches);
                // Pending styles are applied in pre-order, parents before children, and each
                // component's pseudo-elements get a fresh counter context.
                for (PendingStyle style : pending) {
                    style.component().modernComputedStyle(style.computed(), style.changed());
                    resolvePseudoElements(style.component(), style.computed(), plan, currentGeneration,
                            new GuiCounterContext());
                }
                // Branches were recorded in pre-order, so walking backwards stamps every child
                // before its parent, which rememberResolution needs to roll up child dirtiness and
                // opaque providers.
                for (int index = branches.size() - 1; index >= 0; index--) {
                    rememberResolution(branches.get(index), plan);
                }
            }
        } catch (RequiresOrderedTraversal ignored) {
            selectiveTraversal = false;
            orderedTraversalRequired = false;
            resolveComponent(root, null, plan, currentGeneration, new GuiCounterContext());
        }
        // Stored on root so that the next resolve goes straight to a full pass while list items,
        // counters or state providers remain.
        root.modernStyleRequiresFullTraversal = orderedTraversalRequired;
    }

    /**
     * Recomputes a component when an inherited property it used changed in the parent, or when its
     * own inputs changed, and otherwise reuses its previous style while still descending into
     * dirty subtrees.
     */
    private void resolveChanged(GuiComponent<?> component,
                                GuiComputedStyle inheritedStyle,
                                Set<GuiStyleProperty<?>> parentChanges,
                                CompiledPlan plan,
                                long currentGeneration,
                                List<PendingStyle> pending,
                                List<GuiComponent<?>> branches) {
        visitedComponents++;
        // True when the parent's changed properties include any property this component took from
        // inheritance in its last computation.
        boolean inherited = !Collections.disjoint(component.modernInheritedStyleDependencies, parentChanges);
        // Local change: the component was invalidated itself, has no base style yet, or was
        // resolved with another plan.
        boolean local = component.modernResolvedLocalStyleGeneration
                != component.modernLocalStyleInvalidationGeneration
                || component.modernBaseComputedStyle == null
                || component.modernResolvedStylePlan != plan;
        // Neither this component nor anything below it is dirty, so the whole subtree is skipped
        // without being added to branches.
        if (!inherited && !local
                && component.modernResolvedSubtreeStyleGeneration
                == component.modernStyleInvalidationGeneration) {
            return;
        }
        GuiComputedStyle previous = component.modernBaseComputedStyle;
        // When only a descendant is dirty, the previous style is reused and changes stay empty, so
        // children recompute only for their own reasons.
        GuiComputedStyle computed = !inherited && !local
                ? previous
                : computeStyle(component, inheritedStyle, plan, currentGeneration);
        Set<GuiStyleProperty<?>> changes = computed == previous
                ? Set.of() : changedProperties(previous, computed);
        if (computed != previous) {
            // The dirty categories come from the properties that differ; for example, one changed
            // property contributes exactly its invalidation categories.
            pending.add(new PendingStyle(component, computed, categories(changes)));
        }
        // Children record the parent's id as the source of inherited values, so an id change marks
        // every property as changed and forces dependent children to recompute.
        if (!Objects.equals(component.id(), component.modernResolvedStyleId)) {
            changes = Set.copyOf(GuiStyleProperties.values());
        }
        // Only visited components reach this list, in pre-order.
        branches.add(component);
        for (GuiComponent<?> child : component.childView()) {
            // Pseudo-element boxes are skipped here; they are styled by resolvePseudoElements once
            // the pending styles are applied.
            if (!(child instanceof GuiPseudoElementComponent)) {
                resolveChanged(child, computed, changes, plan, currentGeneration, pending, branches);
            }
        }
    }

    /**
     * A style computed during a selective pass with its dirty categories, held until the pass
     * finishes without falling back.
     */
    private record PendingStyle(GuiComponent<?> component, GuiComputedStyle computed,
                                 Set<GuiDirtyCategory> changed) {
    }

    /**
     * Full depth-first pass: computes and publishes each style, runs counter scopes in document
     * order, styles pseudo-elements and then descends into source children.
     */
    private void resolveComponent(GuiComponent<?> component,
                                  GuiComputedStyle inheritedStyle,
                                  CompiledPlan plan,
                                  long currentGeneration,
                                  GuiCounterContext counters) {
        visitedComponents++;
        GuiComputedStyle computed = resolveStyle(
                component, inheritedStyle, plan, currentGeneration);
        // The element's counter frame is entered before its pseudo-elements are resolved, so
        // generated content sees this element's resets, sets and increments, including the
        // implicit list-item increment.
        GuiCounterContext.Frame counterFrame = counters.enter(
                computed.get(GuiStyleProperties.COUNTER_RESET),
                computed.get(GuiStyleProperties.COUNTER_SET),
                withImplicitListIncrement(computed));
        resolvePseudoElements(component, computed, plan, currentGeneration, counters);
        // Children count their list items in a fresh `list-item` scope.
        GuiCounterContext.Frame listFrame = counters.enter(
                List.of(GuiCounterOperation.named("list-item", 0)),
                List.of(), List.of());
        // Uses sourceChildView, unlike the selective pass, so generated pseudo-element boxes are
        // reached only through resolvePseudoElements.
        for (GuiComponent<?> child : component.sourceChildView()) {
            resolveComponent(child, computed, plan, currentGeneration, counters);
        }
        // Frames are exited in reverse order of entry, so the list-item scope closes before the
        // element's own counter frame.
        counters.exit(listFrame);
        counters.exit(counterFrame);
        // Remembered after its children, so the rolled-up subtree dirtiness and provider flag
        // reflect their fresh state.
        rememberResolution(component, plan);
    }

    /**
     * Computes and immediately publishes a style with the categories that differ from the previous
     * one; with no previous style every category is reported.
     */
    private GuiComputedStyle resolveStyle(GuiComponent<?> component,
                                          GuiComputedStyle inheritedStyle,
                                          CompiledPlan plan,
                                          long currentGeneration) {
        GuiComputedStyle previous = component.modernBaseComputedStyle;
        GuiComputedStyle computed = computeStyle(
                component, inheritedStyle, plan, currentGeneration);
        component.modernComputedStyle(computed, changedCategories(previous, computed));
        return computed;
    }

    private GuiComputedStyle computeStyle(GuiComponent<?> component,
                                          GuiComputedStyle inheritedStyle,
                                          CompiledPlan plan,
                                          long currentGeneration) {
        resolvedComponents++;
        // Subscriptions are refreshed on each recomputation, so they follow the component's
        // current id, classes and type.
        rememberConditionCandidates(component, plan);
        GuiComputedStyle computed = computeTarget(
                component, null, inheritedStyle,
                component.modernComponentDefaults(), component.modernInlineDeclarations(),
                plan, currentGeneration);
        // Ordered traversal is needed for list items, any counter property, or components with
        // state providers.
        boolean ordered = requiresOrderedTraversal(computed) || !component.stateProviders.isEmpty();
        // The selective pass cannot run counters in document order, so it aborts here and resolve
        // restarts with a full pass.
        if (selectiveTraversal && ordered) {
            throw new RequiresOrderedTraversal();
        }
        orderedTraversalRequired |= ordered;
        return computed;
    }

    private void resolvePseudoElements(GuiComponent<?> component,
                                       GuiComputedStyle computed,
                                       CompiledPlan plan,
                                       long currentGeneration,
                                       GuiCounterContext counters) {
        // Collects the pseudo-elements styled in this call, so the ones no longer selected can be
        // cleared at the end.
        Set<GuiPseudoElement> resolvedPseudoElements = new HashSet<>();
        // List items always get a marker, even without authored marker rules.
        LinkedHashSet<GuiPseudoElement> selected = new LinkedHashSet<>(plan.pseudoElements());
        // The LinkedHashSet keeps the plan's order, kind ordinal then name, and MARKER is appended
        // last only if no rule already targets it.
        boolean listItem = computed.get(GuiStyleProperties.DISPLAY) == GuiDisplay.LIST_ITEM;
        if (listItem) {
            selected.add(GuiPseudoElement.MARKER);
        }
        for (GuiPseudoElement pseudoElement : selected) {
            List<MatchedCandidate> matches = matchingRules(component, pseudoElement, plan);
            boolean automaticMarker = listItem && pseudoElement.equals(GuiPseudoElement.MARKER);
            // A pseudo-element with no matching rules is skipped unless it is the marker of a list
            // item.
            if (matches.isEmpty() && !automaticMarker) {
                continue;
            }
            GuiStyleDeclarations inlineDeclarations = GuiStyleDeclarations.empty();
            // Automatic marker defaults come first; for a tree-abiding box its own defaults are
            // merged after them so they can override.
            GuiStyleDeclarations componentDefaults = automaticMarker
                    ? automaticMarkerDefaults(computed) : GuiStyleDeclarations.empty();
            GuiPseudoElementComponent box = null;
            if (pseudoElement.treeAbiding()) {
                box = component.ensurePseudoElementBox(pseudoElement);
                componentDefaults = mergeDeclarations(
                        componentDefaults, box.modernComponentDefaults());
                inlineDeclarations = box.modernInlineDeclarations();
            }
            // The element's computed style is the inherited style, and the matches found above are
            // reused instead of matched a second time.
            GuiComputedStyle pseudoStyle = computeTargetFromMatches(
                    component, pseudoElement, computed,
                    componentDefaults, inlineDeclarations, matches,
                    currentGeneration);
            component.pseudoElementStyle(pseudoElement, pseudoStyle);
            // Only tree-abiding pseudo-elements have a box; it gets its style, its generated
            // content built with the current counters, and its generated children resolved with
            // the same counters.
            if (box != null) {
                GuiComputedStyle previousBoxStyle =
                        box.baseComputedStyle().orElse(null);
                box.modernComputedStyle(
                        pseudoStyle, changedCategories(previousBoxStyle, pseudoStyle));
                box.applyGeneratedContent(
                        pseudoStyle.get(GuiStyleProperties.CONTENT), counters, pseudoStyle);
                for (GuiComponent<?> generatedChild : box.sourceChildView()) {
                    resolveComponent(
                            generatedChild, pseudoStyle, plan, currentGeneration, counters);
                }
                rememberResolution(box, plan);
            }
            resolvedPseudoElements.add(pseudoElement);
        }
        // Pseudo-elements that were active before but not resolved in this call lose their style.
        for (GuiPseudoElement stale : component.activePseudoElements()) {
            if (!resolvedPseudoElements.contains(stale)) {
                component.clearPseudoElementStyle(stale);
            }
        }
    }

    /**
     * True when the style makes the component a list item or declares any counter reset, set or
     * increment.
     */
    private static boolean requiresOrderedTraversal(GuiComputedStyle style) {
        return style.get(GuiStyleProperties.DISPLAY) == GuiDisplay.LIST_ITEM
                || !style.get(GuiStyleProperties.COUNTER_RESET).isEmpty()
                || !style.get(GuiStyleProperties.COUNTER_SET).isEmpty()
                || !style.get(GuiStyleProperties.COUNTER_INCREMENT).isEmpty();
    }

    /**
     * Records that the component is up to date for this plan, id and invalidation generations, and
     * rolls up dirtiness and opaque providers from its children; callers stamp children before
     * parents.
     */
    private static void rememberResolution(GuiComponent<?> component, CompiledPlan plan) {
        component.modernResolvedStylePlan = plan;
        component.modernResolvedStyleId = component.id();
        component.modernResolvedLocalStyleGeneration =
                component.modernLocalStyleInvalidationGeneration;
        component.modernResolvedSubtreeStyleGeneration =
                component.modernStyleInvalidationGeneration;
        // Subtree dirtiness becomes the component's own dirty categories plus each child's subtree
        // dirtiness.
        component.modernSubtreeDirty.clear();
        component.modernSubtreeDirty.addAll(component.modernDirty);
        component.modernStyleHasOpaqueProviders = !component.stateProviders.isEmpty();
        for (GuiComponent<?> child : component.childView()) {
            component.modernSubtreeDirty.addAll(child.modernSubtreeDirty);
            component.modernStyleHasOpaqueProviders |= child.modernStyleHasOpaqueProviders;
        }
    }

    /**
     * Control-flow signal thrown by computeStyle in a selective pass and caught only in resolve.
     */
    private static final class RequiresOrderedTraversal extends RuntimeException {
        private static final long serialVersionUID = 1L;

        private RequiresOrderedTraversal() {
            // Passing false for suppression and writable stack trace means throwing it captures no
            // stack trace.
            super(null, null, false, false);
        }
    }

    long resolutionPasses() { return resolutionPasses; }
    long resolvedComponents() { return resolvedComponents; }
    long visitedComponents() { return visitedComponents; }

    /**
     * Zeroes the three statistics counters; resolution state and caches are not touched.
     */
    void resetCounters() {
        resolutionPasses = 0L;
        resolvedComponents = 0L;
        visitedComponents = 0L;
    }

    /**
     * Returns the authored increments, plus list-item by one for list items; for example, a list
     * item with an authored increment of x by one yields x by one followed by list-item by one.
     */
    private static List<GuiCounterOperation> withImplicitListIncrement(
            GuiComputedStyle computed) {
        List<GuiCounterOperation> authored =
                computed.get(GuiStyleProperties.COUNTER_INCREMENT);
        if (computed.get(GuiStyleProperties.DISPLAY) != GuiDisplay.LIST_ITEM
                || authored.stream().anyMatch(operation -> operation.name().equals("list-item"))) {
            return authored;
        }
        // List items increment `list-item` by one unless an authored increment names it.
        ArrayList<GuiCounterOperation> result = new ArrayList<>(authored);
        result.add(GuiCounterOperation.named("list-item", 1));
        return List.copyOf(result);
    }

    /**
     * Builds marker defaults: inline display with content that is either the list-style image at
     * its size or the list-item counter in the list-style type followed by a period.
     */
    private static GuiStyleDeclarations automaticMarkerDefaults(GuiComputedStyle computed) {
        GuiListMarkerImage markerImage =
                computed.get(GuiStyleProperties.LIST_STYLE_IMAGE);
        GuiGeneratedContent content = markerImage == null
                ? GuiGeneratedContent.builder()
                .counter("list-item", computed.get(GuiStyleProperties.LIST_STYLE_TYPE))
                .text(".")
                .build()
                : GuiGeneratedContent.image(
                markerImage.image(), markerImage.width(), markerImage.height());
        return new GuiStyleBuilder()
                .set(GuiStyleProperties.DISPLAY, GuiDisplay.INLINE)
                .content(content)
                .build();
    }

    /**
     * Copies the declarations of first and then of second into one builder, so second's entries
     * are set after first's for the same property.
     */
    private static GuiStyleDeclarations mergeDeclarations(
            GuiStyleDeclarations first, GuiStyleDeclarations second) {
        GuiStyleBuilder builder = new GuiStyleBuilder();
        first.asMap().forEach((property, value) -> copyDeclaration(builder, property, value));
        second.asMap().forEach((property, value) -> copyDeclaration(builder, property, value));
        return builder.build();
    }

    /**
     * The unchecked cast relies on declaration maps pairing each property with a value of that
     * property's type.
     */
    @SuppressWarnings("unchecked")
    private static <T> void copyDeclaration(GuiStyleBuilder builder, GuiStyleProperty<T> property,
            GuiStyleValue<?> value) {
        builder.set(property, (GuiStyleValue<T>) value);
    }

    /**
     * Finds matching rules for the component or pseudo-element and runs the cascade over them.
     */
    private GuiComputedStyle computeTarget(GuiComponent<?> component,
            GuiPseudoElement pseudoElement,
            GuiComputedStyle inheritedStyle,
            GuiStyleDeclarations componentDefaults,
            GuiStyleDeclarations inlineDeclarations,
            CompiledPlan plan,
            long currentGeneration) {
        return computeTargetFromMatches(component, pseudoElement, inheritedStyle,
                componentDefaults, inlineDeclarations,
                matchingRules(component, pseudoElement, plan), currentGeneration);
    }

    /**
     * Cascade order: initial values, component defaults, inheritance, matched rules in cascade
     * order, then inline declarations. Defaults are applied before inheritance, so an inheritable
     * property takes the inherited value over a component default; for example, a default color of
     * red under a parent with blue yields blue with source INHERITED.
     */
    private GuiComputedStyle computeTargetFromMatches(GuiComponent<?> component,
            GuiPseudoElement pseudoElement,
            GuiComputedStyle inheritedStyle,
            GuiStyleDeclarations componentDefaults,
            GuiStyleDeclarations inlineDeclarations,
            List<MatchedCandidate> matches,
            long currentGeneration) {
        Map<GuiStyleProperty<?>, ResolvedValue> values = new LinkedHashMap<>();
        for (GuiStyleProperty<?> property : GuiStyleProperties.values()) {
            initialize(property, values);
        }
        applyDeclarations(componentDefaults, null, null, values,
                GuiPropertySource.INITIAL, null);
        // An element inherits from its parent, while a pseudo-element inherits from the element it
        // belongs to.
        GuiComponent<?> inheritedFrom = pseudoElement == null
                ? component.parent() : component;
        applyInheritance(inheritedStyle, inheritedFrom, values);
        GuiComputedStyle.Builder builder = GuiComputedStyle.builder(currentGeneration);
        for (MatchedCandidate candidate : matches) {
            GuiMatchedRule matchedRule = candidate.trace();
            // Every matched rule is recorded in the trace, even when later rules override all of
            // its declarations.
            builder.matchedRule(matchedRule);
            applyDeclarations(candidate.rule.declarations(), inheritedStyle, inheritedFrom,
                    values, GuiPropertySource.STYLESHEET, matchedRule);
        }
        applyDeclarations(inlineDeclarations, inheritedStyle, inheritedFrom,
                values, GuiPropertySource.INLINE, null);
        for (GuiStyleProperty<?> property : GuiStyleProperties.values()) {
            addComputedValue(builder, property, values.get(property));
        }
        // Inheritance dependencies are recorded only for elements; resolveChanged reads them to
        // decide whether a parent's changes reach the child.
        if (pseudoElement == null) {
            Set<GuiStyleProperty<?>> inherited = new HashSet<>();
            values.forEach((property, value) -> {
                if (value.inherits) {
                    inherited.add(property);
                }
            });
            component.modernInheritedStyleDependencies = Set.copyOf(inherited);
        }
        return builder.build();
    }

    /**
     * Candidates come sorted in cascade order and filtering keeps that order. A conditional rule
     * is kept only when its recorded result is true, and its selector must match the component or
     * pseudo-element.
     */
    private List<MatchedCandidate> matchingRules(GuiComponent<?> component,
            GuiPseudoElement pseudoElement, CompiledPlan plan) {
        List<MatchedCandidate> matches = new ArrayList<>();
        for (MatchedCandidate candidate : plan.candidates(component, pseudoElement)) {
            if ((candidate.rule.condition().unconditional()
                    || conditionTruth.getOrDefault(candidate.rule, false).booleanValue())
                    && candidate.rule.selector().matches(component, pseudoElement)) {
                matches.add(candidate);
            }
        }
        return matches;
    }

    /**
     * Subscribes the component to conditional rules found among its indexed candidates, whether or
     * not their selectors currently match; a component with none is unsubscribed.
     */
    private void rememberConditionCandidates(GuiComponent<?> component, CompiledPlan plan) {
        if (plan.conditionalRules().isEmpty()) {
            return;
        }
        Set<GuiRule> candidates = new HashSet<>();
        addConditionCandidates(candidates, plan.candidates(component, null));
        for (GuiPseudoElement target : plan.pseudoElements()) {
            addConditionCandidates(candidates, plan.candidates(component, target));
        }
        if (candidates.isEmpty()) {
            conditionSubscriptions.remove(component);
        } else {
            conditionSubscriptions.put(component, Set.copyOf(candidates));
        }
    }

    private static void addConditionCandidates(Set<GuiRule> output, List<MatchedCandidate> candidates) {
        for (MatchedCandidate candidate : candidates) {
            if (!candidate.rule.condition().unconditional()) {
                output.add(candidate.rule);
            }
        }
    }

    /**
     * Returns the cached plan while every sheet keeps its position, identity and revision, and
     * otherwise compiles a new one.
     */
    private CompiledPlan compiledPlan(List<GuiStyleSheet> styleSheets) {
        if (compiledPlan.matches(styleSheets)) {
            return compiledPlan;
        }
        compiledPlan = CompiledPlan.compile(styleSheets);
        // Subscriptions and condition results belong to the previous plan; the next
        // environment synchronization reevaluates all conditions.
        conditionSubscriptions.clear();
        conditionTruth.clear();
        environmentInitialized = false;
        return compiledPlan;
    }

    /**
     * Each property starts with its initial value, source INITIAL, no rule and no inheritance.
     */
    private static <T> void initialize(GuiStyleProperty<T> property,
                                       Map<GuiStyleProperty<?>, ResolvedValue> values) {
        values.put(property,
                   new ResolvedValue(property.initialValue(), GuiPropertySource.INITIAL, null, null,
                                     false));
    }

    /**
     * A null inherited style, as for the root, leaves initial and default values in place;
     * otherwise only inheritable properties are copied.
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
     * Marks the value as inherited and records the source component's id, or null when there is
     * none.
     */
    @SuppressWarnings("unchecked")
    private static <T> void inheritProperty(GuiStyleProperty<?> rawProperty,
                                            GuiComputedStyle inheritedStyle,
                                            GuiComponent<?> inheritedFrom,
                                            Map<GuiStyleProperty<?>, ResolvedValue> values) {
        GuiStyleProperty<T> property = (GuiStyleProperty<T>) rawProperty;
        values.put(property,
                   new ResolvedValue(inheritedStyle.get(property), GuiPropertySource.INHERITED, null,
                                     inheritedFrom == null ? null : inheritedFrom.id(), true));
    }

    /**
     * Applies each declaration in map order, with later entries overwriting earlier ones in
     * values.
     */
    private static void applyDeclarations(GuiStyleDeclarations declarations,
                                          GuiComputedStyle inheritedStyle,
                                          GuiComponent<?> inheritedFrom,
                                          Map<GuiStyleProperty<?>, ResolvedValue> values,
                                          GuiPropertySource source,
                                          GuiMatchedRule matchedRule) {
        for (Map.Entry<GuiStyleProperty<?>, GuiStyleValue<?>> entry : declarations.asMap().entrySet()) {
            applyDeclaration(entry.getKey(), entry.getValue(), inheritedStyle, inheritedFrom,
                             values, source, matchedRule);
        }
    }

    /**
     * Literals and tokens are cast to the property's value type, which throws ClassCastException
     * on a mismatch. Any other value is treated as a keyword: inherit, or unset on an inheritable
     * property, takes the parent's value when one exists; initial, unset on a non-inheritable
     * property, or no parent style gives the initial value.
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
        boolean inherits = false;
        if (declaration instanceof GuiStyleValue.Literal<?> literal) {
            value = property.valueType().cast(literal.value());
        } else if (declaration instanceof GuiStyleValue.Token<?> reference) {
            value = property.valueType().cast(reference.token().value());
        } else {
            GuiStyleValue.Keyword<?> keyword = (GuiStyleValue.Keyword<?>) declaration;
            boolean inherit = keyword.kind() == GuiStyleValue.Kind.INHERIT
                    || keyword.kind() == GuiStyleValue.Kind.UNSET && property.inheritable();
            if (inherit && inheritedStyle != null) {
                inherits = true;
                value = inheritedStyle.get(property);
                inheritedFromId = inheritedFrom == null ? null : inheritedFrom.id();
            } else {
                value = property.initialValue();
            }
        }
        values.put(property,
                   new ResolvedValue(value, source, matchedRule, inheritedFromId, inherits));
    }

    /**
     * Copies a resolved value into the computed style builder with its source, rule and
     * inheritance origin.
     */
    @SuppressWarnings("unchecked")
    private static <T> void addComputedValue(GuiComputedStyle.Builder builder,
                                             GuiStyleProperty<?> rawProperty,
                                             ResolvedValue value) {
        GuiStyleProperty<T> property = (GuiStyleProperty<T>) rawProperty;
        builder.put(property, (T) value.value, value.source, value.matchedRule,
                    value.inheritedFromId);
    }

    /**
     * Maps the properties that differ between the two styles to the union of their invalidation
     * categories.
     */
    private static Set<GuiDirtyCategory> changedCategories(GuiComputedStyle previous,
                                                            GuiComputedStyle next) {
        return categories(changedProperties(previous, next));
    }

    /**
     * Returns the union of every listed property's invalidation categories, and an empty set for
     * no properties.
     */
    private static Set<GuiDirtyCategory> categories(Set<GuiStyleProperty<?>> properties) {
        EnumSet<GuiDirtyCategory> changed = EnumSet.noneOf(GuiDirtyCategory.class);
        for (GuiStyleProperty<?> property : properties) {
            changed.addAll(property.invalidation());
        }
        return changed;
    }

    /**
     * A missing previous style counts as every property changed; otherwise properties are compared
     * one by one.
     */
    private static Set<GuiStyleProperty<?>> changedProperties(GuiComputedStyle previous,
                                                               GuiComputedStyle next) {
        if (previous == null) {
            return Set.copyOf(GuiStyleProperties.values());
        }
        Set<GuiStyleProperty<?>> changed = new HashSet<>();
        for (GuiStyleProperty<?> property : GuiStyleProperties.values()) {
            if (!sameValue(property, previous, next)) {
                changed.add(property);
            }
        }
        return changed;
    }

    /**
     * Shadows, glows, gradients and animated borders are compared through GuiAnimationMath; all
     * other values use null-tolerant Objects.equals.
     */
    @SuppressWarnings("unchecked")
    private static <T> boolean sameValue(GuiStyleProperty<?> rawProperty,
                                         GuiComputedStyle previous,
                                         GuiComputedStyle next) {
        GuiStyleProperty<T> property = (GuiStyleProperty<T>) rawProperty;
        T left = previous.get(property);
        T right = next.get(property);
        if (left instanceof GuiShadow leftShadow
                && right instanceof GuiShadow rightShadow) {
            return GuiAnimationMath.sameShadow(leftShadow, rightShadow);
        }
        if (left instanceof GuiGlow leftGlow
                && right instanceof GuiGlow rightGlow) {
            return GuiAnimationMath.sameGlow(leftGlow, rightGlow);
        }
        if (left instanceof GuiGradient leftGradient
                && right instanceof GuiGradient rightGradient) {
            return GuiAnimationMath.sameGradient(
                    leftGradient, rightGradient);
        }
        if (left instanceof GuiAnimatedBorder leftBorder
                && right instanceof GuiAnimatedBorder rightBorder) {
            return GuiAnimationMath.sameAnimatedBorder(
                    leftBorder, rightBorder);
        }
        return Objects.equals(left, right);
    }

    /**
     * One property's cascade result while a style is being computed: the value, where it came
     * from, the rule that set it, and whether and from whom it was inherited.
     */
    private static final class ResolvedValue {
        private final Object value;
        private final GuiPropertySource source;
        private final GuiMatchedRule matchedRule;
        private final String inheritedFromId;
        private final boolean inherits;

        private ResolvedValue(Object value, GuiPropertySource source,
                              GuiMatchedRule matchedRule, String inheritedFromId,
                              boolean inherits) {
            this.value = value;
            this.source = source;
            this.matchedRule = matchedRule;
            this.inheritedFromId = inheritedFromId;
            this.inherits = inherits;
        }
    }

    /**
     * A rule paired with the index of its sheet, which ranks it in CASCADE_ORDER; trace turns it
     * into the record stored in the computed style.
     */
    private record MatchedCandidate(GuiRule rule, int sheetOrder) {
        private GuiMatchedRule trace() {
            return new GuiMatchedRule(rule.name(), rule.selector(),
                    rule.selector().specificity(), rule.layer(), rule.sourceOrder(),
                    sheetOrder);
        }
    }

    /**
     * The sheet instance and its revision at compile time, compared by matches to detect any
     * change.
     */
    private record SheetRevision(GuiStyleSheet sheet, long revision) {
    }

    /**
     * Compiled rule set: ordinary and per-pseudo-element rule indexes, pseudo-elements in
     * resolution order, conditional rules, and flags that decide whether resolve may use a
     * selective pass.
     */
    private record CompiledPlan(List<SheetRevision> revisions,
                                RuleIndex ordinaryRules,
                                Map<GuiPseudoElement, RuleIndex> pseudoRules,
                                List<GuiPseudoElement> pseudoElements,
                                List<GuiRule> conditionalRules,
                                boolean nonlocalSelectors,
                                boolean opaquePredicates,
                                boolean orderedTraversal) {
        private static final CompiledPlan EMPTY =
                new CompiledPlan(List.of(), RuleIndex.EMPTY, Map.of(), List.of(), List.of(),
                                 false, false, false);

        /**
         * Walks the sheets in order and routes each rule by its selected pseudo-element into an
         * index. It also collects conditional rules and records whether any selector has
         * dependencies or an opaque predicate.
         */
        private static CompiledPlan compile(List<GuiStyleSheet> sheets) {
            ArrayList<SheetRevision> revisions = new ArrayList<>(sheets.size());
            RuleIndex.Builder ordinary = new RuleIndex.Builder();
            Map<GuiPseudoElement, RuleIndex.Builder> pseudo = new LinkedHashMap<>();
            boolean nonlocal = false;
            boolean opaque = false;
            // The LinkedHashSet keeps first-seen order and drops duplicate conditional rules.
            Set<GuiRule> conditional = new LinkedHashSet<>();
            for (int sheetOrder = 0; sheetOrder < sheets.size(); sheetOrder++) {
                GuiStyleSheet sheet = sheets.get(sheetOrder);
                revisions.add(new SheetRevision(sheet, sheet.revision()));
                for (GuiRule rule : sheet.rules()) {
                    if (!rule.condition().unconditional()) {
                        conditional.add(rule);
                    }
                    Set<GuiSelector.Dependency> dependencies = rule.selector().dependencies();
                    nonlocal |= !dependencies.isEmpty();
                    opaque |= dependencies.contains(GuiSelector.Dependency.OPAQUE_PREDICATE);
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
            pseudo.forEach((pseudoElement, candidates) -> compiledPseudo.put(pseudoElement, candidates.build()));
            // Pseudo-elements are ordered by kind ordinal and then name, which fixes the order
            // resolvePseudoElements styles them in.
            List<GuiPseudoElement> targets = pseudo.keySet().stream()
                    .sorted(Comparator.comparingInt((GuiPseudoElement target) -> target.kind().ordinal())
                            .thenComparing(GuiPseudoElement::name))
                    .toList();
            // The ordered traversal flag is true when any targeted pseudo-element is tree-abiding,
            // which makes every resolve a full pass.
            return new CompiledPlan(List.copyOf(revisions), ordinary.build(),
                    Collections.unmodifiableMap(compiledPseudo), targets, List.copyOf(conditional),
                    nonlocal, opaque,
                    targets.stream().anyMatch(GuiPseudoElement::treeAbiding));
        }

        /**
         * Matching is positional: reordering the same sheets, or any revision change, forces a
         * recompile.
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
         * A pseudo-element with no rules in the plan yields an empty list.
         */
        private List<MatchedCandidate> candidates(GuiComponent<?> component,
                                                  GuiPseudoElement target) {
            RuleIndex index = target == null ? ordinaryRules : pseudoRules.get(target);
            return index == null ? List.of() : index.candidates(component);
        }
    }

    /**
     * Buckets rules by the one subject key chosen in Builder.add; each bucket is presorted in
     * cascade order.
     */
    private record RuleIndex(List<MatchedCandidate> universal,
                             Map<String, List<MatchedCandidate>> byId,
                             Map<String, List<MatchedCandidate>> byClass,
                             Map<Class<? extends GuiComponent<?>>, List<MatchedCandidate>> byType) {
        private static final RuleIndex EMPTY = new RuleIndex(List.of(), Map.of(), Map.of(), Map.of());

        /**
         * Gathers universal rules and the buckets for the component's id, each of its classes and
         * each matching type, then sorts the merged list, since sorted buckets do not stay sorted
         * once concatenated.
         */
        private List<MatchedCandidate> candidates(GuiComponent<?> component) {
            ArrayList<MatchedCandidate> candidates = new ArrayList<>(universal);
            if (component.id() != null) {
                candidates.addAll(byId.getOrDefault(component.id(), List.of()));
            }
            for (String styleClass : component.styleClasses()) {
                candidates.addAll(byClass.getOrDefault(styleClass, List.of()));
            }
            // Types are tested with isInstance, so a component also picks up rules indexed under
            // its supertypes; all type buckets are scanned.
            for (Map.Entry<Class<? extends GuiComponent<?>>, List<MatchedCandidate>> entry : byType.entrySet()) {
                if (entry.getKey().isInstance(component)) {
                    candidates.addAll(entry.getValue());
                }
            }
            candidates.sort(CASCADE_ORDER);
            return candidates;
        }

        private static final class Builder {
            private final List<MatchedCandidate> universal = new ArrayList<>();
            private final Map<String, List<MatchedCandidate>> byId = new LinkedHashMap<>();
            private final Map<String, List<MatchedCandidate>> byClass = new LinkedHashMap<>();
            private final Map<Class<? extends GuiComponent<?>>, List<MatchedCandidate>> byType = new LinkedHashMap<>();

            /**
             * Each rule goes to exactly one bucket, preferring id, then the first subject class,
             * then component type, then universal. For example, a selector with both an id and a
             * class lands only under its id. This only narrows candidates; matchingRules still
             * checks the full selector.
             */
            private void add(MatchedCandidate candidate) {
                GuiSelector selector = candidate.rule().selector();
                if (selector.subjectId() != null) {
                    byId.computeIfAbsent(selector.subjectId(), ignored -> new ArrayList<>()).add(candidate);
                } else if (!selector.subjectClasses().isEmpty()) {
                    String styleClass = selector.subjectClasses().iterator().next();
                    byClass.computeIfAbsent(styleClass, ignored -> new ArrayList<>()).add(candidate);
                } else if (selector.subjectComponentType() != null) {
                    byType.computeIfAbsent(selector.subjectComponentType(), ignored -> new ArrayList<>()).add(candidate);
                } else {
                    universal.add(candidate);
                }
            }

            /**
             * Produces an immutable index whose universal list and buckets are all sorted in
             * cascade order.
             */
            private RuleIndex build() {
                return new RuleIndex(sortedCopy(universal), sortedMap(byId),
                        sortedMap(byClass), sortedMap(byType));
            }

            /**
             * Keeps key insertion order and wraps the result as unmodifiable.
             */
            private static <K> Map<K, List<MatchedCandidate>> sortedMap(
                    Map<K, List<MatchedCandidate>> source) {
                Map<K, List<MatchedCandidate>> result = new LinkedHashMap<>();
                source.forEach((key, value) -> result.put(key, sortedCopy(value)));
                return Collections.unmodifiableMap(result);
            }

            /**
             * Sorts a copy with CASCADE_ORDER and returns an unmodifiable list.
             */
            private static List<MatchedCandidate> sortedCopy(List<MatchedCandidate> source) {
                ArrayList<MatchedCandidate> result = new ArrayList<>(source);
                result.sort(CASCADE_ORDER);
                return List.copyOf(result);
            }
        }
    }
}
