package com.solvara.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Reads the custom texture library, {@code {"textures": [{"source": ...}], "sounds": [{"source": ...}]}}.
 * Ids listed there, and the uploads that the sound library's tracks are stored as, are kept by
 * pruning even when no override refers to them.
 */
public final class CustomTextureLibrary {
	private static final Library EMPTY = new Library(List.of(), List.of());

	private CustomTextureLibrary() {
	}

	public static Library load() {
		Library library = read();
		List<String> sounds = new ArrayList<>(library.soundSourceIds());
		// Sound library tracks stored as uploads are added to the kept sound ids. Tracks with no
		// stored id give null and are skipped, because List.copyOf in Library rejects null
		// elements.
		CrlSoundLibrary.load().added().values().stream().map(CrlSoundLibrary.Entry::storedSourceId)
			.filter(Objects::nonNull).forEach(sounds::add);
		return new Library(library.sourceIds(), sounds);
	}

	private static Library read() {
		Path path = CrlStorage.libraryFile();
		if (!Files.isRegularFile(path)) {
			return EMPTY;
		}
		try (Reader reader = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
			// A file whose top level is an array or a primitive gives the empty library, with a
			// warning.
			if (!(JsonParser.parseReader(reader) instanceof JsonObject root)) {
				CombinedResourceLoaderClient.LOGGER.warn("Custom texture library {} is not a JSON object", path);
				return EMPTY;
			}
			return new Library(sources(root, "textures"), sources(root, "sounds"));
		} catch (IOException | RuntimeException exception) {
			CombinedResourceLoaderClient.LOGGER.warn("Could not read the custom texture library {}", path, exception);
			return EMPTY;
		}
	}

	private static List<String> sources(JsonObject root, String name) {
		List<String> sources = new ArrayList<>();
		// A missing or non-array section gives an empty list. Entries that are not objects with a
		// string "source" are skipped without a warning.
		if (root.get(name) instanceof JsonArray entries) {
			for (JsonElement entry : entries) {
				if (entry instanceof JsonObject object
						&& object.get("source") instanceof JsonPrimitive source
						&& source.isString()) {
					sources.add(source.getAsString());
				}
			}
		}
		return sources;
	}

	/**
	 * @param sourceIds custom-texture source ids in the library
	 * @param soundSourceIds custom-sound source ids in the library
	 */
	public record Library(List<String> sourceIds, List<String> soundSourceIds) {
		public Library {
			// The copies make the record immutable. They throw on null elements, so callers must
			// pass no nulls.
			sourceIds = List.copyOf(sourceIds);
			soundSourceIds = List.copyOf(soundSourceIds);
		}
	}
}
