package com.solvara.client;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.repository.Pack;
import net.minecraft.server.packs.repository.PackRepository;
import net.minecraft.server.packs.resources.IoSupplier;

public final class ManagedCombinedPackManager {
	private static final String METADATA = "pack.mcmeta";
	private static final String DEFAULT_DESCRIPTION = "Managed by Combined Resource Loader";
	private static final String PACK_NAME = "CRL Combined";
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
			// Only a local managed pack, whose id carries the prefix, is repaired. No active pack,
			// or any other kind of id, leaves everything alone.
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

	/**
	 * Writes the saved texture, sound and model overrides into the managed pack (a zip or a folder
	 * in the resource-pack folder, as zipManagedPacks says), selects it above every other pack and
	 * makes the change live: when only textures were chosen or changed, CrlPackSwap swaps them into
	 * their sprites where it can; anything else reloads the resources behind the quiet overlay.
	 *
	 * @param previous the config before the save, to tell what changed
	 */
	public static void apply(CombinedResourceConfig previous) throws IOException {
		Minecraft minecraft = Minecraft.getInstance();
		PackRepository repository = minecraft.getResourcePackRepository();
		Path directory = minecraft.getResourcePackDirectory();
		CombinedResourceConfig config = OverrideManager.config();
		String oldId = config.activeManagedPackId();
		// The name is worked out before anything is written, so a pack of the same form is
		// rewritten in place under its old name.
		String fileName = fileName(directory, oldId, config.zipManagedPacks());
		String packId = ClientUrlPackStore.LOCAL_PACK_PREFIX + fileName;
		// All sources are read before the transaction state is saved or the pack is written. A
		// failed read throws before anything on disk changes.
		Map<String, byte[]> files = contents(config, repository);
		// Recorded first, without pruning, so the custom files the pack is built from stay while it is written.
		OverrideManager.saveManagedPackTransactionState(config.textureOverrides(), config.soundOverrides(),
			config.modelOverrides(), packId);
		Path target = ClientUrlPackStore.archiveFor(directory, fileName);
		if (config.zipManagedPacks()) {
			writeZip(target, files);
		} else {
			writeFolder(target, files);
		}
		// Ids differ only when zipManagedPacks changed form, for example from "CRL Combined.zip"
		// to "CRL Combined". The old form is then removed.
		if (oldId != null && !oldId.equals(packId)) {
			deleteReplaced(directory, oldId);
		}
		// Reloading makes the repository list the pack just written, so it can be selected.
		repository.reload();
		List<String> selection = new ArrayList<>(repository.getSelectedIds());
		// Removing both ids and then appending leaves exactly one entry, at the end of the list,
		// where it sits above every other pack.
		selection.remove(oldId);
		selection.remove(packId);
		selection.add(packId);
		repository.setSelected(selection);
		PackPresetApplier.persistSelection(minecraft, repository);
		// This saves the state again once the pack is written and selected. The earlier call only
		// recorded the transaction.
		OverrideManager.saveManagedPack(config.textureOverrides(), config.soundOverrides(), packId);

		// A swap only rewrites the textures the pack holds, so a removed override, or any sound or
		// model change, needs a reload.
		boolean texturesOnly = previous.soundOverrides().equals(config.soundOverrides())
			&& previous.modelOverrides().equals(config.modelOverrides())
			&& config.textureOverrides().keySet().containsAll(previous.textureOverrides().keySet());
		// Because of short-circuiting, a swap is attempted only when textures alone changed. When
		// the swap returns false, a reload still follows.
		if (!texturesOnly || !PackPresetApplier.swapWithoutReloading(List.of(packId), List.copyOf(repository.getSelectedIds()))) {
			CrlQuietReload.reload();
		}
	}

	/** The active pack's file name when it has the wanted form, else the first free one. */
	private static String fileName(Path directory, String activeId, boolean zip) {
		// The active name is reused only when its form matches: a ".zip" suffix must agree with
		// the zip flag.
		if (activeId != null && activeId.startsWith(ClientUrlPackStore.LOCAL_PACK_PREFIX)) {
			String active = activeId.substring(ClientUrlPackStore.LOCAL_PACK_PREFIX.length());
			if (active.endsWith(".zip") == zip) {
				return active;
			}
		}
		// The names tried are "CRL Combined", then "CRL Combined 2", "CRL Combined 3" and so on,
		// each with ".zip" for zips. The first name not present on disk is used.
		for (int number = 1; ; number++) {
			String name = PACK_NAME + (number == 1 ? "" : " " + number) + (zip ? ".zip" : "");
			if (!Files.exists(directory.resolve(name))) {
				return name;
			}
		}
	}

	/**
	 * The managed pack's files by path. A source that is gone is logged and left out, like
	 * ServerPatchArchiveBuilder does, so one missing pack does not stop the rest.
	 */
	private static Map<String, byte[]> contents(CombinedResourceConfig config, PackRepository repository) throws IOException {
		// A TreeMap writes the entries in sorted path order, so the same overrides always give the
		// same entry order.
		Map<String, byte[]> files = new TreeMap<>();
		// With no existing text, updatedMetadata always returns bytes, never null.
		files.put(METADATA, updatedMetadata(null));
		List<Pack> available = List.copyOf(repository.getAvailablePacks());
		Map<String, Pack> packsById = new LinkedHashMap<>();
		available.forEach(pack -> packsById.put(pack.getId(), pack));
		// Packs opened by the resource lookups are cached here and shared by all three loops. The
		// finally block closes them even when a copy throws.
		Map<String, PackResources> opened = new LinkedHashMap<>();
		try {
			for (Map.Entry<String, String> override : ServerPatchArchiveBuilder.resolveAutomaticOverrides(
					config.textureOverrides(), available).entrySet()) {
				Identifier texture = Identifier.tryParse(override.getKey());
				// The .mcmeta beside a texture is copied only when the texture itself was copied,
				// and from the same source. A missing .mcmeta is not logged.
				if (texture != null && copy(files, texture, ServerPatchArchiveBuilder.resource(override.getValue(), texture, packsById, opened), override.getValue())) {
					Identifier metadata = texture.withSuffix(".mcmeta");
					IoSupplier<InputStream> supplier = ServerPatchArchiveBuilder.resource(override.getValue(), metadata, packsById, opened);
					if (supplier != null) {
						copy(files, metadata, supplier, override.getValue());
					}
				}
			}
			for (Map.Entry<String, SoundOverride> override : config.soundOverrides().entrySet()) {
				Identifier target = Identifier.tryParse(override.getKey());
				Identifier source = Identifier.tryParse(override.getValue().resourceId());
				if (target != null && source != null) {
					// A sound is read from the pack named in its override and stored under the
					// target id, not the source id.
					copy(files, target, ServerPatchArchiveBuilder.soundResource(override.getValue().packId(), source, packsById, opened),
						override.getValue().packId());
				}
			}
			for (Map.Entry<String, String> override : config.modelOverrides().entrySet()) {
				Identifier model = Identifier.tryParse(override.getKey());
				if (model == null) {
					continue;
				}
				if (CrlModelStore.isCustomSource(override.getValue())) {
					try {
						// An unreadable custom model is logged and left out. An IOException from
						// copying a pack resource is not caught and stops the whole build.
						files.put(ServerPatchArchiveBuilder.entryName(model), CrlModelStore.read(override.getValue()).getBytes(StandardCharsets.UTF_8));
					} catch (IOException exception) {
						CombinedResourceLoaderClient.LOGGER.warn("Leaving {} out of the managed pack: {}", model, exception.getMessage());
					}
				} else {
					copy(files, model, ServerPatchArchiveBuilder.resource(override.getValue(), model, packsById, opened), override.getValue());
				}
			}
		} finally {
			opened.values().forEach(PackResources::close);
		}
		return files;
	}

	private static boolean copy(Map<String, byte[]> files, Identifier id, IoSupplier<InputStream> supplier, String source) throws IOException {
		if (supplier == null) {
			CombinedResourceLoaderClient.LOGGER.warn("Leaving {} out of the managed pack: {} does not supply it", id, source);
			return false;
		}
		// A later put with the same entry name replaces the earlier one.
		files.put(ServerPatchArchiveBuilder.entryName(id), ServerPatchArchiveBuilder.read(supplier));
		return true;
	}

	private static void writeZip(Path archive, Map<String, byte[]> files) throws IOException {
		// The temporary file sits beside the archive, so the replacement stays within one
		// directory.
		Path temporary = archive.resolveSibling(archive.getFileName() + ".tmp");
		try {
			try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(temporary))) {
				for (Map.Entry<String, byte[]> file : files.entrySet()) {
					zip.putNextEntry(new ZipEntry(file.getKey()));
					zip.write(file.getValue());
					zip.closeEntry();
				}
			}
			// The archive is replaced only after the zip stream has closed, so the file that moves
			// in is complete.
			CrlStorage.replace(temporary, archive);
		} finally {
			Files.deleteIfExists(temporary);
		}
	}

	/** Builds the folder beside the old one, then puts it in the old one's place. */
	private static void writeFolder(Path folder, Map<String, byte[]> files) throws IOException {
		// The dot-prefixed temporary folder sits beside the pack in the resource-pack folder.
		Path temporary = folder.resolveSibling("." + folder.getFileName() + ".tmp");
		try {
			// Anything left by an earlier failed run is cleared first.
			deleteTree(temporary);
			for (Map.Entry<String, byte[]> file : files.entrySet()) {
				Path path = temporary.resolve(file.getKey());
				Files.createDirectories(path.getParent());
				Files.write(path, file.getValue());
			}
			// The old folder is removed first because Files.move without REPLACE_EXISTING fails
			// when the target exists.
			deleteTree(folder);
			Files.move(temporary, folder);
		} finally {
			// After a successful move the temporary folder is gone, so this only cleans up after a
			// failure.
			deleteTree(temporary);
		}
	}

	/** Removes the managed pack of the other form after a switch between zip and folder; failures are only logged. */
	private static void deleteReplaced(Path directory, String oldId) {
		if (!oldId.startsWith(ClientUrlPackStore.LOCAL_PACK_PREFIX)) {
			return;
		}
		try {
			Path old = ClientUrlPackStore.archiveFor(directory, oldId.substring(ClientUrlPackStore.LOCAL_PACK_PREFIX.length()));
			deleteTree(old);
		} catch (IOException exception) {
			CombinedResourceLoaderClient.LOGGER.warn("Could not remove the replaced managed pack {}", oldId, exception);
		}
	}

	private static void deleteTree(Path path) throws IOException {
		if (!Files.exists(path)) {
			return;
		}
		try (Stream<Path> paths = Files.walk(path)) {
			// Reverse order puts children before their parents, so each directory is already empty
			// when it is deleted.
			for (Path entry : paths.sorted(Comparator.reverseOrder()).toList()) {
				Files.delete(entry);
			}
		}
	}

	private static void repairFolder(Path folder) throws IOException {
		Path metadata = folder.resolve(METADATA);
		// A missing pack.mcmeta counts as no existing text, which gives a fresh file.
		byte[] updated = updatedMetadata(Files.isRegularFile(metadata) ? Files.readString(metadata, StandardCharsets.UTF_8) : null);
		// Null means the metadata is already current, so nothing is written.
		if (updated == null) {
			return;
		}
		Path temporary = folder.resolve(METADATA + ".tmp");
		try {
			Files.write(temporary, updated);
			CrlStorage.replace(temporary, metadata);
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
					// The return still runs the outer finally block; no temporary file has been
					// created at this point.
					return;
				}
				try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(temporary))) {
					// pack.mcmeta is written first. The old entry is skipped below, so the archive
					// holds exactly one.
					zip.putNextEntry(new ZipEntry(METADATA));
					zip.write(updated);
					zip.closeEntry();
					Enumeration<? extends ZipEntry> entries = source.entries();
					while (entries.hasMoreElements()) {
						ZipEntry entry = entries.nextElement();
						if (entry.getName().equals(METADATA)) {
							continue;
						}
						// Only the name is kept from the old entry. The contents are compressed
						// again with the output stream's defaults.
						zip.putNextEntry(new ZipEntry(entry.getName()));
						try (InputStream input = source.getInputStream(entry)) {
							input.transferTo(zip);
						}
						zip.closeEntry();
					}
				}
			}
			CrlStorage.replace(temporary, archive);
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
				// Text that parses but is not an object is replaced by a new object, without a
				// warning.
				if (JsonParser.parseString(existing) instanceof JsonObject parsed) {
					root = parsed;
				}
			} catch (RuntimeException exception) {
				CombinedResourceLoaderClient.LOGGER.warn("Replacing an unreadable managed pack.mcmeta", exception);
			}
		}
		// Only the description carries over from the old pack section; every other field is
		// rebuilt. Other top-level sections of root stay as they are.
		JsonElement description = root.get("pack") instanceof JsonObject section ? section.get("description") : null;

		JsonObject pack = ClientImagePackArchive.packSection(description != null
				? description.deepCopy() : new JsonPrimitive(DEFAULT_DESCRIPTION));

		// This equality check counts only when there was existing text. With null, bytes are
		// always returned.
		if (existing != null && pack.equals(root.get("pack"))) {
			return null;
		}
		root.add("pack", pack);
		return GSON.toJson(root).getBytes(StandardCharsets.UTF_8);
	}
}
