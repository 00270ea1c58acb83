/*
 * Keeps paging settings (page size, gap, overscan window, named templates and paint colours), the
 * current page index and the page surfaces last handed in by publishPages. Each setter that
 * affects layout calls invalidateModernLayout, while pagePaint changes colours only and does not.
 * publishPages stores an immutable copy of the surfaces, keeps pageCount at least 1 and pulls
 * currentPage back into range. renderSelf draws every visible surface as a bordered box, with the
 * header and footer text that its template makes for that page. The component is focusable, and
 * arrow, page, Home and End keys move between pages.
 */
package com.lannonia.api.gui;

import com.lannonia.api.RenderColor;
import com.lannonia.api.gui.layout.GuiDisplay;
import com.lannonia.api.gui.pagination.GuiPageContext;
import com.lannonia.api.gui.pagination.GuiPageMargins;
import com.lannonia.api.gui.pagination.GuiPageSize;
import com.lannonia.api.gui.pagination.GuiPageTemplate;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.minecraft.network.chat.Component;

/**
 * Container that lays out continuous content as virtualized page surfaces.
 */
public class PagedContainerComponent extends ContainerComponent {
    /**
     * This key is set in the constructor, removeTemplate ignores it, and templateFor falls back to
     * it, so a fallback template is always found.
     */
    private static final String DEFAULT_TEMPLATE = "default";

    private GuiPageSize pageSize = GuiPageSize.of(560.0F, 720.0F);
    private float pageGap = 28.0F;
    private int currentPage;
    /**
     * Never below 1, because publishPages applies max(1, count); goToPage clamps against it.
     */
    private int pageCount = 1;
    /**
     * The number of surfaces kept around the visible page; overscanPages accepts only 0 to 32.
     */
    private int overscanPages = 1;
    /**
     * Keyed by template name; registering a template under an existing name replaces it.
     */
    private final Map<String, GuiPageTemplate> templates = new LinkedHashMap<>();
    /**
     * Replaced wholesale by publishPages with an immutable copy, so callers of pageSurfaces cannot
     * change it.
     */
    private List<PageSurface> pageSurfaces = List.of();
    private RenderColor pageColor = RenderColor.argb(0xFFF8FAFC);
    private RenderColor pageBorderColor = RenderColor.argb(0x30334155);
    private RenderColor runningTextColor = RenderColor.argb(0xFF64748B);

    public PagedContainerComponent() {
        defaultDisplay(GuiDisplay.PAGED);
        // With the isFocusable override below, this lets the component take keyboard focus for
        // page keys.
        tabIndex(0);
        templates.put(DEFAULT_TEMPLATE, GuiPageTemplate.named(DEFAULT_TEMPLATE, GuiPageMargins.uniform(42.0F)));
    }

    public PagedContainerComponent pageSize(GuiPageSize size) {
        this.pageSize = Objects.requireNonNull(size, "size");
        invalidateModernLayout("page size changed");
        return this;
    }

    public GuiPageSize pageSize() {
        return pageSize;
    }

    public PagedContainerComponent pageGap(float gap) {
        // NaN, infinities and negatives are rejected before any state changes.
        if (!Float.isFinite(gap) || gap < 0.0F) {
            throw new IllegalArgumentException("Page gap must be finite and non-negative");
        }
        this.pageGap = gap;
        invalidateModernLayout("page gap changed");
        return this;
    }

    public float pageGap() {
        return pageGap;
    }

    public PagedContainerComponent template(GuiPageTemplate template) {
        GuiPageTemplate value = Objects.requireNonNull(template, "template");
        // A template named "default" replaces the built-in fallback.
        templates.put(value.name(), value);
        invalidateModernLayout("page template changed");
        return this;
    }

    public PagedContainerComponent removeTemplate(String name) {
        // The name is trimmed before lookup; the layout is invalidated only when an entry was
        // actually removed.
        String key = Objects.requireNonNull(name, "name").trim();
        if (!DEFAULT_TEMPLATE.equals(key) && templates.remove(key) != null) {
            invalidateModernLayout("page template removed");
        }
        return this;
    }

    public Map<String, GuiPageTemplate> pageTemplates() {
        // An unmodifiable snapshot; Map.copyOf does not keep the insertion order of the backing
        // map.
        return Map.copyOf(templates);
    }

    public PagedContainerComponent overscanPages(int pages) {
        if (pages < 0 || pages > 32) {
            throw new IllegalArgumentException("Page overscan must be between 0 and 32");
        }
        this.overscanPages = pages;
        invalidateModernLayout("page virtualization window changed");
        return this;
    }

    public int overscanPages() {
        return overscanPages;
    }

    public int currentPage() {
        return currentPage;
    }

    public int pageCount() {
        return pageCount;
    }

    public PagedContainerComponent goToPage(int pageIndex) {
        // Clamps to [0, pageCount - 1]. Example: with 5 pages, 9 goes to 4 and -3 goes to 0; if
        // the target equals the current page, nothing is invalidated.
        int target = Math.max(0, Math.min(Math.max(0, pageCount - 1), pageIndex));
        if (target != currentPage) {
            currentPage = target;
            invalidateModernLayout("current page changed");
        }
        return this;
    }

    public PagedContainerComponent nextPage() {
        return goToPage(currentPage + 1);
    }

    public PagedContainerComponent previousPage() {
        return goToPage(currentPage - 1);
    }

    public List<PageSurface> pageSurfaces() {
        return pageSurfaces;
    }

    public PagedContainerComponent pagePaint(RenderColor background, RenderColor border, RenderColor runningText) {
        this.pageColor = Objects.requireNonNull(background, "background");
        this.pageBorderColor = Objects.requireNonNull(border, "border");
        this.runningTextColor = Objects.requireNonNull(runningText, "runningText");
        return this;
    }

    GuiPageTemplate templateFor(String requestedName) {
        // A null or unknown name falls back to the default template instead of failing.
        if (requestedName != null && templates.containsKey(requestedName)) {
            return templates.get(requestedName);
        }
        return templates.get(DEFAULT_TEMPLATE);
    }

    void publishPages(List<PageSurface> surfaces, int count) {
        this.pageSurfaces = List.copyOf(surfaces);
        // A count of 0 or less becomes 1; currentPage is then clamped, so with current 6 and count
        // 4 it becomes 3.
        this.pageCount = Math.max(1, count);
        this.currentPage = Math.max(0, Math.min(currentPage, pageCount - 1));
    }

    @Override
    protected boolean isFocusable() {
        return true;
    }

    @Override
    protected boolean onKeyPressed(GuiRenderContext context, int keyCode, int scanCode, int modifiers) {
        // Navigation keys are consumed even on the first or last page, where goToPage changes
        // nothing.
        boolean consumed = true;
        // GLFW key codes: left/page up, right/page down, home, end
        switch (keyCode) {
            case 263, 266 -> previousPage();
            case 262, 267 -> nextPage();
            case 268 -> goToPage(0);
            // goToPage clamps the index, so this lands on the last page.
            case 269 -> goToPage(pageCount - 1);
            default -> consumed = false;
        }
        return consumed;
    }

    @Override
    protected void renderSelf(GuiRenderContext context) {
        super.renderSelf(context);
        for (PageSurface surface : pageSurfaces) {
            // Surfaces outside the overscan window stay in the list but are skipped here.
            if (!surface.visible()) {
                continue;
            }
            // New style objects are built for each surface on each render; the box uses the page
            // colours, a 1-pixel border and rounded corners.
            GuiStyle pageStyle = new GuiStyle();
            pageStyle.backgroundColor = pageColor;
            pageStyle.borderColor = pageBorderColor;
            pageStyle.borderWidth = 1.0F;
            pageStyle.cornerRadius = 6.0F;
            context.renderBox(box(surface.bounds()), pageStyle);
            GuiPageTemplate template = templateFor(surface.templateName());
            GuiPageContext pageContext = new GuiPageContext(surface.pageIndex(), pageCount, template.name());
            GuiStyle textStyle = new GuiStyle();
            textStyle.color = runningTextColor;
            textStyle.textScalePixels = 11.0F;
            textStyle.textShadow = false;
            // Headers and footers are optional; each is given the page index, page count and
            // template name, and a null result draws nothing.
            if (template.header() != null) {
                Component header = template.header().apply(pageContext);
                if (header != null) {
                    // The header sits 14 pixels below the page top, and the footer 24 pixels above
                    // its bottom; both start at the content x and are passed the content width.
                    context.renderText(header, GuiFont.DEFAULT,
                            surface.contentBounds().x(), surface.bounds().y() + 14.0F,
                            textStyle, surface.contentBounds().width());
                }
            }
            if (template.footer() != null) {
                Component footer = template.footer().apply(pageContext);
                if (footer != null) {
                    context.renderText(footer, GuiFont.DEFAULT,
                            surface.contentBounds().x(), surface.bounds().bottom() - 24.0F,
                            textStyle, surface.contentBounds().width());
                }
            }
        }
    }

    private static GuiBox box(GuiRect rect) {
        return new GuiBox(rect.x(), rect.y(), rect.width(), rect.height());
    }

    public record PageSurface(
            int pageIndex,
            GuiRect bounds,
            GuiRect contentBounds,
            String templateName,
            boolean visible) {

        /**
         * Rejects negative indices and null rects or names; the template name does not have to be
         * registered, because templateFor falls back to the default.
         */
        public PageSurface {
            if (pageIndex < 0) {
                throw new IllegalArgumentException("Page index must be non-negative");
            }
            Objects.requireNonNull(bounds, "bounds");
            Objects.requireNonNull(contentBounds, "contentBounds");
            templateName = Objects.requireNonNull(templateName, "templateName");
        }
    }
}
