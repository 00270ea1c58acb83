/*
 * Describes an immutable tree of tests on the GUI environment's canvas: leaves check width, height
 * or width/height ratio against an inclusive range, and AND, OR and NOT nodes combine subtrees.
 * Every node is built through the private constructor, which sums node counts and depths from its
 * already-validated children, so the size limits hold for the whole tree. Callers combine leaves
 * from the factory methods with and, or, not, allOf or anyOf, then call matches, which walks the
 * tree recursively.
 */
package com.lannonia.api.gui.style;

import com.lannonia.api.gui.GuiEnvironment;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;

/** Immutable bounded predicate over the GUI environment. */
public final class GuiStyleCondition {
    /**
     * Both limits are checked in the constructor, so every instance, composites included, stays
     * within them; a leaf counts as one node at depth one.
     */
    public static final int MAX_NODES = 64;
    public static final int MAX_DEPTH = 8;

    private enum Kind { ALWAYS, WIDTH, HEIGHT, ASPECT, AND, OR, NOT }
    /**
     * Shared instance that always() returns, so each call yields the same object.
     */
    private static final GuiStyleCondition ALWAYS =
            new GuiStyleCondition(Kind.ALWAYS, 0.0, 0.0, List.of());

    private final Kind kind;
    private final double minimum;
    private final double maximum;
    /**
     * Empty for ALWAYS and range leaves, exactly one element for NOT, and 1 to 63 elements for AND
     * and OR.
     */
    private final List<GuiStyleCondition> children;
    private final int nodes;
    private final int depth;

    private GuiStyleCondition(Kind kind, double minimum, double maximum,
                              List<GuiStyleCondition> children) {
        this.kind = kind;
        this.minimum = minimum;
        this.maximum = maximum;
        // List.copyOf throws NullPointerException on a null child before any limit is checked.
        this.children = List.copyOf(children);
        // Example: a.and(b) over two leaves gives nodes 1+1+1=3 and depth max(1, 1+1)=2; calling
        // not() on that gives 4 nodes at depth 3.
        int childNodes = 1;
        int childDepth = 1;
        for (GuiStyleCondition child : this.children) {
            childNodes += child.nodes;
            childDepth = Math.max(childDepth, child.depth + 1);
        }
        if (childNodes > MAX_NODES || childDepth > MAX_DEPTH) {
            throw new IllegalArgumentException(
                    "Style conditions permit at most 64 nodes and 8 levels");
        }
        this.nodes = childNodes;
        this.depth = childDepth;
    }

    public static GuiStyleCondition always() { return ALWAYS; }

    public static GuiStyleCondition viewportWidth(double minimum, double maximum) {
        return range(Kind.WIDTH, minimum, maximum);
    }

    public static GuiStyleCondition viewportHeight(double minimum, double maximum) {
        return range(Kind.HEIGHT, minimum, maximum);
    }

    public static GuiStyleCondition viewportAspect(double minimum, double maximum) {
        return range(Kind.ASPECT, minimum, maximum);
    }

    private static GuiStyleCondition range(Kind kind, double minimum, double maximum) {
        // Rejects NaN, infinities, negatives and inverted ranges; equal endpoints are allowed, so
        // viewportWidth(800, 800) matches only a width of exactly 800.
        if (!Double.isFinite(minimum) || !Double.isFinite(maximum)
                || minimum < 0.0 || maximum < minimum) {
            throw new IllegalArgumentException(
                    "Condition ranges require finite nonnegative ordered endpoints");
        }
        return new GuiStyleCondition(kind, minimum, maximum, List.of());
    }

    public GuiStyleCondition and(GuiStyleCondition other) { return allOf(this, other); }
    public GuiStyleCondition or(GuiStyleCondition other) { return anyOf(this, other); }
    public GuiStyleCondition not() { return new GuiStyleCondition(Kind.NOT, 0.0, 0.0, List.of(this)); }

    public static GuiStyleCondition allOf(GuiStyleCondition... conditions) {
        return compose(Kind.AND, conditions);
    }

    public static GuiStyleCondition anyOf(GuiStyleCondition... conditions) {
        return compose(Kind.OR, conditions);
    }

    private static GuiStyleCondition compose(Kind kind, GuiStyleCondition[] conditions) {
        Objects.requireNonNull(conditions, "conditions");
        // 64 operands plus their parent would already be 65 nodes; the array is cloned so later
        // writes to the caller's array cannot change the tree.
        if (conditions.length == 0 || conditions.length >= MAX_NODES) {
            throw new IllegalArgumentException("Condition composition requires 1 to 63 operands");
        }
        return new GuiStyleCondition(kind, 0.0, 0.0,
                Arrays.asList(conditions.clone()));
    }

    public boolean matches(GuiEnvironment environment) {
        Objects.requireNonNull(environment, "environment");
        return switch (kind) {
            case ALWAYS -> true;
            case WIDTH -> within(environment.canvasWidth());
            case HEIGHT -> within(environment.canvasHeight());
            // With a height of zero the ratio is Infinity (or NaN when width is also zero), and
            // both fail within because the maximum is finite.
            case ASPECT -> within((double) environment.canvasWidth() / environment.canvasHeight());
            // allMatch and anyMatch stop at the first deciding child.
            case AND -> children.stream().allMatch(child -> child.matches(environment));
            case OR -> children.stream().anyMatch(child -> child.matches(environment));
            case NOT -> !children.getFirst().matches(environment);
        };
    }

    private boolean within(double value) { return value >= minimum && value <= maximum; }
    public boolean unconditional() { return kind == Kind.ALWAYS; }
    public int nodeCount() { return nodes; }
    public int depth() { return depth; }

    @Override
    public boolean equals(Object other) {
        // Equality is structural over kind, endpoints and children; nodes and depth are derived
        // from children, so they need no comparison.
        return other instanceof GuiStyleCondition condition
                && kind == condition.kind
                && Double.compare(minimum, condition.minimum) == 0
                && Double.compare(maximum, condition.maximum) == 0
                && children.equals(condition.children);
    }

    @Override
    public int hashCode() {
        return Objects.hash(kind, minimum, maximum, children);
    }
}
