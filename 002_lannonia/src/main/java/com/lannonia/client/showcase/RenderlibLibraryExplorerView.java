/*
 * Builds a three-column explorer screen over the showcase catalog: a category list, a searchable
 * result list and a scrolling detail pane with a live specimen and option chips. The selected
 * category and the search query are the filter state; changing either calls refreshResults, which
 * reruns the catalog search and rebuilds the result rows. Picking a row goes through select, which
 * fills the detail pane and then restyles the rows. The fields hold the components that these
 * refresh methods rewrite, so build must add them to the tree once before any refresh runs.
 */
package com.lannonia.client.showcase;

import com.lannonia.api.RenderColor;
import com.lannonia.api.gui.ButtonComponent;
import com.lannonia.api.gui.ContainerComponent;
import com.lannonia.api.gui.GuiComponent;
import com.lannonia.api.gui.GuiEasing;
import com.lannonia.api.gui.GuiFontPolicy;
import com.lannonia.api.gui.GuiGradient;
import com.lannonia.api.gui.GuiMotionPreference;
import com.lannonia.api.gui.GuiOverflowMode;
import com.lannonia.api.gui.GuiScrollBehavior;
import com.lannonia.api.gui.GuiScrollbarGutter;
import com.lannonia.api.gui.GuiUiMode;
import com.lannonia.api.gui.GuiView;
import com.lannonia.api.gui.ScrollContainerComponent;
import com.lannonia.api.gui.TextComponent;
import com.lannonia.api.gui.TextInputComponent;
import com.lannonia.api.gui.layout.GuiAlignment;
import com.lannonia.api.gui.layout.GuiBoxSizing;
import com.lannonia.api.gui.layout.GuiDisplay;
import com.lannonia.api.gui.layout.GuiFlexDirection;
import com.lannonia.api.gui.layout.GuiFlexWrap;
import com.lannonia.api.gui.layout.GuiGridPlacement;
import com.lannonia.api.gui.layout.GuiGridTemplate;
import com.lannonia.api.gui.layout.GuiGridTrack;
import com.lannonia.api.gui.layout.GuiLength;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class RenderlibLibraryExplorerView extends GuiView {
		static final RenderColor PAGE = RenderColor.hex("#FF0D0D0F");
		static final RenderColor SURFACE = RenderColor.hex("#FF141416");
		static final RenderColor SURFACE_SUBTLE = RenderColor.hex("#FF1A1A1D");
		static final RenderColor SURFACE_HOVER = RenderColor.hex("#FF212124");
		static final RenderColor TEXT = RenderColor.hex("#FFF0F0F2");
		static final RenderColor MUTED = RenderColor.hex("#FFA6A6AD");
		static final RenderColor FAINT = RenderColor.hex("#FF77777F");
		static final RenderColor BORDER = RenderColor.hex("#FF2B2B30");
		static final RenderColor BORDER_STRONG = RenderColor.hex("#FF404047");
		static final RenderColor ACCENT = RenderColor.hex("#FF82AAFF");
		static final RenderColor ACCENT_SOFT = RenderColor.hex("#FF18243B");

		private static final float SCREEN_WIDTH = 1920.0f;
		private static final float SCREEN_HEIGHT = 1080.0f;
		private static final float CATEGORY_WIDTH = 220.0f;
		private static final float RESULT_WIDTH = 340.0f;
		private static final float DETAIL_WIDTH = 1360.0f;

		/**
		 * Fields created here and later added by the build helpers, so the refresh methods can
		 * update them in place without looking them up.
		 */
		private final ContainerComponent categoryList = column();
		private final ScrollContainerComponent results = scrollColumn();
		private final ContainerComponent preview = new ContainerComponent();
		private final ContainerComponent options = new ContainerComponent();
		private final TextComponent resultCount = text("", 10.0f, FAINT);
		private final TextComponent detailCategory = text("", 10.0f, FAINT);
		private final TextComponent detailName = text("", 24.0f, TEXT);
		private final TextComponent detailSummary = text("", 13.0f, MUTED);
		/**
		 * Insertion order decides the order of buttons in the category list, with "all" first;
		 * keys are category ids and are compared to selectedCategory when highlighting.
		 */
		private final Map<String, ButtonComponent> categoryButtons = new LinkedHashMap<>();
		/**
		 * "all" is the catalog search's wildcard for category, so the first search matches every
		 * entry.
		 */
		private String selectedCategory = "all";
		private String query = "";
		/**
		 * Stays null until the first non-empty search selects an entry, then stays set, because an
		 * empty result leaves the previous selection and its detail pane unchanged.
		 */
		private RenderlibShowcaseCatalog.Entry selectedEntry;

		public RenderlibLibraryExplorerView() {
			uiMode(GuiUiMode.MODERN);
			fontPolicy(GuiFontPolicy.RESOURCE_ONLY);
			motionPreference(GuiMotionPreference.SYSTEM);
			devtoolsEnabled(true);
		}

		@Override
		protected void build() {
			root().backgroundColor(PAGE);
			// The three fixed column widths add up to the 1920 screen width (220 + 340 + 1360),
			// and the single row spans the full 1080 height.
			ContainerComponent shell = new ContainerComponent()
					.position(0.0f, 0.0f)
					.size(SCREEN_WIDTH, SCREEN_HEIGHT)
					.display(GuiDisplay.GRID)
					.gridTemplate(GuiGridTemplate.builder()
							.columns(GuiGridTrack.pixels(CATEGORY_WIDTH),
									GuiGridTrack.pixels(RESULT_WIDTH),
									GuiGridTrack.pixels(DETAIL_WIDTH))
							.rows(GuiGridTrack.pixels(SCREEN_HEIGHT))
							.build());
			// Grid cells are addressed as (row, column), counting from 1.
			shell.add(buildCategories().gridPlacement(GuiGridPlacement.cell(1, 1)));
			shell.add(buildResults().gridPlacement(GuiGridPlacement.cell(1, 2)));
			shell.add(buildDetail().gridPlacement(GuiGridPlacement.cell(1, 3)));
			root().add(shell);
			// Highlights "all" and fills the results. Because no entry is selected yet,
			// refreshResults selects the first match. The catalog refuses to load with no items,
			// so with an empty query and "all" that first match always exists.
			refreshCategoryButtons();
			refreshResults();
		}

		private ContainerComponent buildCategories() {
			ContainerComponent pane = pane(CATEGORY_WIDTH, SCREEN_HEIGHT);
			pane.add(paneTitle("Categories"));
			categoryList.width(GuiLength.percent(100.0f)).height(GuiLength.auto())
					.padding(10.0f)
					.rowGap(GuiLength.pixels(4.0f));
			// Counts are computed once here and do not follow the search query. "All" uses the
			// total entry count, and each category counts the entries whose category id equals its
			// id.
			categoryButtons.put("all", categoryButton("All", RenderlibShowcaseCatalog.entries().size(), "all"));
			for (RenderlibShowcaseCatalog.Category category : RenderlibShowcaseCatalog.categories()) {
				int count = (int) RenderlibShowcaseCatalog.entries().stream()
						.filter(entry -> entry.category().equals(category.id()))
						.count();
				categoryButtons.put(category.id(), categoryButton(category.label(), count, category.id()));
			}
			categoryButtons.values().forEach(categoryList::add);
			pane.add(categoryList);
			return pane;
		}

		private ContainerComponent buildResults() {
			ContainerComponent pane = pane(RESULT_WIDTH, SCREEN_HEIGHT);
			// 94 px tall, which together with the 986 px results list below fills the 1080 px
			// pane.
			ContainerComponent searchBlock = column()
					.size(RESULT_WIDTH, 94.0f)
					.boxSizing(GuiBoxSizing.BORDER_BOX)
					.padding(12.0f)
					.rowGap(GuiLength.pixels(8.0f))
					.borderColor(BORDER)
					.borderWidth(1.0f);
			TextInputComponent search = new TextInputComponent()
					.size(RESULT_WIDTH - 24.0f, 42.0f)
					.placeholder("Search library")
					.textScalePixels(12.0f)
					.backgroundColor(SURFACE_SUBTLE)
					.borderColor(BORDER_STRONG)
					.cornerRadius(6.0f)
					.onChange(value -> {
						query = value;
						refreshResults();
					});
			ContainerComponent resultMeta = row()
					.size(RESULT_WIDTH - 24.0f, 22.0f)
					.justifyContent(GuiAlignment.SPACE_BETWEEN)
					.alignItems(GuiAlignment.CENTER);
			resultMeta.add(meta("Results"));
			resultMeta.add(resultCount);
			searchBlock.add(search);
			searchBlock.add(resultMeta);
			pane.add(searchBlock);
			results.size(RESULT_WIDTH, 986.0f)
					.overflow(GuiOverflowMode.HIDDEN, GuiOverflowMode.SCROLL)
					.scrollBehavior(GuiScrollBehavior.SMOOTH)
					.smoothScroll(0.16, GuiEasing.EASE_OUT)
					.scrollbarGutter(GuiScrollbarGutter.STABLE)
					.backgroundColor(SURFACE);
			pane.add(results);
			return pane;
		}

		private ContainerComponent buildDetail() {
			ScrollContainerComponent scroller = scrollColumn();
			// Padding is 28 px on top and 70 px at the bottom. Its children are centred
			// horizontally in the 1360 px column, each 900 px wide.
			scroller.size(DETAIL_WIDTH, SCREEN_HEIGHT)
					.padding(28.0f, 0.0f, 70.0f, 0.0f)
					.alignItems(GuiAlignment.CENTER)
					.rowGap(GuiLength.pixels(12.0f))
					.backgroundColor(PAGE);
			scroller.overflow(GuiOverflowMode.HIDDEN, GuiOverflowMode.AUTO);
			scroller.scrollBehavior(GuiScrollBehavior.SMOOTH);
			scroller.smoothScroll(0.18, GuiEasing.EASE_OUT);

			ContainerComponent previewMeta = row()
					.size(900.0f, 22.0f)
					.justifyContent(GuiAlignment.SPACE_BETWEEN)
					.alignItems(GuiAlignment.CENTER);
			previewMeta.add(meta("Visual specimen"));
			previewMeta.add(meta("Interactive where supported"));

			// Children are cleared and replaced by select on every selection, so only the box
			// styling is set here.
			preview.size(900.0f, 430.0f)
					.display(GuiDisplay.FLEX)
					.alignItems(GuiAlignment.CENTER)
					.justifyContent(GuiAlignment.CENTER)
					.backgroundColor(RenderColor.hex("#FF111113"))
					.gradient(new GuiGradient()
							.radial()
							.center(0.5f, 0.5f)
							.radius(0.8f)
							.stops(new GuiGradient.Stop(0.0f, RenderColor.hex("#FF1C1C20")),
									new GuiGradient.Stop(1.0f, RenderColor.hex("#FF111113"))))
					.borderColor(BORDER_STRONG)
					.borderWidth(1.0f)
					.cornerRadius(8.0f);

			ContainerComponent detailCopy = column()
					.size(GuiLength.pixels(900.0f), GuiLength.auto())
					.padding(12.0f, 0.0f, 0.0f, 0.0f)
					.rowGap(GuiLength.pixels(8.0f));
			detailCategory.width(GuiLength.percent(100.0f));
			detailName.width(GuiLength.percent(100.0f)).height(GuiLength.auto());
			detailSummary.width(GuiLength.percent(100.0f)).height(GuiLength.auto()).lineHeight(1.35f);
			detailCopy.add(detailCategory);
			detailCopy.add(detailName);
			detailCopy.add(detailSummary);

			options.size(GuiLength.pixels(900.0f), GuiLength.auto())
					.display(GuiDisplay.FLEX)
					.flexDirection(GuiFlexDirection.ROW)
					.flexWrap(GuiFlexWrap.WRAP)
					.columnGap(GuiLength.pixels(7.0f))
					.rowGap(GuiLength.pixels(7.0f));

			scroller.add(previewMeta);
			scroller.add(preview);
			scroller.add(detailCopy);
			scroller.add(sectionLabel("Options and related API"));
			scroller.add(options);
			return scroller;
		}

		private ButtonComponent categoryButton(String label, int count, String category) {
			// The label joins the name and count with three spaces, e.g. "All   42".
			ButtonComponent button = flatButton(label + "   " + count, 200.0f, 50.0f);
			// The count in the label is not touched here; only the highlight and the result list
			// change.
			button.onPress(() -> {
				selectedCategory = category;
				refreshCategoryButtons();
				refreshResults();
			});
			return button;
		}

		private void refreshCategoryButtons() {
			// Exactly one button, the one whose key equals selectedCategory, gets the accent fill,
			// border and bright text; the rest go transparent with muted text.
			categoryButtons.forEach((category, button) -> {
				boolean selected = category.equals(selectedCategory);
				button.backgroundColor(selected ? ACCENT_SOFT : RenderColor.TRANSPARENT)
						.borderColor(selected ? ACCENT : RenderColor.TRANSPARENT);
				button.labelComponent().color(selected ? TEXT : MUTED);
			});
		}

		private void refreshResults() {
			List<RenderlibShowcaseCatalog.Entry> filtered = RenderlibShowcaseCatalog.search(query, selectedCategory);
			resultCount.text(Integer.toString(filtered.size()));
			// Old rows are dropped and the list is scrolled to the top before the new rows are
			// added.
			results.clearChildren();
			results.scrollOffset(0.0f);
			for (RenderlibShowcaseCatalog.Entry entry : filtered) {
				ButtonComponent row = flatButton(entry.name(), RESULT_WIDTH, 58.0f);
				// Rows are first styled by comparing ids. If select runs below,
				// refreshResultsSelection restyles them again by name.
				boolean selected = selectedEntry != null && selectedEntry.id().equals(entry.id());
				row.backgroundColor(selected ? ACCENT_SOFT : RenderColor.TRANSPARENT).borderColor(selected ? ACCENT : BORDER);
				// Overrides the label box set by flatButton. The default height would be 58 - 20 =
				// 38 px; rows use 34 px.
				row.labelComponent().width(RESULT_WIDTH - 28.0f).height(34.0f).textScalePixels(11.0f).color(selected ? TEXT : MUTED);
				row.onPress(() -> select(entry));
				results.add(row);
			}
			// With no matches, a "No results" placeholder is shown and the method returns early,
			// so selectedEntry and the detail pane keep showing the previous selection.
			if (filtered.isEmpty()) {
				ContainerComponent empty = column().size(RESULT_WIDTH, 180.0f)
						.alignItems(GuiAlignment.CENTER)
						.justifyContent(GuiAlignment.CENTER);
				empty.add(text("No results", 14.0f, MUTED));
				results.add(empty);
				return;
			}
			// Keeps the current selection if it is still among the matches. Otherwise it moves to
			// the first match. For example, switching to a category that does not hold the
			// selected entry selects that category's first result.
			if (selectedEntry == null || filtered.stream().noneMatch(entry -> entry.id().equals(selectedEntry.id()))) {
				select(filtered.getFirst());
			}
		}

		private void select(RenderlibShowcaseCatalog.Entry entry) {
			selectedEntry = entry;
			// Throws IllegalArgumentException if the entry's category id is missing from the
			// catalog's category list.
			RenderlibShowcaseCatalog.Category category = RenderlibShowcaseCatalog.category(entry.category());
			detailCategory.text(category.label().toUpperCase(Locale.ROOT));
			detailName.text(entry.name());
			detailSummary.text(entry.summary());
			preview.clearChildren();
			// The preview and the option chips are rebuilt from scratch for each selection, so a
			// specimen built for one entry never carries over to the next.
			preview.add(RenderlibShowcaseSpecimens.build(entry));
			options.clearChildren();
			for (String option : entry.options()) {
				options.add(RenderlibShowcaseOptionSpecimens.chip(entry, option));
			}
			refreshResultsSelection();
		}

		private void refreshResultsSelection() {
			// Result rows are matched to the selection by their label text
			for (GuiComponent<?> child : results.children()) {
				if (child instanceof ButtonComponent button) {
					// Two entries with the same name would both be highlighted by this check.
					boolean selected = button.labelComponent().text().getString().equals(selectedEntry.name());
					button.backgroundColor(selected ? ACCENT_SOFT : RenderColor.TRANSPARENT)
							.borderColor(selected ? ACCENT : BORDER);
					button.labelComponent().color(selected ? TEXT : MUTED);
				}
			}
		}

		private static ContainerComponent pane(float width, float height) {
			return column().size(width, height)
					.backgroundColor(SURFACE)
					.borderColor(BORDER)
					.borderWidth(1.0f);
		}

		private static ContainerComponent paneTitle(String label) {
			ContainerComponent title = row()
					.size(GuiLength.percent(100.0f), GuiLength.pixels(44.0f))
					.padding(0.0f, 14.0f)
					.boxSizing(GuiBoxSizing.BORDER_BOX)
					.alignItems(GuiAlignment.CENTER)
					.borderColor(BORDER)
					.borderWidth(1.0f);
			title.add(meta(label));
			return title;
		}

		/**
		 * The label gets the button size minus its padding: 13 px each side gives width - 26, and
		 * 10 px top and bottom gives height - 20. Gradient and shadow are set to null, so only the
		 * flat fill, border and hover colour show.
		 */
		private static ButtonComponent flatButton(String label, float width, float height) {
			ButtonComponent button = new ButtonComponent();
			button.text(label)
					.size(width, height)
					.flexGrow(0.0f)
					.flexShrink(0.0f)
					.boxSizing(GuiBoxSizing.BORDER_BOX)
					.padding(10.0f, 13.0f)
					.backgroundColor(RenderColor.TRANSPARENT)
					.gradient(null)
					.borderColor(BORDER)
					.borderWidth(1.0f)
					.cornerRadius(0.0f)
					.shadow(null)
					.hovered(style -> style.backgroundColor(SURFACE_HOVER));
			button.labelComponent().width(width - 26.0f).height(height - 20.0f).textScalePixels(11.0f).color(MUTED).centerTextVertically();
			return button;
		}

		private static ContainerComponent column() {
			return new ContainerComponent().display(GuiDisplay.FLEX).flexDirection(GuiFlexDirection.COLUMN);
		}

		private static ScrollContainerComponent scrollColumn() {
			ScrollContainerComponent scroll = new ScrollContainerComponent();
			scroll.display(GuiDisplay.FLEX).flexDirection(GuiFlexDirection.COLUMN);
			return scroll;
		}

		private static ContainerComponent row() {
			return new ContainerComponent().display(GuiDisplay.FLEX).flexDirection(GuiFlexDirection.ROW);
		}

		private static TextComponent text(String value, float size, RenderColor color) {
			return new TextComponent().text(value).textScalePixels(size).color(color).shadow(false);
		}

		private static TextComponent meta(String value) {
			// Upper-cases with Locale.ROOT so the result does not depend on the user's locale.
			return text(value.toUpperCase(Locale.ROOT), 9.0f, FAINT).letterSpacing(0.5f);
		}

		private static TextComponent sectionLabel(String value) {
			return text(value, 12.0f, TEXT).size(900.0f, 30.0f).centerTextVertically();
		}

	}
