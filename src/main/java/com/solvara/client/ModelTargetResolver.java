package com.solvara.client;

/**
 * Turns the model references found in blockstates and models into the pack-resource ids that
 * {@link CrlModelClosure} reads.
 */
public final class ModelTargetResolver {
	private ModelTargetResolver() {
	}

	/**
	 * {@code block/stone} gives {@code minecraft:models/block/stone.json}, {@code ns:block/x} gives
	 * {@code ns:models/block/x.json}, and an id already in that form is returned as it is. Never
	 * null: a reference with no file, such as {@code builtin/generated}, gives an id no pack holds.
	 */
	public static String toModelResourceId(String reference) {
		String trimmed = reference == null ? "" : reference.trim();
		int colon = trimmed.indexOf(':');
		String namespace = colon < 0 ? "minecraft" : trimmed.substring(0, colon);
		String path = trimmed.substring(colon + 1);
		if (path.startsWith("models/") && path.endsWith(".json")) {
			return namespace + ":" + path;
		}
		return namespace + ":models/" + path + ".json";
	}
}
