/*
 * Defines the base of a retained GUI tree in which each node is set up through chained setters,
 * resolves its look and size once per frame, lays itself and its children out, draws, and routes
 * mouse and keyboard input. Setters write either to base layout and style or, inside a state block
 * such as `hovered(...)`, to a per-state override. Each frame, `prepareFrameTree` merges the base
 * values with the overrides of the active states, passes the result through the animation
 * controller into `animatedProperties`, and the later layout, render and input passes read those
 * animated values. A layout pass must follow `prepareFrameTree`, because sizes and boxes are
 * computed from the animated values, and render and hit tests read the boxes that layout fills.
 * Subclasses change behaviour only through the protected hooks, such as `childLayout`,
 * `preferredWidth`, `renderSelf` and the `on...` input methods.
 */
package com.lannonia.api.gui;

import com.lannonia.api.RenderColor;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;

/**
 * `T` is the concrete subclass, so every setter returns that type and calls can be chained without
 * casts.
 */
public abstract class GuiComponent<T extends GuiComponent<T>> {

    /**
     * Sorts children by ascending zIndex for drawing, so higher values are painted later and end
     * up on top; `List.sort` is stable, so children with equal zIndex keep their insertion order.
     */
    private static final Comparator<GuiComponent<?>> RENDER_ORDER =
            Comparator.comparingInt(GuiComponent::zIndex);
    /**
     * Reverse of the render order, so input reaches the child drawn on top before the ones beneath
     * it.
     */
    private static final Comparator<GuiComponent<?>> INPUT_ORDER =
            RENDER_ORDER.reversed();
    /**
     * One counter shared by every component, so a later `requestFocus` call anywhere in the
     * program gets a larger number than any earlier one; it starts at 1 so that 0 can mean "no
     * request".
     */
    private static long nextFocusRequestSequence = 1L;

    /**
     * Base layout values written by setters outside a state block; they are the animation targets,
     * not the values in use this frame.
     */
    private final GuiLayout layout = new GuiLayout();
    private final GuiStyle style = new GuiStyle();
    /**
     * Style recomputed each frame from `animatedProperties` and handed to rendering code; `style`
     * holds the base values that setters write.
     */
    private final GuiStyle resolvedStyle = new GuiStyle();
    private final GuiInteractionState interaction = new GuiInteractionState();
    /**
     * Reused every frame: fully overwritten by `resolveTargetProperties` and then used as the goal
     * the animation controller moves toward.
     */
    private final GuiPropertyValues targetProperties = new GuiPropertyValues();
    /**
     * Values actually in use this frame, copied from the controller's output; layout, insets and
     * child gap read these and not the base fields.
     */
    private final GuiPropertyValues animatedProperties = new GuiPropertyValues();
    private final GuiAnimationController animationController = new GuiAnimationController();
    /**
     * Overrides recorded inside `hovered`, `pressed`, `focused` and `disabled` blocks, created on
     * first write; the BASE key is never read back.
     */
    private final EnumMap<WriteScope, GuiStateStyle> stateStyles = new EnumMap<>(WriteScope.class);
    private final List<GuiComponent<?>> children = new ArrayList<>();
    /**
     * The first three boxes include the translation accumulated from all ancestors and are used
     * for drawing, clipping and hit tests; the `layout...` boxes below exclude translation and are
     * used to place siblings.
     */
    private final GuiBox outerBounds = new GuiBox();
    private final GuiBox borderBounds = new GuiBox();
    private final GuiBox contentBounds = new GuiBox();
    private final GuiBox layoutOuterBounds = new GuiBox();
    private final GuiBox layoutBorderBounds = new GuiBox();
    private final GuiBox layoutContentBounds = new GuiBox();

    private GuiComponent<?> parent;
    private String id;
    private boolean visible = true;
    private boolean enabled = true;
    /**
     * Zero means no request is pending; otherwise it holds the counter value taken at the most
     * recent `requestFocus`.
     */
    private long pendingFocusRequestSequence;
    private float translateX;
    private float translateY;
    /**
     * Text shadow flag after state overrides, kept apart because it is written into
     * `resolvedStyle` after the animated values are applied.
     */
    private boolean resolvedTextShadow = true;
    /**
     * Time of the latest `prepareFrame`, passed to `pause` and `resume` so the controller knows
     * when the animation stopped or restarted.
     */
    private double lastAnimationTimeSeconds;
    /**
     * Set only while `applyState(WriteScope, Consumer)` is running; decides whether setters go to
     * the base fields or to a state override.
     */
    private WriteScope writeScope = WriteScope.BASE;
    private TooltipComponent tooltip;
    private ContextMenuComponent contextMenu;

    protected GuiComponent() {
    }

    /**
     * Unchecked cast that holds as long as each subclass passes itself as `T`.
     */
    protected final T self() {
        @SuppressWarnings("unchecked")
        T typed = (T) this;
        return typed;
    }

    public T id(String id) {
        this.id = id;
        return self();
    }

    public String id() {
        return id;
    }

    /**
     * Every property setter follows this pattern: inside a state block the value goes into the
     * active override under its `GuiProperty` key, otherwise into the base field that
     * `resolveTargetProperties` reads next frame.
     */
    public T x(float x) {
        if (writingState()) {
            activeStateStyle().properties.set(GuiProperty.X, x);
        } else {
            this.layout.x = x;
        }
        return self();
    }

    public T y(float y) {
        if (writingState()) {
            activeStateStyle().properties.set(GuiProperty.Y, y);
        } else {
            this.layout.y = y;
        }
        return self();
    }

    public T position(float x, float y) {
        return x(x).y(y);
    }

    public T translateX(float translateX) {
        if (writingState()) {
            activeStateStyle().properties.set(GuiProperty.TRANSLATE_X, translateX);
        } else {
            this.translateX = translateX;
        }
        return self();
    }

    public T translateY(float translateY) {
        if (writingState()) {
            activeStateStyle().properties.set(GuiProperty.TRANSLATE_Y, translateY);
        } else {
            this.translateY = translateY;
        }
        return self();
    }

    public T translate(float translateX, float translateY) {
        return translateX(translateX).translateY(translateY);
    }

    /**
     * A positive width fixes the size; zero or a negative value switches to PREFERRED, so
     * `resolvedWidth` asks `preferredWidth` instead, for example `width(0)` after `width(120)`
     * hands sizing back to the subclass. A state override only stores the number and does not
     * change the mode.
     */
    public T width(float width) {
        if (writingState()) {
            activeStateStyle().properties.set(GuiProperty.WIDTH, width);
        } else {
            this.layout.width = width;
            this.layout.widthMode = width > 0.0F ? GuiSizeMode.FIXED : GuiSizeMode.PREFERRED;
        }
        return self();
    }

    public T height(float height) {
        if (writingState()) {
            activeStateStyle().properties.set(GuiProperty.HEIGHT, height);
        } else {
            this.layout.height = height;
            this.layout.heightMode = height > 0.0F ? GuiSizeMode.FIXED : GuiSizeMode.PREFERRED;
        }
        return self();
    }

    public T size(float width, float height) {
        return width(width).height(height);
    }

    /**
     * AUTO fills the space left in the parent: the size is computed in `autoWidth` from the parent
     * content box, the x offset and the horizontal margins. This setter writes the base layout
     * directly even inside a state block.
     */
    public T autoWidth() {
        this.layout.width = 0.0F;
        this.layout.widthMode = GuiSizeMode.AUTO;
        return self();
    }

    public T autoHeight() {
        this.layout.height = 0.0F;
        this.layout.heightMode = GuiSizeMode.AUTO;
        return self();
    }

    public T autoSize() {
        return autoWidth().autoHeight();
    }

    public T anchor(GuiAnchor anchor) {
        this.layout.anchor = Objects.requireNonNull(anchor, "anchor");
        return self();
    }

    public T centered() {
        this.layout.anchor = GuiAnchor.CENTER;
        return self();
    }

    /**
     * Only changes drawing and input order among siblings, through the two comparators; it does
     * not move the component.
     */
    public T zIndex(int zIndex) {
        this.layout.zIndex = zIndex;
        return self();
    }

    /**
     * One value is used for all four sides; the two-argument form uses `vertical` for top and
     * bottom and `horizontal` for right and left.
     */
    public T margin(float all) {
        return margin(all, all, all, all);
    }

    public T margin(float vertical, float horizontal) {
        return margin(vertical, horizontal, vertical, horizontal);
    }

    public T margin(float top, float right, float bottom, float left) {
        if (writingState()) {
            GuiStateStyle state = activeStateStyle();
            state.properties.set(GuiProperty.MARGIN_TOP, top);
            state.properties.set(GuiProperty.MARGIN_RIGHT, right);
            state.properties.set(GuiProperty.MARGIN_BOTTOM, bottom);
            state.properties.set(GuiProperty.MARGIN_LEFT, left);
        } else {
            this.layout.margin.set(top, right, bottom, left);
        }
        return self();
    }

    public T padding(float all) {
        return padding(all, all, all, all);
    }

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
            this.layout.padding.set(top, right, bottom, left);
        }
        return self();
    }

    public T color(RenderColor color) {
        if (writingState()) {
            activeStateStyle().properties.set(GuiProperty.COLOR, color);
        } else {
            this.style.color = color;
        }
        return self();
    }

    public T backgroundColor(RenderColor color) {
        if (writingState()) {
            activeStateStyle().properties.set(GuiProperty.BACKGROUND_COLOR, color);
        } else {
            this.style.backgroundColor = color;
        }
        return self();
    }

    public T borderColor(RenderColor color) {
        if (writingState()) {
            activeStateStyle().properties.set(GuiProperty.BORDER_COLOR, color);
        } else {
            this.style.borderColor = color;
        }
        return self();
    }

    public T borderWidth(float borderWidth) {
        if (writingState()) {
            activeStateStyle().properties.set(GuiProperty.BORDER_WIDTH, borderWidth);
        } else {
            this.style.borderWidth = borderWidth;
        }
        return self();
    }

    /**
     * Negative radii are raised to 0 before storing, for example -3 becomes 0, in both the base
     * and the state paths.
     */
    public T cornerRadius(float cornerRadius) {
        float clamped = Math.max(0.0F, cornerRadius);
        if (writingState()) {
            activeStateStyle().properties.set(GuiProperty.CORNER_RADIUS, clamped);
        } else {
            this.style.cornerRadius = clamped;
        }
        return self();
    }

    /**
     * Clamped into 0 to 1, so 1.4 is stored as 1.0 and -0.2 as 0.0.
     */
    public T opacity(float opacity) {
        float clamped = Math.max(0.0F, Math.min(1.0F, opacity));
        if (writingState()) {
            activeStateStyle().properties.set(GuiProperty.OPACITY, clamped);
        } else {
            this.style.opacity = clamped;
        }
        return self();
    }

    /**
     * Stores the result of `copy()` rather than the caller's object, and null clears the effect;
     * glow, gradient and animated border below follow the same rule.
     */
    public T shadow(GuiShadow shadow) {
        if (writingState()) {
            activeStateStyle().properties.set(
                    GuiProperty.SHADOW,
                    shadow == null ? null : shadow.copy());
        } else {
            this.style.shadow = shadow == null ? null : shadow.copy();
        }
        return self();
    }

    public T glow(GuiGlow glow) {
        if (writingState()) {
            activeStateStyle().properties.set(
                    GuiProperty.GLOW,
                    glow == null ? null : glow.copy());
        } else {
            this.style.glow = glow == null ? null : glow.copy();
        }
        return self();
    }

    public T gradient(GuiGradient gradient) {
        if (writingState()) {
            activeStateStyle().properties.set(
                    GuiProperty.GRADIENT,
                    gradient == null ? null : gradient.copy());
        } else {
            this.style.gradient = gradient == null ? null : gradient.copy();
        }
        return self();
    }

    public T animatedBorder(GuiAnimatedBorder animatedBorder) {
        if (writingState()) {
            activeStateStyle().properties.set(
                    GuiProperty.ANIMATED_BORDER,
                    animatedBorder == null ? null : animatedBorder.copy());
        } else {
            this.style.animatedBorder = animatedBorder == null
                    ? null
                    : animatedBorder.copy();
        }
        return self();
    }

    public T visible(boolean visible) {
        this.visible = visible;
        return self();
    }

    public T enabled(boolean enabled) {
        this.enabled = enabled;
        return self();
    }

    /**
     * Only records a pending request with a fresh sequence number; focus changes when some caller
     * reads it through `consumeFocusRequestSequence`.
     */
    public T requestFocus() {
        pendingFocusRequestSequence = nextFocusRequestSequence++;
        return self();
    }

    public T tooltip(TooltipComponent tooltip) {
        this.tooltip = tooltip;
        return self();
    }

    public T contextMenu(ContextMenuComponent contextMenu) {
        this.contextMenu = contextMenu;
        return self();
    }

    final TooltipComponent attachedTooltip() {
        return tooltip;
    }

    final ContextMenuComponent attachedContextMenu() {
        return contextMenu;
    }

    /**
     * Forwards with no delay; the animation controller decides which property changes are eased
     * toward the new targets computed in `prepareFrame`.
     */
    public T transitionAll(double durationSeconds, GuiEasing easing) {
        return transitionAll(durationSeconds, 0.0D, easing);
    }

    public T transitionAll(
            double durationSeconds,
            double delaySeconds,
            GuiEasing easing) {
        animationController.transitionAll(durationSeconds, delaySeconds, easing);
        return self();
    }

    public T transition(
            double durationSeconds,
            GuiEasing easing,
            GuiProperty<?>... properties) {
        return transition(durationSeconds, 0.0D, easing, properties);
    }

    public T transition(
            double durationSeconds,
            double delaySeconds,
            GuiEasing easing,
            GuiProperty<?>... properties) {
        animationController.transition(
                durationSeconds,
                delaySeconds,
                easing,
                properties);
        return self();
    }

    public T transition(
            double durationSeconds,
            GuiEasing easing,
            GuiPropertyGroup... groups) {
        return transition(durationSeconds, 0.0D, easing, groups);
    }

    public T transition(
            double durationSeconds,
            double delaySeconds,
            GuiEasing easing,
            GuiPropertyGroup... groups) {
        animationController.transition(
                durationSeconds,
                delaySeconds,
                easing,
                groups);
        return self();
    }

    /**
     * Setters called inside the consumer are stored as overrides used only while the component is
     * hovered; the other state methods work the same way for their own states.
     */
    public T hovered(Consumer<T> consumer) {
        return applyState(WriteScope.HOVERED, consumer);
    }

    public T pressed(Consumer<T> consumer) {
        return applyState(WriteScope.PRESSED, consumer);
    }

    public T focused(Consumer<T> consumer) {
        return applyState(WriteScope.FOCUSED, consumer);
    }

    public T disabled(Consumer<T> consumer) {
        return applyState(WriteScope.DISABLED, consumer);
    }

    public T animation(String name, GuiKeyframes keyframes) {
        animationController.defineAnimation(name, keyframes);
        return self();
    }

    public T play(String name) {
        animationController.play(name);
        return self();
    }

    /**
     * Passes the time of the latest frame, so before the first `prepareFrame` the pause time is 0.
     */
    public T pause(String name) {
        animationController.pause(name, lastAnimationTimeSeconds);
        return self();
    }

    public T resume(String name) {
        animationController.resume(name, lastAnimationTimeSeconds);
        return self();
    }

    public T cancel(String name) {
        animationController.cancel(name);
        return self();
    }

    /**
     * A child that already has a parent is first removed from it, so a component is in at most one
     * list; adding a child already in this list moves it to the end.
     */
    public T add(GuiComponent<?> child) {
        Objects.requireNonNull(child, "child");
        if (child.parent != null) {
            child.parent.remove(child);
        }

        child.parent = this;
        this.children.add(child);
        return self();
    }

    /**
     * Clears the parent link only if the child was actually in the list, so removing a stranger
     * leaves that stranger's own parent untouched.
     */
    public T remove(GuiComponent<?> child) {
        if (child != null && this.children.remove(child)) {
            child.parent = null;
        }
        return self();
    }

    /**
     * Parent links are cleared before the list is emptied so no detached child keeps pointing back
     * here.
     */
    public T clearChildren() {
        for (GuiComponent<?> child : this.children) {
            child.parent = null;
        }
        this.children.clear();
        return self();
    }

    /**
     * `List.copyOf` returns an unmodifiable snapshot, so callers cannot change the tree without
     * going through `add` and `remove`.
     */
    public List<GuiComponent<?>> children() {
        return List.copyOf(this.children);
    }

    public GuiComponent<?> parent() {
        return parent;
    }

    public float x() {
        return this.layout.x;
    }

    public float y() {
        return this.layout.y;
    }

    /**
     * Returns the base value set through `width(...)`, not the animated or laid-out size; the
     * laid-out size is in the bound boxes.
     */
    public float width() {
        return this.layout.width;
    }

    public float height() {
        return this.layout.height;
    }

    public boolean visible() {
        return visible;
    }

    public boolean enabled() {
        return enabled;
    }

    final GuiStyle style() {
        return this.style;
    }

    final GuiStyle resolvedStyle() {
        return this.resolvedStyle;
    }

    final GuiLayout layout() {
        return this.layout;
    }

    final GuiInteractionState interaction() {
        return this.interaction;
    }

    final GuiPropertyValues animatedProperties() {
        return this.animatedProperties;
    }

    final GuiBox borderBounds() {
        return this.borderBounds;
    }

    final GuiBox contentBounds() {
        return this.contentBounds;
    }

    final GuiBox outerBounds() {
        return this.outerBounds;
    }

    final GuiBox layoutBorderBounds() {
        return this.layoutBorderBounds;
    }

    final GuiBox layoutContentBounds() {
        return this.layoutContentBounds;
    }

    final GuiBox layoutOuterBounds() {
        return this.layoutOuterBounds;
    }

    final int zIndex() {
        return this.layout.zIndex;
    }

    /**
     * Parents are prepared before their children, so the whole tree has current
     * `animatedProperties` before any layout runs.
     */
    final void prepareFrameTree(double timeSeconds) {
        prepareFrame(timeSeconds);
        for (GuiComponent<?> child : this.children) {
            child.prepareFrameTree(timeSeconds);
        }
    }

    final void resetAnimationTree() {
        animationController.reset();
        for (GuiComponent<?> child : this.children) {
            child.resetAnimationTree();
        }
    }

    /**
     * Width is resolved first and passed into the height step, so a subclass can compute height
     * for a known width, for example when wrapping text; NaN goes in as the height because none is
     * known yet.
     */
    final void layoutAbsolute(
            GuiRenderContext context,
            GuiBox parentContentBox) {
        // Margins come from the animated values, so a margin transition moves the box smoothly.
        GuiInsets margin = animatedInsets(true);
        float width = resolvedWidth(
                context,
                parentContentBox,
                margin,
                Float.NaN);
        float height = resolvedHeight(
                context,
                parentContentBox,
                margin,
                width);
        GuiBox border = LayoutMath.anchoredBox(
                parentContentBox,
                this.layout.anchor,
                this.animatedProperties.x,
                this.animatedProperties.y,
                width,
                height);
        applyResolvedBoxes(border);
        // Children are laid out after this component's boxes are set, because they read its
        // content box and its visual translation.
        layoutChildren(context);
    }

    /**
     * Places this component at `cursorX` within the parent's content box; auto sizing here
     * measures from the cursor to the parent's right edge, not across the full width.
     */
    final void layoutFlowRow(
            GuiRenderContext context,
            GuiBox parentContentBox,
            float cursorX) {
        GuiInsets margin = animatedInsets(true);
        float width = resolvedWidth(
                context,
                parentContentBox,
                margin,
                Float.NaN,
                cursorX,
                parentContentBox.y,
                ContainerLayout.FLOW_ROW);
        float height = resolvedHeight(
                context,
                parentContentBox,
                margin,
                width,
                cursorX,
                parentContentBox.y,
                ContainerLayout.FLOW_ROW);
        GuiBox border = LayoutMath.flowRowBox(
                parentContentBox,
                cursorX,
                this.animatedProperties.x,
                this.animatedProperties.y,
                margin,
                width,
                height);
        applyResolvedBoxes(border);
        layoutChildren(context);
    }

    /**
     * Column counterpart of `layoutFlowRow`: the cursor runs along y, and auto height measures
     * from the cursor to the parent's bottom edge.
     */
    final void layoutFlowColumn(
            GuiRenderContext context,
            GuiBox parentContentBox,
            float cursorY) {
        GuiInsets margin = animatedInsets(true);
        float width = resolvedWidth(
                context,
                parentContentBox,
                margin,
                Float.NaN,
                parentContentBox.x,
                cursorY,
                ContainerLayout.FLOW_COLUMN);
        float height = resolvedHeight(
                context,
                parentContentBox,
                margin,
                width,
                parentContentBox.x,
                cursorY,
                ContainerLayout.FLOW_COLUMN);
        GuiBox border = LayoutMath.flowColumnBox(
                parentContentBox,
                cursorY,
                this.animatedProperties.x,
                this.animatedProperties.y,
                margin,
                width,
                height);
        applyResolvedBoxes(border);
        layoutChildren(context);
    }

    /**
     * An invisible component skips its whole subtree. The scissor is pushed after `renderSelf`, so
     * this component's own background is not clipped while its children and overlay are.
     * `clipsChildren()` is asked again before popping and must give the same answer within a
     * frame, or pushes and pops stop pairing up.
     */
    final void renderTree(GuiRenderContext context) {
        if (!visible) {
            return;
        }

        renderSelf(context);
        if (clipsChildren()) {
            context.pushScissor(contentBounds);
        }
        renderChildren(context);
        renderOverlay(context);
        // A tooltip is only requested here; the overlay layer decides where and when it is drawn.
        if (this.tooltip != null && this.interaction.hovered) {
            context.overlays().requestTooltip(this, this.tooltip);
        }
        if (clipsChildren()) {
            context.popScissor();
        }
    }

    /**
     * Returns the component that took the click, or null. Children are tried first, topmost first,
     * and the first non-null result ends the search, so a parent only sees clicks that no child
     * accepted. A hidden or disabled component blocks its whole subtree.
     */
    final GuiComponent<?> mouseClickedTree(
            GuiRenderContext context,
            float mouseX,
            float mouseY,
            int button) {
        if (!visible || !enabled) {
            return null;
        }

        if (shouldRouteToChildren(mouseX, mouseY)) {
            for (GuiComponent<?> child : orderedChildren(INPUT_ORDER)) {
                GuiComponent<?> target = child.mouseClickedTree(
                        context,
                        mouseX,
                        mouseY,
                        button);
                if (target != null) {
                    return target;
                }
            }
        }

        // Both checks must pass: `handlesMouseClick` filters by position or button, and
        // `onMouseClicked` must return true; only then is the pressed state set, so pressed styles
        // apply from the next frame.
        if (handlesMouseClick(mouseX, mouseY, button)
                && onMouseClicked(context, mouseX, mouseY, button)) {
            this.interaction.pressed = true;
            return this;
        }

        // Button 1 opens the context menu only if no child and no click handler took the click,
        // and only if the pointer is inside the visual border box.
        if (button == 1
                && this.contextMenu != null
                && this.borderBounds.contains(mouseX, mouseY)) {
            context.overlays().showPopup(this.contextMenu, mouseX, mouseY);
            return this;
        }

        return null;
    }

    /**
     * Runs only on this component and does not walk its children; pressed is cleared whether or
     * not the hook handled the release.
     */
    final boolean mouseReleasedTree(
            GuiRenderContext context,
            float mouseX,
            float mouseY,
            int button) {
        if (!visible || !enabled) {
            return false;
        }
        boolean handled = onMouseReleased(context, mouseX, mouseY, button);
        this.interaction.pressed = false;
        return handled;
    }

    final boolean mouseDraggedTree(
            GuiRenderContext context,
            float mouseX,
            float mouseY,
            int button,
            double dragX,
            double dragY) {
        if (!visible || !enabled) {
            return false;
        }
        return onMouseDragged(
                context,
                mouseX,
                mouseY,
                button,
                dragX,
                dragY);
    }

    /**
     * Same routing as clicks, topmost child first, but the result is a flag; a component handles a
     * scroll only after every child it routed to has declined it.
     */
    final boolean mouseScrolledTree(
            GuiRenderContext context,
            float mouseX,
            float mouseY,
            double horizontalAmount,
            double verticalAmount) {
        if (!visible || !enabled) {
            return false;
        }

        if (shouldRouteToChildren(mouseX, mouseY)) {
            for (GuiComponent<?> child : orderedChildren(INPUT_ORDER)) {
                if (child.mouseScrolledTree(
                        context,
                        mouseX,
                        mouseY,
                        horizontalAmount,
                        verticalAmount)) {
                    return true;
                }
            }
        }

        return handlesMouseScroll(mouseX, mouseY)
                && onMouseScrolled(
                        context,
                        mouseX,
                        mouseY,
                        horizontalAmount,
                        verticalAmount);
    }

    /**
     * A hidden or disabled component is never hovered, but its children are still updated from the
     * pointer position. When the pointer is outside a clipping parent's content area, the whole
     * subtree is cleared, so nothing outside the visible area shows hover.
     */
    final void updateHover(float mouseX, float mouseY) {
        if (!visible || !enabled) {
            this.interaction.hovered = false;
            for (GuiComponent<?> child : this.children) {
                child.updateHover(mouseX, mouseY);
            }
            return;
        }

        this.interaction.hovered = this.borderBounds.contains(mouseX, mouseY);
        boolean routeChildren = shouldRouteToChildren(mouseX, mouseY);
        for (GuiComponent<?> child : this.children) {
            if (routeChildren) {
                child.updateHover(mouseX, mouseY);
            } else {
                child.clearHover();
            }
        }
    }

    /**
     * Hidden components skip their own tick and their whole subtree; parents tick before children.
     */
    final void tickTree() {
        if (!visible) {
            return;
        }

        tick();
        for (GuiComponent<?> child : this.children) {
            child.tickTree();
        }
    }

    /**
     * Returns early when nothing changes, so `onFocusChanged` runs once per real change and never
     * for a repeated value.
     */
    final void setFocused(boolean focused) {
        if (this.interaction.focused == focused) {
            return;
        }
        this.interaction.focused = focused;
        onFocusChanged(focused);
    }

    /**
     * Unlike the mouse methods, this goes only to this component and not to its children;
     * `charTyped` below behaves the same way.
     */
    final boolean keyPressed(
            GuiRenderContext context,
            int keyCode,
            int scanCode,
            int modifiers) {
        return visible
                && enabled
                && onKeyPressed(context, keyCode, scanCode, modifiers);
    }

    final boolean charTyped(
            GuiRenderContext context,
            int codePoint,
            int modifiers) {
        return visible
                && enabled
                && onCharTyped(context, codePoint, modifiers);
    }

    protected boolean clipsChildren() {
        return false;
    }

    /**
     * Children are placed inside the untranslated content box, so translations move components
     * visually without pushing their siblings. Hidden children are skipped and take no space.
     */
    protected void layoutChildren(GuiRenderContext context) {
        GuiBox childParentBox = new GuiBox(
                this.layoutContentBounds.x,
                this.layoutContentBounds.y,
                this.layoutContentBounds.width,
                this.layoutContentBounds.height);
        ContainerLayout layoutMode = childLayout();

        switch (layoutMode) {
            // Each child starts where the previous one's outer box ends plus the gap: with content
            // x 0, a first child whose outer box ends at 40 and a gap of 4, the next child starts
            // at 44.
            case FLOW_ROW -> {
                float cursorX = childParentBox.x + childOffsetX();
                for (GuiComponent<?> child : this.children) {
                    if (!child.visible()) {
                        continue;
                    }
                    child.layoutFlowRow(context, childParentBox, cursorX);
                    cursorX = child.layoutOuterBounds.right() + childGap();
                }
            }
            case FLOW_COLUMN -> {
                float cursorY = childParentBox.y + childOffsetY();
                for (GuiComponent<?> child : this.children) {
                    if (!child.visible()) {
                        continue;
                    }
                    child.layoutFlowColumn(context, childParentBox, cursorY);
                    cursorY = child.layoutOuterBounds.bottom() + childGap();
                }
            }
            // Every child gets the same offset box, so ABSOLUTE and STACK children overlap and are
            // placed only by their anchor and x/y offsets.
            case ABSOLUTE, STACK -> {
                GuiBox offsetBox = new GuiBox(
                        childParentBox.x + childOffsetX(),
                        childParentBox.y + childOffsetY(),
                        childParentBox.width,
                        childParentBox.height);
                for (GuiComponent<?> child : this.children) {
                    if (!child.visible()) {
                        continue;
                    }
                    child.layoutAbsolute(context, offsetBox);
                }
            }
        }
    }

    protected ContainerLayout childLayout() {
        return ContainerLayout.ABSOLUTE;
    }

    /**
     * Reads the animated gap, which is 0 unless a subclass sets one in `resolveBaseProperties` or
     * a state override changes it.
     */
    protected float childGap() {
        return this.animatedProperties.gap;
    }

    protected float childOffsetX() {
        return 0.0F;
    }

    protected float childOffsetY() {
        return 0.0F;
    }

    protected float preferredWidth(GuiRenderContext context) {
        return 0.0F;
    }

    protected float preferredHeight(GuiRenderContext context) {
        return 0.0F;
    }

    /**
     * Called with the resolved width so subclasses whose height depends on width can override it;
     * by default it ignores the width.
     */
    protected float preferredHeightForWidth(
            GuiRenderContext context,
            float resolvedWidth) {
        return preferredHeight(context);
    }

    /**
     * Children only receive pointer events inside the clip area of a clipping component;
     * components that do not clip always pass them on.
     */
    protected boolean shouldRouteToChildren(float mouseX, float mouseY) {
        return !clipsChildren() || this.contentBounds.contains(mouseX, mouseY);
    }

    protected boolean handlesMouseClick(
            float mouseX,
            float mouseY,
            int button) {
        return false;
    }

    protected boolean handlesMouseScroll(float mouseX, float mouseY) {
        return false;
    }

    protected boolean isFocusable() {
        return false;
    }

    protected void renderSelf(GuiRenderContext context) {
    }

    protected void renderOverlay(GuiRenderContext context) {
    }

    protected boolean onMouseClicked(
            GuiRenderContext context,
            float mouseX,
            float mouseY,
            int button) {
        return false;
    }

    protected boolean onMouseReleased(
            GuiRenderContext context,
            float mouseX,
            float mouseY,
            int button) {
        return false;
    }

    protected boolean onMouseDragged(
            GuiRenderContext context,
            float mouseX,
            float mouseY,
            int button,
            double dragX,
            double dragY) {
        return false;
    }

    protected boolean onMouseScrolled(
            GuiRenderContext context,
            float mouseX,
            float mouseY,
            double horizontalAmount,
            double verticalAmount) {
        return false;
    }

    protected boolean onKeyPressed(
            GuiRenderContext context,
            int keyCode,
            int scanCode,
            int modifiers) {
        return false;
    }

    protected boolean onCharTyped(
            GuiRenderContext context,
            int codePoint,
            int modifiers) {
        return false;
    }

    protected void onFocusChanged(boolean focused) {
    }

    protected void tick() {
    }

    /**
     * Runs each frame after base values are copied and before state overrides, so these defaults
     * reset the reused target values and can still be changed by a state; subclasses override to
     * supply their own gap or scroll offset.
     */
    protected void resolveBaseProperties(GuiPropertyValues properties) {
        properties.gap = 0.0F;
        properties.scrollOffset = 0.0F;
    }

    protected final boolean writingState() {
        return this.writeScope != WriteScope.BASE;
    }

    /**
     * Creates the override for the current scope on first use; it is meant to be called only when
     * `writingState()` is true.
     */
    protected final GuiStateStyle activeStateStyle() {
        return this.stateStyles.computeIfAbsent(
                this.writeScope,
                ignored -> new GuiStateStyle());
    }

    /**
     * The text shadow is not a `GuiProperty`, so it is kept in its own field in both the base
     * style and each state style.
     */
    protected final void writeTextShadow(boolean shadow) {
        if (writingState()) {
            activeStateStyle().textShadow = shadow;
        } else {
            this.style.textShadow = shadow;
        }
    }

    final boolean focusable() {
        return isFocusable();
    }

    /**
     * Reading clears the request, so each request can be seen only once; a result of 0 means none
     * was pending.
     */
    final long consumeFocusRequestSequence() {
        long sequence = pendingFocusRequestSequence;
        pendingFocusRequestSequence = 0L;
        return sequence;
    }

    /**
     * Saves and restores the scope in `finally`, so an exception inside the consumer does not
     * leave later setters writing to a state. Nested blocks work: a `hovered` block inside
     * `pressed` writes to hovered, then the outer block goes on writing to pressed.
     */
    private T applyState(
            WriteScope scope,
            Consumer<T> consumer) {
        Objects.requireNonNull(consumer, "consumer");
        WriteScope previous = this.writeScope;
        this.writeScope = scope;
        try {
            consumer.accept(self());
        } finally {
            this.writeScope = previous;
        }
        return self();
    }

    /**
     * The order matters: targets are rebuilt from base values and active states, the controller
     * returns current values moving toward them, and these are copied into `animatedProperties`
     * before the style is derived. The text shadow is set last so it overrides what `applyToStyle`
     * writes.
     */
    private void prepareFrame(double timeSeconds) {
        this.lastAnimationTimeSeconds = timeSeconds;
        resolveTargetProperties(this.targetProperties);
        GuiPropertyValues current = this.animationController.update(
                this.targetProperties,
                timeSeconds);
        current.copyTo(this.animatedProperties);
        this.animatedProperties.applyToStyle(this.resolvedStyle);
        this.resolvedStyle.textShadow = this.resolvedTextShadow;
    }

    private void resolveTargetProperties(GuiPropertyValues properties) {
        properties.x = this.layout.x;
        properties.y = this.layout.y;
        properties.translateX = this.translateX;
        properties.translateY = this.translateY;
        properties.width = this.layout.width;
        properties.height = this.layout.height;
        properties.marginTop = this.layout.margin.top;
        properties.marginRight = this.layout.margin.right;
        properties.marginBottom = this.layout.margin.bottom;
        properties.marginLeft = this.layout.margin.left;
        properties.paddingTop = this.layout.padding.top;
        properties.paddingRight = this.layout.padding.right;
        properties.paddingBottom = this.layout.padding.bottom;
        properties.paddingLeft = this.layout.padding.left;
        properties.color = this.style.color;
        properties.backgroundColor = this.style.backgroundColor;
        properties.borderColor = this.style.borderColor;
        properties.borderWidth = this.style.borderWidth;
        properties.cornerRadius = this.style.cornerRadius;
        properties.opacity = this.style.opacity;
        properties.textScalePixels = this.style.textScalePixels;
        // Effect objects are copied so the animation controller can change the target values
        // without touching the stored base style.
        properties.textEffectShadow = this.style.textEffectShadow == null
                ? null
                : this.style.textEffectShadow.copy();
        properties.textEffectGlow = this.style.textEffectGlow == null
                ? null
                : this.style.textEffectGlow.copy();
        properties.shadow = this.style.shadow == null
                ? null
                : this.style.shadow.copy();
        properties.glow = this.style.glow == null
                ? null
                : this.style.glow.copy();
        properties.gradient = this.style.gradient == null
                ? null
                : this.style.gradient.copy();
        properties.animatedBorder = this.style.animatedBorder == null
                ? null
                : this.style.animatedBorder.copy();

        resolveBaseProperties(properties);
        // Starts from the base flag; `applyState` may replace it when an active state has its own
        // value.
        this.resolvedTextShadow = this.style.textShadow;

        // States are applied in a fixed order and later ones overwrite earlier ones: if hovered
        // sets one background colour and pressed another, a hovered and pressed component uses the
        // pressed one, and pressed wins over focused, hovered and disabled.
        applyState(properties, this.stateStyles.get(WriteScope.DISABLED), !this.enabled);
        applyState(properties, this.stateStyles.get(WriteScope.HOVERED), this.interaction.hovered);
        applyState(properties, this.stateStyles.get(WriteScope.FOCUSED), this.interaction.focused);
        applyState(properties, this.stateStyles.get(WriteScope.PRESSED), this.interaction.pressed);
    }

    /**
     * Does nothing when the state is inactive or has no overrides; otherwise it overwrites only
     * the properties this state sets and leaves the others as they are.
     */
    private void applyState(
            GuiPropertyValues properties,
            GuiStateStyle state,
            boolean active) {
        if (!active || state == null) {
            return;
        }

        for (Map.Entry<GuiProperty<?>, Object> entry
                : state.properties.values().entrySet()) {
            applyProperty(properties, entry.getKey(), entry.getValue());
        }
        if (state.textShadow != null) {
            this.resolvedTextShadow = state.textShadow;
        }
    }

    /**
     * The stored value is known to match its key because the setters store values under their
     * matching `GuiProperty`; `copyValue` makes the target hold its own instance rather than the
     * one kept in the state style.
     */
    @SuppressWarnings("unchecked")
    private static <V> void applyProperty(
            GuiPropertyValues properties,
            GuiProperty<?> property,
            Object value) {
        GuiProperty<V> typed = (GuiProperty<V>) property;
        typed.set(properties, typed.copyValue((V) value));
    }

    /**
     * Builds all six boxes from one border box. For example, a border of (10, 20, 100, 50) with
     * margins left 4, top 2, right 6 and bottom 8 gives the outer box (6, 18, 110, 60); the
     * content box is the border box minus the padding.
     */
    private void applyResolvedBoxes(GuiBox border) {
        this.layoutBorderBounds.set(
                border.x,
                border.y,
                border.width,
                border.height);
        this.layoutOuterBounds.set(
                border.x - this.animatedProperties.marginLeft,
                border.y - this.animatedProperties.marginTop,
                border.width
                        + this.animatedProperties.marginLeft
                        + this.animatedProperties.marginRight,
                border.height
                        + this.animatedProperties.marginTop
                        + this.animatedProperties.marginBottom);
        GuiBox content = LayoutMath.contentBox(
                border,
                animatedInsets(false));
        this.layoutContentBounds.set(
                content.x,
                content.y,
                content.width,
                content.height);
        // The parent's visual offset is the difference between its visual and layout border boxes;
        // since parents are laid out before children it is already current, so a parent offset of
        // 5 plus an own translate of 3 moves this component by 8.
        float inheritedTranslateX = this.parent == null
                ? 0.0F
                : this.parent.visualTranslateX();
        float inheritedTranslateY = this.parent == null
                ? 0.0F
                : this.parent.visualTranslateY();
        float totalTranslateX = inheritedTranslateX
                + this.animatedProperties.translateX;
        float totalTranslateY = inheritedTranslateY
                + this.animatedProperties.translateY;
        this.borderBounds.set(
                border.x + totalTranslateX,
                border.y + totalTranslateY,
                border.width,
                border.height);
        this.outerBounds.set(
                this.layoutOuterBounds.x + totalTranslateX,
                this.layoutOuterBounds.y + totalTranslateY,
                this.layoutOuterBounds.width,
                this.layoutOuterBounds.height);
        this.contentBounds.set(
                content.x + totalTranslateX,
                content.y + totalTranslateY,
                content.width,
                content.height);
    }

    private float resolvedWidth(
            GuiRenderContext context,
            GuiBox parentContentBox,
            GuiInsets margin,
            float resolvedHeight) {
        return resolvedWidth(
                context,
                parentContentBox,
                margin,
                resolvedHeight,
                parentContentBox.x,
                parentContentBox.y,
                ContainerLayout.ABSOLUTE);
    }

    /**
     * A positive animated width always wins, even when the mode is AUTO or PREFERRED, so a width
     * that is animating toward 0 keeps its current value until it reaches 0; otherwise AUTO fills
     * the space left, and any other mode asks the subclass.
     */
    private float resolvedWidth(
            GuiRenderContext context,
            GuiBox parentContentBox,
            GuiInsets margin,
            float resolvedHeight,
            float originX,
            float originY,
            ContainerLayout layoutMode) {
        if (this.animatedProperties.width > 0.0F) {
            return this.animatedProperties.width;
        }
        if (this.layout.widthMode == GuiSizeMode.AUTO) {
            return autoWidth(
                    parentContentBox,
                    margin,
                    originX,
                    originY,
                    layoutMode);
        }
        return preferredWidth(context);
    }

    private float resolvedHeight(
            GuiRenderContext context,
            GuiBox parentContentBox,
            GuiInsets margin,
            float resolvedWidth) {
        return resolvedHeight(
                context,
                parentContentBox,
                margin,
                resolvedWidth,
                parentContentBox.x,
                parentContentBox.y,
                ContainerLayout.ABSOLUTE);
    }

    /**
     * Same order of choices as `resolvedWidth`, except that the preferred case gets the width
     * already resolved.
     */
    private float resolvedHeight(
            GuiRenderContext context,
            GuiBox parentContentBox,
            GuiInsets margin,
            float resolvedWidth,
            float originX,
            float originY,
            ContainerLayout layoutMode) {
        if (this.animatedProperties.height > 0.0F) {
            return this.animatedProperties.height;
        }
        if (this.layout.heightMode == GuiSizeMode.AUTO) {
            return autoHeight(
                    parentContentBox,
                    margin,
                    originX,
                    originY,
                    layoutMode);
        }
        return preferredHeightForWidth(context, resolvedWidth);
    }

    /**
     * Builds a new insets object from the animated margin values when true, or from the animated
     * padding values when false.
     */
    private GuiInsets animatedInsets(boolean margin) {
        GuiInsets insets = new GuiInsets();
        if (margin) {
            insets.set(
                    this.animatedProperties.marginTop,
                    this.animatedProperties.marginRight,
                    this.animatedProperties.marginBottom,
                    this.animatedProperties.marginLeft);
        } else {
            insets.set(
                    this.animatedProperties.paddingTop,
                    this.animatedProperties.paddingRight,
                    this.animatedProperties.paddingBottom,
                    this.animatedProperties.paddingLeft);
        }
        return insets;
    }

    private void renderChildren(GuiRenderContext context) {
        for (GuiComponent<?> child : orderedChildren(RENDER_ORDER)) {
            child.renderTree(context);
        }
    }

    private void clearHover() {
        this.interaction.hovered = false;
        for (GuiComponent<?> child : this.children) {
            child.clearHover();
        }
    }

    /**
     * Sorts a copy, so the stored insertion order is kept and handlers that change the children
     * list during the loop do not disturb it.
     */
    private List<GuiComponent<?>> orderedChildren(
            Comparator<GuiComponent<?>> order) {
        List<GuiComponent<?>> ordered = new ArrayList<>(this.children);
        ordered.sort(order);
        return ordered;
    }

    /**
     * How far the visual border box was shifted from the layout position, counting this
     * component's translation and all inherited ones.
     */
    private float visualTranslateX() {
        return this.borderBounds.x - this.layoutBorderBounds.x;
    }

    private float visualTranslateY() {
        return this.borderBounds.y - this.layoutBorderBounds.y;
    }

    /**
     * In a row the space is measured from the cursor: with parent right 200, cursor 50, x 10 and
     * margins 5 + 5 the width is 200 - 60 - 10 = 130. Other modes use the full parent width, for
     * example 200 - 10 - 10 = 180. Results below 0 become 0.
     */
    private float autoWidth(
            GuiBox parentContentBox,
            GuiInsets margin,
            float originX,
            float originY,
            ContainerLayout layoutMode) {
        return switch (layoutMode) {
            case FLOW_ROW -> Math.max(
                    0.0F,
                    parentContentBox.right()
                            - (originX + this.animatedProperties.x)
                            - margin.horizontal());
            case FLOW_COLUMN, ABSOLUTE, STACK -> Math.max(
                    0.0F,
                    parentContentBox.width
                            - this.animatedProperties.x
                            - margin.horizontal());
        };
    }

    /**
     * In a column the space is measured from the cursor: with parent bottom 300, cursor 120, y 0
     * and vertical margins 10 the height is 170. Other modes use the full parent height minus y
     * and margins. Results below 0 become 0.
     */
    private float autoHeight(
            GuiBox parentContentBox,
            GuiInsets margin,
            float originX,
            float originY,
            ContainerLayout layoutMode) {
        return switch (layoutMode) {
            case FLOW_ROW, ABSOLUTE, STACK -> Math.max(
                    0.0F,
                    parentContentBox.height
                            - this.animatedProperties.y
                            - margin.vertical());
            case FLOW_COLUMN -> Math.max(
                    0.0F,
                    parentContentBox.bottom()
                            - (originY + this.animatedProperties.y)
                            - margin.vertical());
        };
    }

    /**
     * BASE means setters write to the base layout and style; each other value names the state
     * whose override receives the writes.
     */
    private enum WriteScope {
        BASE,
        HOVERED,
        PRESSED,
        FOCUSED,
        DISABLED
    }
}
