// Stand-in for Minecraft's formatted text (the host's part, not render-lib's): text that can be walked piece by piece.
package net.minecraft.network.chat;

import java.util.Optional;

public interface FormattedText {
    /** Walks the pieces with their styles merged onto {@code style}; a non-empty result stops the walk. */
    <T> Optional<T> visit(StyledContentConsumer<T> consumer, Style style);

    interface StyledContentConsumer<T> {
        Optional<T> accept(Style style, String content);
    }
}
