package com.solvara.client;

/**
 * Implemented by the resource-pack screen so a click in its pack list can update the actions that
 * depend on the clicked pack, and so a screen opened from it can make it read the packs again.
 */
public interface PackSelectionScreenBridge {
	/**
	 * Called when a click in the pack list changes the selected pack.
	 */
	void combinedresourceloader$refreshUrlPackActions();

	/** Rescans the pack folder, as the screen's own reload does, and lists the managed pack as selected on top. */
	void combinedresourceloader$reloadPacks();
}
