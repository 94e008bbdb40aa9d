package com.solvara.client;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.SharedConstants;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.metadata.pack.PackFormat;

public final class ManagedCombinedPackManager {
	private static final String METADATA = "pack.mcmeta";
	private static final String DEFAULT_DESCRIPTION = "Managed by Combined Resource Loader";
	private static final Gson GSON = new Gson();

	private ManagedCombinedPackManager() {
	}

	/**
	 * Gives the active managed pack (a zip or folder in the resource-pack folder) a pack.mcmeta
	 * carrying the current pack format, keeping its description and other sections. Failures are
	 * logged, never thrown.
	 */
	public static void repairManagedPackMetadata() {
		try {
			String packId = OverrideManager.config().activeManagedPackId();
			if (packId == null || !packId.startsWith(ClientUrlPackStore.LOCAL_PACK_PREFIX)) {
				return;
			}
			Path pack = ClientUrlPackStore.archiveFor(
				FabricLoader.getInstance().getGameDir().resolve("resourcepacks"),
				packId.substring(ClientUrlPackStore.LOCAL_PACK_PREFIX.length()));
			if (Files.isDirectory(pack)) {
				repairFolder(pack);
			} else if (Files.isRegularFile(pack)) {
				repairZip(pack);
			} else {
				CombinedResourceLoaderClient.LOGGER.warn("Managed pack {} is missing from the resource-pack folder", packId);
			}
		} catch (IOException | RuntimeException exception) {
			CombinedResourceLoaderClient.LOGGER.warn("Could not repair the managed pack metadata", exception);
		}
	}

	private static void repairFolder(Path folder) throws IOException {
		Path metadata = folder.resolve(METADATA);
		byte[] updated = updatedMetadata(Files.isRegularFile(metadata) ? Files.readString(metadata, StandardCharsets.UTF_8) : null);
		if (updated == null) {
			return;
		}
		Path temporary = folder.resolve(METADATA + ".tmp");
		try {
			Files.write(temporary, updated);
			replace(temporary, metadata);
		} finally {
			Files.deleteIfExists(temporary);
		}
		CombinedResourceLoaderClient.LOGGER.info("Updated the pack.mcmeta of managed pack {}", folder.getFileName());
	}

	/** Rewrites the archive beside itself with the new pack.mcmeta first, then moves it into place. */
	private static void repairZip(Path archive) throws IOException {
		Path temporary = archive.resolveSibling(archive.getFileName() + ".tmp");
		try {
			try (ZipFile source = new ZipFile(archive.toFile())) {
				ZipEntry existing = source.getEntry(METADATA);
				String current = null;
				if (existing != null) {
					try (InputStream input = source.getInputStream(existing)) {
						current = new String(input.readAllBytes(), StandardCharsets.UTF_8);
					}
				}
				byte[] updated = updatedMetadata(current);
				if (updated == null) {
					return;
				}
				try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(temporary))) {
					zip.putNextEntry(new ZipEntry(METADATA));
					zip.write(updated);
					zip.closeEntry();
					Enumeration<? extends ZipEntry> entries = source.entries();
					while (entries.hasMoreElements()) {
						ZipEntry entry = entries.nextElement();
						if (entry.getName().equals(METADATA)) {
							continue;
						}
						zip.putNextEntry(new ZipEntry(entry.getName()));
						try (InputStream input = source.getInputStream(entry)) {
							input.transferTo(zip);
						}
						zip.closeEntry();
					}
				}
			}
			replace(temporary, archive);
			CombinedResourceLoaderClient.LOGGER.info("Updated the pack.mcmeta of managed pack {}", archive.getFileName());
		} finally {
			Files.deleteIfExists(temporary);
		}
	}

	/**
	 * The metadata with its "pack" section in the form ClientImagePackArchive writes, for the
	 * current format; null when the existing text already says exactly that. Unreadable text is
	 * replaced.
	 */
	private static byte[] updatedMetadata(String existing) {
		JsonObject root = new JsonObject();
		if (existing != null) {
			try {
				if (JsonParser.parseString(existing) instanceof JsonObject parsed) {
					root = parsed;
				}
			} catch (RuntimeException exception) {
				CombinedResourceLoaderClient.LOGGER.warn("Replacing an unreadable managed pack.mcmeta", exception);
			}
		}
		JsonElement description = root.get("pack") instanceof JsonObject section ? section.get("description") : null;

		PackFormat format = SharedConstants.getCurrentVersion().packVersion(PackType.CLIENT_RESOURCES);
		JsonObject pack = new JsonObject();
		pack.addProperty("pack_format", format.major());
		if (description != null) {
			pack.add("description", description.deepCopy());
		} else {
			pack.addProperty("description", DEFAULT_DESCRIPTION);
		}
		JsonArray exactFormat = new JsonArray();
		exactFormat.add(format.major());
		exactFormat.add(format.minor());
		if (format.minor() == 0) {
			pack.addProperty("min_format", format.major());
		} else {
			pack.add("min_format", exactFormat.deepCopy());
		}
		pack.add("max_format", exactFormat.deepCopy());

		if (existing != null && pack.equals(root.get("pack"))) {
			return null;
		}
		root.add("pack", pack);
		return GSON.toJson(root).getBytes(StandardCharsets.UTF_8);
	}

	private static void replace(Path source, Path target) throws IOException {
		try {
			Files.move(source, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
		} catch (AtomicMoveNotSupportedException exception) {
			Files.move(source, target, StandardCopyOption.REPLACE_EXISTING);
		}
	}
}
