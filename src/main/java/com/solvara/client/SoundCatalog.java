/*
 * Indexes the `.ogg` files found in a list of resource packs, recording which packs provide each
 * file and which sound events from each namespace's `sounds.json` play it. `scan` opens every pack
 * once, gathers files into `MutableSound` builders and event-to-track maps, links them, and then
 * freezes them into sorted immutable `SoundInfo` records. The catalog keeps the source `Pack`
 * objects so `durationAsync` can reopen a pack later and read a file's length off-thread, caching
 * one future per pack and file. `choicesFor` turns the index into the alternative pack and file
 * pairs that can stand in for one sound.
 */
package com.solvara.client;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.repository.Pack;
import net.minecraft.server.packs.resources.IoSupplier;

public final class SoundCatalog {
	/**
	 * Cap on each `sounds.json` read: 8 MiB.
	 */
	private static final int MAX_SOUNDS_JSON_BYTES = 8 * 1024 * 1024;

	private final List<PackCatalog.PackInfo> packs;
	private final List<SoundInfo> sounds;
	private final Map<String, PackCatalog.PackInfo> packsById;
	private final Map<String, SoundInfo> soundsById;
	private final Map<String, Pack> sourcePacksById;
	/**
	 * Holds one future per pack and file pair. Entries are never removed, so a probe that failed
	 * keeps returning -1.
	 */
	private final ConcurrentMap<DurationKey, CompletableFuture<Long>> durationFutures =
			new ConcurrentHashMap<>();

	/**
	 * A catalog built here has no source packs, so `durationAsync` can only return durations
	 * already stored in the records, or -1.
	 */
	public SoundCatalog(List<PackCatalog.PackInfo> packs, List<SoundInfo> sounds) {
		this(packs, sounds, Map.of());
	}

	private SoundCatalog(List<PackCatalog.PackInfo> packs, List<SoundInfo> sounds, Map<String, Pack> sourcePacksById) {
		this.packs = List.copyOf(packs);
		this.sounds = List.copyOf(sounds);
		this.sourcePacksById = Map.copyOf(sourcePacksById);
		// If two packs share an id, the later one in the list wins this index.
		Map<String, PackCatalog.PackInfo> packIndex = new LinkedHashMap<>();
		this.packs.forEach(pack -> packIndex.put(pack.id(), pack));
		this.packsById = Map.copyOf(packIndex);
		Map<String, SoundInfo> soundIndex = new LinkedHashMap<>();
		// Likewise, a later sound with the same resource id replaces an earlier one here.
		this.sounds.forEach(sound -> soundIndex.put(sound.resourceId(), sound));
		this.soundsById = Map.copyOf(soundIndex);
	}

	public List<PackCatalog.PackInfo> packs() {
		return this.packs;
	}

	public List<SoundInfo> sounds() {
		return this.sounds;
	}

	public static SoundCatalog scan(List<Pack> availablePacks) {
		List<PackCatalog.PackInfo> packInfos = new ArrayList<>();
		Map<String, Pack> sourcePacks = new LinkedHashMap<>();
		// Keyed by the resource id string, so each file appears once however many packs provide
		// it, and provider order follows `availablePacks`.
		Map<String, MutableSound> sounds = new TreeMap<>();
		Map<String, Set<String>> eventTracks = new LinkedHashMap<>();

		for (Pack pack : availablePacks) {
			packInfos.add(new PackCatalog.PackInfo(pack.getId(), pack.getTitle().getString(), null));
			sourcePacks.put(pack.getId(), pack);
			// If opening or reading a pack fails, the rest of that pack is skipped and a warning
			// is logged. Its pack info was already added above, and anything read from earlier
			// namespaces is kept.
			try (PackResources resources = pack.open()) {
				for (String namespace : resources.getNamespaces(PackType.CLIENT_RESOURCES)) {
					readEvents(resources, namespace, eventTracks);
					resources.listResources(PackType.CLIENT_RESOURCES, namespace, "sounds", (id, supplier) -> {
						if (!id.getPath().endsWith(".ogg")) {
							return;
						}
						sounds.computeIfAbsent(id.toString(), MutableSound::new).addProvider(pack.getId());
					});
				}
			} catch (Exception exception) {
				CombinedResourceLoaderClient.LOGGER.warn("Could not scan sounds in pack {}", pack.getId(), exception);
			}
		}

		// Events are linked only after every pack has been scanned, so an event declared in one
		// pack can name a file that only another pack provides. Tracks that match no scanned file
		// are dropped.
		for (var event : eventTracks.entrySet()) {
			for (String track : event.getValue()) {
				MutableSound sound = sounds.get(track);
				if (sound != null) {
					sound.eventIds.add(event.getKey());
				}
			}
		}

		// Packs are sorted by title, ignoring case. Sounds are sorted by friendly name, with the
		// resource id breaking ties so the order is stable.
		packInfos.sort(Comparator.comparing(PackCatalog.PackInfo::title, String.CASE_INSENSITIVE_ORDER));
		List<SoundInfo> result = sounds.values().stream()
				.map(MutableSound::freeze)
				.sorted(Comparator.comparing(SoundInfo::friendlyName, String.CASE_INSENSITIVE_ORDER)
						.thenComparing(SoundInfo::resourceId))
				.toList();
		return new SoundCatalog(List.copyOf(packInfos), result, sourcePacks);
	}

	/**
	 * Turns one namespace's `sounds.json` into event id → file ids. For example, in namespace
	 * `minecraft`, `{"block.x":{"sounds":["a/b",{"name":"c:d.ogg"}]}}` gives `minecraft:block.x` →
	 * {`minecraft:sounds/a/b.ogg`, `c:sounds/d.ogg`}. A non-object root gives an empty map, and
	 * malformed JSON throws to the caller.
	 */
	static Map<String, Set<String>> parseSoundEvents(String namespace, byte[] json) {
		Map<String, Set<String>> result = new LinkedHashMap<>();
		JsonElement parsed =
				JsonParser.parseString(new String(json, StandardCharsets.UTF_8));
		if (!parsed.isJsonObject()) {
			return result;
		}
		for (var event : parsed.getAsJsonObject().entrySet()) {
			Identifier eventId = parseNamespaced(namespace, event.getKey());
			if (eventId == null || !event.getValue().isJsonObject()) {
				continue;
			}
			JsonElement soundsElement = event.getValue().getAsJsonObject().get("sounds");
			if (soundsElement == null || !soundsElement.isJsonArray()) {
				continue;
			}
			Set<String> tracks = new LinkedHashSet<>();
			for (JsonElement sound : soundsElement.getAsJsonArray()) {
				String name = null;
				if (sound.isJsonPrimitive() && sound.getAsJsonPrimitive().isString()) {
					name = sound.getAsString();
				} else if (sound.isJsonObject()) {
					JsonObject object = sound.getAsJsonObject();
					// Entries of type `event` refer to another event rather than a file, so they
					// add no track.
					if (object.has("type") && "event".equals(object.get("type").getAsString())) {
						continue;
					}
					if (object.has("name") && object.get("name").isJsonPrimitive()) {
						name = object.get("name").getAsString();
					}
				}
				// Elements that yielded no name arrive here as null and are dropped, because
				// `soundResourceId` returns null for them.
				Identifier track = soundResourceId(namespace, name);
				if (track != null) {
					tracks.add(track.toString());
				}
			}
			if (!tracks.isEmpty()) {
				// Spellings such as `block.x` and `minecraft:block.x` resolve to the same id, so
				// their tracks are merged.
				result.computeIfAbsent(eventId.toString(), ignored -> new LinkedHashSet<>()).addAll(tracks);
			}
		}
		return result;
	}

	public Map<String, PackCatalog.PackInfo> packsById() {
		return this.packsById;
	}

	public @org.jspecify.annotations.Nullable SoundInfo sound(String resourceId) {
		return this.soundsById.get(resourceId);
	}

	/**
	 * Returns -1 when the duration is unknown. It first uses a duration already stored in the
	 * record, otherwise it starts a probe on the common pool. Concurrent callers for the same pack
	 * and file share a single future.
	 */
	public CompletableFuture<Long> durationAsync(String packId, String resourceId) {
		SoundInfo sound = this.soundsById.get(resourceId);
		if (sound == null || !sound.isProvidedBy(packId)) {
			return CompletableFuture.completedFuture(-1L);
		}
		Long knownDuration = sound.durationsByPack().get(packId);
		if (knownDuration != null) {
			return CompletableFuture.completedFuture(knownDuration);
		}
		Pack pack = this.sourcePacksById.get(packId);
		Identifier id = Identifier.tryParse(resourceId);
		if (pack == null || id == null) {
			return CompletableFuture.completedFuture(-1L);
		}
		DurationKey key = new DurationKey(packId, resourceId);
		return this.durationFutures.computeIfAbsent(key,
				ignored -> CompletableFuture.supplyAsync(() -> probeDuration(pack, id)));
	}

	/**
	 * Offers the target file itself plus every other file that shares at least one event with it,
	 * one choice per providing pack; a target with no events yields only its own providers. For
	 * example, with target events {E} and file S2 also under E provided by packs A and B, the list
	 * is the target's providers first, then S2 from A and S2 from B.
	 */
	public List<SoundChoice> choicesFor(SoundInfo target) {
		Set<String> targetEvents = target.eventIds();
		Map<String, PackCatalog.PackInfo> packsById = this.packsById();
		Map<String, SoundChoice> choices = new LinkedHashMap<>();

		for (SoundInfo sound : this.sounds) {
			if (!sound.resourceId().equals(target.resourceId())
					&& (targetEvents.isEmpty() || Collections.disjoint(targetEvents, sound.eventIds()))) {
				continue;
			}
			for (String packId : sound.providerPackIds()) {
				PackCatalog.PackInfo pack = packsById.get(packId);
				SoundChoice choice = new SoundChoice(packId, pack == null ? packId : pack.title(),
						sound.resourceId(), sound.friendlyName(), sound.durationFor(packId), sound.eventIds());
				// The NUL separator keeps different pack and resource pairs from producing the
				// same joined key.
				choices.put(packId + "\0" + sound.resourceId(), choice);
			}
		}
		return choices.values().stream()
				.sorted(Comparator.comparing((SoundChoice choice) ->
								!choice.resourceId().equals(target.resourceId()))
						.thenComparing(SoundChoice::packTitle, String.CASE_INSENSITIVE_ORDER)
						.thenComparing(SoundChoice::friendlyName, String.CASE_INSENSITIVE_ORDER)
						.thenComparing(SoundChoice::resourceId))
				.toList();
	}

	private static void readEvents(PackResources resources, String namespace,
			Map<String, Set<String>> eventTracks) {
		Identifier id = Identifier.tryBuild(namespace, "sounds.json");
		var supplier = resources.getResource(PackType.CLIENT_RESOURCES, id);
		if (supplier == null) {
			return;
		}
		try (var input = supplier.get()) {
			// Reading one byte past the limit detects an oversized file without reading all of it;
			// exactly 8 MiB is accepted.
			byte[] json = input.readNBytes(MAX_SOUNDS_JSON_BYTES + 1);
			if (json.length > MAX_SOUNDS_JSON_BYTES) {
				// Caught below, so an oversized file only logs a warning and contributes no
				// events.
				throw new IOException(id + " exceeds the sound-event metadata limit");
			}
			Map<String, Set<String>> parsed = parseSoundEvents(namespace, json);
			for (var event : parsed.entrySet()) {
				// Merges tracks for the same event across packs and namespaces.
				eventTracks.computeIfAbsent(event.getKey(), ignored -> new LinkedHashSet<>())
						.addAll(event.getValue());
			}
		} catch (Exception exception) {
			CombinedResourceLoaderClient.LOGGER.warn("Could not parse {}", id, exception);
		}
	}

	/**
	 * Opens the pack again for each probe and closes it afterwards. A missing file or any failure
	 * gives -1, with failures logged at debug level.
	 */
	private static long probeDuration(Pack pack, Identifier id) {
		try (PackResources resources = pack.open()) {
			var supplier = resources.getResource(PackType.CLIENT_RESOURCES, id);
			return supplier == null ? -1 : probeDuration(supplier, pack.getId(), id);
		} catch (Exception exception) {
			CombinedResourceLoaderClient.LOGGER.debug("Could not open {} in {} for duration probing",
					id, pack.getId(), exception);
			return -1;
		}
	}

	private static long probeDuration(
			IoSupplier<InputStream> supplier,
			String packId, Identifier id) {
		try (var input = supplier.get()) {
			return OggVorbisInfo.read(input).durationMillis();
		} catch (Exception exception) {
			CombinedResourceLoaderClient.LOGGER.debug("Could not read duration for {} in {}",
					id, packId, exception);
			return -1;
		}
	}

	/**
	 * Returns null for a blank value. A value containing ':' is parsed as a full id; otherwise it
	 * is placed in `namespace`. Both parsers return null for invalid characters.
	 */
	private static @org.jspecify.annotations.Nullable Identifier parseNamespaced(String namespace, String value) {
		if (value == null || value.isBlank()) {
			return null;
		}
		return value.indexOf(':') >= 0 ? Identifier.tryParse(value) : Identifier.tryBuild(namespace, value);
	}

	/**
	 * Maps an event's track name to the file id, so `ambient/cave` in `ns` becomes
	 * `ns:sounds/ambient/cave.ogg`. Names that already start with `sounds/` or end in `.ogg` do
	 * not get the prefix or suffix twice.
	 */
	private static @org.jspecify.annotations.Nullable Identifier soundResourceId(String namespace, String name) {
		Identifier id = parseNamespaced(namespace, name);
		if (id == null) {
			return null;
		}
		String path = id.getPath();
		if (path.startsWith("sounds/")) {
			path = path.substring("sounds/".length());
		}
		if (path.endsWith(".ogg")) {
			path = path.substring(0, path.length() - 4);
		}
		return Identifier.tryBuild(id.getNamespace(), "sounds/" + path + ".ogg");
	}

	private static final class MutableSound {
		private final String resourceId;
		private final Set<String> providerPackIds = new LinkedHashSet<>();
		private final Set<String> eventIds = new LinkedHashSet<>();

		private MutableSound(String resourceId) {
			this.resourceId = resourceId;
		}

		private void addProvider(String packId) {
			this.providerPackIds.add(packId);
		}

		/**
		 * The default provider is `vanilla` when it provides the file, otherwise the first pack in
		 * scan order. Durations start empty, so `durationAsync` probes files from scanned packs.
		 */
		private SoundInfo freeze() {
			String defaultPackId = this.providerPackIds.contains("vanilla")
					? "vanilla"
					: this.providerPackIds.stream().findFirst().orElse(null);
			return new SoundInfo(this.resourceId, ResourceNames.friendlyName(this.resourceId),
					this.providerPackIds, Map.of(), this.eventIds, defaultPackId);
		}
	}

	private record DurationKey(String packId, String resourceId) {
	}

	public record SoundInfo(String resourceId, String friendlyName, Set<String> providerPackIds,
			Map<String, Long> durationsByPack, Set<String> eventIds,
			@org.jspecify.annotations.Nullable String defaultPackId) {
		/**
		 * Copies into unmodifiable, insertion-ordered collections, so later changes to the
		 * caller's collections do not leak in.
		 */
		public SoundInfo {
			providerPackIds = Collections.unmodifiableSet(new LinkedHashSet<>(providerPackIds));
			durationsByPack = Collections.unmodifiableMap(new LinkedHashMap<>(durationsByPack));
			eventIds = Collections.unmodifiableSet(new LinkedHashSet<>(eventIds));
		}

		public Identifier identifier() {
			return Identifier.parse(this.resourceId);
		}

		public String namespace() {
			return this.identifier().getNamespace();
		}

		/**
		 * Takes the first folder below `sounds/`: `minecraft:sounds/block/stone/break.ogg` gives
		 * `block`, and `minecraft:sounds/click.ogg` gives `other`.
		 */
		public String soundType() {
			String path = this.identifier().getPath();
			path = path.startsWith("sounds/") ? path.substring("sounds/".length()) : path;
			int slash = path.indexOf('/');
			return slash > 0 ? path.substring(0, slash) : "other";
		}

		public long durationFor(String packId) {
			return this.durationsByPack.getOrDefault(packId, -1L);
		}

		public boolean isProvidedBy(String packId) {
			return packId != null && this.providerPackIds.contains(packId);
		}

		/**
		 * Lower is a better match: 0 for an empty query or a friendly-name hit, 1 for an event id
		 * hit, 2 for a resource id hit, and `Integer.MAX_VALUE` for no match. The query is
		 * lower-cased and trimmed first, so ` Stone ` searches for `stone`.
		 */
		public int searchPriority(String query) {
			String normalized = query == null ? "" : query.toLowerCase(Locale.ROOT).trim();
			if (normalized.isEmpty()) {
				return 0;
			}
			if (this.friendlyName.toLowerCase(Locale.ROOT).contains(normalized)) {
				return 0;
			}
			if (this.eventIds.stream().anyMatch(event -> event.toLowerCase(Locale.ROOT).contains(normalized))) {
				return 1;
			}
			return this.resourceId.toLowerCase(Locale.ROOT).contains(normalized) ? 2 : Integer.MAX_VALUE;
		}
	}

	public record SoundChoice(String packId, String packTitle, String resourceId, String friendlyName,
			long durationMillis, Set<String> eventIds) {
		public SoundChoice {
			// `Set.copyOf` rejects null elements and does not keep the original order.
			eventIds = Set.copyOf(eventIds);
		}
	}
}
