package com.solvara.client;

import com.mojang.blaze3d.platform.NativeImage;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.repository.Pack;
import net.minecraft.server.packs.resources.IoSupplier;

/**
 * Small textures for list rows: one registered texture per source and texture, made on first use
 * and released by {@link #close()}. The cache stays usable after closing. Render thread only.
 */
public final class PreviewTextureCache {
	/**
	 * Static, so ids stay unique across caches and after close(). A released id is never handed
	 * out again.
	 */
	private static int nextId;

	private final Map<String, Identifier> previews = new HashMap<>();
	private final Set<String> failed = new HashSet<>();

	/**
	 * The preview of the texture as the source supplies it: a pack id (looked up in packsById, then
	 * in the repository) or a custom texture. Throws when it cannot be read; a failure is
	 * remembered so the file is not read again every frame.
	 */
	public Identifier previewFor(PackCatalog.TextureInfo texture, String sourceId, Map<String, Pack> packsById) {
		// The NUL separator keeps pairs apart whose concatenation would match, such as "a"+"bc"
		// and "ab"+"c".
		String key = sourceId + "\0" + texture.resourceId();
		Identifier preview = previews.get(key);
		if (preview != null) {
			return preview;
		}
		// A known failure is rethrown without reading the file again.
		if (failed.contains(key)) {
			throw new IllegalStateException("No preview of " + texture.resourceId() + " from " + sourceId);
		}
		try {
			NativeImage image = NativeImage.read(read(texture.resourceId(), sourceId, packsById));
			preview = Identifier.fromNamespaceAndPath("combinedresourceloader", "preview_" + nextId++);
			Minecraft.getInstance().getTextureManager().register(preview, new DynamicTexture(() -> "crl-preview", image));
			previews.put(key, preview);
			return preview;
		} catch (IOException | RuntimeException exception) {
			// Runtime exceptions, such as undecodable image data, are remembered as failures too.
			failed.add(key);
			throw new IllegalStateException("No preview of " + texture.resourceId() + " from " + sourceId, exception);
		}
	}

	private static byte[] read(String resourceId, String sourceId, Map<String, Pack> packsById) throws IOException {
		if (CustomTextureStore.isCustomSource(sourceId)) {
			return readAll(CustomTextureStore.supplierFor(sourceId), resourceId, sourceId);
		}
		// Packs given by the caller win over the repository, which may not hold them.
		Pack pack = packsById.get(sourceId);
		if (pack == null) {
			pack = Minecraft.getInstance().getResourcePackRepository().getPack(sourceId);
		}
		if (pack == null) {
			throw new IOException("Pack " + sourceId + " is not available");
		}
		// The bytes are read in full before the pack is closed.
		try (PackResources resources = pack.open()) {
			return readAll(resources.getResource(PackType.CLIENT_RESOURCES, Identifier.parse(resourceId)), resourceId, sourceId);
		}
	}

	private static byte[] readAll(IoSupplier<InputStream> supplier, String resourceId, String sourceId) throws IOException {
		if (supplier == null) {
			throw new IOException(resourceId + " is missing from " + sourceId);
		}
		try (InputStream input = supplier.get()) {
			return input.readAllBytes();
		}
	}

	public int size() {
		return previews.size();
	}

	/** Releases every preview texture. */
	public void close() {
		previews.values().forEach(Minecraft.getInstance().getTextureManager()::release);
		previews.clear();
		// Forgetting failures lets a later call try those textures again.
		failed.clear();
	}
}
