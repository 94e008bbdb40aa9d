package com.solvara.client;

import java.util.Locale;

/**
 * Human labels for resource ids and paths.
 */
public final class ResourceNames {
	private ResourceNames() {
	}

	/**
	 * The last path segment without its folders, namespace and .png/.ogg extension, with
	 * separators as spaces and each word capitalised: "minecraft:textures/block/oak_log.png"
	 * becomes "Oak Log".
	 */
	public static String friendlyName(String idOrPath) {
		if (idOrPath == null) {
			return "";
		}
		// With no '/' or ':' the index is -1, so the whole string is kept.
		String name = idOrPath.substring(Math.max(idOrPath.lastIndexOf('/'), idOrPath.lastIndexOf(':')) + 1);
		String lower = name.toLowerCase(Locale.ROOT);
		// The extension test ignores case. Both extensions are four characters long.
		if (lower.endsWith(".png") || lower.endsWith(".ogg")) {
			name = name.substring(0, name.length() - 4);
		}
		StringBuilder label = new StringBuilder();
		// Runs of separators count as one. A leading separator gives an empty word, which is
		// skipped. The rest of each word keeps its case.
		for (String word : name.split("[_\\-. ]+")) {
			if (!word.isEmpty()) {
				if (!label.isEmpty()) {
					label.append(' ');
				}
				label.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
			}
		}
		return label.toString();
	}
}
