// Stand-in for Minecraft's glyph provider definition (the host's part, not render-lib's): unpacks to a loader or a reference.
package net.minecraft.client.gui.font.providers;

import com.mojang.blaze3d.font.GlyphProvider;
import com.mojang.datafixers.util.Either;
import java.io.IOException;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceManager;

public interface GlyphProviderDefinition {
    Either<Loader, Reference> unpack();

    @FunctionalInterface
    interface Loader {
        GlyphProvider load(ResourceManager manager) throws IOException;
    }

    /** Points at another font definition by id. */
    record Reference(Identifier id) {
    }
}
