/*
 * Downloads recorded URL resource packs into the game's resource-pack directory, either for every
 * recorded pack at launch or for one pack from the UI. Both entry points claim the pack id in a
 * shared concurrent set, run the sync off the client thread and release the id when the future
 * completes. The sync resolves a Modrinth project page to its newest build for the running game
 * version, downloads to a dot-prefixed sibling file, validates its pack metadata, then moves it
 * over the archive.
 */
package com.solvara.client;

import com.solvara.resource.HttpResourcePackDownloader;
import com.solvara.resource.ModrinthApi;
import com.solvara.resource.ResourcePackUrl;
import com.solvara.server.ServerPackCatalog;

import java.io.IOException;
import java.net.URI;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.SharedConstants;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.AlertScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public final class ClientUrlPackSync {
	/**
	 * Ids of packs with a sync in flight. It is a concurrent set because the launch path removes
	 * ids on pool threads while the UI path removes them on the client thread.
	 */
	private static final Set<String> syncing = ConcurrentHashMap.newKeySet();

	private ClientUrlPackSync() {
	}

	public static boolean isSyncing(String packId) {
		return syncing.contains(packId);
	}

	public static void syncAllOnLaunch() {
		Map<String, String> packs = ClientUrlPackStore.recordedPacks();
		if (packs.isEmpty()) {
			return;
		}
		Minecraft minecraft = Minecraft.getInstance();
		Path directory = minecraft.getResourcePackDirectory();
		for (Map.Entry<String, String> entry : packs.entrySet()) {
			String packId = entry.getKey();
			// add returns false when the id is already claimed, so a pack being synced from the UI
			// at the same moment is skipped here.
			if (!syncing.add(packId)) {
				continue;
			}
			sync(packId, entry.getValue(), directory).handle((path, failure) -> {
				syncing.remove(packId);
				if (failure != null) {
					// supplyAsync wraps thrown exceptions in CompletionException, so the cause is
					// the IOException raised inside sync.
					Throwable cause = failure.getCause() == null ? failure : failure.getCause();
					CombinedResourceLoaderClient.LOGGER.warn("Could not sync {} on launch: {}", packId, cause.toString());
				}
				return null;
			});
		}
	}

	public static void syncFromUi(String packId) {
		syncFromUi(packId, null);
	}

	public static void syncFromUi(String packId, Runnable finished) {
		Minecraft minecraft = Minecraft.getInstance();
		String url = ClientUrlPackStore.urlForPackId(packId);
		// An unrecorded pack, or one already syncing, returns here without running finished.
		if (url == null || !syncing.add(packId)) {
			return;
		}
		// Captured before the download so that dismissing the failure alert returns to this
		// screen.
		Screen origin = minecraft.gui.screen();
		sync(packId, url, minecraft.getResourcePackDirectory()).whenComplete((path, failure) -> minecraft.execute(() -> {
			syncing.remove(packId);
			if (finished != null) {
				finished.run();
			}
			if (failure == null) {
				return;
			}
			Throwable cause = failure.getCause() == null ? failure : failure.getCause();
			minecraft.setScreenAndShow(new AlertScreen(
					() -> minecraft.setScreenAndShow(origin),
					Component.translatable("combinedresourceloader.url_pack.sync_failed.title"),
					Component.literal(cause.getMessage() == null ? cause.getClass().getSimpleName() : cause.getMessage())));
		}));
	}

	/**
	 * A URL that ModrinthApi does not read as a project page is returned unchanged; otherwise the
	 * newest version for the running game version name is chosen, and finding none throws.
	 */
	static String resolveDownloadUrl(String recordedUrl) throws IOException {
		String slug = ModrinthApi.projectSlug(recordedUrl);
		if (slug == null) {
			return recordedUrl;
		}
		String gameVersion = SharedConstants.getCurrentVersion().name();
		ModrinthApi.Version latest = ModrinthApi.latestFor(ModrinthApi.fetchVersions(slug), gameVersion);
		if (latest == null) {
			throw new IOException(slug + " has no build for Minecraft " + gameVersion + ".");
		}
		return latest.downloadUrl();
	}

	static CompletableFuture<Path> sync(String packId, String url, Path resourcePackDirectory) {
		// Strips the first five characters, so file/foo.zip becomes foo.zip; an id shorter than
		// five characters throws.
		String fileName = packId.substring("file/".length());
		return CompletableFuture.supplyAsync(() -> {
			URI uri;
			try {
				uri = ResourcePackUrl.parse(resolveDownloadUrl(url));
			} catch (IOException exception) {
				throw new CompletionException(exception);
			}
			try {
				Path target = ClientUrlPackStore.archiveFor(resourcePackDirectory, fileName);
				// For foo.zip the download goes to .foo.zip.sync beside the archive, so a failed
				// or invalid download never replaces the existing pack.
				Path temporary = target.resolveSibling("." + fileName + ".sync");
				try {
					HttpResourcePackDownloader.download(uri, temporary, 10 * 1024 * 1024 * 1024L, -1, null, null);
					ServerPackCatalog.validateResourcePackMetadata(temporary);
					replace(temporary, target);
					return target;
				} finally {
					// After a successful move the temporary file is gone and this does nothing; on
					// failure it removes the partial download.
					Files.deleteIfExists(temporary);
				}
			} catch (IOException exception) {
				throw new CompletionException(exception);
			} catch (InterruptedException exception) {
				Thread.currentThread().interrupt();
				throw new CompletionException(new IOException("Resource-pack sync was interrupted.", exception));
			}
		});
	}

	private static void replace(Path downloaded, Path target) throws IOException {
		try {
			Files.move(downloaded, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
		} catch (AtomicMoveNotSupportedException exception) {
			// An IOException from this fallback move leaves the method without the message below,
			// which wraps only errors from the atomic attempt.
			Files.move(downloaded, target, StandardCopyOption.REPLACE_EXISTING);
		} catch (IOException exception) {
			throw new IOException("Minecraft still has that pack open. Move it out of Selected, or restart the game, then sync again.", exception);
		}
	}
}
