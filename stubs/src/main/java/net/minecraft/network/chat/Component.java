// Stand-in for Minecraft's text component (the host's part, not render-lib's): a piece of styled text with siblings.
package net.minecraft.network.chat;

import java.util.List;
import net.minecraft.util.FormattedCharSequence;

public interface Component extends FormattedText {
    static MutableComponent literal(String text) {
        return new MutableComponent(text);
    }

    static MutableComponent empty() {
        return new MutableComponent("");
    }

    Style getStyle();

    List<Component> getSiblings();

    /** This component's own text, without its siblings. */
    String contents();

    default MutableComponent copy() {
        MutableComponent copy = new MutableComponent(contents()).setStyle(getStyle());
        getSiblings().forEach(copy::append);
        return copy;
    }

    default String getString() {
        StringBuilder text = new StringBuilder();
        visit((style, part) -> {
            text.append(part);
            return java.util.Optional.empty();
        }, Style.EMPTY);
        return text.toString();
    }

    default FormattedCharSequence getVisualOrderText() {
        return FormattedCharSequence.fromComponent(this);
    }
}
