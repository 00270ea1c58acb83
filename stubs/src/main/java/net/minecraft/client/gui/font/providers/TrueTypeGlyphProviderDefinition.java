// Stand-in for Minecraft's TrueType provider definition (the host's part, not render-lib's): a TTF face at a size; loading
// reads the file from "<namespace>:font/<path>" and gives a provider that holds the code points the face can show (no pixels).
package net.minecraft.client.gui.font.providers;

import com.mojang.blaze3d.font.GlyphProvider;
import com.mojang.blaze3d.font.UnbakedGlyph;
import com.mojang.datafixers.util.Either;
import java.awt.Font;
import java.awt.FontFormatException;
import java.io.IOException;
import java.io.InputStream;
import net.minecraft.resources.Identifier;

public record TrueTypeGlyphProviderDefinition(Identifier location, float size, float oversample, Shift shift, String skip)
        implements GlyphProviderDefinition {
    @Override
    public Either<Loader, Reference> unpack() {
        return Either.left(manager -> {
            Font face;
            try (InputStream input = manager.open(location.withPrefix("font/"))) {
                face = Font.createFont(Font.TRUETYPE_FONT, input);
            } catch (FontFormatException exception) {
                throw new IOException("Not a TrueType font: " + location, exception);
            }
            UnbakedGlyph glyph = new UnbakedGlyph() {
            };
            return new GlyphProvider() {
                @Override
                public UnbakedGlyph getGlyph(int codePoint) {
                    return face.canDisplay(codePoint) ? glyph : null;
                }
            };
        });
    }

    public record Shift(float x, float y) {
        public static final Shift NONE = new Shift(0, 0);
    }
}
