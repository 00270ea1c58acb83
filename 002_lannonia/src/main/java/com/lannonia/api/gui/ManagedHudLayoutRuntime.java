/*
 * Builds one ElementRuntime per declared HUD element, in declaration order, using any saved
 * placement for that element id or else its default. Each ElementRuntime wraps its element in a
 * shell and copies its placement, layer, scale, visibility and opacity onto that shell. On each
 * frame it redoes style resolution, frame preparation and layout only when invalidation
 * generations or animations call for it. Placement changes can be written back through
 * persistPlacements. The shared editorOpen flag makes render do nothing and switches the shell to
 * editor visibility.
 */
package com.lannonia.api.gui;

import com.lannonia.api.HudLayoutElement;
import com.lannonia.api.HudPlacement;
import com.lannonia.api.HudPlacementTheme;
import com.lannonia.api.ManagedHudLayout;
import com.lannonia.api.RenderColor;
import com.lannonia.api.gui.style.GuiStyleSheet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.gui.GuiGraphicsExtractor;

/** Runtime state that places and renders the elements of a managed HUD layout. */
public final class ManagedHudLayoutRuntime {
	private final ManagedHudLayout layout;
	private final List<ElementRuntime> elements = new ArrayList<>();
	/**
	 * Read-only live view of elements handed out by elements(), so callers cannot add or remove
	 * runtimes.
	 */
	private final List<ElementRuntime> elementsView = Collections.unmodifiableList(elements);
	private final HudPlacementScreenView placementView;
	private boolean editorOpen;

	public ManagedHudLayoutRuntime(ManagedHudLayout layout) {
		this.layout = layout;
		// Saved entries whose id matches no declared element are never looked up, so they are
		// ignored.
		Map<String, HudPlacement> savedPlacements = new LinkedHashMap<>(HudLayoutStorage.load(layout.modId()));
		int declarationIndex = 0;
		for (HudLayoutElement element : layout.elements()) {
			// Each element's component tree is validated before its runtime is created.
			HudWidgetValidator.validateComponentTree(element.root());
			HudPlacement placement = savedPlacements.getOrDefault(element.id(), element.defaultPlacement());
			elements.add(new ElementRuntime(this, element, placement, declarationIndex++));
		}
		placementView = new HudPlacementScreenView(this);
	}

	public String modId() {
		return layout.modId();
	}

	public HudPlacementTheme placementTheme() {
		return layout.placementTheme();
	}

	public List<ElementRuntime> elements() {
		return elementsView;
	}

	public HudPlacementScreenView placementView() {
		return placementView;
	}

	public boolean editorOpen() {
		return editorOpen;
	}

	void editorOpen(boolean editorOpen) {
		this.editorOpen = editorOpen;
	}

	/**
	 * Stores only placements that differ from the element's default, so an element reset to
	 * default is dropped from storage and loads with its default next time.
	 */
	void persistPlacements() {
		Map<String, HudPlacement> customized = new LinkedHashMap<>();
		for (ElementRuntime element : elements) {
			if (element.customized()) {
				customized.put(element.id(), element.currentPlacement());
			}
		}
		HudLayoutStorage.save(layout.modId(), customized);
	}

	public static final class ElementRuntime {
		private final ManagedHudLayoutRuntime owner;
		private final HudLayoutElement element;
		private final HudLayoutElementShell shell;
		private final HudScreenSpace screenSpace = new HudScreenSpace();
		private final GuiOverlayController overlays = new GuiOverlayController(new ContainerComponent());
		/**
		 * Zero point for animation time, passed to GuiAnimationTime.elapsedSeconds in render.
		 */
		private final long startNanoTime = System.nanoTime();
		private final ModernGuiStyleResolver modernStyleResolver = new ModernGuiStyleResolver();
		private final int declarationIndex;
		/**
		 * Identity-keyed maps, so components that compare equal but are different objects keep
		 * separate opacity records.
		 */
		private final IdentityHashMap<GuiComponent<?>, Float> baseOpacities = new IdentityHashMap<>();
		private final IdentityHashMap<GuiComponent<?>, Float> appliedOpacities = new IdentityHashMap<>();
		private final IdentityHashMap<GuiComponent<?>, Boolean> liveOpacityComponents = new IdentityHashMap<>();
		private HudPlacement currentPlacement;
		private boolean editorVisible = true;
		/**
		 * Long.MIN_VALUE acts as "never done", so the first tick or render resolves styles and
		 * prepares the frame.
		 */
		private long resolvedStyleGeneration = Long.MIN_VALUE;
		private long preparedGeneration = Long.MIN_VALUE;
		private long layoutGeneration = Long.MIN_VALUE;
		private List<StyleSheetRevision> resolvedStyleSheets = List.of();
		private boolean laidOut;

		private ElementRuntime(
				ManagedHudLayoutRuntime owner,
				HudLayoutElement element,
				HudPlacement startingPlacement,
				int declarationIndex
		) {
			this.owner = owner;
			this.element = element;
			this.shell = new HudLayoutElementShell(element);
			this.currentPlacement = startingPlacement;
			this.declarationIndex = declarationIndex;
			// Built with editing off, so initial visibility comes from element.visible() rather
			// than editorVisible.
			syncShell(false);
			shell.resetAnimationTree();
		}

		public String id() {
			return element.id();
		}

		public int layer() {
			return element.layer();
		}

		public int declarationIndex() {
			return declarationIndex;
		}

		public HudLayoutElementShell shell() {
			return shell;
		}

		public HudLayoutElement element() {
			return element;
		}

		public HudPlacement currentPlacement() {
			return currentPlacement;
		}

		public boolean customized() {
			return !currentPlacement.equals(element.defaultPlacement());
		}

		public void currentPlacement(HudPlacement placement, boolean persist) {
			this.currentPlacement = placement;
			// Re-syncs with the owner's current editor state, so a drag while the editor is open
			// stays in editing mode.
			syncShell(owner.editorOpen());
			if (persist) {
				owner.persistPlacements();
			}
		}

		public void resetToDefault(boolean persist) {
			currentPlacement(element.defaultPlacement(), persist);
		}

		public void editorVisible(boolean editorVisible) {
			this.editorVisible = editorVisible;
			syncShell(owner.editorOpen());
		}

		public boolean editorVisible() {
			return editorVisible;
		}

		public void tick() {
			shell.tickTree();
			resolveModernStyles();
		}

		public void render(GuiGraphicsExtractor graphics, int guiWidth, int guiHeight, DeltaTracker deltaTracker) {
			// While the editor is open, this method does nothing.
			if (owner.editorOpen()) {
				return;
			}
			// Runs every frame so opacity multipliers and placement are re-applied even when
			// nothing else changed.
			syncShell(false);
			screenSpace.update(guiWidth, guiHeight);
			double timeSeconds = GuiAnimationTime.elapsedSeconds(startNanoTime);
			GuiRenderContext context = new GuiRenderContext(graphics, screenSpace, timeSeconds, overlays, 0.0f, 0.0f);
			resolveModernStyles();
			long generation = shell.modernSubtreeInvalidationGeneration();
			// Prepares again while animations run even if the generation is unchanged, then
			// re-reads the generation because preparing can move it.
			if (preparedGeneration != generation || shell.animationActiveTree()) {
				shell.prepareFrameTree(timeSeconds);
				preparedGeneration = shell.modernSubtreeInvalidationGeneration();
			}
			generation = shell.modernSubtreeInvalidationGeneration();
			// Modern mode asks the shell whether layout is dirty; other modes compare against the
			// generation recorded at the last layout.
			boolean layoutDirty = element.uiMode() == GuiUiMode.MODERN
					? shell.requiresModernLayoutTree()
					: layoutGeneration != generation;
			if (!laidOut || layoutDirty || shell.layoutAnimationActiveTree()) {
				// The shell is laid out inside a box at the origin sized to the design width and
				// height, not the raw GUI size.
				shell.layoutAbsolute(
						context,
						new GuiBox(0.0f, 0.0f, screenSpace.designWidth(), screenSpace.designHeight()));
				shell.clearModernLayoutDirtyTree();
				layoutGeneration = shell.modernSubtreeInvalidationGeneration();
				laidOut = true;
			}
			// With null graphics, no compositor pass is submitted, but renderTree still runs.
			if (graphics != null) {
				GuiEffectBackend.submit(GuiCompositor.compile(screenSpace, shell));
			}
			shell.renderTree(context);
		}

		void syncShell(boolean editing) {
			applyOpacityOverrides();
			shell.anchor(GuiAnchor.TOP_LEFT);
			shell.position(currentPlacement.x(), currentPlacement.y());
			shell.zIndex(element.layer());
			shell.scaleFactor(currentPlacement.scale());
			shell.editing(editing);
			// In the editor, the user's editorVisible toggle controls visibility; otherwise the
			// element's own flag does.
			shell.visible(editing ? editorVisible : element.visible());
			shell.outlineColor(owner.placementTheme().elementOutlineColor());
		}

		private void applyOpacityOverrides() {
			liveOpacityComponents.clear();
			applyOpacityRecursive(element.root());
			// Removes records for components no longer reachable from the root, so removed
			// components do not stay in these maps.
			baseOpacities.keySet().removeIf(component -> !liveOpacityComponents.containsKey(component));
			appliedOpacities.keySet().removeIf(component -> !liveOpacityComponents.containsKey(component));
		}

		private void resolveModernStyles() {
			if (element.uiMode() != GuiUiMode.MODERN) {
				// Non-modern elements have any modern styles cleared on every call.
				element.root().clearModernStyleTree();
				return;
			}
			long generation = element.root().modernSubtreeStyleInvalidationGeneration();
			List<GuiStyleSheet> sheets = element.styleSheets();
			boolean revisionsCurrent = styleSheetRevisionsCurrent(sheets);
			// Skips resolution only when the style generation matches and every sheet is the same
			// object at the same revision, in the same order.
			if (generation == resolvedStyleGeneration && revisionsCurrent) {
				return;
			}
			modernStyleResolver.resolve(element.root(), sheets);
			// Reads the generation after resolving, so changes made by the resolver itself do not
			// trigger another pass.
			resolvedStyleGeneration = element.root().modernSubtreeStyleInvalidationGeneration();
			ArrayList<StyleSheetRevision> revisions = new ArrayList<>(sheets.size());
			for (GuiStyleSheet sheet : sheets) {
				revisions.add(new StyleSheetRevision(sheet, sheet.revision()));
			}
			resolvedStyleSheets = List.copyOf(revisions);
		}

		private boolean styleSheetRevisionsCurrent(List<GuiStyleSheet> sheets) {
			if (sheets.size() != resolvedStyleSheets.size()) {
				return false;
			}
			for (int index = 0; index < sheets.size(); index++) {
				GuiStyleSheet sheet = sheets.get(index);
				StyleSheetRevision resolved = resolvedStyleSheets.get(index);
				if (sheet != resolved.styleSheet() || sheet.revision() != resolved.revision()) {
					return false;
				}
			}
			return true;
		}

		private record StyleSheetRevision(GuiStyleSheet styleSheet, long revision) {
		}

		// Re-captures the base opacity when the component's opacity was changed since it was last applied.
		private void applyOpacityRecursive(GuiComponent<?> component) {
			liveOpacityComponents.put(component, Boolean.TRUE);
			float currentOpacity = component.style().opacity;
			Float lastApplied = appliedOpacities.get(component);
			Float storedBase = baseOpacities.get(component);
			// The base is recaptured when the component has none yet or its opacity differs from
			// what was last applied. Example: base 0.8 with contentOpacity 0.5 applies 0.4. Next
			// frame the current value is 0.4, which matches, so the base stays 0.8 and the
			// multiplier does not compound. If code sets 1.0, that differs from 0.4, so 1.0
			// becomes the new base.
			float baseOpacity = storedBase == null
					|| lastApplied != null && Math.abs(currentOpacity - lastApplied) > 0.0001f
									? currentOpacity
									: storedBase;
			if (storedBase == null
					|| lastApplied != null && Math.abs(currentOpacity - lastApplied) > 0.0001f) {
				baseOpacities.put(component, baseOpacity);
			}
			// Text components are scaled by the placement's textOpacity; all other components use
			// contentOpacity.
			float multiplier = component instanceof TextComponent
					? currentPlacement.textOpacity()
					: currentPlacement.contentOpacity();
			float appliedOpacity = baseOpacity * multiplier;
			component.opacity(appliedOpacity);
			appliedOpacities.put(component, appliedOpacity);
			for (GuiComponent<?> child : component.childView()) {
				applyOpacityRecursive(child);
			}
		}

		int trackedOpacityComponentCount() {
			return baseOpacities.size();
		}

		/**
		 * Keeps the shell inside the parent. Example: parent 320, shell 100 gives the range 0 to
		 * 220, so 250 becomes 220. A shell wider than the parent gives a maximum of 0, so it is
		 * pinned to 0.
		 */
		float clampX(float proposedX, float shellWidth, float parentWidth) {
			return clamp(proposedX, 0.0f, Math.max(0.0f, parentWidth - shellWidth));
		}

		float clampY(float proposedY, float shellHeight, float parentHeight) {
			return clamp(proposedY, 0.0f, Math.max(0.0f, parentHeight - shellHeight));
		}

		GuiBox absoluteBounds(float proposedX, float proposedY, float shellWidth, float shellHeight) {
			return new GuiBox(proposedX, proposedY, shellWidth, shellHeight);
		}

		RenderColor outlineColor(boolean selected) {
			RenderColor base = owner.placementTheme().elementOutlineColor();
			// Unselected elements use the theme's outline color with alpha 140; selected elements
			// use the full theme color.
			return selected ? base : base.withAlpha(140);
		}

		private static float clamp(float value, float min, float max) {
			return Math.max(min, Math.min(max, value));
		}
	}
}
