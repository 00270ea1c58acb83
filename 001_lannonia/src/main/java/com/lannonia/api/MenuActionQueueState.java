/*
 * Snapshot sent to the owner on each queue change. Sync id -1 and an empty title mean there is no
 * menu.
 */
package com.lannonia.api;

public record MenuActionQueueState(
    int queueLength,
    boolean paused,
    boolean running,
    QueuedMenuAction activeAction,
    MenuActionDispatchResult lastDispatchResult,
    int currentSyncId,
    String currentTitle
) {
}
