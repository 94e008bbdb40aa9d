/*
 * Builds an immutable catalog of the available client-resource packs and of the textures they
 * provide. scan opens each pack except the managed one, lists the texture paths PackAssetFilter
 * accepts under each namespace, and gathers the ids of the packs providing each texture id. Each
 * texture then gets the provider the game would pick from the current selection. Packs are sorted
 * by title, ignoring case; textures come out in resource-id order.
 */
package com.solvara.client;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.repository.Pack;

import org.jspecify.annotations.Nullable;

/**
 * The textures every pack provides, merged by resource id.
 */
public final class PackCatalog {
	private final List<PackInfo> packs;
	private final List<TextureInfo> textures;

	private PackCatalog(List<PackInfo> packs, List<TextureInfo> textures) {
		this.packs = List.copyOf(packs);
		this.textures = List.copyOf(textures);
	}

	/**
	 * A pack that fails to open or list is logged and skipped.
	 */
	public static PackCatalog scan(List<Pack> availablePacks) {
		List<PackInfo> packs = new ArrayList<>();
		// The TreeMap orders textures by resource id; each LinkedHashSet keeps providers in scan
		// order, so the last fallback in automaticPackId picks the earliest-scanned pack.
		Map<String, Set<String>> providers = new TreeMap<>();
		for (Pack pack : availablePacks) {
			// The managed pack holds copies of the chosen textures, so it is never a source itself.
			if (ManagedPackStore.isManagedRepositoryId(pack.getId())) {
				continue;
			}
			// Added before opening, so a pack that fails to scan still appears in packs() but
			// provides no textures.
			packs.add(new PackInfo(pack.getId(), pack.getTitle().getString(), pack.getDescription()));
			try (PackResources resources = pack.open()) {
				for (String namespace : resources.getNamespaces(PackType.CLIENT_RESOURCES)) {
					resources.listResources(PackType.CLIENT_RESOURCES, namespace, "textures", (id, supplier) -> {
						if (PackAssetFilter.isTexture(id.getPath())) {
							providers.computeIfAbsent(id.toString(), key -> new LinkedHashSet<>()).add(pack.getId());
						}
					});
				}
			} catch (Exception exception) {
				CombinedResourceLoaderClient.LOGGER.warn("Could not scan textures in pack {}", pack.getId(), exception);
			}
		}
		List<String> selected = selectedIds();
		List<TextureInfo> textures = new ArrayList<>();
		providers.forEach((id, packIds) -> textures.add(
				new TextureInfo(id, ResourceNames.friendlyName(id), packIds, automaticPackId(packIds, selected))));
		packs.sort(Comparator.comparing(PackInfo::title, String.CASE_INSENSITIVE_ORDER));
		return new PackCatalog(packs, textures);
	}

	public List<PackInfo> packs() {
		return packs;
	}

	public List<TextureInfo> textures() {
		return textures;
	}

	private static List<String> selectedIds() {
		Minecraft minecraft = Minecraft.getInstance();
		// With no client instance every texture falls back to vanilla or its first provider.
		return minecraft == null ? List.of() : List.copyOf(minecraft.getResourcePackRepository().getSelectedIds());
	}

	/**
	 * What the game shows when nothing is chosen: the highest-priority selected provider, else
	 * vanilla, else the first pack that provides it.
	 */
	private static @Nullable String automaticPackId(Set<String> packIds, List<String> selected) {
		// The selection runs from lowest to highest priority, so it is walked backwards. Example:
		// selected [vanilla, file/A] and providers {vanilla, file/A} gives file/A.
		for (String id : selected.reversed()) {
			if (packIds.contains(id)) {
				return id;
			}
		}
		return packIds.contains("vanilla") ? "vanilla" : packIds.stream().findFirst().orElse(null);
	}

	public record PackInfo(String id, String title, @Nullable Component description) {
	}

	public record TextureInfo(String resourceId, String friendlyName, Set<String> packIds,
			@Nullable String automaticPackId) {
		public TextureInfo {
			// Copying keeps the provider order and stops later changes to the caller's set from
			// showing here.
			packIds = Collections.unmodifiableSet(new LinkedHashSet<>(packIds));
		}
	}
}
