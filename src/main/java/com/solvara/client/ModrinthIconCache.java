/*
 * Downloads project icons over HTTPS on background threads and registers each one as a dynamic
 * texture, keyed by its URL. get is polled every frame by the browse rows. The first call for a
 * URL marks it pending and starts a download, and later calls return null until the texture is
 * ready. Completions run on the client thread, where the URL leaves pending and a decoded image is
 * registered into ready. A failed download leaves the URL absent from both maps, so a later get
 * tries it again. close releases every registered texture.
 */
package com.solvara.client;

import com.mojang.blaze3d.platform.NativeImage;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;

/** Downloads project icons for the browse list and turns them into textures, on demand. */
public final class ModrinthIconCache implements AutoCloseable {
	private static final Duration TIMEOUT = Duration.ofSeconds(15);
	private static final String USER_AGENT = "CombinedResourceLoader/1.0 (Minecraft resource pack manager)";
	/** File extensions of icons that get downloaded. */
	private static final String[] READABLE = { ".png", ".jpg", ".jpeg", ".gif", ".bmp", ".tga" };
	/**
	 * Reading stops at 1 MiB; any bytes past that are never read.
	 */
	private static final int MAX_BYTES = 1024 * 1024;

	private final Map<String, Identifier> ready = new HashMap<>();
	private final Map<String, Boolean> pending = new HashMap<>();
	/**
	 * Counter for texture ids; each registration takes the next value, so ids are never reused.
	 */
	private int nextId;

	/** True when the URL is HTTPS and its path ends in one of the accepted image extensions. */
	public static boolean isReadable(String iconUrl) {
		if (iconUrl == null || iconUrl.isBlank()) {
			return false;
		}
		String lower = iconUrl.trim().toLowerCase(Locale.ROOT);
		if (!lower.startsWith("https://")) {
			return false;
		}
		int query = lower.indexOf('?');
		String path = query < 0 ? lower : lower.substring(0, query);
		for (String extension : READABLE) {
			if (path.endsWith(extension)) {
				return true;
			}
		}
		return false;
	}

	/** Returns the texture once it is ready, kicking off the download the first time it is asked. */
	public Identifier get(String iconUrl) {
		if (!isReadable(iconUrl)) {
			return null;
		}
		Identifier known = this.ready.get(iconUrl);
		if (known != null) {
			return known;
		}
		// A non-null previous value means a download for this URL is already running.
		if (this.pending.putIfAbsent(iconUrl, Boolean.TRUE) != null) {
			return null;
		}
		CompletableFuture.supplyAsync(() -> download(iconUrl))
				.whenComplete((image, failure) -> Minecraft.getInstance().execute(() -> {
					this.pending.remove(iconUrl);
					if (image == null) {
						return;
					}
					this.register(iconUrl, image);
				}));
		return null;
	}

	private void register(String iconUrl, NativeImage image) {
		try {
			// Gives ids such as combinedresourceloader:modrinth_icon_0, then _1.
			Identifier id = Identifier.parse("combinedresourceloader:modrinth_icon_" + this.nextId++);
			Minecraft.getInstance().getTextureManager().register(id, new DynamicTexture(() -> "crl-modrinth-icon", image));
			this.ready.put(iconUrl, id);
		} catch (RuntimeException exception) {
			CombinedResourceLoaderClient.LOGGER.debug("Could not register a Modrinth icon from {}", iconUrl, exception);
			// Registration failed, so the image isn't owned by any texture and is closed here.
			image.close();
		}
	}

	private static NativeImage download(String iconUrl) {
		// A new client per download, with its own connect timeout and normal redirect following.
		HttpClient client = HttpClient.newBuilder().connectTimeout(TIMEOUT).followRedirects(HttpClient.Redirect.NORMAL).build();
		HttpRequest request = HttpRequest.newBuilder(URI.create(iconUrl)).header("User-Agent", USER_AGENT).timeout(TIMEOUT).GET().build();
		try {
			HttpResponse<InputStream> response = client.send(request, HttpResponse.BodyHandlers.ofInputStream());
			// Any status outside 200..299 gives null after closing the unread body.
			if (response.statusCode() / 100 != 2) {
				response.body().close();
				return null;
			}
			try (InputStream stream = response.body()) {
				byte[] bytes = stream.readNBytes(MAX_BYTES);
				return NativeImage.read(new ByteArrayInputStream(bytes));
			}
		} catch (IOException | RuntimeException exception) {
			// Corrupt or unreadable images stop here; the caller keeps its monogram.
			CombinedResourceLoaderClient.LOGGER.debug("Could not fetch the Modrinth icon at {}", iconUrl, exception);
			return null;
		} catch (InterruptedException exception) {
			// Restores the interrupt flag so the pool thread still sees the interruption.
			Thread.currentThread().interrupt();
			return null;
		}
	}

	@Override
	public void close() {
		// Releases each texture by id; the maps are then cleared, so a later get downloads again.
		this.ready.values().forEach(id -> Minecraft.getInstance().getTextureManager().release(id));
		this.ready.clear();
		this.pending.clear();
	}
}
