package com.solvara.client;

/**
 * Implemented by the resource-pack screen so a click in its pack list can update the actions that
 * depend on the clicked pack.
 */
public interface PackSelectionScreenBridge {
	void combinedresourceloader$refreshUrlPackActions();
}
