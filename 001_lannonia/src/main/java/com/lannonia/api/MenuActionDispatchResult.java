package com.lannonia.api;

/**
 * The queue tracks DISPATCHED and WAITING actions. On SKIPPED or CANCELLED it moves straight on to
 * the next action.
 */
public enum MenuActionDispatchResult {
    DISPATCHED,
    SKIPPED,
    WAITING,
    CANCELLED
}
