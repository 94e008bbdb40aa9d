package com.solvara.client;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

/**
 * Maps "custom-model:<uuid>" source ids to model JSON files named {@code <uuid>.json} in the
 * models folder.
 */
public final class CrlModelStore {
	/**
	 * Source ids and file names share the id after the prefix: "custom-model:<uuid>" is stored as
	 * "<uuid>.json".
	 */
	public static final String SOURCE_PREFIX = "custom-model:";
	private static final String EXTENSION = ".json";
	private static final String ASSETS = "assets/";

	private CrlModelStore() {
	}

	private static Path root() {
		return CrlStorage.models();
	}

	public static boolean isCustomSource(String source) {
		return source != null && source.startsWith(SOURCE_PREFIX);
	}

	public static String read(String source) throws IOException {
		return Files.readString(pathFor(source), StandardCharsets.UTF_8);
	}

	/** Writes the JSON as a new stored model and returns its source id. */
	public static String store(String json) throws IOException {
		String source = SOURCE_PREFIX + UUID.randomUUID();
		Path target = pathFor(source);
		Files.createDirectories(target.getParent());
		// The temporary file is named "<uuid>.json.tmp". It does not end in .json, so pruneUnused
		// never deletes it while it is being written.
		Path temporary = target.resolveSibling(target.getFileName() + ".tmp");
		try {
			Files.writeString(temporary, json, StandardCharsets.UTF_8);
			try {
				// An atomic move means readers see either no file or the whole .json, never a
				// partial one. The plain move below is used only where the file system cannot move
				// atomically.
				Files.move(temporary, target, StandardCopyOption.ATOMIC_MOVE);
			} catch (AtomicMoveNotSupportedException exception) {
				Files.move(temporary, target);
			}
		} finally {
			// After a successful move the temporary file no longer exists, so this only cleans up
			// after a failed write or move.
			Files.deleteIfExists(temporary);
		}
		return source;
	}

	/**
	 * Deletes every .json in the models folder that no override refers to. Temporary files end in
	 * .tmp, so they are never touched.
	 */
	public static void pruneUnused(Collection<String> modelOverrideSources) throws IOException {
		Set<String> retained = new HashSet<>();
		for (String source : modelOverrideSources) {
			if (isCustomSource(source)) {
				// Retained entries are file names, not ids. For example, "custom-model:<uuid>"
				// keeps "<uuid>.json".
				retained.add(source.substring(SOURCE_PREFIX.length()) + EXTENSION);
			}
		}
		CrlStorage.deleteUnlisted(root(), EXTENSION, retained);
	}

	/**
	 * True for a .json under {@code models/} or {@code blockstates/}, given as a pack path
	 * ({@code assets/<namespace>/models/...}), an identifier ({@code <namespace>:models/...}) or a
	 * path inside a namespace ({@code models/...}).
	 */
	public static boolean isJsonAsset(String resourcePath) {
		if (resourcePath == null || !resourcePath.endsWith(EXTENSION)) {
			return false;
		}
		String path = resourcePath;
		int colon = path.indexOf(':');
		// Identifier form: the namespace before the first colon is dropped, so
		// "minecraft:models/block/stone.json" becomes "models/block/stone.json".
		if (colon >= 0) {
			path = path.substring(colon + 1);
		} else if (path.startsWith(ASSETS)) {
			// Pack-path form: everything up to the slash after the namespace is dropped.
			// "assets/foo.json" has no such slash, so it is rejected.
			int namespaceEnd = path.indexOf('/', ASSETS.length());
			if (namespaceEnd < 0) {
				return false;
			}
			path = path.substring(namespaceEnd + 1);
		}
		return path.startsWith("models/") || path.startsWith("blockstates/");
	}

	private static Path pathFor(String source) throws IOException {
		if (!isCustomSource(source)) {
			throw new IOException("Invalid custom model source: " + source);
		}
		String id = source.substring(SOURCE_PREFIX.length());
		try {
			// Only ids that parse as a UUID are accepted; ids that do not parse fail here as an
			// IOException.
			UUID.fromString(id);
		} catch (IllegalArgumentException exception) {
			throw new IOException("Invalid custom model source: " + source, exception);
		}
		Path base = root().toAbsolutePath().normalize();
		Path target = base.resolve(id + EXTENSION).normalize();
		// The normalized absolute path must stay inside the models folder, or the source is
		// refused.
		if (!target.startsWith(base)) {
			throw new IOException("Custom model path leaves the models folder.");
		}
		return target;
	}
}
