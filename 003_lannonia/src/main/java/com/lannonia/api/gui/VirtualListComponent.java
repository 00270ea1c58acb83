/*
 * Shows a long keyed list by mounting only the rows whose vertical span falls within the scrolled
 * viewport plus an overscan margin. Each row is placed at its prefix-sum offset inside a tall
 * extent container that sits in a scroll container. Snapshots supply keys, values and heights, and
 * a height index converts between offsets and row indexes. Mutators such as items, rowHeight,
 * scrollOffset and scrollToKey only record pending state and invalidate. synchronizeWindow later
 * applies a pending reveal and offset, computes the window, reuses or creates one component per
 * key, binds and places it, then evicts least-recently-used detached rows. close releases every
 * row, after which the mutators throw.
 */
package com.lannonia.api.gui;

import com.lannonia.api.gui.layout.GuiLength;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.function.Consumer;

/**
 * A total-height virtual list backed by a bounded scrollable viewport and a
 * stable retained-row pool.
 *
 * <p>Key order, values, and variable row heights are supplied by snapshots.
 * The component keeps a compact prefix-extent index, reveals arbitrary
 * offsets and keys, honors its overscan and retention budgets, and reparents
 * the same {@link GuiComponent} for a row key while binding that row's
 * current value.</p>
 */
public final class VirtualListComponent<K, V> extends GuiComponent<VirtualListComponent<K, V>>
        implements AutoCloseable {
    /**
     * Counters and window bounds for inspection; windowStart is inclusive and windowEnd is
     * exclusive.
     */
    public record Stats(
            int dataRows,
            int mountedRows,
            int retainedRows,
            int windowStart,
            int windowEnd,
            double contentHeight,
            long indexBuilds,
            long rowCreations,
            long rowBindings,
            long windowChanges
    ) {
    }

    private final GuiVirtualRowRenderer<K, V> renderer;
    private final ScrollContainerComponent scroll = new ScrollContainerComponent();
    private final ContainerComponent extent = new ContainerComponent();
    /**
     * One retained row per key. Insertion order matters because trimRows picks the first row it
     * sees among equally old rows.
     */
    private final Map<K, RetainedRow<K, V>> rows = new LinkedHashMap<>();
    /**
     * Reverse lookup from component to key, used to reject a factory that returns a component this
     * list already tracks.
     */
    private final IdentityHashMap<GuiComponent<?>, K> identities = new IdentityHashMap<>();

    private GuiVirtualListSnapshot<K, V> snapshot = GuiVirtualListSnapshot.empty();
    /**
     * Rebuilt for each new snapshot and patched in place by rowHeight.
     */
    private GuiVirtualHeightIndex heights = new GuiVirtualHeightIndex(snapshot);
    private List<K> mounted = List.of();
    private K selected;
    private Consumer<? super K> selectionListener = ignored -> { };

    private float overscan = 128.0f;
    private int retainedLimit = 256;
    private int mountedLimit = 512;
    /**
     * NaN means no scroll is pending; synchronizeWindow applies any other value and then resets it
     * to NaN.
     */
    private double pendingOffset = Double.NaN;
    private Reveal<K> pendingReveal;
    /**
     * Incremented once per synchronizeWindow; rows stamped with the current value count as used in
     * that pass and cannot be evicted during it.
     */
    private long useSequence;
    private long indexBuilds;
    private long rowCreations;
    private long rowBindings;
    private long windowChanges;
    private int windowStart;
    private int windowEnd;
    private boolean closed;

    public VirtualListComponent(GuiVirtualRowRenderer<K, V> renderer) {
        this.renderer = Objects.requireNonNull(renderer, "renderer");
        scroll.size(GuiLength.percent(100.0f), GuiLength.percent(100.0f));
        extent.size(0.0f, 0.0f).pointerEvents(GuiPointerEvents.CHILDREN_ONLY);
        scroll.add(extent);
        add(scroll);
    }

    public VirtualListComponent<K, V> items(GuiVirtualListSnapshot<K, V> replacement) {
        requireOpen();
        Objects.requireNonNull(replacement, "replacement");
        // Identity check, so passing the same instance does nothing while an equal but distinct
        // snapshot still rebuilds the index.
        if (snapshot == replacement) {
            return this;
        }
        // The anchor is taken with the old heights and restored with the new ones, so the same key
        // stays at the same depth into its row.
        Anchor<K> anchor = anchor();
        snapshot = replacement;
        // Drops a reveal whose key no longer exists; otherwise applyReveal would throw from
        // index().
        if (pendingReveal != null && snapshot.indexOf(pendingReveal.key).isEmpty()) {
            pendingReveal = null;
        }
        heights = new GuiVirtualHeightIndex(snapshot);
        indexBuilds++;
        restoreAnchor(anchor);
        extent.height((float) heights.total());
        invalidateMeasurement();
        return this;
    }

    public GuiVirtualListSnapshot<K, V> items() {
        return snapshot;
    }

    /**
     * Replaces one logical row height while preserving the row nearest the
     * current viewport anchor.
     */
    public VirtualListComponent<K, V> rowHeight(K key, float height) {
        requireOpen();
        if (!Float.isFinite(height) || height <= 0.0f) {
            throw new IllegalArgumentException("Row height must be finite and positive");
        }
        int index = index(key);
        // An unchanged height skips the anchor work and invalidation.
        if (heights.height(index) == height) {
            return this;
        }
        Anchor<K> anchor = anchor();
        heights.height(index, height);
        restoreAnchor(anchor);
        extent.height((float) heights.total());
        invalidateMeasurement();
        return this;
    }

    public VirtualListComponent<K, V> selectedKey(K key) {
        requireOpen();
        if (Objects.equals(selected, key)) {
            return this;
        }
        selected = key;
        invalidatePaint();
        selectionListener.accept(key);
        return this;
    }

    public Optional<K> selectedKey() {
        return Optional.ofNullable(selected);
    }

    public VirtualListComponent<K, V> onSelectionChanged(Consumer<? super K> listener) {
        requireOpen();
        selectionListener = Objects.requireNonNull(listener, "listener");
        return this;
    }

    public VirtualListComponent<K, V> overscan(float pixels) {
        requireOpen();
        if (!Float.isFinite(pixels) || pixels < 0.0f) {
            throw new IllegalArgumentException("Overscan must be finite and non-negative");
        }
        overscan = pixels;
        invalidateModernLayout("virtual overscan changed");
        return this;
    }

    public VirtualListComponent<K, V> retainedRowLimit(int count) {
        requireOpen();
        if (count < 0) {
            throw new IllegalArgumentException("Retained row limit must be non-negative");
        }
        retainedLimit = count;
        invalidateModernLayout("virtual retention budget changed");
        return this;
    }

    /**
     * Sets the maximum logically visible rows. A viewport requiring more rows
     * fails with an exception.
     */
    public VirtualListComponent<K, V> mountedRowLimit(int count) {
        requireOpen();
        if (count <= 0) {
            throw new IllegalArgumentException("Mounted row limit must be positive");
        }
        mountedLimit = count;
        invalidateModernLayout("virtual mount budget changed");
        return this;
    }

    public VirtualListComponent<K, V> scrollBehavior(GuiScrollBehavior behavior) {
        requireOpen();
        scroll.scrollBehavior(behavior);
        return this;
    }

    public VirtualListComponent<K, V> showScrollIndicator(boolean visible) {
        requireOpen();
        scroll.showScrollIndicator(visible);
        return this;
    }

    public VirtualListComponent<K, V> scrollOffset(float offset) {
        requireOpen();
        if (!Float.isFinite(offset)) {
            throw new IllegalArgumentException("Scroll offset must be finite");
        }
        // Negative offsets become 0; the upper clamp against total minus viewport happens in
        // synchronizeWindow. An explicit offset also cancels any pending reveal.
        pendingOffset = Math.max(0.0f, offset);
        pendingReveal = null;
        invalidateModernLayout("virtual scroll requested");
        return this;
    }

    public float scrollOffset() {
        return scroll.scrollOffset();
    }

    public float maxScrollOffset() {
        return scroll.maxScrollOffset();
    }

    /** Scrolls only as far as needed to bring the row into view. */
    public VirtualListComponent<K, V> revealKey(K key) {
        return scrollToKey(key, GuiScrollSnapAlign.NONE);
    }

    public VirtualListComponent<K, V> scrollToKey(K key, GuiScrollSnapAlign alignment) {
        requireOpen();
        // Validates the key now so an unknown key fails at the call rather than during layout.
        index(key);
        pendingReveal = new Reveal<>(key, Objects.requireNonNull(alignment, "alignment"));
        invalidateModernLayout("virtual key reveal requested");
        return this;
    }

    private void applyReveal(float viewport) {
        if (pendingReveal == null) {
            return;
        }
        int index = index(pendingReveal.key);
        double top = heights.prefix(index);
        double bottom = top + heights.height(index);
        // Prefers a pending offset, such as one set by restoreAnchor, over the live scroll
        // position.
        double offset = Double.isNaN(pendingOffset) ? scrollOffset() : pendingOffset;
        // Example with row top 300, height 40, viewport 200, offset 0: START gives 300, CENTER
        // gives 300 + (40 - 200) * 0.5 = 220, END gives 340 - 200 = 140, and NONE also gives 140
        // because the row's bottom lies below the viewport.
        double target = switch (pendingReveal.alignment) {
            case START -> top;
            case CENTER -> top + (heights.height(index) - viewport) * 0.5;
            case END -> bottom - viewport;
            case NONE -> top < offset
                    ? top
                    : bottom > offset + viewport ? bottom - viewport : offset;
        };
        pendingOffset = target;
        pendingReveal = null;
    }

    /** Returns the retained component for a key, when present. */
    public Optional<GuiComponent<?>> row(K key) {
        RetainedRow<K, V> row = rows.get(key);
        return row == null ? Optional.empty() : Optional.of(row.component);
    }

    /** Returns keys in their current mounted order. */
    public List<K> mountedKeys() {
        return mounted;
    }

    public Stats stats() {
        return new Stats(
                snapshot.size(),
                mounted.size(),
                rows.size(),
                windowStart,
                windowEnd,
                heights.total(),
                indexBuilds,
                rowCreations,
                rowBindings,
                windowChanges
        );
    }

    private int index(K key) {
        return snapshot.indexOf(Objects.requireNonNull(key, "key"))
                .orElseThrow(() -> new IllegalArgumentException("Unknown virtual row key: " + key));
    }

    /**
     * Records the key at the current or pending offset, its index and how far into that row the
     * offset lies; it is null when the list is empty.
     */
    private Anchor<K> anchor() {
        if (snapshot.size() == 0) {
            return null;
        }
        double offset = Double.isNaN(pendingOffset) ? scrollOffset() : pendingOffset;
        int index = heights.rowAt(offset);
        return new Anchor<>(snapshot.entries().get(index).key(), index, offset - heights.prefix(index));
    }

    private void restoreAnchor(Anchor<K> anchor) {
        // An empty snapshot always resets the scroll to the top.
        if (snapshot.size() == 0) {
            pendingOffset = 0.0;
            return;
        }
        if (anchor == null) {
            return;
        }
        // When the anchored key is gone, the same index is used, clamped to the last row. The
        // within distance is clamped to the new row height so the offset stays inside that row.
        int index = snapshot.indexOf(anchor.key).orElse(Math.min(anchor.index, snapshot.size() - 1));
        pendingOffset = heights.prefix(index) + Math.min(anchor.within, heights.height(index));
    }

    boolean synchronizeWindow() {
        if (closed) {
            return false;
        }
        // Without a viewport of positive area nothing is reconciled and the previous window stays.
        GuiBox viewport = scroll.scrollViewport();
        if (viewport.width <= 0.0f || viewport.height <= 0.0f) {
            return false;
        }
        // Captured before reconciling so the return value can tell whether this pass invalidated
        // the subtree again.
        long generation = modernSubtreeInvalidationGeneration();
        applyReveal(viewport.height);
        if (!Double.isNaN(pendingOffset)) {
            // Clamps to the scrollable range: with a total of 1000 and a viewport of 200, a
            // pending 950 becomes 800. Content shorter than the viewport makes the upper bound
            // negative, and the outer max turns it into 0.
            scroll.scrollOffset((float) Math.max(0.0, Math.min(pendingOffset, heights.total() - viewport.height)));
            pendingOffset = Double.NaN;
        }
        float width = viewport.width;
        // Resize the extent only when its size actually changed.
        if (extent.width() != width || extent.height() != (float) heights.total()) {
            extent.size(width, (float) heights.total());
        }
        windowStart = snapshot.size() == 0
                ? 0
                : heights.rowAt(Math.max(0.0f, scrollOffset() - overscan));
        // The +1 makes windowEnd exclusive, covering the row that holds the bottom edge plus
        // overscan.
        windowEnd = snapshot.size() == 0
                ? 0
                : heights.rowAt(scrollOffset() + viewport.height + overscan) + 1;
        // Throws rather than truncating: a window of 6 to 19 needs 13 rows and fails when
        // mountedLimit is below 13.
        if (windowEnd - windowStart > mountedLimit) {
            throw new IllegalStateException("Virtual viewport needs " + (windowEnd - windowStart)
                    + " rows, exceeding mountedRowLimit " + mountedLimit);
        }

        List<GuiComponent<?>> desired = new ArrayList<>();
        List<K> keys = new ArrayList<>();
        long use = ++useSequence;
        for (int index = windowStart; index < windowEnd; index++) {
            GuiVirtualListSnapshot.Entry<K, V> entry = snapshot.entries().get(index);
            float height = (float) heights.height(index);
            // Takes the height from the index so that a rowHeight override reaches the renderer
            // and changes entry equality, which forces a rebind.
            if (entry.height() != height) {
                entry = new GuiVirtualListSnapshot.Entry<>(entry.key(), entry.value(), height);
            }
            RetainedRow<K, V> row = retained(entry);
            row.lastUse = use;
            bind(row, entry);
            place(row, width, height, (float) heights.prefix(index));
            desired.add(row.component);
            keys.add(entry.key());
        }
        // Keep rows holding focus or a pointer press attached even outside
        // the window; other rows outside it are left out of the tree.
        for (Map.Entry<K, RetainedRow<K, V>> cached : rows.entrySet()) {
            RetainedRow<K, V> row = cached.getValue();
            if (row.lastUse != use && ownsInput(row.component)) {
                OptionalInt index = snapshot.indexOf(cached.getKey());
                // A focused or pressed row whose key left the snapshot is placed above the
                // extent's top by a viewport height plus the offset plus its own height, so it
                // stays attached but out of view. Such rows are neither rebound nor stamped.
                float top = index.isPresent()
                        ? (float) heights.prefix(index.getAsInt())
                        : -viewport.height - scrollOffset() - row.height;
                place(row, width, row.height, top);
                desired.add(row.component);
                keys.add(cached.getKey());
            }
        }
        // Child order is the window rows by index followed by any rows held for input.
        extent.replaceChildren(desired);
        // windowChanges counts only changes in the mounted key list; the stored copy is the
        // immutable list returned by mountedKeys.
        if (!mounted.equals(keys)) {
            mounted = List.copyOf(keys);
            windowChanges++;
        }
        // Runs after replaceChildren so rows dropped from the window already have no parent and
        // can be evicted.
        trimRows(use);
        // Reports whether reconciliation invalidated the subtree again.
        return generation != modernSubtreeInvalidationGeneration();
    }

    private RetainedRow<K, V> retained(GuiVirtualListSnapshot.Entry<K, V> entry) {
        RetainedRow<K, V> row = rows.get(entry.key());
        if (row != null) {
            return row;
        }
        // The factory receives only the key; the value arrives later through bind.
        GuiComponent<?> component = Objects.requireNonNull(renderer.create(entry.key()), "renderer row");
        if (component.parent() != null || component == this || identities.containsKey(component)) {
            throw new IllegalArgumentException("Virtual row factory must create a distinct unattached component");
        }
        row = new RetainedRow<>(component);
        rows.put(entry.key(), row);
        identities.put(component, entry.key());
        rowCreations++;
        return row;
    }

    private void bind(RetainedRow<K, V> row, GuiVirtualListSnapshot.Entry<K, V> entry) {
        boolean selectedEntry = Objects.equals(selected, entry.key());
        // Rebinds only when the entry or the selection flag changed. A change of selection alone
        // forces a rebind because the renderer receives the flag.
        if (Objects.equals(row.entry, entry) && row.selected == selectedEntry) {
            return;
        }
        renderer.bind(row.component, entry, selectedEntry);
        row.component.invalidatePaint();
        row.entry = entry;
        row.selected = selectedEntry;
        rowBindings++;
        // Resetting width and top to NaN makes the next place call always reapply size and
        // position, since NaN compares unequal to every value.
        row.width = Float.NaN;
        row.top = Float.NaN;
    }

    private static void place(RetainedRow<?, ?> row, float width, float height, float top) {
        // Size and position are pushed to the component only when they differ from the last values
        // applied.
        if (row.width != width || row.height != height) {
            row.component.size(width, height);
        }
        if (row.top != top) {
            row.component.position(0.0f, top);
        }
        row.width = width;
        row.height = height;
        row.top = top;
    }

    private void trimRows(long use) {
        // The bound never falls below the mounted count, so a limit of 0 with 10 mounted rows
        // still keeps 10. Only rows that were unused this pass and have no parent can be evicted,
        // so rows held for input survive. The loop stops when no such row remains.
        while (rows.size() > Math.max(retainedLimit, mounted.size())) {
            K oldest = null;
            long oldestUse = Long.MAX_VALUE;
            for (Map.Entry<K, RetainedRow<K, V>> entry : rows.entrySet()) {
                RetainedRow<K, V> row = entry.getValue();
                if (row.lastUse != use && row.component.parent() == null && row.lastUse < oldestUse) {
                    oldest = entry.getKey();
                    oldestUse = row.lastUse;
                }
            }
            if (oldest == null) {
                return;
            }
            release(oldest, rows.remove(oldest));
        }
    }

    /**
     * Forgets the component's identity and hands the component back to the renderer.
     */
    private void release(K key, RetainedRow<K, V> row) {
        identities.remove(row.component);
        renderer.release(row.component, key);
    }

    private static boolean ownsInput(GuiComponent<?> row) {
        // Depth-first search that returns at the first focused or pressed component in the row's
        // subtree.
        if (row.focused() || row.interaction().pressed) {
            return true;
        }
        for (GuiComponent<?> child : row.childView()) {
            if (ownsInput(child)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Collects every virtual list in the subtree of {@code root}, including
     * lists nested inside other components.
     */
    static List<VirtualListComponent<?, ?>> discover(GuiComponent<?> root) {
        // Iterative stack walk over source children, so deep trees do not recurse. The root is
        // included when it is itself a list, and the result is an immutable copy.
        List<VirtualListComponent<?, ?>> lists = new ArrayList<>();
        ArrayDeque<GuiComponent<?>> pending = new ArrayDeque<>();
        pending.push(root);
        while (!pending.isEmpty()) {
            GuiComponent<?> component = pending.pop();
            if (component instanceof VirtualListComponent<?, ?> list) {
                lists.add(list);
            }
            for (GuiComponent<?> child : component.sourceChildView()) {
                pending.push(child);
            }
        }
        return List.copyOf(lists);
    }

    @Override
    protected void renderSelf(GuiRenderContext context) {
        // Draws only its own box; rows are drawn as descendants of the scroll container.
        context.renderBox(borderBounds(), contentBounds(), resolvedStyle());
    }

    private void requireOpen() {
        if (closed) {
            throw new IllegalStateException("Virtual list is closed");
        }
    }

    @Override
    public void close() {
        if (closed) {
            return;
        }
        closed = true;
        RuntimeException failure = null;
        for (RetainedRow<K, V> row : rows.values()) {
            try {
                cancelInput(row.component);
            } catch (RuntimeException error) {
                failure = attach(failure, error);
            }
        }
        // Iterates over a copy because remove changes the extent's children.
        for (GuiComponent<?> row : List.copyOf(extent.children())) {
            try {
                extent.remove(row);
            } catch (RuntimeException error) {
                failure = attach(failure, error);
            }
        }
        for (Map.Entry<K, RetainedRow<K, V>> entry : rows.entrySet()) {
            try {
                release(entry.getKey(), entry.getValue());
            } catch (RuntimeException error) {
                failure = attach(failure, error);
            }
        }
        rows.clear();
        identities.clear();
        mounted = List.of();
        snapshot = GuiVirtualListSnapshot.empty();
        heights = new GuiVirtualHeightIndex(snapshot);
        extent.height(0.0f);
        if (failure != null) {
            throw failure;
        }
    }

    private static void cancelInput(GuiComponent<?> component) {
        // Clears press and focus across the whole subtree, collecting failures the same way close
        // does.
        RuntimeException failure = null;
        try {
            component.cancelPointerPress();
        } catch (RuntimeException error) {
            failure = error;
        }
        try {
            component.setFocused(false, false);
        } catch (RuntimeException error) {
            failure = attach(failure, error);
        }
        for (GuiComponent<?> child : component.childView()) {
            try {
                cancelInput(child);
            } catch (RuntimeException error) {
                failure = attach(failure, error);
            }
        }
        if (failure != null) {
            throw failure;
        }
    }

    /**
     * The first error becomes the primary one and later errors are suppressed into it.
     */
    private static RuntimeException attach(RuntimeException failure, RuntimeException error) {
        if (failure == null) {
            return error;
        }
        failure.addSuppressed(error);
        return failure;
    }

    /**
     * within is the distance from the row's top edge to the scroll offset.
     */
    private record Anchor<K>(K key, int index, double within) {
    }

    private record Reveal<K>(K key, GuiScrollSnapAlign alignment) {
    }

    /**
     * Caches the last bound entry, the selection flag and the last applied geometry; the NaN
     * starting values force the first place call to size and position the component.
     */
    private static final class RetainedRow<K, V> {
        final GuiComponent<?> component;
        GuiVirtualListSnapshot.Entry<K, V> entry;
        boolean selected;
        long lastUse;
        float width = Float.NaN;
        float height = Float.NaN;
        float top = Float.NaN;

        RetainedRow(GuiComponent<?> component) {
            this.component = component;
        }
    }
}
