/*
 * Makes every AbstractContainerScreen implement HandledScreenAccessor, mapping its getters to the
 * screen's position, background size and hovered slot fields, so callers can cast a container
 * screen and read them.
 */
package com.lannonia.mixin;

import com.lannonia.api.gui.HandledScreenAccessor;

import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.world.inventory.Slot;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(AbstractContainerScreen.class)
public interface HandledScreenAccessorMixin extends HandledScreenAccessor {
    @Override
    @Accessor("leftPos")
    int renderlib$getX();

    @Override
    @Accessor("topPos")
    int renderlib$getY();

    @Override
    @Accessor("imageWidth")
    int renderlib$getBackgroundWidth();

    @Override
    @Accessor("imageHeight")
    int renderlib$getBackgroundHeight();

    @Override
    @Accessor("hoveredSlot")
    Slot renderlib$getFocusedSlot();
}
