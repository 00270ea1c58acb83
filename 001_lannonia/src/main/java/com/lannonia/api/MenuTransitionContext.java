/*
 * Pairs the menus before and after a host change. Either side may be null, and the accessors then
 * give an empty title or sync id -1.
 */
package com.lannonia.api;

public record MenuTransitionContext(
    MenuHostContext previous,
    MenuHostContext next
) {
    public String previousTitle() {
        return this.previous == null ? "" : this.previous.plainTitle();
    }

    public String nextTitle() {
        return this.next == null ? "" : this.next.plainTitle();
    }

    public int previousSyncId() {
        return this.previous == null ? -1 : this.previous.syncId();
    }

    public int nextSyncId() {
        return this.next == null ? -1 : this.next.syncId();
    }
}
