// Stand-in for Minecraft's TrueType provider definition (the host's part, not render-lib's): a TTF face at a size; loading
// reads the file from "<namespace>:font/<path>" and gives a provider without glyph pixels.
package net.minecraft.client.gui.font.providers;

import com.mojang.blaze3d.font.GlyphProvider;
import com.mojang.datafixers.util.Either;
import java.io.InputStream;
import net.minecraft.resources.Identifier;

public record TrueTypeGlyphProviderDefinition(Identifier location, float size, float oversample, Shift shift, String skip)
        implements GlyphProviderDefinition {
    @Override
    public Either<Loader, Reference> unpack() {
        return Either.left(manager -> {
            try (InputStream input = manager.open(location.withPrefix("font/"))) {
                input.readAllBytes();
            }
            return new GlyphProvider() {
            };
        });
    }

    public record Shift(float x, float y) {
        public static final Shift NONE = new Shift(0, 0);
    }
}
