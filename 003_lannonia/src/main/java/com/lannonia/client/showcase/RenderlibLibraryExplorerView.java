/*
 * Builds a three-column explorer screen over the showcase catalogue: a category list, a search box
 * with a scrolling result list, and a detail pane that shows a specimen and option chips for one
 * entry. build lays out the fixed grid, then runs refreshCategoryButtons and refreshResults to
 * fill the panes from the current state. Three fields drive everything: selectedCategory and query
 * narrow the results through RenderlibShowcaseCatalog.search, and selectedEntry decides which row
 * is highlighted and what the detail pane shows. Category presses and search edits rerun
 * refreshResults, while result presses call select, which swaps the detail content and restyles
 * every cached row.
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

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Explorer for the showcase catalogue: a category list, a searchable result
 * list and a detail pane with a visual specimen and its options.
 */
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

    /**
     * The three column widths add up to SCREEN_WIDTH (220 + 340 + 1360 = 1920), so the grid
     * exactly fills the fixed screen; changing one width without the others leaves a gap or an
     * overflow.
     */
    private static final float SCREEN_WIDTH = 1920.0F;
    private static final float SCREEN_HEIGHT = 1080.0F;
    private static final float CATEGORY_WIDTH = 220.0F;
    private static final float RESULT_WIDTH = 340.0F;
    private static final float DETAIL_WIDTH = 1360.0F;

    private final ContainerComponent categoryList = column();
    private final ScrollContainerComponent results = scrollColumn();
    private final ContainerComponent preview = new ContainerComponent();
    private final ContainerComponent options = new ContainerComponent();
    private final TextComponent resultCount = text("", 10, FAINT);
    private final TextComponent detailCategory = text("", 10, FAINT);
    private final TextComponent detailName = text("", 24, TEXT);
    private final TextComponent detailSummary = text("", 13, MUTED);
    /**
     * Both maps are keyed by id and keep insertion order. categoryButtons fixes the on-screen
     * order of the category list, while resultRows caches one button per entry id so a row is
     * created once and reused by every later search.
     */
    private final Map<String, ButtonComponent> categoryButtons = new LinkedHashMap<>();
    private final Map<String, ButtonComponent> resultRows = new LinkedHashMap<>();
    // Access-ordered, so the least recently viewed specimen is evicted first.
    private final Map<String, SpecimenContent> retainedSpecimens = new LinkedHashMap<>(16, 0.75F, true);
    /**
     * Built once and shown in place of all rows whenever a search returns nothing.
     */
    private final ContainerComponent emptyResults = column().size(RESULT_WIDTH, 180.0F)
        .alignItems(GuiAlignment.CENTER).justifyContent(GuiAlignment.CENTER)
        .add(text("No results", 14, MUTED));

    /**
     * Starts on the "all" key, the same key the All category button is stored under, so that
     * button is highlighted on first build.
     */
    private String selectedCategory = "all";
    private String query = "";
    /**
     * Null until the first non-empty refreshResults auto-selects the first match; after that it
     * only changes through select and is never cleared.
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
        ContainerComponent shell = new ContainerComponent()
            .position(0.0F, 0.0F)
            .size(SCREEN_WIDTH, SCREEN_HEIGHT)
            .display(GuiDisplay.GRID)
            .gridTemplate(GuiGridTemplate.builder()
                .columns(GuiGridTrack.pixels(CATEGORY_WIDTH),
                    GuiGridTrack.pixels(RESULT_WIDTH),
                    GuiGridTrack.pixels(DETAIL_WIDTH))
                .rows(GuiGridTrack.pixels(SCREEN_HEIGHT))
                .build());
        // With one 1080-pixel row and three columns, cells (1, 1) to (1, 3) put categories,
        // results and detail side by side from left to right.
        shell.add(buildCategories().gridPlacement(GuiGridPlacement.cell(1, 1)));
        shell.add(buildResults().gridPlacement(GuiGridPlacement.cell(1, 2)));
        shell.add(buildDetail().gridPlacement(GuiGridPlacement.cell(1, 3)));
        root().add(shell);
        // These run last because they restyle and fill the buttons, result list and detail
        // components that the three build methods have just created; refreshResults also picks the
        // first entry so the detail pane is not empty on open.
        refreshCategoryButtons();
        refreshResults();
    }

    private ContainerComponent buildCategories() {
        ContainerComponent pane = pane(CATEGORY_WIDTH, SCREEN_HEIGHT);
        pane.add(paneTitle("Categories"));
        categoryList.width(GuiLength.percent(100.0F)).height(GuiLength.auto()).padding(10.0F)
            .rowGap(GuiLength.pixels(4.0F));
        // The All button counts every entry, and each category button counts the entries whose
        // category equals its id, so a catalogue of 40 entries would show "All   40". If two
        // categories shared an id, the later put would replace the earlier button while keeping
        // its original position.
        categoryButtons.put("all", categoryButton("All", RenderlibShowcaseCatalog.entries().size(), "all"));
        for (RenderlibShowcaseCatalog.Category category : RenderlibShowcaseCatalog.categories()) {
            int count = (int) RenderlibShowcaseCatalog.entries().stream()
                .filter(entry -> entry.category().equals(category.id())).count();
            categoryButtons.put(category.id(), categoryButton(category.label(), count, category.id()));
        }
        categoryButtons.values().forEach(categoryList::add);
        pane.add(categoryList);
        return pane;
    }

    private ContainerComponent buildResults() {
        ContainerComponent pane = pane(RESULT_WIDTH, SCREEN_HEIGHT);
        // The 94-pixel search block plus the results scroller of SCREEN_HEIGHT - 94 (986) pixels
        // fill the 1080-pixel pane exactly.
        ContainerComponent searchBlock = column().size(RESULT_WIDTH, 94.0F)
            .boxSizing(GuiBoxSizing.BORDER_BOX).padding(12.0F).rowGap(GuiLength.pixels(8.0F))
            .borderColor(BORDER).borderWidth(1.0F);
        // Width RESULT_WIDTH - 24 leaves room for the block's 12-pixel padding on each side (340 -
        // 24 = 316).
        TextInputComponent search = new TextInputComponent()
            .size(RESULT_WIDTH - 24.0F, 42.0F)
            .placeholder("Search library")
            .textScalePixels(12.0F)
            .backgroundColor(SURFACE_SUBTLE)
            .borderColor(BORDER_STRONG)
            .cornerRadius(6.0F)
            .onChange(value -> {
                // Every change stores the new text and reruns refreshResults straight away, so the
                // list and the count follow each edit.
                query = value;
                refreshResults();
            });
        ContainerComponent resultMeta = row().size(RESULT_WIDTH - 24.0F, 22.0F)
            .justifyContent(GuiAlignment.SPACE_BETWEEN).alignItems(GuiAlignment.CENTER);
        resultMeta.add(meta("Results"));
        resultMeta.add(resultCount);
        searchBlock.add(search);
        searchBlock.add(resultMeta);
        pane.add(searchBlock);

        // Only vertical scrolling is allowed; the stable gutter keeps the row width from shifting
        // when the scrollbar appears or disappears as the result count changes.
        results.size(RESULT_WIDTH, SCREEN_HEIGHT - 94.0F)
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
        // Top padding 28 and bottom padding 70 frame the stacked content; every child is 900
        // pixels wide and centred in the 1360-pixel column.
        scroller.size(DETAIL_WIDTH, SCREEN_HEIGHT)
            .padding(28.0F, 0.0F, 70.0F, 0.0F)
            .alignItems(GuiAlignment.CENTER)
            .rowGap(GuiLength.pixels(12.0F))
            .backgroundColor(PAGE);
        scroller.overflow(GuiOverflowMode.HIDDEN, GuiOverflowMode.AUTO);
        scroller.scrollBehavior(GuiScrollBehavior.SMOOTH);
        scroller.smoothScroll(0.18, GuiEasing.EASE_OUT);

        ContainerComponent previewMeta = row().size(900.0F, 22.0F)
            .justifyContent(GuiAlignment.SPACE_BETWEEN).alignItems(GuiAlignment.CENTER);
        previewMeta.add(meta("Visual specimen"));
        previewMeta.add(meta("Interactive where supported"));

        // preview and options are fields so select can replace their children later; here they
        // only get their fixed frame and layout.
        preview.size(900.0F, 430.0F)
            .display(GuiDisplay.FLEX)
            .alignItems(GuiAlignment.CENTER)
            .justifyContent(GuiAlignment.CENTER)
            .backgroundColor(RenderColor.hex("#FF111113"))
            .gradient(new GuiGradient()
                .radial()
                .center(0.5F, 0.5F)
                .radius(0.80F)
                .stops(new GuiGradient.Stop(0.0F, RenderColor.hex("#FF1C1C20")),
                    new GuiGradient.Stop(1.0F, RenderColor.hex("#FF111113"))))
            .borderColor(BORDER_STRONG)
            .borderWidth(1.0F)
            .cornerRadius(8.0F);

        ContainerComponent detailCopy = column().size(GuiLength.pixels(900.0F), GuiLength.auto())
            .padding(12.0F, 0.0F, 0.0F, 0.0F).rowGap(GuiLength.pixels(8.0F));
        detailCategory.width(GuiLength.percent(100.0F));
        detailName.width(GuiLength.percent(100.0F)).height(GuiLength.auto());
        detailSummary.width(GuiLength.percent(100.0F)).height(GuiLength.auto()).lineHeight(1.35F);
        detailCopy.add(detailCategory);
        detailCopy.add(detailName);
        detailCopy.add(detailSummary);

        // Option chips flow left to right and wrap onto new rows with 7-pixel gaps; the auto
        // height lets the pane grow with the chip count while the scroller handles the overflow.
        options.size(GuiLength.pixels(900.0F), GuiLength.auto())
            .display(GuiDisplay.FLEX)
            .flexDirection(GuiFlexDirection.ROW)
            .flexWrap(GuiFlexWrap.WRAP)
            .columnGap(GuiLength.pixels(7.0F))
            .rowGap(GuiLength.pixels(7.0F));

        scroller.add(previewMeta);
        scroller.add(preview);
        scroller.add(detailCopy);
        scroller.add(sectionLabel("Options and related API"));
        scroller.add(options);
        return scroller;
    }

    private ButtonComponent categoryButton(String label, int count, String category) {
        // The label joins name and count with three spaces, for example "All   40"; width
        // CATEGORY_WIDTH - 20 (200) matches the list's 10-pixel padding on both sides.
        ButtonComponent button = flatButton(label + "   " + count, CATEGORY_WIDTH - 20.0F, 50.0F);
        // A press changes the filter, restyles the category buttons, then rebuilds the results.
        // selectedEntry is left as it is, so the detail pane keeps its entry even when the new
        // filter hides it.
        button.onPress(() -> {
            selectedCategory = category;
            refreshCategoryButtons();
            refreshResults();
        });
        return button;
    }

    /**
     * Restyles every category button from selectedCategory alone, so only the button whose key
     * equals it gets the accent colours.
     */
    private void refreshCategoryButtons() {
        categoryButtons.forEach((category, button) -> {
            boolean selected = category.equals(selectedCategory);
            button.backgroundColor(selected ? ACCENT_SOFT : RenderColor.TRANSPARENT)
                .borderColor(selected ? ACCENT : RenderColor.TRANSPARENT);
            button.labelComponent().color(selected ? TEXT : MUTED);
        });
    }

    private void refreshResults() {
        // Filtering happens in the catalogue; this method only maps the returned entries onto
        // cached rows in the same order.
        List<RenderlibShowcaseCatalog.Entry> filtered = RenderlibShowcaseCatalog.search(query, selectedCategory);
        resultCount.text(Integer.toString(filtered.size()));
        List<com.lannonia.api.gui.GuiComponent<?>> desired = new ArrayList<>(filtered.size());
        for (RenderlibShowcaseCatalog.Entry entry : filtered) {
            // Rows are created on first appearance and kept in resultRows afterwards, so a row
            // keeps its id and press handler across searches and is never rebuilt.
            ButtonComponent row = resultRows.computeIfAbsent(entry.id(), id -> {
                ButtonComponent created = flatButton(entry.name(), RESULT_WIDTH, 58.0F);
                created.id("explorer-result-" + id);
                created.onPress(() -> select(entry));
                return created;
            });
            boolean selected = selectedEntry != null && selectedEntry.id().equals(entry.id());
            row.backgroundColor(selected ? ACCENT_SOFT : RenderColor.TRANSPARENT)
                .borderColor(selected ? ACCENT : BORDER);
            // Reapplied on each refresh: the label is sized 312 by 34 pixels (RESULT_WIDTH - 28)
            // instead of flatButton's 314 by 38, and its colour follows the selection.
            row.labelComponent().width(RESULT_WIDTH - 28.0F).height(34.0F)
                .color(selected ? TEXT : MUTED).textScalePixels(11.0F);
            desired.add(row);
        }
        // An empty result shows the placeholder and returns before the auto-select, so the count
        // reads 0 and the detail pane keeps whatever entry it already showed.
        if (filtered.isEmpty()) {
            results.replaceChildren(new GuiComponent[]{emptyResults});
            return;
        }
        results.replaceChildren(desired);
        // Only the first non-empty refresh auto-selects; later refreshes leave an existing
        // selection alone.
        if (selectedEntry == null) {
            select(filtered.getFirst());
        }
    }

    private void select(RenderlibShowcaseCatalog.Entry entry) {
        // Pressing the row that is already selected returns early, so the specimen is not swapped
        // or rebuilt.
        if (selectedEntry != null && selectedEntry.id().equals(entry.id())) {
            return;
        }
        selectedEntry = entry;
        RenderlibShowcaseCatalog.Category category = RenderlibShowcaseCatalog.category(entry.category());
        detailCategory.text(category.label().toUpperCase(Locale.ROOT));
        detailName.text(entry.name());
        detailSummary.text(entry.summary());
        // The specimen and its option chips are built once per entry id and reused while cached;
        // computeIfAbsent also counts as an access in the access-ordered map, so this entry moves
        // to the most recent end.
        SpecimenContent content = retainedSpecimens.computeIfAbsent(entry.id(), id -> new SpecimenContent(
            RenderlibShowcaseSpecimens.build(entry),
            entry.options().stream().map(option -> RenderlibShowcaseOptionSpecimens.chip(entry, option)).toList()));
        preview.replaceChildren(new GuiComponent[]{content.preview});
        options.replaceChildren(content.options);
        // Trimming runs after the new content is attached, and the current entry sits at the most
        // recent end, so only older entries are dropped. With 16 cached entries, viewing a
        // seventeenth removes the least recently viewed one, which is rebuilt if it is viewed
        // again.
        while (retainedSpecimens.size() > 16) {
            retainedSpecimens.remove(retainedSpecimens.keySet().iterator().next());
        }
        // A row press reaches select without a full refreshResults, so the selection styling is
        // refreshed here.
        refreshResultsSelection();
    }

    private void refreshResultsSelection() {
        for (Map.Entry<String, ButtonComponent> row : resultRows.entrySet()) {
            ButtonComponent button = row.getValue();
            // Relies on selectedEntry being non-null, which holds because select is the only
            // caller and assigns it first. The loop covers every cached row, including rows hidden
            // by the current filter, so they show the right state when they reappear.
            boolean selected = row.getKey().equals(selectedEntry.id());
            button.backgroundColor(selected ? ACCENT_SOFT : RenderColor.TRANSPARENT)
                .borderColor(selected ? ACCENT : BORDER);
            button.labelComponent().color(selected ? TEXT : MUTED);
        }
    }

    private static ContainerComponent pane(float width, float height) {
        // Shared frame for the two side panes: a flex column with the surface colour and a 1-pixel
        // border.
        return column().size(width, height).backgroundColor(SURFACE).borderColor(BORDER).borderWidth(1.0F);
    }

    private static ContainerComponent paneTitle(String label) {
        // A 44-pixel header strip, padded 14 pixels left and right inside its border box, holding
        // the title in meta style.
        ContainerComponent title = row().size(GuiLength.percent(100.0F), GuiLength.pixels(44.0F))
            .padding(0.0F, 14.0F).boxSizing(GuiBoxSizing.BORDER_BOX).alignItems(GuiAlignment.CENTER)
            .borderColor(BORDER).borderWidth(1.0F);
        title.add(meta(label));
        return title;
    }

    private static ButtonComponent flatButton(String label, float width, float height) {
        ButtonComponent button = new ButtonComponent();
        // Border-box sizing makes the given size include padding and border, and a flexGrow and
        // flexShrink of 0 keep that size fixed inside flex containers.
        button.text(label).size(width, height).flexGrow(0.0F).flexShrink(0.0F)
            .boxSizing(GuiBoxSizing.BORDER_BOX).padding(10.0F, 13.0F)
            .backgroundColor(RenderColor.TRANSPARENT).gradient(null).borderColor(BORDER).borderWidth(1.0F)
            .cornerRadius(0.0F).shadow(null)
            .hovered(style -> style.backgroundColor(SURFACE_HOVER));
        // The label fills the space inside the 13-pixel horizontal and 10-pixel vertical padding:
        // a 200 by 50 category button gets a 174 by 30 label.
        button.labelComponent().width(width - 26.0F).height(height - 20.0F).textScalePixels(11.0F)
            .color(MUTED).centerTextVertically();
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

    /**
     * Base factory for every text element in this view, with the text shadow turned off.
     */
    private static TextComponent text(String value, float size, RenderColor color) {
        return new TextComponent().text(value).textScalePixels(size).color(color).shadow(false);
    }

    private static TextComponent meta(String value) {
        // Locale.ROOT keeps the upper-casing the same under every default locale; a Turkish
        // locale, for example, would otherwise turn "i" into a dotted capital I.
        return text(value.toUpperCase(Locale.ROOT), 9, FAINT).letterSpacing(0.5F);
    }

    private static TextComponent sectionLabel(String value) {
        // The 900-pixel width matches the other items in the detail column.
        return text(value, 12, TEXT).size(900.0F, 30.0F).centerTextVertically();
    }

    /**
     * Keeps an entry's preview and its option chips together, so a cache hit restores both at
     * once.
     */
    private record SpecimenContent(
        ContainerComponent preview,
        List<com.lannonia.api.gui.GuiComponent<?>> options
    ) {
    }
}
