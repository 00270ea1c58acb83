package com.lannonia.api.gui;

/** Shared edit helpers of the single- and multi-line text input states. */
final class TextInputEditSupport {
    private TextInputEditSupport() {
    }

    /**
     * Maps a caret in the raw candidate onto the transformed text. Equal lengths keep the index.
     * Otherwise the text the transformer left alone at either end anchors the caret: a caret in the
     * untouched head keeps its index, one in the untouched tail keeps its distance from the end, and
     * one inside the changed middle goes to the end of the changed part. Example: a digits-only
     * transformer turns "12a|3" into "123" and the caret lands after "12".
     */
    static int translateCursor(String raw, int cursor, String transformed) {
        int caret = Math.max(0, Math.min(cursor, raw.length()));
        if (raw.length() == transformed.length()) {
            return caret;
        }
        int prefix = 0;
        int shorter = Math.min(raw.length(), transformed.length());
        while (prefix < shorter && raw.charAt(prefix) == transformed.charAt(prefix)) {
            prefix++;
        }
        int suffix = 0;
        while (suffix < shorter - prefix
                && raw.charAt(raw.length() - 1 - suffix) == transformed.charAt(transformed.length() - 1 - suffix)) {
            suffix++;
        }
        if (caret <= prefix) {
            return caret;
        }
        int tailStart = raw.length() - suffix;
        if (caret >= tailStart) {
            return transformed.length() - (raw.length() - caret);
        }
        return transformed.length() - suffix;
    }
}
