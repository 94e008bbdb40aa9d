/*
 * Persists the client's combined resource configuration as one pretty-printed JSON object and
 * rebuilds it on load. load reads each key through small tolerant readers (bool, string,
 * stringMap, soundMap), which turn a missing or mistyped value into false, null or an empty map.
 * It falls back to CombinedResourceConfig.empty() for a missing file, a root that is not an
 * object, or any read or parse failure. save writes the keys that load looks for and hands the
 * finished text to CrlStorage.writeAtomically.
 */
package com.solvara.client;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Reads and writes {@link CombinedResourceConfig} as JSON. Fields missing from the file, or of
 * the wrong type, take their {@link CombinedResourceConfig#empty()} value.
 */
public final class ConfigStore {
	/**
	 * Pretty printing only changes the layout of saved files, and load parses either form.
	 */
	private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

	private ConfigStore() {
	}

	public static CombinedResourceConfig load(Path path) {
		// A missing path, or one that is not a regular file, gives defaults with an info-level log
		// rather than a warning.
		if (!Files.isRegularFile(path)) {
			CombinedResourceLoaderClient.LOGGER.info("No CRL config at {}; using defaults", path);
			return CombinedResourceConfig.empty();
		}
		// Gson reports malformed JSON with runtime exceptions, so the catch below turns parse
		// errors as well as I/O failures into defaults instead of throwing to the caller.
		try (Reader reader = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
			// A root that parses but is not an object, such as an array, is rejected as a whole
			// rather than read key by key.
			if (!(JsonParser.parseReader(reader) instanceof JsonObject root)) {
				CombinedResourceLoaderClient.LOGGER.warn("CRL config {} is not a JSON object; using defaults", path);
				return CombinedResourceConfig.empty();
			}
			// A blank or absent id becomes null, which matches save leaving the key out when the
			// id is null.
			String activeManagedPackId = string(root, "activeManagedPackId");
			return new CombinedResourceConfig(
				stringMap(root, "textureOverrides"),
				soundMap(root, "soundOverrides"),
				stringMap(root, "modelOverrides"),
				bool(root, "showOptifineTextures"),
				bool(root, "showAllModTextures"),
				bool(root, "hideIncompatiblePacks"),
				bool(root, "hideServerPacks"),
				SyncFrequency.byKey(string(root, "syncFrequency")),
				bool(root, "zipManagedPacks"),
				bool(root, "audioEditorMusic"),
				bool(root, "modelToolsNoticeSeen"),
				activeManagedPackId == null || activeManagedPackId.isBlank() ? null : activeManagedPackId
			);
		} catch (IOException | RuntimeException exception) {
			CombinedResourceLoaderClient.LOGGER.warn("Could not read CRL config {}; using defaults", path, exception);
			return CombinedResourceConfig.empty();
		}
	}

	public static void save(Path path, CombinedResourceConfig config) throws IOException {
		JsonObject root = new JsonObject();
		root.add("textureOverrides", toJson(config.textureOverrides()));
		JsonObject sounds = new JsonObject();
		// Entries with a null name or override are skipped, so they are gone after the next load;
		// each kept override becomes a nested object holding packId and resourceId.
		config.soundOverrides().forEach((name, override) -> {
			if (name != null && override != null) {
				JsonObject sound = new JsonObject();
				sound.addProperty("packId", override.packId());
				sound.addProperty("resourceId", override.resourceId());
				sounds.add(name, sound);
			}
		});
		root.add("soundOverrides", sounds);
		root.add("modelOverrides", toJson(config.modelOverrides()));
		root.addProperty("showOptifineTextures", config.showOptifineTextures());
		root.addProperty("showAllModTextures", config.showAllModTextures());
		root.addProperty("hideIncompatiblePacks", config.hideIncompatiblePacks());
		root.addProperty("hideServerPacks", config.hideServerPacks());
		root.addProperty("syncFrequency", config.syncFrequency().key());
		root.addProperty("zipManagedPacks", config.zipManagedPacks());
		root.addProperty("audioEditorMusic", config.audioEditorMusic());
		root.addProperty("modelToolsNoticeSeen", config.modelToolsNoticeSeen());
		if (config.activeManagedPackId() != null) {
			root.addProperty("activeManagedPackId", config.activeManagedPackId());
		}

		// The whole JSON tree is built in memory before this call, so a failure while building it
		// leaves the file untouched.
		CrlStorage.writeAtomically(path, GSON.toJson(root));
	}

	/**
	 * Shared by texture and model overrides; entries with a null key or value are dropped rather
	 * than written.
	 */
	private static JsonObject toJson(Map<String, String> map) {
		JsonObject object = new JsonObject();
		map.forEach((key, value) -> {
			if (key != null && value != null) {
				object.addProperty(key, value);
			}
		});
		return object;
	}

	/**
	 * Only a JSON true gives true: an absent key, null, the string "true" and the number 1 all
	 * read as false.
	 */
	private static boolean bool(JsonObject root, String name) {
		return root.get(name) instanceof JsonPrimitive value && value.isBoolean() && value.getAsBoolean();
	}

	private static String string(JsonObject root, String name) {
		return asString(root.get(name));
	}

	/**
	 * Numbers and booleans are primitives but not strings, so a value of 3 yields null rather than
	 * "3".
	 */
	private static String asString(JsonElement element) {
		return element instanceof JsonPrimitive value && value.isString() ? value.getAsString() : null;
	}

	/**
	 * Non-string values are dropped without a log, and LinkedHashMap keeps the file's key order,
	 * e.g. {"b":"x","a":2,"c":"y"} gives {b=x, c=y}.
	 */
	private static Map<String, String> stringMap(JsonObject root, String name) {
		Map<String, String> map = new LinkedHashMap<>();
		if (root.get(name) instanceof JsonObject object) {
			for (Map.Entry<String, JsonElement> entry : object.entrySet()) {
				String value = asString(entry.getValue());
				if (value != null) {
					map.put(entry.getKey(), value);
				}
			}
		}
		return map;
	}

	/**
	 * Entries that are not objects are skipped silently, while an object that the SoundOverride
	 * constructor rejects with IllegalArgumentException is dropped with a warning. A missing
	 * packId or resourceId reaches the constructor as null. One bad entry never discards the rest
	 * of the map.
	 */
	private static Map<String, SoundOverride> soundMap(JsonObject root, String name) {
		Map<String, SoundOverride> map = new LinkedHashMap<>();
		if (root.get(name) instanceof JsonObject object) {
			for (Map.Entry<String, JsonElement> entry : object.entrySet()) {
				if (!(entry.getValue() instanceof JsonObject sound)) {
					continue;
				}
				try {
					map.put(entry.getKey(), new SoundOverride(string(sound, "packId"), string(sound, "resourceId")));
				} catch (IllegalArgumentException exception) {
					CombinedResourceLoaderClient.LOGGER.warn("Dropping invalid sound override for {}", entry.getKey());
				}
			}
		}
		return map;
	}
}
