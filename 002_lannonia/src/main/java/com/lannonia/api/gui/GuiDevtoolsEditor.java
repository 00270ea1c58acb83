/*
 * Builds the devtools editor rows for the selected component's fields through reflection.
 * addReflectedFieldEditors walks the component's class chain up to, but not including,
 * GuiComponent. It drops static and synthetic fields, callbacks, child references, collections and
 * transient interaction state, and hands each remaining field to addReflectedFieldEditor. That
 * method picks an editor by the field's declared type: writable fields get an input whose getter
 * re-reads the field and whose setter writes it back, while final fields and unsupported types get
 * a read-only row. Each typed editor registers a syncer in dynamicEditorSyncers that copies the
 * current value into its input, and appends its row to editorScroll.
 */
package com.lannonia.api.gui;

import com.lannonia.api.RenderColor;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

abstract class GuiDevtoolsEditor extends GuiDevtoolsState {
    void addReflectedFieldEditors() {
        // Keyed by declaring class plus field name, so a subclass field and a same-named
        // superclass field each get their own row. Insertion order lists subclass fields first.
        Map<String, Field> seen = new LinkedHashMap<>();
        Class<?> type = selectedComponent.getClass();
        // Stopping at GuiComponent keeps the base component's fields out of this section. For a
        // class outside that hierarchy, the loop ends at null after Object.
        while (type != null && type != GuiComponent.class) {
            for (Field f : type.getDeclaredFields()) {
                if (f.isSynthetic() || Modifier.isStatic(f.getModifiers())) continue;
                if (shouldSkipReflectedField(f)) continue;
                // Makes private fields readable and writable through reflection.
                f.setAccessible(true);
                seen.putIfAbsent(type.getName() + "#" + f.getName(), f);
            }
            type = type.getSuperclass();
        }
        // No header is added when no field remains.
        if (seen.isEmpty()) return;
        editorScroll.add(editorHeader("Component Fields"));
        for (Field f : seen.values()) addReflectedFieldEditor(f);
    }

    boolean shouldSkipReflectedField(Field f) {
        Class<?> ft = f.getType();
        String name = f.getName();
        // Callback fields are skipped by name.
        if (name.equals("onChange") || name.equals("onSubmit") || name.equals("onBlur") || name.equals("onShown") || name.equals("onDismissed")) return true;
        // Functional values, child components, overlays, maps and lists are excluded by type;
        // because isAssignableFrom is used, their subtypes are excluded too.
        if (Consumer.class.isAssignableFrom(ft) || Function.class.isAssignableFrom(ft) || Predicate.class.isAssignableFrom(ft) || Runnable.class.isAssignableFrom(ft)) return true;
        if (GuiComponent.class.isAssignableFrom(ft) || GuiOverlaySurface.class.isAssignableFrom(ft) || Map.class.isAssignableFrom(ft) || List.class.isAssignableFrom(ft)) return true;
        // Drag, caret-blink and animation state is skipped by name.
        if (name.equals("dragging") || name.equals("draggingSelection") || name.equals("blinkTicks") || name.equals("animationProgress")) return true;
        return false;
    }

    @SuppressWarnings("unchecked")
    void addReflectedFieldEditor(Field f) {
        Object value = reflectedValue(f);
        String label = f.getDeclaringClass().getSimpleName() + "." + f.getName();
        Class<?> type = f.getType();
        // Only the final modifier decides writability, so a final field is shown read-only even
        // when the object it holds can change.
        boolean writable = !Modifier.isFinal(f.getModifiers());

        if (type == boolean.class || type == Boolean.class) {
            // Getters call reflectedValue again on every sync rather than reusing value, so
            // editable rows track later changes. Read-only rows render value once.
            if (writable) addToggleEditor(label, () -> Boolean.TRUE.equals(reflectedValue(f)),
                    v -> setReflectedField(f, v));
            else editorScroll.add(readOnlyRow(label, String.valueOf(value)));
        } else if (type == int.class || type == Integer.class) {
            if (writable) addIntEditor(label, () -> reflectedValue(f) instanceof Number n ? n.intValue() : null, v -> setReflectedField(f, v));
            else editorScroll.add(readOnlyRow(label, String.valueOf(value)));
        } else if (type == float.class || type == Float.class) {
            if (writable) addFloatEditor(label, () -> reflectedValue(f) instanceof Number n ? n.floatValue() : null, v -> setReflectedField(f, v));
            else editorScroll.add(readOnlyRow(label, value instanceof Number n ? format(n.floatValue()) : String.valueOf(value)));
        } else if (type == double.class || type == Double.class) {
            if (writable) addDoubleEditor(label, () -> reflectedValue(f) instanceof Number n ? n.doubleValue() : null, v -> setReflectedField(f, v));
            else editorScroll.add(readOnlyRow(label, value instanceof Number n ? format((float) n.doubleValue()) : String.valueOf(value)));
        } else if (type == String.class) {
            if (writable) addStringEditor(label, () -> Objects.toString(reflectedValue(f), ""), v -> setReflectedField(f, v));
            else editorScroll.add(readOnlyRow(label, Objects.toString(value, "")));
        } else if (Component.class.isAssignableFrom(type)) {
            // Component text is edited as a plain string and written back as a literal component.
            if (writable) addStringEditor(label, () -> reflectedText(f), v -> setReflectedField(f, Component.literal(v)));
            else editorScroll.add(readOnlyRow(label, reflectedText(f)));
        } else if (RenderColor.class.isAssignableFrom(type)) {
            if (writable) addColorEditor(label, () -> (RenderColor) reflectedValue(f),
                    v -> setReflectedField(f, v));
            else editorScroll.add(readOnlyRow(label, value instanceof RenderColor c ? hex(c) : ""));
        } else if (Identifier.class.isAssignableFrom(type)) {
            // A blank entry sets the field to null; any other text goes through Identifier.parse.
            if (writable) addStringEditor(label, () -> Objects.toString(reflectedValue(f), ""),
                    v -> setReflectedField(f, v.isBlank() ? null : Identifier.parse(v)));
            else editorScroll.add(readOnlyRow(label, Objects.toString(value, "")));
        } else if (GuiFont.class.isAssignableFrom(type)) {
            if (writable) addStringEditor(label, () -> fontDescriptor((GuiFont) reflectedValue(f)),
                    v -> setReflectedField(f, parseFont(v)));
            else editorScroll.add(readOnlyRow(label, fontDescriptor((GuiFont) value)));
        } else if (Enum.class.isAssignableFrom(type)) {
            if (writable) {
                // Raw cast because the enum type is known only at run time; parseEnum converts the
                // entered name.
                Class<? extends Enum> enumType = (Class<? extends Enum>) type;
                addStringEditor(label, () -> reflectedValue(f) == null ? "" : ((Enum<?>) reflectedValue(f)).name(),
                        v -> setReflectedField(f, parseEnum(enumType, v)));
            } else editorScroll.add(readOnlyRow(label, value == null ? "" : ((Enum<?>) value).name()));
        } else if (GuiImageSource.class.isAssignableFrom(type)) {
            if (writable) addStringEditor(label, () -> imageSourceDescriptor((GuiImageSource) reflectedValue(f)),
                    v -> setReflectedField(f, parseImageSource(v)));
            else editorScroll.add(readOnlyRow(label, imageSourceDescriptor((GuiImageSource) value)));
        } else if (GuiSvgSource.class.isAssignableFrom(type)) {
            if (writable) addStringEditor(label, () -> svgSourceDescriptor((GuiSvgSource) reflectedValue(f)),
                    v -> setReflectedField(f, parseSvgSource(v)));
            else editorScroll.add(readOnlyRow(label, svgSourceDescriptor((GuiSvgSource) value)));
        } else {
            // Any other type is shown through valueDescriptor and cannot be edited.
            editorScroll.add(readOnlyRow(label, valueDescriptor(value)));
        }
    }

    void addFloatEditor(String label, Supplier<Float> getter, Consumer<Float> setter) {
        TextInputComponent input = field();
        bindFloat(input, setter);
        // A null value shows as an empty input.
        dynamicEditorSyncers.add(() -> { Float value = getter.get(); setFieldValue(input, value == null ? "" : format(value)); });
        editorScroll.add(editorRow(label, input));
    }

    void addDoubleEditor(String label, Supplier<Double> getter, Consumer<Double> setter) {
        TextInputComponent input = field();
        // Commits on blur or submit only when edited reports a change. Values display with two
        // decimals under Locale.ROOT, so the separator is always a dot.
        input.onBlur(value -> { if (edited(input, value)) applyDouble(value, setter); })
                .onSubmit(value -> { if (edited(input, value)) applyDouble(value, setter); });
        dynamicEditorSyncers.add(() -> { Double value = getter.get(); setFieldValue(input, value == null ? "" : String.format(Locale.ROOT, "%.2f", value)); });
        editorScroll.add(editorRow(label, input));
    }

    void addIntEditor(String label, Supplier<Integer> getter, Consumer<Integer> setter) {
        TextInputComponent input = field();
        bindInt(input, setter);
        dynamicEditorSyncers.add(() -> { Integer value = getter.get(); setFieldValue(input, value == null ? "" : Integer.toString(value)); });
        editorScroll.add(editorRow(label, input));
    }

    void addStringEditor(String label, Supplier<String> getter, Consumer<String> setter) {
        TextInputComponent input = field();
        // Unlike the double editor, string edits are applied on every blur or submit, with no
        // edited check.
        input.onBlur(value -> applyString(value, setter)).onSubmit(value -> applyString(value, setter));
        dynamicEditorSyncers.add(() -> setFieldValue(input, getter.get()));
        editorScroll.add(editorRow(label, input));
    }

    void addColorEditor(String label, Supplier<RenderColor> getter, Consumer<RenderColor> setter) {
        TextInputComponent input = field();
        bindColor(input, setter);
        dynamicEditorSyncers.add(() -> { RenderColor color = getter.get(); setFieldValue(input, color == null ? "" : hex(color)); });
        editorScroll.add(editorRow(label, input));
    }

    void addToggleEditor(String label, Supplier<Boolean> getter, Consumer<Boolean> setter) {
        ToggleSwitchComponent toggle = new ToggleSwitchComponent();
        // Changes are ignored while syncingEditor is set or when nothing is selected; otherwise
        // rememberSelected runs before the setter, and editorDirty is raised afterwards.
        toggle.onChange(value -> { if (syncingEditor || selectedComponent == null) return; rememberSelected(); setter.accept(value); editorDirty = true; });
        // A null value shows the toggle as off.
        dynamicEditorSyncers.add(() -> toggle.value(Boolean.TRUE.equals(getter.get())));
        editorScroll.add(toggleRow(label, toggle));
    }

    <E extends Enum<E>> void addEnumEditor(String label, Class<E> type, Supplier<E> getter, Consumer<E> setter) {
        // The placeholder lists the allowed constant names.
        TextInputComponent input = field().placeholder("Enum: " + enumValues(type));
        input.onBlur(value -> applyEnum(value, type, setter)).onSubmit(value -> applyEnum(value, type, setter));
        dynamicEditorSyncers.add(() -> { E value = getter.get(); setFieldValue(input, value == null ? "" : value.name()); });
        editorScroll.add(editorRow(label, input));
    }

}
