// Stand-in for Minecraft's text style (the host's part, not render-lib's): colour, bold, italic, lines, obfuscation, font.
package net.minecraft.network.chat;

/**
 * Only colour, the five flags and font are kept, whereas Minecraft's style also carries click and
 * hover events, insertion text and a shadow colour.
 */
public record Style(TextColor color, Boolean bold, Boolean italic, Boolean underlined, Boolean strikethrough,
        Boolean obfuscated, FontDescription font) {
    public static final Style EMPTY = new Style(null, null, null, null, null, null, null);

    public TextColor getColor() {
        return color;
    }

    public boolean isBold() {
        return bold == Boolean.TRUE;
    }

    public boolean isItalic() {
        return italic == Boolean.TRUE;
    }

    public boolean isUnderlined() {
        return underlined == Boolean.TRUE;
    }

    public boolean isStrikethrough() {
        return strikethrough == Boolean.TRUE;
    }

    public boolean isObfuscated() {
        return obfuscated == Boolean.TRUE;
    }

    public FontDescription getFont() {
        return font == null ? FontDescription.DEFAULT : font;
    }

    public Style withBold(Boolean value) {
        return new Style(color, value, italic, underlined, strikethrough, obfuscated, font);
    }

    public Style withItalic(Boolean value) {
        return new Style(color, bold, value, underlined, strikethrough, obfuscated, font);
    }

    public Style withFont(FontDescription value) {
        return new Style(color, bold, italic, underlined, strikethrough, obfuscated, value);
    }

    /** This style with what it leaves unset taken from {@code parent}. */
    public Style applyTo(Style parent) {
        return new Style(color != null ? color : parent.color, bold != null ? bold : parent.bold,
                italic != null ? italic : parent.italic, underlined != null ? underlined : parent.underlined,
                strikethrough != null ? strikethrough : parent.strikethrough,
                obfuscated != null ? obfuscated : parent.obfuscated, font != null ? font : parent.font);
    }
}
