package com.lannonia.api.gui;

/** Resource visibility for model lookup and texture resolution. */
public enum ItemModelResourceMode {
	/** Include resources from currently enabled client resource packs. */
	ACTIVE_PACKS,
	/** Resolve item identity and textures from vanilla's base resources only. */
	VANILLA_ONLY
}
