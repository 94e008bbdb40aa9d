package com.solvara.client;

import com.solvara.client.mixin.FileResourcesSupplierAccessor;
import com.solvara.client.mixin.PackAccessor;
import com.solvara.client.mixin.PathResourcesSupplierAccessor;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.stream.Stream;
import java.util.zip.ZipFile;

import net.minecraft.server.packs.repository.Pack;

/**
 * Reads a resource pack's file listing: the raw files in the pack, from its
 * archive or folder.
 */
public final class PackContents {
	/** Asset type directories whose next folder names an entry's type. */
	private static final String[] ASSET_ROOTS = {"textures/", "models/", "sounds/"};

	private PackContents() {
	}

	public enum Kind {
		/**
		 * Declaration order sets the listing order, because read sorts entries by ordinal.
		 */
		TEXTURE("combinedresourceloader.pack_contents.kind.texture", "T", 0xFF263746, 0xFF6698C3),
		MODEL("combinedresourceloader.pack_contents.kind.model", "M", 0xFF2B3A2B, 0xFF7FB86B),
		BLOCKSTATE("combinedresourceloader.pack_contents.kind.blockstate", "B", 0xFF40352B, 0xFF9A7654),
		SOUND("combinedresourceloader.pack_contents.kind.sound", "S", 0xFF2C2A3E, 0xFF8E86C8),
		METADATA("combinedresourceloader.pack_contents.kind.metadata", "A", 0xFF3A2E33, 0xFFC08A9C),
		OTHER("combinedresourceloader.pack_contents.kind.other", "?", 0xFF2A2A2A, 0xFF808080);

		private final String translationKey;
		private final String badge;
		private final int fill;
		private final int outline;

		Kind(String translationKey, String badge, int fill, int outline) {
			this.translationKey = translationKey;
			this.badge = badge;
			this.fill = fill;
			this.outline = outline;
		}

		public String translationKey() {
			return translationKey;
		}

		public String singularKey() {
			return translationKey + ".one";
		}

		public String badge() {
			return badge;
		}

		public int fill() {
			return fill;
		}

		public int outline() {
			return outline;
		}
	}

	/**
	 * One file in a pack. {@code resourceId} is null for pack files outside
	 * {@code assets/namespace/} ({@code pack.mcmeta}, the pack logo, user files).
	 */
	public record Entry(String path, String resourceId, Kind kind, long size) {
		public String friendlyName() {
			String name = ResourceNames.friendlyName(resourceId == null ? path : resourceId);
			// Removes a trailing " Json" left over when the name came from a .json file.
			return name.endsWith(" Json") ? name.substring(0, name.length() - " Json".length()) : name;
		}

		/**
		 * The folder under the asset type directory: {@code block} for
		 * {@code assets/minecraft/textures/block/dirt.png}. Other files group by
		 * their first folder, and a file with no folder is {@code other}.
		 */
		public String type() {
			// Uses the part after the namespace, so "minecraft:textures/block/dirt.png" begins
			// with "textures/".
			String path = resourceId == null ? this.path : resourceId.substring(resourceId.indexOf(':') + 1);
			for (String root : ASSET_ROOTS) {
				if (path.startsWith(root)) {
					String rest = path.substring(root.length());
					int slash = rest.indexOf('/');
					// A file directly under the asset folder, such as "textures/x.png", falls into
					// "other".
					return slash > 0 ? rest.substring(0, slash) : "other";
				}
			}
			int slash = path.indexOf('/');
			return slash > 0 ? path.substring(0, slash) : "other";
		}

		public String namespace() {
			if (resourceId == null) {
				// Files outside assets/ and ids without a colon count as "minecraft".
				return "minecraft";
			}
			int colon = resourceId.indexOf(':');
			return colon < 0 ? "minecraft" : resourceId.substring(0, colon);
		}

		public boolean matches(String query) {
			// A null or blank query matches every entry, so an empty search shows the whole pack.
			if (query == null || query.isBlank()) {
				return true;
			}
			String normalized = query.toLowerCase(Locale.ROOT);
			return path.toLowerCase(Locale.ROOT).contains(normalized)
					|| friendlyName().toLowerCase(Locale.ROOT).contains(normalized);
		}
	}

	/**
	 * The pack's files, sorted by kind then path, or null when the pack cannot
	 * be read. Runs on the caller's thread.
	 */
	public static List<Entry> read(Pack pack) {
		List<RawEntry> raw = rawEntries(pack);
		if (raw == null) {
			return null;
		}
		List<Entry> entries = new ArrayList<>(raw.size());
		for (RawEntry file : raw) {
			// Folder listings on Windows use backslashes; normalizing keeps resource ids and kinds
			// the same as for archives.
			String path = file.path().replace('\\', '/');
			entries.add(new Entry(path, resourceIdOf(path), kindOf(path), file.size()));
		}
		entries.sort(Comparator.<Entry>comparingInt(entry -> entry.kind().ordinal())
				.thenComparing(Entry::path, String.CASE_INSENSITIVE_ORDER));
		// Returns an unmodifiable list.
		return List.copyOf(entries);
	}

	/**
	 * Every file path in the pack, or null when the pack cannot be read. Uses
	 * the raw listing, not {@link #read}, so no kind sort runs.
	 */
	public static List<String> listEntryPaths(Pack pack) {
		List<RawEntry> raw = rawEntries(pack);
		if (raw == null) {
			return null;
		}
		return raw.stream().map(file -> file.path().replace('\\', '/')).toList();
	}

	/** Converts an {@code assets/namespace/...} path to a resource id, or null outside assets/. */
	static String resourceIdOf(String path) {
		if (!path.startsWith("assets/")) {
			return null;
		}
		String withoutAssets = path.substring("assets/".length());
		int slash = withoutAssets.indexOf('/');
		// Needs a non-empty namespace and a non-empty remainder: "assets/x/" and "assets//a" give
		// null.
		if (slash <= 0 || slash == withoutAssets.length() - 1) {
			return null;
		}
		return withoutAssets.substring(0, slash) + ":" + withoutAssets.substring(slash + 1);
	}

	static Kind kindOf(String path) {
		String lower = path.toLowerCase(Locale.ROOT);
		if (lower.endsWith(".mcmeta")) {
			// Only texture animation metadata counts as METADATA; pack.mcmeta and other .mcmeta
			// files are OTHER.
			return lower.endsWith(".png.mcmeta") ? Kind.METADATA : Kind.OTHER;
		}
		if (lower.endsWith(".png")) {
			return Kind.TEXTURE;
		}
		if (lower.endsWith(".json")) {
			String withoutNamespace = stripAssetsPrefix(lower);
			if (withoutNamespace.startsWith("blockstates/")) {
				return Kind.BLOCKSTATE;
			}
			// Item definitions under items/ are grouped with models.
			return withoutNamespace.startsWith("models/") || withoutNamespace.startsWith("items/") ? Kind.MODEL : Kind.OTHER;
		}
		if (lower.endsWith(".ogg") || lower.endsWith(".wav")) {
			return Kind.SOUND;
		}
		return Kind.OTHER;
	}

	/** Drops the {@code assets/namespace/} prefix, if the path has one. */
	private static String stripAssetsPrefix(String path) {
		if (!path.startsWith("assets/")) {
			return path;
		}
		String withoutAssets = path.substring("assets/".length());
		int slash = withoutAssets.indexOf('/');
		return slash < 0 ? withoutAssets : withoutAssets.substring(slash + 1);
	}

	private static List<RawEntry> rawEntries(Pack pack) {
		// Only packs backed by a zip file or a folder can be listed; any other supplier gives
		// null.
		if (pack instanceof PackAccessor accessor) {
			Pack.ResourcesSupplier supplier = accessor.combinedResourceLoader$getResourcesSupplier();
			if (supplier instanceof FileResourcesSupplierAccessor file) {
				return zipEntries(file.combinedResourceLoader$getContent());
			}
			if (supplier instanceof PathResourcesSupplierAccessor path) {
				return directoryEntries(path.combinedResourceLoader$getContent());
			}
		}
		return null;
	}

	private static List<RawEntry> zipEntries(File archive) {
		List<RawEntry> entries = new ArrayList<>();
		try (ZipFile zip = new ZipFile(archive)) {
			// Some archives store folders as entries whose names end in a slash, so both
			// separators are filtered out.
			zip.stream()
					.filter(entry -> !entry.isDirectory() && !entry.getName().endsWith("/") && !entry.getName().endsWith("\\"))
					.forEach(entry -> entries.add(new RawEntry(
							entry.getName(), entry.getSize())));
		} catch (IOException | RuntimeException exception) {
			CombinedResourceLoaderClient.LOGGER.debug("Could not read the archive {}", archive, exception);
			return null;
		}
		// An empty archive is treated the same as an unreadable one.
		return entries.isEmpty() ? null : entries;
	}

	private static List<RawEntry> directoryEntries(Path root) {
		try (Stream<Path> files = Files.walk(root)) {
			List<RawEntry> entries = files.filter(Files::isRegularFile)
					.map(file -> new RawEntry(root.relativize(file).toString(), sizeOf(file)))
					.toList();
			return entries.isEmpty() ? null : entries;
		} catch (IOException | RuntimeException exception) {
			CombinedResourceLoaderClient.LOGGER.debug("Could not read the folder {}", root, exception);
			return null;
		}
	}

	private static long sizeOf(Path file) {
		try {
			return Files.size(file);
		} catch (IOException exception) {
			// A size of -1 marks a file whose size could not be read, and the listing still
			// includes it.
			return -1;
		}
	}

	private record RawEntry(String path, long size) {
	}
}
