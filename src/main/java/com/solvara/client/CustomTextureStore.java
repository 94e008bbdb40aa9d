package com.solvara.client;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import net.minecraft.server.packs.resources.IoSupplier;

/**
 * Maps "custom-texture:<uuid>" source ids to PNG files named {@code <uuid>.png} in the custom
 * textures folder.
 */
public final class CustomTextureStore {
	public static final String SOURCE_PREFIX = "custom-texture:";
	private static final String EXTENSION = ".png";

	private CustomTextureStore() {
	}

	private static Path root() {
		return CrlStorage.customTextures();
	}

	public static boolean isCustomSource(String sourceId) {
		return sourceId != null && sourceId.startsWith(SOURCE_PREFIX);
	}

	/**
	 * Writes the image as a new custom texture and returns its source id. The PNG is written to a
	 * dot-prefixed .tmp file and then moved into place, so a partial write never shows up as a
	 * finished .png.
	 */
	public static String store(BufferedImage image) throws IOException {
		Files.createDirectories(root());
		String id = UUID.randomUUID().toString();
		// The dot prefix and the .tmp suffix mean the file never ends in .png, so pruneUnused
		// never lists it.
		Path temporary = root().resolve("." + id + ".tmp");
		try {
			// ImageIO.write returns false instead of throwing when it has no writer for the
			// format. Turning that into an exception means no source id is returned without a file
			// behind it.
			if (!ImageIO.write(image, "png", temporary.toFile())) {
				throw new IOException("No PNG writer is available.");
			}
			move(temporary, root().resolve(id + EXTENSION));
		} finally {
			// Once the move succeeds the temporary file is gone, so this only removes a partial
			// file left by a failure.
			Files.deleteIfExists(temporary);
		}
		return SOURCE_PREFIX + id;
	}

	/** Returns null when the id is well formed but its file is gone. */
	public static IoSupplier<InputStream> supplierFor(String sourceId) throws IOException {
		Path path = pathFor(sourceId);
		if (!Files.isRegularFile(path)) {
			return null;
		}
		// Each call opens a new stream. The file is checked only when the supplier is made, so a
		// file deleted later fails when the supplier is called.
		return () -> Files.newInputStream(path);
	}

	/**
	 * Deletes every .png in the custom textures folder that neither an override nor the library
	 * refers to. Temporary files end in .tmp, so they are never touched.
	 */
	public static void pruneUnused(Collection<String> overrideSourceValues, Collection<String> librarySourceIds)
			throws IOException {
		Set<String> retained = new HashSet<>();
		// An id from either collection keeps its file. Ids without the prefix add nothing.
		for (String sourceId : Stream.concat(overrideSourceValues.stream(), librarySourceIds.stream()).toList()) {
			if (isCustomSource(sourceId)) {
				retained.add(sourceId.substring(SOURCE_PREFIX.length()) + EXTENSION);
			}
		}
		CrlStorage.deleteUnlisted(root(), EXTENSION, retained);
	}

	/**
	 * Moves library textures still kept in the older texture folder ({@link CrlStorage#managerTextures()})
	 * into the custom textures folder. A texture already in place is left alone, as are malformed ids.
	 */
	public static void migrateLibraryTextures(Collection<String> librarySourceIds) throws IOException {
		Path legacy = CrlStorage.managerTextures();
		if (!Files.isDirectory(legacy)) {
			return;
		}
		for (String sourceId : librarySourceIds) {
			String fileName = fileNameFor(sourceId);
			if (fileName == null) {
				continue;
			}
			Path source = legacy.resolve(fileName);
			Path target = root().resolve(fileName);
			// An existing target is never overwritten, and an id whose file is not in the older
			// folder is skipped. A moved file leaves the older folder, so a later run does not
			// move it again.
			if (Files.isRegularFile(source) && !Files.exists(target)) {
				// The folder is created only once something is actually moved into it.
				Files.createDirectories(root());
				move(source, target);
				CombinedResourceLoaderClient.LOGGER.info("Moved library texture {} into {}", fileName, root());
			}
		}
	}

	private static Path pathFor(String sourceId) throws IOException {
		String fileName = fileNameFor(sourceId);
		if (fileName == null) {
			throw new IOException("Invalid custom texture source: " + sourceId);
		}
		Path base = root().toAbsolutePath().normalize();
		Path target = base.resolve(fileName).normalize();
		// The normalized path must stay inside the custom textures folder.
		if (!target.startsWith(base)) {
			throw new IOException("Custom texture path leaves the custom textures folder.");
		}
		return target;
	}

	/** {@code <uuid>.png}, or null unless the id is the prefix followed by a UUID. */
	private static String fileNameFor(String sourceId) {
		if (!isCustomSource(sourceId)) {
			return null;
		}
		String id = sourceId.substring(SOURCE_PREFIX.length());
		try {
			// A parse failure here is how a malformed id becomes null.
			UUID.fromString(id);
		} catch (IllegalArgumentException exception) {
			return null;
		}
		return id + EXTENSION;
	}

	private static void move(Path source, Path destination) throws IOException {
		try {
			// Without REPLACE_EXISTING, the plain fallback move throws when the destination
			// already exists.
			Files.move(source, destination, StandardCopyOption.ATOMIC_MOVE);
		} catch (AtomicMoveNotSupportedException exception) {
			Files.move(source, destination);
		}
	}
}
