/*
 * Fluent style, transition, animation and state setters for a component, each returning self() so
 * calls can be chained. Most paint and box setters branch on writingState(): inside a state writer
 * they record the value in the active state's property map, and otherwise they update the
 * component's own layout or style fields and mirror the value into the modern inline style through
 * writeModernInline. Layered paint and effect setters throw instead of writing state. Transition
 * and animation calls go to animationController, which is keyed by GuiProperty, to
 * styleAnimationController, which is keyed by GuiStyleProperty, or to both.
 */
package com.lannonia.api.gui;

import com.lannonia.api.RenderColor;
import com.lannonia.api.gui.effects.GuiBackfaceVisibility;
import com.lannonia.api.gui.effects.GuiClipPath;
import com.lannonia.api.gui.effects.GuiFilterChain;
import com.lannonia.api.gui.effects.GuiMaskLayer;
import com.lannonia.api.gui.effects.GuiMotionPath;
import com.lannonia.api.gui.effects.GuiTransform;
import com.lannonia.api.gui.effects.GuiTransformBox;
import com.lannonia.api.gui.effects.GuiTransformOrigin;
import com.lannonia.api.gui.effects.GuiTransformStyle;
import com.lannonia.api.gui.paint.GuiBackgroundLayer;
import com.lannonia.api.gui.paint.GuiBorder;
import com.lannonia.api.gui.paint.GuiBoxDecorationBreak;
import com.lannonia.api.gui.paint.GuiBoxShadow;
import com.lannonia.api.gui.paint.GuiOutline;
import com.lannonia.api.gui.style.GuiDirtyCategory;
import com.lannonia.api.gui.style.GuiStyleBuilder;
import com.lannonia.api.gui.style.GuiStyleProperties;
import com.lannonia.api.gui.style.GuiStyleProperty;
import com.lannonia.api.gui.style.GuiStyleValue;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;

/**
 * Typed style, transition, animation, and state-writing facade above the
 * internal property and animation systems.
 */
abstract class GuiComponentStyleApi<T extends GuiComponent<T>> extends GuiComponentLayoutApi<T> {

    /**
     * One value fans out to all four sides, so margin(4) stores 4, 4, 4, 4.
     */
    public T margin(float all) {
        return margin(all, all, all, all);
    }

    /**
     * Uses top/right/bottom/left order, so margin(2, 6) gives top 2, right 6, bottom 2, left 6.
     */
    public T margin(float vertical, float horizontal) {
        return margin(vertical, horizontal, vertical, horizontal);
    }

    public T margin(float top, float right, float bottom, float left) {
        // In state mode only the state's property map changes, and the component's own layout and
        // inline style stay as they were. Outside it, the layout margin and the four modern inline
        // properties are both written so the two systems hold the same numbers. Margins are never
        // clamped, so negative values reach both.
        if (writingState()) {
            GuiStateStyle state = activeStateStyle();
            state.properties.set(GuiProperty.MARGIN_TOP, top);
            state.properties.set(GuiProperty.MARGIN_RIGHT, right);
            state.properties.set(GuiProperty.MARGIN_BOTTOM, bottom);
            state.properties.set(GuiProperty.MARGIN_LEFT, left);
        } else {
            layout.margin.set(top, right, bottom, left);
            writeModernInline(GuiStyleProperties.MARGIN_TOP, top);
            writeModernInline(GuiStyleProperties.MARGIN_RIGHT, right);
            writeModernInline(GuiStyleProperties.MARGIN_BOTTOM, bottom);
            writeModernInline(GuiStyleProperties.MARGIN_LEFT, left);
        }
        return self();
    }

    /**
     * padding(3) expands to 3 on every side.
     */
    public T padding(float all) {
        return padding(all, all, all, all);
    }

    /**
     * padding(1, 5) gives top 1, right 5, bottom 1, left 5.
     */
    public T padding(float vertical, float horizontal) {
        return padding(vertical, horizontal, vertical, horizontal);
    }

    public T padding(float top, float right, float bottom, float left) {
        if (writingState()) {
            GuiStateStyle state = activeStateStyle();
            state.properties.set(GuiProperty.PADDING_TOP, top);
            state.properties.set(GuiProperty.PADDING_RIGHT, right);
            state.properties.set(GuiProperty.PADDING_BOTTOM, bottom);
            state.properties.set(GuiProperty.PADDING_LEFT, left);
        } else {
            layout.padding.set(top, right, bottom, left);
            // Only the modern inline copy is clamped at zero; layout.padding and the state map
            // keep the raw value, so padding(-3) leaves -3 in the layout but 0 in the modern
            // style.
            writeModernInline(GuiStyleProperties.PADDING_TOP, Math.max(0f, top));
            writeModernInline(GuiStyleProperties.PADDING_RIGHT, Math.max(0f, right));
            writeModernInline(GuiStyleProperties.PADDING_BOTTOM, Math.max(0f, bottom));
            writeModernInline(GuiStyleProperties.PADDING_LEFT, Math.max(0f, left));
        }
        return self();
    }

    public T color(RenderColor color) {
        // A null color is accepted in both branches and stored as is.
        if (writingState()) {
            activeStateStyle().properties.set(GuiProperty.COLOR, color);
        } else {
            style.color = color;
            writeModernInline(GuiStyleProperties.COLOR, color);
        }
        return self();
    }

    public T backgroundColor(RenderColor color) {
        if (writingState()) {
            activeStateStyle().properties.set(GuiProperty.BACKGROUND_COLOR, color);
        } else {
            style.backgroundColor = color;
            writeModernInline(GuiStyleProperties.BACKGROUND_COLOR, color);
        }
        return self();
    }

    public T borderColor(RenderColor color) {
        if (writingState()) {
            activeStateStyle().properties.set(GuiProperty.BORDER_COLOR, color);
        } else {
            style.borderColor = color;
            // Setting a single border color also sets the composite border to null, both in the
            // style field and in the modern inline style, so an earlier border(...) call no longer
            // sits alongside the individual values.
            style.border = null;
            writeModernInline(GuiStyleProperties.BORDER_COLOR, color);
            writeModernInline(GuiStyleProperties.BORDER, null);
        }
        return self();
    }

    public T borderWidth(float borderWidth) {
        if (writingState()) {
            activeStateStyle().properties.set(GuiProperty.BORDER_WIDTH, borderWidth);
        } else {
            style.borderWidth = borderWidth;
            style.border = null;
            // The clamp applies only to the modern copy: borderWidth(-2) stores -2 in
            // style.borderWidth but 0 inline, and the state branch keeps -2 as well.
            writeModernInline(GuiStyleProperties.BORDER_WIDTH, Math.max(0f, borderWidth));
            writeModernInline(GuiStyleProperties.BORDER, null);
        }
        return self();
    }

    public T cornerRadius(float cornerRadius) {
        // Clamped before the branch, so both paths see a value of at least zero, and
        // cornerRadius(-4) stores 0. Outside state mode it clears the composite border, as the
        // color and width setters do.
        float clamped = Math.max(0f, cornerRadius);
        if (writingState()) {
            activeStateStyle().properties.set(GuiProperty.CORNER_RADIUS, clamped);
        } else {
            style.cornerRadius = clamped;
            style.border = null;
            writeModernInline(GuiStyleProperties.CORNER_RADIUS, clamped);
            writeModernInline(GuiStyleProperties.BORDER, null);
        }
        return self();
    }

    public T opacity(float opacity) {
        // Limited to the range 0 to 1 in both paths: 1.5 becomes 1 and -0.2 becomes 0.
        float clamped = Math.max(0f, Math.min(1f, opacity));
        if (writingState()) {
            activeStateStyle().properties.set(GuiProperty.OPACITY, clamped);
        } else {
            style.opacity = clamped;
            writeModernInline(GuiStyleProperties.OPACITY, clamped);
        }
        return self();
    }

    public T shadow(GuiShadow shadow) {
        // Alias that takes the same path as boxShadow.
        return boxShadow(shadow);
    }

    public T boxShadow(GuiShadow shadow) {
        if (writingState()) {
            // The state map and the style field hold a copy made with copy(), so later changes to
            // the caller's object do not reach them; null clears the value. The modern inline
            // write receives the argument as passed, not that copy.
            activeStateStyle().properties.set(GuiProperty.SHADOW, shadow == null ? null : shadow.copy());
        } else {
            style.shadow = shadow == null ? null : shadow.copy();
            writeModernInline(GuiStyleProperties.BOX_SHADOW, shadow);
        }
        return self();
    }

    public T glow(GuiGlow glow) {
        // Alias that takes the same path as boxGlow.
        return boxGlow(glow);
    }

    public T boxGlow(GuiGlow glow) {
        if (writingState()) {
            // Copies on the same pattern as boxShadow: a copy in the state map or field, and the
            // original argument handed to the modern inline write.
            activeStateStyle().properties.set(GuiProperty.GLOW, glow == null ? null : glow.copy());
        } else {
            style.glow = glow == null ? null : glow.copy();
            writeModernInline(GuiStyleProperties.BOX_GLOW, glow);
        }
        return self();
    }

    public T gradient(GuiGradient gradient) {
        if (writingState()) {
            activeStateStyle().properties.set(GuiProperty.GRADIENT, gradient == null ? null : gradient.copy());
        } else {
            // Null clears the gradient; otherwise the field holds a copy.
            style.gradient = gradient == null ? null : gradient.copy();
            writeModernInline(GuiStyleProperties.GRADIENT, gradient);
        }
        return self();
    }

    public T animatedBorder(GuiAnimatedBorder animatedBorder) {
        if (writingState()) {
            activeStateStyle().properties.set(
                    GuiProperty.ANIMATED_BORDER,
                    animatedBorder == null ? null : animatedBorder.copy());
        } else {
            // Copied like the other paint objects, and null clears it.
            style.animatedBorder = animatedBorder == null ? null : animatedBorder.copy();
            writeModernInline(GuiStyleProperties.ANIMATED_BORDER, animatedBorder);
        }
        return self();
    }

    public T visible(boolean visible) {
        // Acts only on a real change, so repeated calls with the same value cause no invalidation.
        // The component's selector and paint categories are marked dirty, and descendants are
        // invalidated too, because an ancestor's visibility change concerns them as well.
        if (this.visible != visible) {
            this.visible = visible;
            invalidateModernStyle(
                    "visibility changed",
                    GuiDirtyCategory.SELECTOR,
                    GuiDirtyCategory.PAINT);
            invalidateModernStyleDescendants("ancestor visibility changed");
        }
        return self();
    }

    public T caretStyle(GuiCaretStyle caretStyle) {
        // There is no state branch, so this always writes the inline style even inside a state
        // writer. A null argument throws before either field is touched.
        style.caretStyle = Objects.requireNonNull(caretStyle, "caretStyle");
        writeModernInline(GuiStyleProperties.CARET_STYLE, caretStyle);
        return self();
    }

    public T backgroundLayers(List<GuiBackgroundLayer> layers) {
        // Layered properties cannot go into a state map and throw in state mode. List.copyOf makes
        // an unmodifiable snapshot and throws on a null list or null elements; that same snapshot
        // is what the modern inline style receives.
        if (writingState()) {
            throw new IllegalStateException(
                    "Modern background layers must be declared through a typed state rule");
        }
        style.backgroundLayers = List.copyOf(Objects.requireNonNull(layers, "layers"));
        writeModernInline(
                GuiStyleProperties.BACKGROUND_LAYERS,
                style.backgroundLayers);
        return self();
    }

    public T backgroundLayers(GuiBackgroundLayer... layers) {
        // List.of rejects null elements. A call with no arguments stores an empty layer list.
        return backgroundLayers(List.of(layers));
    }

    public T backgroundLayer(GuiBackgroundLayer layer) {
        // Replaces every existing layer with this single one.
        return backgroundLayers(List.of(Objects.requireNonNull(layer, "layer")));
    }

    public T border(GuiBorder border) {
        if (writingState()) {
            throw new IllegalStateException(
                    "Modern borders must be declared through a typed state rule");
        }
        // Unlike most effect setters, null is accepted here and written inline as a null border.
        style.border = border;
        writeModernInline(GuiStyleProperties.BORDER, border);
        return self();
    }

    public T outline(GuiOutline outline) {
        if (writingState()) {
            throw new IllegalStateException(
                    "Modern outlines must be declared through a typed state rule");
        }
        // Null is accepted as well, for both the field and the inline declaration.
        style.outline = outline;
        writeModernInline(GuiStyleProperties.OUTLINE, outline);
        return self();
    }

    public T boxDecorationBreak(GuiBoxDecorationBreak behavior) {
        if (writingState()) {
            throw new IllegalStateException(
                    "Box decoration behavior must be declared through a typed state rule");
        }
        // Null is rejected before the field changes.
        style.boxDecorationBreak = Objects.requireNonNull(behavior, "behavior");
        writeModernInline(GuiStyleProperties.BOX_DECORATION_BREAK, behavior);
        return self();
    }

    public T boxShadows(List<GuiBoxShadow> shadows) {
        if (writingState()) {
            throw new IllegalStateException(
                    "Ordered box shadows must be declared through a typed state rule");
        }
        // Stored as an unmodifiable snapshot, and the same list instance is passed to the modern
        // inline style.
        style.shadows = List.copyOf(Objects.requireNonNull(shadows, "shadows"));
        writeModernInline(GuiStyleProperties.BOX_SHADOWS, style.shadows);
        return self();
    }

    public T boxShadows(GuiBoxShadow... shadows) {
        return boxShadows(List.of(shadows));
    }

    public T transform(GuiTransform transform) {
        if (writingState()) {
            throw new IllegalStateException(
                    "Modern transforms must be declared through a typed state rule");
        }
        // Transform, origin, box, style, backface and motion path setters all reject null and
        // throw in state mode, so they can only be set inline.
        style.transform = Objects.requireNonNull(transform, "transform");
        writeModernInline(GuiStyleProperties.TRANSFORM, transform);
        return self();
    }

    public T transformOrigin(GuiTransformOrigin origin) {
        if (writingState()) {
            throw new IllegalStateException(
                    "Transform origins must be declared through a typed state rule");
        }
        style.transformOrigin = Objects.requireNonNull(origin, "origin");
        writeModernInline(GuiStyleProperties.TRANSFORM_ORIGIN, origin);
        return self();
    }

    public T transformBox(GuiTransformBox box) {
        if (writingState()) {
            throw new IllegalStateException(
                    "Transform reference boxes must be declared through a typed state rule");
        }
        style.transformBox = Objects.requireNonNull(box, "box");
        writeModernInline(GuiStyleProperties.TRANSFORM_BOX, box);
        return self();
    }

    public T transformStyle(GuiTransformStyle transformStyle) {
        if (writingState()) {
            throw new IllegalStateException(
                    "Transform style must be declared through a typed state rule");
        }
        style.transformStyle = Objects.requireNonNull(transformStyle, "transformStyle");
        writeModernInline(GuiStyleProperties.TRANSFORM_STYLE, transformStyle);
        return self();
    }

    public T backfaceVisibility(GuiBackfaceVisibility visibility) {
        if (writingState()) {
            throw new IllegalStateException(
                    "Backface visibility must be declared through a typed state rule");
        }
        style.backfaceVisibility = Objects.requireNonNull(visibility, "visibility");
        writeModernInline(GuiStyleProperties.BACKFACE_VISIBILITY, visibility);
        return self();
    }

    public T motionPath(GuiMotionPath path) {
        if (writingState()) {
            throw new IllegalStateException(
                    "Motion paths must be declared through a typed state rule");
        }
        style.motionPath = Objects.requireNonNull(path, "path");
        writeModernInline(GuiStyleProperties.MOTION_PATH, path);
        return self();
    }

    public T clipPath(GuiClipPath path) {
        if (writingState()) {
            throw new IllegalStateException(
                    "Clip paths must be declared through a typed state rule");
        }
        // Clip paths are one of the few effects that accept null.
        style.clipPath = path;
        writeModernInline(GuiStyleProperties.CLIP_PATH, path);
        return self();
    }

    public T maskLayers(List<GuiMaskLayer> layers) {
        if (writingState()) {
            throw new IllegalStateException(
                    "Mask layers must be declared through a typed state rule");
        }
        // Masks are copied into an unmodifiable list that is shared with the inline write, as
        // background layers are.
        style.masks = List.copyOf(Objects.requireNonNull(layers, "layers"));
        writeModernInline(GuiStyleProperties.MASK_LAYERS, style.masks);
        return self();
    }

    public T maskLayers(GuiMaskLayer... layers) {
        return maskLayers(List.of(layers));
    }

    public T filters(GuiFilterChain filters) {
        if (writingState()) {
            throw new IllegalStateException(
                    "Filter chains must be declared through a typed state rule");
        }
        // Both filter setters require a chain object; null throws.
        style.filters = Objects.requireNonNull(filters, "filters");
        writeModernInline(GuiStyleProperties.FILTERS, filters);
        return self();
    }

    public T backdropFilters(GuiFilterChain filters) {
        if (writingState()) {
            throw new IllegalStateException(
                    "Backdrop filters must be declared through a typed state rule");
        }
        style.backdropFilters = Objects.requireNonNull(filters, "filters");
        writeModernInline(GuiStyleProperties.BACKDROP_FILTERS, filters);
        return self();
    }

    public T enabled(boolean enabled) {
        // Acts only on change. Unlike visibility, this dirties the selector and computed style
        // rather than paint, then invalidates descendants.
        if (this.enabled != enabled) {
            this.enabled = enabled;
            invalidateModernStyle(
                    "enabled state changed",
                    GuiDirtyCategory.SELECTOR,
                    GuiDirtyCategory.COMPUTED_STYLE);
            invalidateModernStyleDescendants("ancestor enabled state changed");
        }
        return self();
    }

    public T clipChildren(boolean clipChildren) {
        // Stores the flag with no style invalidation, unlike visible and enabled.
        this.clipChildren = clipChildren;
        return self();
    }

    public boolean isClippingChildren() {
        // Reports through clipsChildren() rather than reading the field set by clipChildren.
        return clipsChildren();
    }

    public T requestFocus() {
        // Post-increment: with a counter of 5, the pending request becomes 5 and the counter
        // becomes 6. A later request therefore always carries a larger number, and only the newest
        // pending value is kept.
        pendingFocusRequestSequence = nextFocusRequestSequence++;
        return self();
    }

    public T tooltip(TooltipComponent tooltip) {
        // Null is accepted; attachedTooltip returns whatever is stored here.
        this.tooltip = tooltip;
        return self();
    }

    public T contextMenu(ContextMenuComponent contextMenu) {
        this.contextMenu = contextMenu;
        return self();
    }

    /**
     * Applies the given style preset.
     */
    public T applyStyle(GuiStylePreset preset) {
        // A null preset throws before anything is applied.
        applyStylePreset(Objects.requireNonNull(preset, "preset"));
        return self();
    }

    /**
     * Copies the built declarations into the inline modern style.
     */
    public T inlineStyle(Consumer<GuiStyleBuilder> declarations) {
        // All declarations are collected in a local builder before any are copied, so a consumer
        // that throws leaves the inline style untouched. Each entry is then copied one at a time,
        // and this happens whether or not a state is being written.
        GuiStyleBuilder builder = new GuiStyleBuilder();
        Objects.requireNonNull(declarations, "declarations").accept(builder);
        for (Map.Entry<GuiStyleProperty<?>, GuiStyleValue<?>> entry
                : builder.build().asMap().entrySet()) {
            copyModernInlineDeclaration(entry.getKey(), entry.getValue());
        }
        return self();
    }

    /**
     * Package-level read access to the attached tooltip and context menu; both may be null.
     */
    final TooltipComponent attachedTooltip() {
        return tooltip;
    }

    final ContextMenuComponent attachedContextMenu() {
        return contextMenu;
    }

    public T transitionAll(double durationSeconds, GuiEasing easing) {
        // Two-argument form with a delay of 0.
        return transitionAll(durationSeconds, 0, easing);
    }

    public T transitionAll(
            double durationSeconds,
            double delaySeconds,
            GuiEasing easing) {
        // Both controllers get the same duration, delay and easing, and the modern controller uses
        // NORMAL behavior.
        animationController.transitionAll(durationSeconds, delaySeconds, easing);
        styleAnimationController.transitionAll(
                durationSeconds,
                delaySeconds,
                easing,
                GuiTransitionBehavior.NORMAL);
        return self();
    }

    public T transitionAll(
            double durationSeconds,
            double delaySeconds,
            GuiEasing easing,
            GuiTransitionBehavior behavior) {
        // Same as the three-argument form, but the caller's behavior goes to the modern
        // controller; animationController takes no behavior.
        animationController.transitionAll(durationSeconds, delaySeconds, easing);
        styleAnimationController.transitionAll(
                durationSeconds,
                delaySeconds,
                easing,
                behavior);
        return self();
    }

    /**
     * Registers the modern animation description used by state transitions.
     */
    public T transition(
            double durationSeconds,
            double delaySeconds,
            GuiEasing easing,
            GuiTransitionBehavior behavior,
            GuiStyleProperty<?>... properties) {
        // Only styleAnimationController is configured; animationController is unchanged by
        // GuiStyleProperty-based transitions.
        styleAnimationController.transition(
                durationSeconds,
                delaySeconds,
                easing,
                behavior,
                properties);
        return self();
    }

    /**
     * Registers a transition without entry-start delay.
     */
    public T transition(
            double durationSeconds,
            GuiEasing easing,
            GuiTransitionBehavior behavior,
            GuiStyleProperty<?>... properties) {
        // Forwards with a delay of 0.0.
        return transition(durationSeconds, 0.0D, easing, behavior, properties);
    }

    /**
     * Declares the first position from which a display transition may enter.
     */
    public T startingStyle(Consumer<GuiStyleBuilder> declarations) {
        GuiStyleBuilder builder = new GuiStyleBuilder();
        Objects.requireNonNull(declarations, "declarations").accept(builder);
        // The declarations are built once, and the built result is handed to the modern controller
        // only.
        styleAnimationController.startingStyle(builder.build());
        return self();
    }

    public T transition(double durationSeconds, GuiEasing easing, GuiProperty<?>... properties) {
        // Forwards with a delay of 0.
        return transition(durationSeconds, 0, easing, properties);
    }

    public T transition(
            double durationSeconds,
            double delaySeconds,
            GuiEasing easing,
            GuiProperty<?>... properties
    ) {
        // GuiProperty-based transitions reach animationController alone, the reverse of the
        // GuiStyleProperty overloads.
        animationController.transition(durationSeconds, delaySeconds, easing, properties);
        return self();
    }

    /**
     * Configures a transition for the given property groups without delay.
     */
    public T transition(double durationSeconds, GuiEasing easing, GuiPropertyGroup... groups) {
        // Forwards with a delay of 0.
        return transition(durationSeconds, 0, easing, groups);
    }

    /**
     * Configures a transition for the given property groups with a delay.
     */
    public T transition(
            double durationSeconds,
            double delaySeconds,
            GuiEasing easing,
            GuiPropertyGroup... groups) {
        // Groups, like single GuiProperty values, go only to animationController.
        animationController.transition(durationSeconds, delaySeconds, easing, groups);
        return self();
    }

    public T hovered(Consumer<T> writer) {
        // The four state methods differ only in the WriteScope they pass to applyState, and the
        // writer receives the component itself to call setters on.
        return applyState(GuiComponentState.WriteScope.HOVERED, writer);
    }

    public T pressed(Consumer<T> writer) {
        return applyState(GuiComponentState.WriteScope.PRESSED, writer);
    }

    public T focused(Consumer<T> writer) {
        return applyState(GuiComponentState.WriteScope.FOCUSED, writer);
    }

    public T disabled(Consumer<T> writer) {
        return applyState(GuiComponentState.WriteScope.DISABLED, writer);
    }

    public T animation(String name, GuiKeyframes keyframes) {
        // The same keyframes are registered under one name in both controllers, so play, pause,
        // resume and cancel with that name reach both.
        animationController.defineAnimation(name, keyframes);
        styleAnimationController.defineAnimation(name, keyframes);
        return self();
    }

    public T play(String animationName) {
        // Starts the named animation in animationController first, then in
        // styleAnimationController.
        animationController.play(animationName);
        styleAnimationController.play(animationName);
        return self();
    }

    public T pause(String animationName) {
        // Pausing takes the last animation update's time plus the time since that update, read
        // once, so both controllers freeze at the same point.
        double timeSeconds =
                GuiAnimationTime.sinceSample(lastAnimationTimeSeconds, lastAnimationSampleNanoTime);
        animationController.pause(animationName, timeSeconds);
        styleAnimationController.pause(animationName, timeSeconds);
        return self();
    }

    public T resume(String animationName) {
        double timeSeconds =
                GuiAnimationTime.sinceSample(lastAnimationTimeSeconds, lastAnimationSampleNanoTime);
        animationController.resume(animationName, timeSeconds);
        // Resuming reads its time as pause does, so the paused interval is measured consistently
        // in both controllers.
        styleAnimationController.resume(animationName, timeSeconds);
        return self();
    }

    public T cancel(String animationName) {
        // Stops the animation in both controllers, then marks layout and paint dirty so the next
        // pass runs without the cancelled values. Pause and resume do not invalidate anything.
        animationController.cancel(animationName);
        styleAnimationController.cancel(animationName);
        invalidateModernStyle(
                "animation cancelled", GuiDirtyCategory.LAYOUT, GuiDirtyCategory.PAINT);
        return self();
    }

}
