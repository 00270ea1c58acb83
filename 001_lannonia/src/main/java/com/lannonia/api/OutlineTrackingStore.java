/*
 * Keeps a set of outline style tickets for each key and exposes the style of the newest remaining
 * ticket. track issues a ticket with a store-wide id and returns a handle whose unregister removes
 * only that ticket. A key disappears when its last ticket goes, when prune rejects it, or on
 * clear.
 */
package com.lannonia.api;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.function.Predicate;

final class OutlineTrackingStore<K> {
    private final Map<K, Entry<K>> entries = new LinkedHashMap<>();
    /**
     * Ticket ids are never reused, so a stale handle cannot remove a ticket added later for the
     * same key. Starting at 1 leaves 0 free to mean none.
     */
    private long nextTicketId = 1L;

    RenderRegistration track(K key, EntityOutlineStyle style) {
        RenderRegistration registration;
        Objects.requireNonNull(key, "key");
        Objects.requireNonNull(style, "style");
        Entry<K> entry = entries.computeIfAbsent(key, Entry<K>::new);
        long ticketId = this.nextTicketId++;
        EntityOutlineStyle storedStyle = style.copy();
        entry.styles.put(ticketId, storedStyle);
        // A new ticket always becomes the effective one, overriding older tickets on the same key.
        entry.effectiveTicketId = ticketId;
        entry.effectiveStyle = storedStyle;
        registration = new RenderRegistration(){
            private boolean removed;

            @Override
            public void unregister() {
                // Repeated unregister calls do nothing after the first.
                if (this.removed) {
                    return;
                }
                this.removed = true;
                OutlineTrackingStore.this.removeTicket(key, ticketId);
            }
        };
        return registration;
    }

    void prune(Predicate<K> validator) {
        Iterator<Map.Entry<K, Entry<K>>> iterator = this.entries.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<K, Entry<K>> mapEntry = iterator.next();
            // An entry is kept only if its key passes the validator and it still has tickets.
            // Handles of removed entries later find no entry and return quietly.
            if (validator.test(mapEntry.getKey()) && !mapEntry.getValue().styles.isEmpty()) continue;
            iterator.remove();
        }
    }

    EntityOutlineStyle styleFor(K key) {
        Entry<K> entry = entries.get(key);
        return entry == null ? null : entry.effectiveStyle();
    }

    void clear() {
        entries.clear();
    }

    int trackedKeyCount() {
        return entries.size();
    }

    boolean contains(K key) {
        return entries.containsKey(key);
    }

    boolean isEmpty() {
        return entries.isEmpty();
    }

    private void removeTicket(K key, long ticketId) {
        Entry<K> entry = entries.get(key);
        if (entry == null) {
            return;
        }
        entry.styles.remove(ticketId);
        // With tickets 1, 2 and 3 on a key, 3 is effective. Removing 3 makes 2 effective, removing
        // 1 then changes nothing, and removing 2 drops the key.
        if (entry.styles.isEmpty()) {
            entries.remove(key);
        } else if (entry.effectiveTicketId == ticketId) {
            entry.refreshEffectiveStyle();
        }
    }

    static final class Entry<K> {
        private final K key;
        private final LinkedHashMap<Long, EntityOutlineStyle> styles = new LinkedHashMap<>();
        private long effectiveTicketId;
        private EntityOutlineStyle effectiveStyle;

        private Entry(K key) {
            this.key = key;
        }

        K key() {
            return this.key;
        }

        EntityOutlineStyle effectiveStyle() {
            return this.effectiveStyle;
        }

        // The most recently added remaining ticket becomes the effective style.
        private void refreshEffectiveStyle() {
            this.effectiveTicketId = 0L;
            this.effectiveStyle = null;
            // Ticket ids rise and the map keeps insertion order, so the last entry visited is the
            // newest remaining ticket.
            for (Map.Entry<Long, EntityOutlineStyle> style : this.styles.entrySet()) {
                this.effectiveTicketId = style.getKey();
                this.effectiveStyle = style.getValue();
            }
        }
    }
}
