package com.solvara.client;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.mojang.blaze3d.platform.InputConstants;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Pack groups bound to keys: a key name ({@code InputConstants.Key.getName()}) maps to pack ids in
 * priority order, first on top. A pack is in at most one group and no group is empty.
 *
 * <p>Stored as {@code {"groups": {"key.keyboard.f6": ["file/a.zip", ...]}}}.
 */
public final class PackPresets {
	private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
	private static final String KEYBOARD_PREFIX = "key.keyboard.";
	private static final String ESCAPE = "key.keyboard.escape";

	private final Map<String, List<String>> groups;

	public PackPresets() {
		this(Map.of());
	}

	/** Copies the groups, dropping blank names, repeated packs and empty groups. */
	private PackPresets(Map<String, List<String>> groups) {
		Map<String, List<String>> copy = new LinkedHashMap<>();
		// Shared by all groups, so a pack listed under two keys stays only in the first group in
		// iteration order. This is what keeps a pack in at most one group.
		Set<String> seen = new HashSet<>();
		groups.forEach((keyName, packs) -> {
			if (keyName == null || keyName.isBlank()) {
				return;
			}
			List<String> kept = new ArrayList<>();
			for (String packId : packs) {
				// Null and blank ids are dropped. seen.add is false for an id already kept, so
				// repeats within a group are dropped too.
				if (packId != null && !packId.isBlank() && seen.add(packId)) {
					kept.add(packId);
				}
			}
			// A group left empty loses its key, so keys() never lists a key with no packs.
			if (!kept.isEmpty()) {
				copy.put(keyName, List.copyOf(kept));
			}
		});
		this.groups = Collections.unmodifiableMap(copy);
	}

	/** A missing file gives no groups; an unreadable one also logs a warning. */
	public static PackPresets load() {
		Path path = CrlStorage.presetsFile();
		if (!Files.isRegularFile(path)) {
			return new PackPresets();
		}
		try (Reader reader = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
			Map<String, List<String>> groups = new LinkedHashMap<>();
			// A root that is not an object, or a "groups" member that is missing or not an object,
			// gives no groups rather than an error.
			if (JsonParser.parseReader(reader) instanceof JsonObject root && root.get("groups") instanceof JsonObject stored) {
				for (Map.Entry<String, JsonElement> group : stored.entrySet()) {
					List<String> packs = new ArrayList<>();
					// A group whose value is not an array stays empty and the constructor drops
					// it. Non-string entries are skipped.
					if (group.getValue() instanceof JsonArray entries) {
						for (JsonElement entry : entries) {
							if (entry instanceof JsonPrimitive packId && packId.isString()) {
								packs.add(packId.getAsString());
							}
						}
					}
					groups.put(group.getKey(), packs);
				}
			} else {
				CombinedResourceLoaderClient.LOGGER.warn("Pack presets {} have no groups object; ignoring them", path);
			}
			return new PackPresets(groups);
		} catch (IOException | RuntimeException exception) {
			CombinedResourceLoaderClient.LOGGER.warn("Could not read pack presets {}", path, exception);
			return new PackPresets();
		}
	}

	public void save() throws IOException {
		JsonObject stored = new JsonObject();
		groups.forEach((keyName, packs) -> {
			JsonArray entries = new JsonArray();
			packs.forEach(entries::add);
			stored.add(keyName, entries);
		});
		JsonObject root = new JsonObject();
		root.add("groups", stored);

		CrlStorage.writeAtomically(CrlStorage.presetsFile(), GSON.toJson(root));
	}

	public boolean isEmpty() {
		return groups.isEmpty();
	}

	public Set<String> keys() {
		return groups.keySet();
	}

	/** The group's packs, first on top; empty for a key with no group. */
	public List<String> packsFor(String keyName) {
		return groups.getOrDefault(keyName, List.of());
	}

	/** The key of the pack's group, or null. */
	public String keyFor(String packId) {
		if (packId == null) {
			return null;
		}
		for (Map.Entry<String, List<String>> group : groups.entrySet()) {
			if (group.getValue().contains(packId)) {
				return group.getKey();
			}
		}
		return null;
	}

	/** Takes the pack out of its group and, for a non-null key, appends it to that key's group. */
	public PackPresets withAssignment(String packId, String keyNameOrNull) {
		if (packId == null) {
			return this;
		}
		Map<String, List<String>> updated = new LinkedHashMap<>();
		// The pack is removed everywhere before it is appended. Assigning it again to its own key
		// therefore moves it to the bottom of that group.
		groups.forEach((keyName, packs) -> updated.put(keyName,
			packs.stream().filter(id -> !id.equals(packId)).toList()));
		if (keyNameOrNull != null) {
			// Copied because the filtered lists from toList() are unmodifiable.
			List<String> packs = new ArrayList<>(updated.getOrDefault(keyNameOrNull, List.of()));
			packs.add(packId);
			updated.put(keyNameOrNull, packs);
		}
		return new PackPresets(updated);
	}

	/** Moves the pack by {@code delta} places within its group; unchanged at the edges or when unassigned. */
	public PackPresets withMoved(String packId, int delta) {
		String keyName = keyFor(packId);
		if (keyName == null) {
			return this;
		}
		List<String> packs = new ArrayList<>(groups.get(keyName));
		// Never -1: keyFor found the pack in this group.
		int from = packs.indexOf(packId);
		int to = from + delta;
		if (delta == 0 || to < 0 || to >= packs.size()) {
			return this;
		}
		// Removing first shifts the later entries, which gives the intended slot. For example, [a,
		// b, c] with a moved by +1 becomes [b, a, c].
		packs.add(to, packs.remove(from));
		// The stored map is unmodifiable. The copy keeps the key order.
		Map<String, List<String>> updated = new LinkedHashMap<>(groups);
		updated.put(keyName, packs);
		return new PackPresets(updated);
	}

	public PackPresets retainingOnly(Set<String> packIds) {
		Map<String, List<String>> updated = new LinkedHashMap<>();
		groups.forEach((keyName, packs) -> updated.put(keyName, packs.stream().filter(packIds::contains).toList()));
		return new PackPresets(updated);
	}

	/** The key with this name, or null when the name is blank, unknown or the unknown key. */
	public static InputConstants.Key parseKey(String keyName) {
		if (keyName == null || keyName.isBlank()) {
			return null;
		}
		try {
			InputConstants.Key key = InputConstants.getKey(keyName);
			// getKey can throw on a malformed name, which is caught below.
			return key == null || key.equals(InputConstants.UNKNOWN) ? null : key;
		} catch (RuntimeException exception) {
			return null;
		}
	}

	/** Keyboard keys other than Escape that name a real key. */
	public static boolean isBindableKey(String keyName) {
		// The prefix check leaves out mouse buttons and other input types.
		return keyName != null
			&& keyName.startsWith(KEYBOARD_PREFIX)
			&& !keyName.equals(ESCAPE)
			&& parseKey(keyName) != null;
	}

	@Override
	public boolean equals(Object other) {
		// The list order counts, so the same packs in another priority are not equal.
		return other instanceof PackPresets presets && groups.equals(presets.groups);
	}

	@Override
	public int hashCode() {
		return groups.hashCode();
	}
}
