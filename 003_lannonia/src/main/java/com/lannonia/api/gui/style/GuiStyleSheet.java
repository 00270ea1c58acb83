/*
 * Holds style rules in insertion order, each tagged with a cascade layer name, that layer's index
 * in declaration order, and a running source-order number. Registering a rule runs the declaration
 * callback on a fresh builder, then subscribes to every token-valued declaration so that later
 * token changes bump the sheet's revision. The sheet keeps the returned registrations per rule and
 * unregisters them when that rule is removed or the sheet is cleared. Every structural change, and
 * every token change fired through a binding, increments revision.
 */
package com.lannonia.api.gui.style;

import com.lannonia.api.RenderRegistration;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;

/**
 * Ordered collection of rules assigned to named cascade layers.
 */
public final class GuiStyleSheet {
    private static final String DEFAULT_LAYER = "default";

    private final List<GuiRule> rules = new ArrayList<>();
    /**
     * Maps trimmed layer name to its position; the default layer is index 0 and each new name gets
     * the current size, so indices follow first use.
     */
    private final Map<String, Integer> layers = new LinkedHashMap<>();
    /**
     * Keyed by rule identity; these lists hold the strong references to token subscriptions, which
     * the token itself keeps only weakly, so dropping an entry lets a subscription be collected
     * and stop notifying.
     */
    private final Map<GuiRule, List<RenderRegistration>> tokenBindings =
            new IdentityHashMap<>();
    /**
     * Counter of registered rules; it also supplies generated names, so the first unnamed rule is
     * "rule-0".
     */
    private long nextSourceOrder;
    /**
     * Change counter; it only grows.
     */
    private long revision;

    public GuiStyleSheet() { layers.put(DEFAULT_LAYER, 0); }

    /** Declares a new layer after the existing ones if it is not known yet. */
    public GuiStyleSheet layer(String name) {
        String key = requireName(name, "layer");
        if (!layers.containsKey(key)) {
            layers.put(key, layers.size());
            revision++;
        }
        return this;
    }

    /** Registers a rule in the default layer. */
    public GuiRule rule(GuiSelector selector,
                        Consumer<GuiStyleBuilder> declarations) {
        return rule(DEFAULT_LAYER, "rule-" + nextSourceOrder, selector,
                declarations);
    }

    public GuiRule rule(GuiSelector selector, GuiStyleCondition condition,
                        Consumer<GuiStyleBuilder> declarations) {
        return rule(DEFAULT_LAYER, "rule-" + nextSourceOrder, selector,
                condition, declarations);
    }

    public GuiRule rule(String layerName, String ruleName,
                        GuiSelector selector,
                        Consumer<GuiStyleBuilder> declarations) {
        return rule(layerName, ruleName, selector, GuiStyleCondition.always(),
                declarations);
    }

    public GuiRule rule(String layerName, String ruleName,
                        GuiSelector selector, GuiStyleCondition condition,
                        Consumer<GuiStyleBuilder> declarations) {
        Objects.requireNonNull(declarations, "declarations");
        Objects.requireNonNull(condition, "condition");
        String layer = requireName(layerName, "layerName");
        // The layer is declared before the builder runs, so it remains declared and revision stays
        // bumped even if a later step throws.
        layer(layer);
        GuiStyleBuilder builder = new GuiStyleBuilder();
        declarations.accept(builder);
        // Arguments evaluate left to right, so nextSourceOrder advances only after the name,
        // selector and build all succeed.
        GuiRule rule = new GuiRule(requireName(ruleName, "ruleName"),
                Objects.requireNonNull(selector, "selector"),
                condition, builder.build(), layer, layers.get(layer),
                nextSourceOrder++);
        List<RenderRegistration> bindings = new ArrayList<>();
        // Only Token values get a binding; literals and keywords need no subscription.
        rule.declarations().asMap().forEach((property, value) -> {
            if (value instanceof GuiStyleValue.Token<?> token) {
                bindings.add(observeToken(property, token));
            }
        });
        if (!bindings.isEmpty()) tokenBindings.put(rule, bindings);
        rules.add(rule);
        revision++;
        return rule;
    }

    public boolean remove(GuiRule rule) {
        boolean removed = rules.remove(rule);
        if (removed) {
            releaseTokens(rule);
            revision++;
        }
        return removed;
    }

    public void clear() {
        if (!rules.isEmpty()) {
            // Releases each rule's bindings before the list is emptied so no subscription outlives
            // its rule.
            rules.forEach(this::releaseTokens);
            rules.clear();
            revision++;
        }
    }

    public List<GuiRule> rules() { return List.copyOf(rules); }
    public long revision() { return revision; }

    @SuppressWarnings({"unchecked","rawtypes"})
    private <T> RenderRegistration observeToken(GuiStyleProperty<?> rawProperty,
                                                GuiStyleValue.Token<?> rawValue) {
        GuiStyleProperty<T> property = (GuiStyleProperty<T>) rawProperty;
        GuiStyleToken<T> token = (GuiStyleToken<T>) rawValue.token();
        // Token changes only bump this sheet's revision; the rule itself is not rebuilt.
        return token.observe(property, () -> revision++);
    }

    private void releaseTokens(GuiRule rule) {
        List<RenderRegistration> bindings = tokenBindings.remove(rule);
        if (bindings != null) bindings.forEach(RenderRegistration::unregister);
    }

    private static String requireName(String value, String field) {
        Objects.requireNonNull(value, field);
        String trimmed = value.trim();
        if (trimmed.isEmpty()) {
            throw new IllegalArgumentException(field + " must not be blank");
        }
        return trimmed;
    }
}
