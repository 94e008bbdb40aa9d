package com.solvara.client;

import java.util.function.Consumer;

import net.minecraft.resources.Identifier;

/**
 * Reports a pack's asset identifiers to the given consumer.
 */
public interface PackAssetLister {
	/**
	 * The name carries the mod prefix so it cannot collide with methods on the classes that
	 * implement it.
	 */
	void combinedResourceLoader$listAssets(Consumer<Identifier> output);
}
