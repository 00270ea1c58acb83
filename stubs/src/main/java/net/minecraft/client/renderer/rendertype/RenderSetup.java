// Stand-in for Minecraft's render setup (the host's part, not render-lib's): the pipeline, textures and options of a render type.
package net.minecraft.client.renderer.rendertype;

import com.mojang.blaze3d.pipeline.RenderPipeline;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;

/**
 * Holds what a render type needs; the builder starts at buffer size 1536 with every flag off, and
 * Map.copyOf freezes the textures in an order that need not match insertion.
 */
public record RenderSetup(RenderPipeline pipeline, Map<String, Identifier> textures, int bufferSize, boolean useLightmap,
        boolean useOverlay, boolean sortOnUpload) {

    public static RenderSetupBuilder builder(RenderPipeline pipeline) {
        return new RenderSetupBuilder(pipeline);
    }

    public static final class RenderSetupBuilder {
        private final RenderPipeline pipeline;
        private final Map<String, Identifier> textures = new LinkedHashMap<>();
        private int bufferSize = 1536;
        private boolean useLightmap;
        private boolean useOverlay;
        private boolean sortOnUpload;

        private RenderSetupBuilder(RenderPipeline pipeline) {
            this.pipeline = pipeline;
        }

        public RenderSetupBuilder withTexture(String sampler, Identifier texture) {
            textures.put(sampler, texture);
            return this;
        }

        public RenderSetupBuilder bufferSize(int bufferSize) {
            this.bufferSize = bufferSize;
            return this;
        }

        public RenderSetupBuilder useLightmap() {
            this.useLightmap = true;
            return this;
        }

        public RenderSetupBuilder useOverlay() {
            this.useOverlay = true;
            return this;
        }

        public RenderSetupBuilder sortOnUpload() {
            this.sortOnUpload = true;
            return this;
        }

        public RenderSetup createRenderSetup() {
            return new RenderSetup(pipeline, Map.copyOf(textures), bufferSize, useLightmap, useOverlay, sortOnUpload);
        }
    }
}
