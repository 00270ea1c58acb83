package com.lannonia.api;

/** How the queue waits before dispatching the next `MenuAction`. */
public enum MenuQueueAdvanceMode {
    /** Wait until the host menu signature changes, up to a timeout. */
    WAIT_FOR_SYNC,
    /** Wait a fixed number of logic ticks before dispatching the next action. */
    FIXED_DELAY,
    /** Dispatch as many actions as possible immediately. */
    BURST
}
