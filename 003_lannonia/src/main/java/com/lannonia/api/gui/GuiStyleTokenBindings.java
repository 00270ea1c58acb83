/*
 * Keeps at most one design-token subscription per style property for an owner, keyed by property
 * identity. When an observed token changes, the owner is invalidated with COMPUTED_STYLE plus the
 * property's own invalidation categories. `replaceAll` unregisters every binding and rebinds from
 * the declarations; `replace` swaps or removes a single binding.
 */
package com.lannonia.api.gui;

import com.lannonia.api.RenderRegistration;
import com.lannonia.api.gui.style.GuiDirtyCategory;
import com.lannonia.api.gui.style.GuiStyleDeclarations;
import com.lannonia.api.gui.style.GuiStyleProperty;
import com.lannonia.api.gui.style.GuiStyleToken;
import com.lannonia.api.gui.style.GuiStyleValue;

import java.util.EnumSet;
import java.util.IdentityHashMap;
import java.util.Map;

final class GuiStyleTokenBindings {
    private final Map<GuiStyleProperty<?>, RenderRegistration> bindings = new IdentityHashMap<>();

    /**
     * Unregisters before clearing, so stale tokens stop calling back into the owner.
     */
    void replaceAll(GuiComponentModernState<?> owner, GuiStyleDeclarations declarations) {
        bindings.values().forEach(RenderRegistration::unregister);
        bindings.clear();
        declarations.asMap().forEach((property, value) -> replaceUntyped(owner, property, value));
    }

    /**
     * The unchecked cast relies on each declaration entry pairing a property with a value of the
     * same type parameter.
     */
    @SuppressWarnings("unchecked")
    private <T> void replaceUntyped(
            GuiComponentModernState<?> owner,
            GuiStyleProperty<?> property,
            GuiStyleValue<?> value) {
        replace(owner, (GuiStyleProperty<T>) property, (GuiStyleValue<T>) value);
    }

    <T> void replace(
            GuiComponentModernState<?> owner,
            GuiStyleProperty<T> property,
            GuiStyleValue<T> value) {
        // Non-token values leave `next` null, which removes and unregisters any existing binding
        // for the property.
        RenderRegistration next = null;
        if (value instanceof GuiStyleValue.Token<?> reference) {
            @SuppressWarnings("unchecked")
            GuiStyleToken<T> token = (GuiStyleToken<T>) reference.token();
            next = token.observe(property, () -> {
                // A fresh set is built on each change, so the property's categories are read at
                // notification time.
                EnumSet<GuiDirtyCategory> categories = EnumSet.of(GuiDirtyCategory.COMPUTED_STYLE);
                categories.addAll(property.invalidation());
                owner.invalidateModernStyle(
                        "design token changed: " + token.name(),
                        categories.toArray(GuiDirtyCategory[]::new));
            });
        }
        // `put` returns the registration it replaced; that one is unregistered only after the new
        // one is stored.
        RenderRegistration previous = next == null
                ? bindings.remove(property)
                : bindings.put(property, next);
        if (previous != null) {
            previous.unregister();
        }
    }
}
