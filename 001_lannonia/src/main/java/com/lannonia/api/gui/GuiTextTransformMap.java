/*
 * Applies an uppercase, lowercase or capitalize transform to a string and records, for each UTF-16
 * unit of the result, the source offset it came from. Positions in the displayed text can then be
 * mapped back to the source. apply walks the source one code point at a time and builds the output
 * and the offset map together. sourceOffset reads that map.
 */
package com.lannonia.api.gui;

import com.ibm.icu.text.BreakIterator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

record GuiTextTransformMap(String text, int[] transformedToSource) {
    static GuiTextTransformMap apply(String source, GuiTextStyle.TextTransform transform, Locale locale) {
        // With no transform or an empty source, the map is the identity with length + 1 entries,
        // so the end offset maps too.
        if (transform == GuiTextStyle.TextTransform.NONE || source.isEmpty()) {
            int[] identity = new int[source.length() + 1];
            for (int i = 0; i <= source.length(); i++) identity[i] = i;
            return new GuiTextTransformMap(source, identity);
        }
        StringBuilder out = new StringBuilder(source.length());
        List<Integer> map = new ArrayList<>(source.length() + 1);
        BreakIterator words = BreakIterator.getWordInstance(locale);
        words.setText(source);
        boolean capitalize = transform == GuiTextStyle.TextTransform.CAPITALIZE;
        // Capitalize tracks the current word span from ICU word boundaries: wordStart begins at 0
        // and wordEnd at the next boundary.
        int wordStart = capitalize ? words.first() : -1;
        int wordEnd = capitalize ? words.next() : -1;
        int i = 0;
        while (i < source.length()) {
            int cp = source.codePointAt(i);
            int length = Character.charCount(cp);
            String piece = source.substring(i, i + length);
            String transformed = switch (transform) {
                case UPPERCASE -> piece.toUpperCase(locale);
                case LOWERCASE -> piece.toLowerCase(locale);
                // Only a letter that starts a word is uppercased. For "hello world" the boundaries
                // are 0, 5, 6 and 11, so only 'h' at 0 and 'w' at 6 change.
                case CAPITALIZE -> i == wordStart && Character.isLetter(cp) ? piece.toUpperCase(locale) : piece;
                default -> piece;
            };
            out.append(transformed);
            // Case mapping can change the length, as when ß uppercases to "SS". Every output unit
            // gets its own entry, and all of them point at the same source offset i.
            for (int j = 0; j < transformed.length(); j++) map.add(i);
            int next = i + length;
            // Moves the word span forward past everything consumed so far, so the wordStart check
            // on the next code point sees the right boundary.
            while (capitalize && wordEnd != -1 && next >= wordEnd) {
                wordStart = wordEnd;
                wordEnd = words.next();
            }
            i = next;
        }
        // Sentinel entry that maps the output end to the source end.
        map.add(source.length());
        int[] array = map.stream().mapToInt(Integer::intValue).toArray();
        if (array.length != out.length() + 1) {
            array = Arrays.copyOf(array, out.length() + 1);
            array[out.length()] = source.length();
        }
        return new GuiTextTransformMap(out.toString(), array);
    }

    int sourceOffset(int transformedOffset) {
        // Clamps the offset to the map, so a negative offset maps to the first entry and one past
        // the end maps to the source length.
        return transformedToSource[Math.max(0, Math.min(transformedOffset, transformedToSource.length - 1))];
    }
}
