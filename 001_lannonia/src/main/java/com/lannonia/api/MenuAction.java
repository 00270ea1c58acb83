package com.lannonia.api;

/**
 * One menu interaction dispatched against the current host menu. The
 * MenuActions helpers cover the common click types.
 */
@FunctionalInterface
public interface MenuAction {
    MenuActionDispatchResult dispatch(MenuHostContext context);

    /**
     * For an anonymous class getSimpleName is empty, which is why NamedMenuAction overrides this.
     */
    default String description() {
        return this.getClass().getSimpleName();
    }
}
