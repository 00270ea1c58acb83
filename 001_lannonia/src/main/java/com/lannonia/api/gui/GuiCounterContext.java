/*
 * Tracks nested counter values and quote depth while content is generated. Each counter name maps
 * to a stack whose top is the innermost value. enter applies resets, then sets, then increments,
 * and returns a Frame naming the levels it pushed; exit must receive that frame to pop exactly
 * those levels. value and chain read the stacks, while the quote methods share one depth that
 * moves independently of the counters.
 */
package com.lannonia.api.gui;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class GuiCounterContext {
    private final Map<String, Deque<Integer>> values = new LinkedHashMap<>();
    private int quoteDepth;

    Frame enter(List<GuiCounterOperation> resets, List<GuiCounterOperation> sets,
                List<GuiCounterOperation> increments) {
        List<String> created = new ArrayList<>();
        // A reset always pushes a new level, even when the name already exists, so the outer value
        // is hidden until exit.
        for (GuiCounterOperation operation : resets) {
            values.computeIfAbsent(operation.name(), ignored -> new ArrayDeque<>())
                    .push(operation.value());
            created.add(operation.name());
        }
        for (GuiCounterOperation operation : sets) {
            Deque<Integer> stack = values.computeIfAbsent(operation.name(), ignored -> new ArrayDeque<>());
            // Setting or incrementing a counter with no level creates one at the operation's
            // value, so an increment effectively starts from zero. An existing top is replaced in
            // place and not recorded, so exit does not undo it.
            if (stack.isEmpty()) {
                stack.push(operation.value());
                created.add(operation.name());
            } else {
                stack.pop();
                stack.push(operation.value());
            }
        }
        for (GuiCounterOperation operation : increments) {
            Deque<Integer> stack = values.computeIfAbsent(operation.name(), ignored -> new ArrayDeque<>());
            if (stack.isEmpty()) {
                stack.push(operation.value());
                created.add(operation.name());
            } else {
                stack.push(stack.pop() + operation.value());
            }
        }
        return new Frame(List.copyOf(created));
    }

    void exit(Frame frame) {
        List<String> created = frame.created();
        // Pops in reverse order of creation. A name reset twice in one enter is listed twice and
        // so pops twice. An emptied stack drops its name, which makes value return 0 again.
        for (int index = created.size() - 1; index >= 0; index--) {
            String name = created.get(index);
            Deque<Integer> stack = values.get(name);
            if (stack != null && !stack.isEmpty()) {
                stack.pop();
                if (stack.isEmpty()) {
                    values.remove(name);
                }
            }
        }
    }

    int value(String name) {
        Deque<Integer> stack = values.get(name);
        return stack == null || stack.isEmpty() ? 0 : stack.peek();
    }

    String chain(String name, String separator, GuiCounterStyle style) {
        Deque<Integer> stack = values.get(name);
        if (stack == null || stack.isEmpty()) {
            return style.format(0);
        }
        // reversed puts the outermost level first: levels 1 then 3 with separator "." give "1.3".
        return stack.reversed().stream()
                .map(style::format)
                .reduce((left, right) -> left + separator + right)
                .orElse("");
    }

    String openQuote(GuiQuotePairs quotes) {
        // open reads the depth before incrementing and close reads it after decrementing, so a
        // matched pair uses the same level; the clamp keeps unmatched closes from going below
        // zero.
        String value = quotes.open(quoteDepth);
        quoteDepth++;
        return value;
    }

    String closeQuote(GuiQuotePairs quotes) {
        quoteDepth = Math.max(0, quoteDepth - 1);
        return quotes.close(quoteDepth);
    }

    /**
     * Moves the depth without producing text, so later quotes nest as if a quote had been written.
     */
    void noOpenQuote() {
        quoteDepth++;
    }

    void noCloseQuote() {
        quoteDepth = Math.max(0, quoteDepth - 1);
    }

    record Frame(List<String> created) {
    }
}
