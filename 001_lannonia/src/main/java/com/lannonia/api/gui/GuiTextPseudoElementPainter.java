/*
 * Static helpers that draw the pseudo-element parts of a text control. Each helper looks up the
 * component's computed style for its pseudo-element and uses a built-in default when none exists.
 * Selection and named highlights fill a rectangle with a background. The foreground helper
 * re-renders text in the pseudo-element's colour or paint, limited to a clip. The caret helper
 * turns a caret rectangle into a bar, block or underscore shape. A pseudo-element's OPACITY
 * multiplies into what is drawn.
 */
package com.lannonia.api.gui;

import com.lannonia.api.RenderColor;
import com.lannonia.api.gui.style.GuiComputedStyle;
import com.lannonia.api.gui.style.GuiPseudoElement;
import com.lannonia.api.gui.style.GuiStyleProperties;

/** Paints text pseudo-elements: placeholder, selection, highlights, foreground and caret. */
final class GuiTextPseudoElementPainter {
    private GuiTextPseudoElementPainter() {
    }

    /**
     * Starts from a copy of the fallback with a built-in placeholder colour. A PLACEHOLDER style
     * replaces both colour and text paint outright, even with null, and multiplies opacity rather
     * than replacing it.
     */
    static GuiStyle placeholderStyle(GuiComponent<?> component, GuiStyle fallback) {
        GuiStyle result = fallback.copy();
        result.color = RenderColor.argb(0x99CBD5E1);
        component.pseudoElementStyle(GuiPseudoElement.PLACEHOLDER).ifPresent(computed -> {
            result.color = computed.get(GuiStyleProperties.COLOR);
            result.textPaint = computed.get(GuiStyleProperties.TEXT_PAINT);
            result.opacity *= computed.get(GuiStyleProperties.OPACITY).floatValue();
        });
        return result;
    }

    static void paintSelection(GuiRenderContext context, GuiComponent<?> component, GuiRect rect) {
        GuiComputedStyle style = component.pseudoElementStyle(GuiPseudoElement.SELECTION).orElse(null);
        // Without a SELECTION style the built-in selection colour is filled at full opacity.
        paintBackground(context, style, rect, RenderColor.argb(0x883B82F6));
    }

    static void paintHighlight(
            GuiRenderContext context,
            GuiComponent<?> component,
            String name,
            GuiRect rect
    ) {
        GuiComputedStyle style = component.pseudoElementStyle(GuiPseudoElement.highlight(name)).orElse(null);
        // Highlights have no built-in look, so an unstyled name paints nothing.
        if (style != null) {
            paintBackground(context, style, rect, RenderColor.TRANSPARENT);
        }
    }

    static void repaintForeground(
            GuiRenderContext context,
            GuiComponent<?> component,
            GuiPseudoElement pseudoElement,
            GuiRect clip,
            GuiRichText text,
            float x,
            float y,
            float maxWidth,
            float baseOpacity
    ) {
        GuiComputedStyle style = component.pseudoElementStyle(pseudoElement).orElse(null);
        // Nothing is drawn without a style, for empty text, or when the combined opacity is zero
        // or below.
        if (style == null || text.text().isEmpty()) {
            return;
        }
        RenderColor color = style.get(GuiStyleProperties.COLOR);
        GuiTextPaint paint = style.get(GuiStyleProperties.TEXT_PAINT);
        float opacity = baseOpacity * style.get(GuiStyleProperties.OPACITY).floatValue();
        if (opacity <= 0.0F) {
            return;
        }
        GuiRichText.Builder styled = GuiRichText.builder();
        for (GuiRichText.Span span : text.spans()) {
            GuiTextStyle.Builder spanStyle = span.style().toBuilder();
            // A paint wins over a plain colour. When both are null, each span keeps its own
            // styling.
            if (paint != null) {
                spanStyle.paint(paint);
            } else if (color != null) {
                spanStyle.color(color);
            }
            // Each span is re-added with its own substring, so span boundaries survive the
            // restyle.
            styled.append(text.text().substring(span.start(), span.end()), spanStyle.build());
        }
        // The scissor limits the restyled text to clip. The finally block pops it even if
        // rendering throws, which keeps the scissor stack balanced.
        context.pushScissor(new GuiBox(clip.x(), clip.y(), clip.width(), clip.height()));
        try {
            GuiRichText foreground = styled.build();
            GuiTextStyle fallback = foreground.spans().isEmpty()
                    ? GuiTextStyle.DEFAULT
                    : foreground.spans().getFirst().style();
            context.renderText(foreground, fallback, x, y, maxWidth, opacity);
        } finally {
            context.popScissor();
        }
    }

    static void paintCaret(GuiRenderContext context, GuiComponent<?> component, GuiRect caret,
            double animationTimeSeconds) {
        GuiComputedStyle style = component.pseudoElementStyle(GuiPseudoElement.CARET).orElse(null);
        // A CARET pseudo-element's caret style overrides the component's resolved one.
        GuiCaretStyle caretStyle = style == null
                ? component.resolvedStyle().caretStyle
                : style.get(GuiStyleProperties.CARET_STYLE);
        // A hidden caret, or a blink animation in its off phase at this time, draws nothing.
        if (!caretStyle.visible() || !caretStyle.animation().visibleAt(animationTimeSeconds)) {
            return;
        }
        // A width of zero or less means automatic: 55% of the caret height but no less than the
        // thickness. For height 20 and thickness 2 that gives 11.
        float automaticBlockWidth = Math.max(caretStyle.thickness(), caret.height() * 0.55F);
        float blockWidth = caretStyle.width() <= 0.0F ? automaticBlockWidth : caretStyle.width();
        // BAR uses the thickness as its width. UNDERSCORE is a thickness-tall strip along the
        // caret's bottom edge, as wide as the block.
        GuiRect geometry = switch (caretStyle.shape()) {
            case BAR -> new GuiRect(caret.x(), caret.y(), caretStyle.thickness(), caret.height());
            case BLOCK -> new GuiRect(caret.x(), caret.y(), blockWidth, caret.height());
            case UNDERSCORE -> new GuiRect(caret.x(), caret.bottom() - caretStyle.thickness(),
                    blockWidth, caretStyle.thickness());
        };
        GuiTextPaint paint = caretStyle.paint();
        float opacity = style == null ? 1.0F : style.get(GuiStyleProperties.OPACITY).floatValue();
        RenderColor pseudoColor = style == null ? null : style.get(GuiStyleProperties.COLOR);
        // The pseudo-element colour is used only when the caret style still has the default paint,
        // so an explicit caret paint wins. A fully transparent colour is ignored.
        if (pseudoColor != null && pseudoColor.alpha() > 0
                && paint.equals(GuiCaretStyle.DEFAULT.paint())) {
            paint = GuiTextPaint.solid(pseudoColor);
        }
        paintRect(context, geometry, paint, opacity);
    }

    /**
     * Uses the style's background colour, or its text colour when the background is fully
     * transparent. Without a style, the fallback is used at opacity 1. Nothing is filled when
     * alpha or opacity is zero.
     */
    private static void paintBackground(GuiRenderContext context, GuiComputedStyle style,
            GuiRect rect, RenderColor fallback) {
        RenderColor background = style == null ? fallback : style.get(GuiStyleProperties.BACKGROUND_COLOR);
        if (style != null && background.alpha() == 0) {
            background = style.get(GuiStyleProperties.COLOR);
        }
        float opacity = style == null ? 1.0F : style.get(GuiStyleProperties.OPACITY).floatValue();
        if (background.alpha() > 0 && opacity > 0.0F) {
            context.fillVisible(rect.x(), rect.y(), rect.right(), rect.bottom(), background.withOpacity(opacity).argb());
        }
    }

    /**
     * Solid paints become a plain fill. Gradients go through renderBox with a one-off style
     * carrying only the opacity and gradient.
     */
    private static void paintRect(GuiRenderContext context, GuiRect rect, GuiTextPaint paint, float opacity) {
        if (paint.isSolid()) {
            context.fillVisible(
                    rect.x(), rect.y(), rect.right(), rect.bottom(),
                    paint.solidColor().withOpacity(opacity).argb()
            );
            return;
        }
        GuiStyle shapeStyle = new GuiStyle();
        shapeStyle.opacity = opacity;
        shapeStyle.gradient = paint.toGuiGradient();
        context.renderBox(new GuiBox(rect.x(), rect.y(), rect.width(), rect.height()), shapeStyle);
    }
}
