/*
 * Names a page layout and pairs its margins with optional functions that build header and footer
 * text from a page context. The record is immutable: withHeader and withFooter return copies that
 * replace one function each.
 */
package com.lannonia.api.gui.pagination;

import java.util.Objects;
import java.util.function.Function;

import net.minecraft.network.chat.Component;

public record GuiPageTemplate(
        String name,
        GuiPageMargins margins,
        Function<GuiPageContext, Component> header,
        Function<GuiPageContext, Component> footer) {

    public GuiPageTemplate {
        // The name is trimmed before it is stored, so surrounding spaces are dropped and a
        // whitespace-only name throws.
        name = Objects.requireNonNull(name, "name").trim();
        if (name.isEmpty()) throw new IllegalArgumentException("Page template name must not be blank");
        margins = Objects.requireNonNull(margins, "margins");
    }

    public static GuiPageTemplate named(String name, GuiPageMargins margins) {
        // Header and footer start as null here. Only the with methods set them, and each of those
        // rejects a null factory.
        return new GuiPageTemplate(name, margins, null, null);
    }

    public GuiPageTemplate withHeader(Function<GuiPageContext, Component> factory) {
        return new GuiPageTemplate(name, margins, Objects.requireNonNull(factory, "factory"), footer);
    }

    public GuiPageTemplate withFooter(Function<GuiPageContext, Component> factory) {
        return new GuiPageTemplate(name, margins, header, Objects.requireNonNull(factory, "factory"));
    }
}
