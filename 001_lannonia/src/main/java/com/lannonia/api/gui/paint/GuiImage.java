package com.lannonia.api.gui.paint;

import com.lannonia.api.gui.GuiGradient;
import com.lannonia.api.gui.GuiImageSource;
import com.lannonia.api.gui.GuiSvgDocument;
import com.lannonia.api.gui.GuiSvgSource;

import java.util.Objects;

/// Static image source used by GUI paint operations.
public sealed interface GuiImage permits
        GuiImage.Raster,
        GuiImage.Svg,
        GuiImage.RetainedSvg,
        GuiImage.Gradient,
        GuiImage.Mesh,
        GuiImage.Worklet {

    static GuiImage raster(GuiImageSource source) {
        return new Raster(source);
    }

    static GuiImage svg(GuiSvgSource source) {
        return new Svg(source);
    }

    /**
     * Passing a document rather than a source gives RetainedSvg, not Svg.
     */
    static GuiImage svg(GuiSvgDocument document) {
        return new RetainedSvg(document);
    }

    static GuiImage gradient(GuiGradient gradient) {
        return new Gradient(gradient);
    }

    static GuiImage mesh(GuiMeshGradient mesh) {
        return new Mesh(mesh);
    }

    static GuiImage worklet(GuiPaintWorklet worklet) {
        return new Worklet(worklet);
    }

    /// Raster image source.
    record Raster(GuiImageSource source) implements GuiImage {
        public Raster {
            Objects.requireNonNull(source, "source");
        }
    }

    /// SVG source.
    record Svg(GuiSvgSource source) implements GuiImage {
        public Svg {
            Objects.requireNonNull(source, "source");
        }
    }

    /// Typed SVG document used directly as an image.
    record RetainedSvg(GuiSvgDocument document) implements GuiImage {
        public RetainedSvg {
            Objects.requireNonNull(document, "document");
        }
    }

    /// Gradient definition, copied on construction.
    final class Gradient implements GuiImage {
        private final GuiGradient gradient;

        public Gradient(GuiGradient gradient) {
            // The copy means later changes to the caller's gradient do not reach this image.
            this.gradient = Objects.requireNonNull(gradient, "gradient").copy();
        }

        /// Returns a defensive copy of the gradient definition.
        public GuiGradient gradient() {
            return this.gradient.copy();
        }

        /**
         * Returns the internal instance without copying; callers must not mutate it, or this image
         * changes with it.
         */
        public GuiGradient retainedGradient() {
            return this.gradient;
        }
    }

    /// Coons-patch mesh definition with optional cubic Bezier controls.
    record Mesh(GuiMeshGradient mesh) implements GuiImage {
        public Mesh {
            Objects.requireNonNull(mesh, "mesh");
        }
    }

    /// Image produced by a paint worklet.
    record Worklet(GuiPaintWorklet worklet) implements GuiImage {
        public Worklet {
            Objects.requireNonNull(worklet, "worklet");
        }
    }
}
