/*
 * Holds style rules in insertion order, with layers mapped to an index in order of first
 * registration; "default" is always index 0. Adding a rule registers its layer if needed, runs the
 * caller's declarations on a fresh builder, and builds a GuiRule stamped with the layer index and
 * a running source order. The revision counter rises only on a real change: a new layer, an added
 * or removed rule, or clearing a non-empty list. Callers can compare revisions to tell whether
 * anything changed.
 */
package com.lannonia.api.gui.style;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;

/**
 * Ordered collection of style rules grouped into named layers. Every change bumps the sheet revision.
 */
public final class GuiStyleSheet {
    private static final String DEFAULT_LAYER = "default";

    private final List<GuiRule> rules = new ArrayList<>();
    /**
     * A layer's index is the layer count at registration, so the first layer added after "default"
     * gets 1.
     */
    private final Map<String, Integer> layers = new LinkedHashMap<>();
    /**
     * Never reset by remove or clear, so source orders stay unique for the sheet's lifetime.
     */
    private long nextSourceOrder;
    private long revision;

    public GuiStyleSheet() {
        layers.put(DEFAULT_LAYER, 0);
    }

    public GuiStyleSheet layer(String name) {
        String normalized = requireName(name, "layer");
        if (!layers.containsKey(normalized)) {
            layers.put(normalized, layers.size());
            revision++;
        }
        return this;
    }

    public GuiRule rule(GuiSelector selector, Consumer<GuiStyleBuilder> declarations) {
        // The name uses the counter before rule() increments it, so the first unnamed rule on a
        // fresh sheet is "rule-0" with source order 0.
        return rule(DEFAULT_LAYER, "rule-" + nextSourceOrder, selector, declarations);
    }

    public GuiRule rule(String layerName, String ruleName, GuiSelector selector,
                        Consumer<GuiStyleBuilder> declarations) {
        Objects.requireNonNull(declarations, "declarations");
        String layer = requireName(layerName, "layerName");
        // Adding a rule to a new layer raises the revision twice, once here and once for the rule.
        layer(layer);
        GuiStyleBuilder builder = new GuiStyleBuilder();
        // The declarations run before the rule name and selector are checked. If that check
        // throws, the layer stays registered but no rule is added.
        declarations.accept(builder);
        GuiRule rule = new GuiRule(requireName(ruleName, "ruleName"), Objects.requireNonNull(selector, "selector"),
                builder.build(), layer, layers.get(layer), nextSourceOrder++);
        rules.add(rule);
        revision++;
        return rule;
    }

    public boolean remove(GuiRule rule) {
        // List.remove matches by equals and drops only the first match.
        boolean removed = rules.remove(rule);
        if (removed) {
            revision++;
        }
        return removed;
    }

    public void clear() {
        if (!rules.isEmpty()) {
            rules.clear();
            revision++;
        }
    }

    public List<GuiRule> rules() {
        // Returns an unmodifiable snapshot, so later edits to the sheet do not show in it.
        return List.copyOf(rules);
    }

    public long revision() {
        return revision;
    }

    private static String requireName(String name, String label) {
        Objects.requireNonNull(name, label);
        String normalized = name.trim();
        if (normalized.isEmpty()) {
            throw new IllegalArgumentException(label + " must not be blank");
        }
        return normalized;
    }
}
