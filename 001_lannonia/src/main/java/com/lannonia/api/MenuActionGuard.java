package com.lannonia.api;

/** Guard that must pass before an action is dispatched. */
@FunctionalInterface
public interface MenuActionGuard {
    /**
     * A false result drops the action for good and records SKIPPED. The action is not retried.
     */
    boolean test(MenuHostContext context);
}
