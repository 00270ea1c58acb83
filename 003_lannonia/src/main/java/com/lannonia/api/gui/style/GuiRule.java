/*
 * Holds one style rule: a selector and condition paired with the declarations they apply, plus a
 * layer name, a numeric layer and a source-order number, all in final fields that are only read
 * back through accessors.
 */
package com.lannonia.api.gui.style;

import java.util.Objects;

/** Source-ordered rule with a CSS-like selector, condition, declarations and layer. */
public final class GuiRule {
    private final String name;
    private final GuiSelector selector;
    private final GuiStyleCondition condition;
    private final GuiStyleDeclarations declarations;
    private final String layerName;
    private final int layer;
    private final long sourceOrder;

    /**
     * Package-private, so rules are built only inside this package; a null name, selector,
     * condition, declarations or layerName throws NullPointerException labelled with that
     * parameter, while layer and sourceOrder accept any value, including negatives.
     */
    GuiRule(String name, GuiSelector selector, GuiStyleCondition condition, GuiStyleDeclarations declarations,
            String layerName, int layer, long sourceOrder) {
        this.name = Objects.requireNonNull(name, "name");
        this.selector = Objects.requireNonNull(selector, "selector");
        this.condition = Objects.requireNonNull(condition, "condition");
        this.declarations = Objects.requireNonNull(declarations, "declarations");
        this.layerName = Objects.requireNonNull(layerName, "layerName");
        this.layer = layer;
        this.sourceOrder = sourceOrder;
    }

    public String name() {
        return name;
    }

    public GuiSelector selector() {
        return selector;
    }

    public GuiStyleCondition condition() {
        return condition;
    }

    public GuiStyleDeclarations declarations() {
        return declarations;
    }

    public String layerName() {
        return layerName;
    }

    public int layer() {
        return layer;
    }

    public long sourceOrder() {
        return sourceOrder;
    }
}
