/*
 * Exposes a handled screen's position, background size and focused slot through getters.
 */
package com.lannonia.api.gui;

import net.minecraft.world.inventory.Slot;

public interface HandledScreenAccessor {
	int renderlib$getX();
	int renderlib$getY();
	int renderlib$getBackgroundWidth();
	int renderlib$getBackgroundHeight();
	Slot renderlib$getFocusedSlot();
}
