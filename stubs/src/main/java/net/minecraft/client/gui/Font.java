// Stand-in for Minecraft's text font (the host's part, not render-lib's): every code point advances 6 GUI pixels,
// lines are 9 high, and text wraps at spaces.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import net.minecraft.client.gui.font.glyphs.EffectGlyph;
import net.minecraft.network.chat.FontDescription;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;

public class Font {
    /**
     * Every code point counts as 6 GUI pixels, whatever its glyph or style; Minecraft's font adds
     * up each glyph's own advance from its font set, so real widths vary.
     */
    private static final int ADVANCE = 6;

    public final int lineHeight = 9;
    /**
     * Kept but never asked for glyphs in this stub; Minecraft's font looks its glyphs up through
     * it.
     */
    private final Provider provider;

    public Font(Provider provider) {
        this.provider = provider;
    }

    public int width(FormattedText text) {
        int[] count = {0};
        text.visit((style, content) -> {
            count[0] += content.codePointCount(0, content.length());
            return Optional.empty();
        }, Style.EMPTY);
        return count[0] * ADVANCE;
    }

    public int width(FormattedCharSequence text) {
        int[] count = {0};
        text.accept((index, style, codePoint) -> {
            count[0]++;
            return true;
        });
        return count[0] * ADVANCE;
    }

    /** Breaks {@code text} into lines no wider than maxWidth, at spaces where it can and at newlines. */
    public List<FormattedCharSequence> split(FormattedText text, int maxWidth) {
        List<Style> styles = new ArrayList<>();
        List<Integer> codePoints = new ArrayList<>();
        text.visit((style, content) -> {
            content.codePoints().forEach(codePoint -> {
                styles.add(style);
                codePoints.add(codePoint);
            });
            return Optional.empty();
        }, Style.EMPTY);
        int perLine = Math.max(1, maxWidth / ADVANCE);
        List<FormattedCharSequence> lines = new ArrayList<>();
        int start = 0;
        while (start <= codePoints.size()) {
            int end = start;
            int lastSpace = -1;
            while (end < codePoints.size() && codePoints.get(end) != '\n' && end - start < perLine) {
                if (codePoints.get(end) == ' ') {
                    lastSpace = end;
                }
                end++;
            }
            boolean overflow = end < codePoints.size() && codePoints.get(end) != '\n';
            if (overflow && codePoints.get(end) != ' ' && lastSpace > start) {
                end = lastSpace;
            }
            lines.add(line(styles.subList(start, end), codePoints.subList(start, end)));
            // Skips the newline or the space the line broke at.
            start = end < codePoints.size() && (codePoints.get(end) == '\n' || codePoints.get(end) == ' ') ? end + 1 : end;
            if (end == codePoints.size()) {
                break;
            }
        }
        return lines;
    }

    private static FormattedCharSequence line(List<Style> styles, List<Integer> codePoints) {
        List<Style> lineStyles = List.copyOf(styles);
        List<Integer> lineCodePoints = List.copyOf(codePoints);
        return sink -> {
            for (int i = 0; i < lineCodePoints.size(); i++) {
                if (!sink.accept(i, lineStyles.get(i), lineCodePoints.get(i))) {
                    return false;
                }
            }
            return true;
        };
    }

    public enum DisplayMode {
        NORMAL,
        SEE_THROUGH
    }

    /** Where a font takes its glyphs from. */
    public interface Provider {
        GlyphSource glyphs(FontDescription description);

        EffectGlyph effect();
    }
}
