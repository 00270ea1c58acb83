package com.lannonia.api;

/**
 * Read only for the in-flight action when the host menu changes.
 */
public enum MenuQueueContinuation {
    /** Continue only when `MenuActionQueue.continueAcrossTransitions()` is `true`. */
    FOLLOW_QUEUE,
    /** Continue across the next menu. */
    CONTINUE,
    /** Cancel the queue when the host menu changes. */
    CANCEL
}
