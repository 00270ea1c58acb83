/*
 * Holds one named, typed theme value, validated and passed through its property definition's copy
 * on the way in and out. Sheets call observe for each property bound to the token; each
 * subscription is kept only through a weak reference and pruned once collected or unregistered.
 * set first checks the new value against the definition and every live bound property, then
 * commits it, bumps revision and runs each live callback, rethrowing the first failure after all
 * callbacks have run.
 */
package com.lannonia.api.gui.style;

import com.lannonia.api.RenderRegistration;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/** Typed shared theme value that notifies bound observers when it changes. */
public final class GuiStyleToken<T> {
    private final String name;
    private final GuiStyleProperty<T> definition;
    /**
     * Weak references mean the caller holding the returned registration decides how long a
     * subscription lives.
     */
    private final List<WeakReference<Subscription>> subscriptions =
            new ArrayList<>();
    private T value;
    private long revision;

    private GuiStyleToken(String name, GuiStyleProperty<T> definition,
                          T value) {
        this.name = Objects.requireNonNull(name, "name").trim();
        if (this.name.isEmpty()) {
            throw new IllegalArgumentException("Token name must not be blank");
        }
        this.definition = Objects.requireNonNull(definition, "definition");
        definition.validate(value);
        this.value = definition.copy(value);
    }

    public static <T> GuiStyleToken<T> of(String name,
                                           GuiStyleProperty<T> definition,
                                           T value) {
        return new GuiStyleToken<>(name, definition, value);
    }

    public String name() { return name; }
    public T value() { return definition.copy(value); }
    public long revision() { return revision; }

    public GuiStyleToken<T> set(T next) {
        definition.validate(next);
        T copy = definition.copy(next);
        // An equal value is a no-op: no revision bump and no callbacks.
        if (Objects.equals(value, copy)) return this;
        List<Subscription> live = liveSubscriptions();
        // Every bound property must accept the value before it is committed, so one rejection
        // leaves the token unchanged.
        for (Subscription subscription : live) {
            validateFor(subscription.property, copy);
        }
        value = copy;
        revision++;
        Throwable failure = null;
        for (Subscription subscription : live) {
            // Skips subscriptions unregistered by an earlier callback during this same loop.
            if (subscription.callback == null) continue;
            try {
                subscription.callback.run();
            } catch (RuntimeException | Error error) {
                // The value is already committed at this point; the first failure is kept and
                // later distinct ones are attached as suppressed, skipping self-suppression, which
                // Throwable forbids.
                if (failure == null) failure = error;
                else if (failure != error) failure.addSuppressed(error);
            }
        }
        if (failure instanceof RuntimeException runtime) throw runtime;
        if (failure instanceof Error error) throw error;
        return this;
    }

    /** Verifies that this token can bind to the supplied property. */
    public void validateBinding(GuiStyleProperty<T> property) {
        validateFor(Objects.requireNonNull(property, "property"), value);
    }

    public RenderRegistration observe(GuiStyleProperty<T> property,
                                      Runnable changed) {
        validateBinding(property);
        // Called only to prune dead entries so the list does not grow with collected
        // subscriptions.
        liveSubscriptions();
        Subscription subscription = new Subscription(property,
                Objects.requireNonNull(changed, "changed"));
        subscriptions.add(new WeakReference<>(subscription));
        return subscription;
    }

    private List<Subscription> liveSubscriptions() {
        List<Subscription> live = new ArrayList<>();
        subscriptions.removeIf(reference -> {
            Subscription subscription = reference.get();
            if (subscription == null || subscription.callback == null) {
                return true;
            }
            live.add(subscription);
            return false;
        });
        return live;
    }

    @SuppressWarnings({"unchecked","rawtypes"})
    private void validateFor(GuiStyleProperty<?> rawProperty, T candidate) {
        // Value types must be equal, not merely compatible, before the unchecked cast below.
        if (!definition.valueType().equals(rawProperty.valueType())) {
            throw new IllegalArgumentException("Token " + name
                    + " cannot bind property " + rawProperty.name());
        }
        GuiStyleProperty<T> property = (GuiStyleProperty<T>) rawProperty;
        property.validate(candidate);
    }

    private static final class Subscription implements RenderRegistration {
        private final GuiStyleProperty<?> property;
        private Runnable callback;

        private Subscription(GuiStyleProperty<?> property, Runnable callback) {
            this.property = property;
            this.callback = callback;
        }

        @Override
        public void unregister() { callback = null; }
    }
}
