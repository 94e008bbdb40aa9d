package com.solvara.client;

import net.minecraft.resources.Identifier;

/**
 * Turns model references into the pack-resource ids that resources are read by.
 */
public final class ModelTargetResolver {
	private ModelTargetResolver() {
	}

	/**
	 * {@code block/stone} → {@code minecraft:models/block/stone.json}. A built-in or malformed
	 * reference is returned as it is; no resource has that id, so a reader finds nothing.
	 */
	public static String toModelResourceId(String reference) {
		Identifier id = CrlModelInheritance.modelIdentifier(reference);
		// When no model identifier can be made, the reference is returned unchanged.
		return id == null ? reference : id.toString();
	}
}
