// Stand-in for Minecraft's formatted character sequence (the host's part, not render-lib's): styled code points, fed one by one.
package net.minecraft.util;

import java.util.Optional;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;

@FunctionalInterface
public interface FormattedCharSequence {
    /** Feeds every code point to {@code sink}; false when the sink stopped early. */
    boolean accept(FormattedCharSink sink);

    static FormattedCharSequence fromComponent(Component component) {
        return sink -> {
            int[] index = {0};
            return component.visit((style, text) -> {
                for (int i = 0; i < text.length(); ) {
                    int codePoint = text.codePointAt(i);
                    if (!sink.accept(index[0]++, style, codePoint)) {
                        return Optional.of(Boolean.FALSE);
                    }
                    i += Character.charCount(codePoint);
                }
                return Optional.<Boolean>empty();
            }, Style.EMPTY).isEmpty();
        };
    }
}
