package com.solvara.client;

import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Consumer;

import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackType;

/**
 * Enumerates the image files under the textures, optifine, mcpatcher and skybox roots of every
 * client resource namespace of a pack.
 */
final class PackImageScanner {
	private static final List<String> ROOTS = List.of("textures", "optifine", "mcpatcher", "skybox");
	private static final Set<String> EXTENSIONS = Set.of(
			".png", ".jpg", ".jpeg", ".bmp", ".tga", ".gif", ".psd", ".hdr", ".pic", ".pnm", ".ppm", ".pgm");

	private PackImageScanner() {
	}

	/** Emits the id of every supported image without reading any bytes. */
	static void scan(PackResources resources, Consumer<Identifier> output) {
		for (String namespace : resources.getNamespaces(PackType.CLIENT_RESOURCES)) {
			for (String root : ROOTS) {
				resources.listResources(PackType.CLIENT_RESOURCES, namespace, root,
						(id, supplier) -> {
							// Only ids are collected; the supplier is never opened, so no file is
							// read here.
							if (isSupported(id.getPath())) output.accept(id);
						});
			}
		}
	}

	static boolean isSupported(String path) {
		String lower = path.toLowerCase(Locale.ROOT);
		// The match is on the case-insensitive end of the path, so "A.PNG" is accepted.
		return EXTENSIONS.stream().anyMatch(lower::endsWith);
	}

	/** Replaces an accepted image extension with .png; other paths get .png appended. */
	static String pngPath(String path) {
		String lower = path.toLowerCase(Locale.ROOT);
		for (String extension : EXTENSIONS)
			if (lower.endsWith(extension)) return path.substring(0, path.length() - extension.length()) + ".png";
		return path + ".png";
	}
}
