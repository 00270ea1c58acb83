/*
 * Routes pointer and keyboard input through a retained component tree using static helpers that
 * take the component as their first argument and keep no state of their own. The tree walkers map
 * the global pointer into the component's local space, offer the event to each input-ordered child
 * through that child's own tree method, and then fall back to the component itself. The pointer,
 * key and character helpers wrap a single callback in the render context's shared input context.
 * updateHover turns the topmost hit into a chain of hovered ancestors.
 */
package com.lannonia.api.gui;

import com.lannonia.api.gui.effects.GuiTransform;
import com.lannonia.api.gui.layout.GuiDisplay;
import com.lannonia.api.gui.style.GuiDirtyCategory;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

/// Stateless input traversal for retained components.
///
/// Pointer events visit children in input order before the component itself; the first child
/// that handles the event stops the traversal. Hidden or disabled components, subtrees with
/// pointer events disabled, and points rejected by an effect exclude their descendants.
final class GuiComponentInputDispatch {

	/**
	 * Selects the callback that pointer invokes: PRESS and RELEASE ignore the scroll amounts,
	 * SCROLL ignores the button, and only DRAG uses all arguments.
	 */
	enum PointerKind {
		PRESS, RELEASE, DRAG, SCROLL
	}

	private GuiComponentInputDispatch() {
	}

	/**
	 * Returns the component that accepted the click, or null when nothing in this subtree did.
	 */
	static GuiComponent<?> clickedTree(GuiComponent<?> component, GuiRenderContext context, float mouseX, float mouseY, int button) {
		if (!component.paintEligible() || !component.enabled || component.pointerEvents == GuiPointerEvents.NONE) {
			return null;
		}
		GuiTransform.Point point = component.mapGlobalInputPoint(mouseX, mouseY);
		float localX = point.x();
		float localY = point.y();
		if (!component.effectAllowsInput(localX, localY)) {
			return null;
		}
		if (component.shouldRouteToChildren(localX, localY)) {
			// Children get the original global coordinates rather than localX and localY, because
			// each child maps the point through its own transform.
			for (GuiComponent<?> child : component.inputOrderedChildren()) {
				GuiComponent<?> target = child.mouseClickedTree(context, mouseX, mouseY, button);
				if (target != null) {
					return target;
				}
			}
		}
		// A component whose layout display is CONTENTS never claims the click itself, though its
		// children may.
		if (component.pointerEvents == GuiPointerEvents.AUTO
				&& component.modernLayoutDisplay != GuiDisplay.CONTENTS
				&& component.handlesMouseClick(localX, localY, button)
				&& component.onMouseClicked(context, localX, localY, button)) {
			// The pressed flag and style invalidation change only on the transition into the
			// pressed state, so a repeated press does not dirty the style again.
			if (!component.interaction.pressed) {
				component.interaction.pressed = true;
				component.invalidateModernStyle("active state entered",
						GuiDirtyCategory.SELECTOR, GuiDirtyCategory.COMPUTED_STYLE);
			}
			return component;
		}
		// Button 1 is the right mouse button.
		if (component.pointerEvents == GuiPointerEvents.AUTO
				&& button == 1
				&& component.contextMenu != null && component.containsBorderPoint(localX, localY)) {
			// The context menu is shown as a popup overlay of the render context.
			context.overlays().showPopup(component.contextMenu, mouseX, mouseY);
			return component;
		}
		return null;
	}

	/**
	 * Calls one handler directly with the coordinates as given, with no hit test or traversal. The
	 * finally block closes the input context even when the handler throws.
	 */
	static boolean pointer(GuiComponent<?> component, GuiRenderContext context, PointerKind kind,
			float x, float y, int button, double horizontal, double vertical) {
		GuiInputContext input = context.inputContext;
		input.begin(component);
		try {
			return switch (kind) {
				case PRESS -> component.onMouseClicked(input, x, y, button);
				case RELEASE -> component.onMouseReleased(input, x, y, button);
				case DRAG -> component.onMouseDragged(input, x, y, button, horizontal, vertical);
				case SCROLL -> component.onMouseScrolled(input, x, y, horizontal, vertical);
			};
		} finally {
			input.end();
		}
	}

	/**
	 * Release is not routed through children and does not check pointer events. It clears the
	 * press state and then delivers the release in local coordinates.
	 */
	static boolean releasedTree(GuiComponent<?> component, GuiRenderContext context, float mouseX, float mouseY, int button) {
		if (!component.paintEligible() || !component.enabled) {
			// This component cannot receive the release, so its press state is cancelled here.
			component.cancelPointerPress();
			return false;
		}
		component.clearPointerPress();
		GuiTransform.Point point = component.mapGlobalInputPoint(mouseX, mouseY);
		return component.onMouseReleased(context, point.x(), point.y(), button);
	}

	static boolean draggedTree(GuiComponent<?> component, GuiRenderContext context, float mouseX, float mouseY, int button, double dragX, double dragY) {
		if (!component.paintEligible() || !component.enabled) {
			return false;
		}
		// Map both the current and the previous pointer position so the drag delta is
		// expressed in local coordinates under any transform.
		GuiTransform.Point point = component.mapGlobalInputPoint(mouseX, mouseY);
		GuiTransform.Point previous = component.mapGlobalInputPoint(mouseX - (float) dragX, mouseY - (float) dragY);
		// With a mapping that halves coordinates, a global drag of 4 becomes a local delta of 2,
		// which the handler receives in place of dragX.
		return component.onMouseDragged(context, point.x(), point.y(), button,
				point.x() - previous.x(), point.y() - previous.y());
	}

	/**
	 * Unlike clickedTree, the fallback to the component itself goes through mouseScrolledSelf,
	 * which applies its own stricter checks.
	 */
	static boolean scrolledTree(GuiComponent<?> component, GuiRenderContext context, float mouseX, float mouseY, double horizontal, double vertical) {
		if (!component.paintEligible() || !component.enabled || component.pointerEvents == GuiPointerEvents.NONE) {
			return false;
		}
		GuiTransform.Point point = component.mapGlobalInputPoint(mouseX, mouseY);
		if (!component.effectAllowsInput(point.x(), point.y())) {
			return false;
		}
		if (component.shouldRouteToChildren(point.x(), point.y())) {
			for (GuiComponent<?> child : component.inputOrderedChildren()) {
				if (child.mouseScrolledTree(context, mouseX, mouseY, horizontal, vertical)) {
					return true;
				}
			}
		}
		return component.mouseScrolledSelf(context, mouseX, mouseY, horizontal, vertical);
	}

	static boolean scrolledSelf(GuiComponent<?> component, GuiRenderContext context, float mouseX, float mouseY, double horizontal, double vertical) {
		// Requires pointer events to be exactly AUTO, so a component can let its children scroll
		// while refusing the scroll itself.
		if (!component.paintEligible() || !component.enabled || component.pointerEvents != GuiPointerEvents.AUTO) {
			return false;
		}
		GuiTransform.Point point = component.mapGlobalInputPoint(mouseX, mouseY);
		return component.effectAllowsInput(point.x(), point.y())
				&& component.handlesMouseScroll(point.x(), point.y())
				&& component.onMouseScrolled(context, point.x(), point.y(), horizontal, vertical);
	}

	/**
	 * Applies the same hit rules as clickedTree but calls no handlers, so hover can be computed
	 * without side effects.
	 */
	static GuiComponent<?> hoverTarget(GuiComponent<?> component, float mouseX, float mouseY) {
		if (!component.paintEligible() || !component.enabled || component.pointerEvents == GuiPointerEvents.NONE) {
			return null;
		}
		GuiTransform.Point point = component.mapGlobalInputPoint(mouseX, mouseY);
		if (!component.effectAllowsInput(point.x(), point.y())) {
			return null;
		}
		if (component.shouldRouteToChildren(point.x(), point.y())) {
			for (GuiComponent<?> child : component.inputOrderedChildren()) {
				GuiComponent<?> target = child.topmostHoverTarget(mouseX, mouseY);
				if (target != null) {
					return target;
				}
			}
		}
		return component.pointerEvents == GuiPointerEvents.AUTO
				&& component.modernLayoutDisplay != GuiDisplay.CONTENTS
				&& component.containsBorderPoint(point.x(), point.y()) ? component : null;
	}

	static boolean updateHover(GuiComponent<?> component, float mouseX, float mouseY) {
		// An identity set, so components are matched by reference and not by any equals override.
		Set<GuiComponent<?>> path = Collections.newSetFromMap(new IdentityHashMap<>());
		// The loop walks from the hit target up through its parents and stops at the starting
		// component, so ancestors above it are left out. When there is no target, an empty path is
		// applied.
		for (GuiComponent<?> target = component.topmostHoverTarget(mouseX, mouseY); target != null; target = target.parent) {
			path.add(target);
			if (target == component) {
				break;
			}
		}
		return component.applyHoverPath(path);
	}

	/**
	 * Key and character input go only to the given component, with no traversal, inside the same
	 * begin and end bracket as pointer.
	 */
	static boolean key(GuiComponent<?> component, GuiRenderContext context, int keyCode, int scanCode, int modifiers) {
		GuiInputContext input = context.inputContext;
		input.begin(component);
		try {
			return component.onKeyPressed(input, keyCode, scanCode, modifiers);
		} finally {
			input.end();
		}
	}

	static boolean character(GuiComponent<?> component, GuiRenderContext context, int codePoint, int modifiers) {
		GuiInputContext input = context.inputContext;
		input.begin(component);
		try {
			return component.onCharTyped(input, codePoint, modifiers);
		} finally {
			input.end();
		}
	}
}
