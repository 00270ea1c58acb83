// Stand-in for Minecraft's mutable text component (the host's part, not render-lib's): literal text, a style and siblings.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.UnaryOperator;

public class MutableComponent implements Component {
    private final String text;
    private final List<Component> siblings = new ArrayList<>();
    private Style style = Style.EMPTY;

    MutableComponent(String text) {
        this.text = text;
    }

    @Override
    public String contents() {
        return text;
    }

    @Override
    public Style getStyle() {
        return style;
    }

    @Override
    public List<Component> getSiblings() {
        return siblings;
    }

    public MutableComponent setStyle(Style style) {
        this.style = style;
        return this;
    }

    public MutableComponent withStyle(UnaryOperator<Style> change) {
        return setStyle(change.apply(style));
    }

    public MutableComponent append(Component sibling) {
        siblings.add(sibling);
        return this;
    }

    public MutableComponent append(String sibling) {
        return append(Component.literal(sibling));
    }

    @Override
    public <T> Optional<T> visit(StyledContentConsumer<T> consumer, Style parent) {
        Style merged = style.applyTo(parent);
        Optional<T> result = consumer.accept(merged, text);
        for (int i = 0; result.isEmpty() && i < siblings.size(); i++) {
            result = siblings.get(i).visit(consumer, merged);
        }
        return result;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof MutableComponent component && text.equals(component.text)
                && style.equals(component.style) && siblings.equals(component.siblings);
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hash(text, style, siblings);
    }

    @Override
    public String toString() {
        // toString here gives only the plain text, while Minecraft's MutableComponent spells out
        // its contents, style and siblings.
        return getString();
    }
}
