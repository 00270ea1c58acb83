/*
 * Describes the named sliders and toggles a HUD editor can show; the interface is sealed and both
 * implementations are nested final classes, so Slider and Toggle are the only kinds. Each setting
 * reads and writes through a getter and setter pair, either supplied by the caller or, in the
 * initial-value factories, backed by a private one-element array that is updated before the
 * caller's callback runs. Names are trimmed and must not be blank, and sliders clamp every value
 * they read or write to their range.
 */
package com.lannonia.api;

import java.util.Locale;
import java.util.Objects;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.DoubleConsumer;
import java.util.function.DoubleFunction;
import java.util.function.DoubleSupplier;

public sealed interface HudEditorSetting {
    String name();

    static Slider slider(String name, double initialValue, double min, double max, double step,
                         DoubleConsumer onChange) {
        // The array is the only storage for this slider's value, so value() reflects the last
        // applied value; an initial value outside the range is stored as given and clamped only on
        // read, so 15 on 0..10 reads back as 10.
        double[] state = new double[]{initialValue};
        DoubleConsumer callback = Objects.requireNonNull(onChange, "onChange");
        return new Slider(name, min, max, step, () -> state[0], value -> {
            state[0] = value;
            callback.accept(value);
        });
    }

    /**
     * Here the caller owns the value; the slider only clamps what passes through the getter and
     * setter.
     */
    static Slider slider(String name, double min, double max, double step,
                         DoubleSupplier getter, DoubleConsumer setter) {
        return new Slider(name, min, max, step, getter, setter);
    }

    static Toggle toggle(String name, boolean initialValue, Consumer<Boolean> onChange) {
        boolean[] state = new boolean[]{initialValue};
        Consumer<Boolean> callback = Objects.requireNonNull(onChange, "onChange");
        return new Toggle(name, () -> state[0], value -> {
            state[0] = value;
            callback.accept(value);
        });
    }

    static Toggle toggle(String name, BooleanSupplier getter, Consumer<Boolean> setter) {
        return new Toggle(name, getter, setter);
    }

    final class Slider implements HudEditorSetting {
        private final String name;
        private final double min;
        private final double max;
        private final double step;
        private final DoubleSupplier getter;
        private final DoubleConsumer setter;
        /**
         * Defaults to two decimals under Locale.ROOT so the decimal separator is a dot whatever
         * the user's locale; 0.5 formats as "0.50".
         */
        private DoubleFunction<String> valueFormatter = value -> String.format(Locale.ROOT, "%.2f", value);

        private Slider(String name, double min, double max, double step,
                       DoubleSupplier getter, DoubleConsumer setter) {
            this.name = requireName(name);
            // Rejects NaN or infinite bounds and inverted ranges; min equal to max is allowed and
            // pins every value to that number.
            if (!Double.isFinite(min) || !Double.isFinite(max) || max < min) {
                throw new IllegalArgumentException("HUD editor slider range must be finite and max must be at least min");
            }
            // A step of zero is accepted; only negative or non-finite steps fail.
            if (!Double.isFinite(step) || step < 0.0d) {
                throw new IllegalArgumentException("HUD editor slider step must be finite and nonnegative");
            }
            this.min = min;
            this.max = max;
            this.step = step;
            this.getter = Objects.requireNonNull(getter, "getter");
            this.setter = Objects.requireNonNull(setter, "setter");
        }

        @Override
        public String name() {
            return this.name;
        }

        public double min() {
            return this.min;
        }

        public double max() {
            return this.max;
        }

        public double step() {
            return this.step;
        }

        public double value() {
            return clamp(this.getter.getAsDouble());
        }

        public void apply(double value) {
            this.setter.accept(clamp(value));
        }

        public Slider valueFormatter(DoubleFunction<String> valueFormatter) {
            this.valueFormatter = Objects.requireNonNull(valueFormatter, "valueFormatter");
            return this;
        }

        public String format(double value) {
            // The value is clamped before formatting, so out-of-range input formats as the nearest
            // bound, and a formatter returning null yields an empty string.
            return Objects.requireNonNullElse(this.valueFormatter.apply(clamp(value)), "");
        }

        private double clamp(double value) {
            // NaN and both infinities map to min, so on a 0..1 range NaN reads as 0 while 1.5
            // clamps to 1.
            if (!Double.isFinite(value)) {
                return this.min;
            }
            return Math.max(this.min, Math.min(this.max, value));
        }
    }

    final class Toggle implements HudEditorSetting {
        private final String name;
        private final BooleanSupplier getter;
        private final Consumer<Boolean> setter;

        private Toggle(String name, BooleanSupplier getter, Consumer<Boolean> setter) {
            this.name = requireName(name);
            this.getter = Objects.requireNonNull(getter, "getter");
            this.setter = Objects.requireNonNull(setter, "setter");
        }

        @Override
        public String name() {
            return this.name;
        }

        public boolean value() {
            return this.getter.getAsBoolean();
        }

        public void apply(boolean value) {
            this.setter.accept(value);
        }
    }

    private static String requireName(String name) {
        Objects.requireNonNull(name, "name");
        // Trimming happens before storage, so " Speed " is stored as "Speed" and any name
        // comparison sees the trimmed form.
        String normalized = name.trim();
        if (normalized.isEmpty()) {
            throw new IllegalArgumentException("HUD editor setting name must not be blank");
        }
        return normalized;
    }
}
