package com.solvara.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Deque;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.IoSupplier;

/**
 * The set of text resources a block model needs: the model, every model it inherits
 * from, and every block model a blockstate selects.
 */
public final class CrlModelClosure {

	/**
	 * The most resources a single walk visits, so a resource that references itself in a
	 * loop cannot keep the walk going.
	 */
	private static final int MAX_RESOURCES = 512;

	private CrlModelClosure() {
	}

	/**
	 * Every resource reachable from {@code seeds} through blockstate models and model
	 * parents, in pack-resource form ({@code minecraft:models/...}).
	 *
	 * <p>Only resources actually present are returned, so seeding it with every block a
	 * pack provides is safe — it yields that pack's own closure.
	 *
	 * @param resources a loaded pack
	 * @param seeds     resource locations such as {@code minecraft:models/block/acacia_log.json}
	 * @return the closure, in discovery order
	 */
	public static Set<String> resolve(PackResources resources, Collection<String> seeds) {
		LinkedHashSet<String> closure = new LinkedHashSet<>();
		LinkedHashSet<String> visited = new LinkedHashSet<>();
		Deque<String> pending = new ArrayDeque<>(seeds);
		// The cap counts visited ids, including ones that turn out to be missing, so a large seed
		// set can stop the walk before every seed is read.
		while (!pending.isEmpty() && visited.size() < MAX_RESOURCES) {
			String resource = pending.poll();
			// A resource reached twice is read once, which also ends reference cycles such as two
			// models naming each other as parent.
			if (!visited.add(resource)) {
				continue;
			}
			String json = read(resources, resource);
			if (json == null) {
				// Not every seed exists in every pack, and that is not an error.
				continue;
			}
			closure.add(resource);
			for (String reference : referencesFrom(resource, json)) {
				// References are normalised to resource ids before queueing so they match the form
				// seeds are given in and dedupe against them.
				pending.add(ModelTargetResolver.toModelResourceId(reference));
			}
		}
		// The copy no longer keeps discovery order; the list-returning variant below keeps it.
		return Set.copyOf(closure);
	}

	/**
	 * {@link #resolve} over resources read through {@code reader} instead of a
	 * {@link PackResources}. Same walk, same edges.
	 *
	 * <p>The seeds absent from the reader are dropped.
	 */
	public static List<String> resolveThrough(Function<String, String> reader, Collection<String> seeds) {
		LinkedHashSet<String> closure = new LinkedHashSet<>();
		LinkedHashSet<String> visited = new LinkedHashSet<>();
		Deque<String> pending = new ArrayDeque<>(seeds);
		while (!pending.isEmpty() && visited.size() < MAX_RESOURCES) {
			String resource = pending.poll();
			if (!visited.add(resource)) {
				continue;
			}
			String json = reader.apply(resource);
			if (json == null) {
				continue;
			}
			closure.add(resource);
			for (String reference : referencesFrom(resource, json)) {
				pending.add(ModelTargetResolver.toModelResourceId(reference));
			}
		}
		return List.copyOf(closure);
	}

	/**
	 * The resources a single resource references: a blockstate references the block
	 * models it selects, a model references its parent, and anything else references
	 * nothing.
	 *
	 * <p>Shared by {@link #resolve} and {@link #resolveThrough} so the two can never
	 * disagree about what is part of a closure.
	 */
	static List<String> referencesFrom(String resourceId, String json) {
		// Without a colon, indexOf gives -1 and the whole id is taken as the path.
		String path = resourceId.substring(resourceId.indexOf(':') + 1);
		if (path.startsWith("blockstates/")) {
			return blockstateModels(json);
		}
		if (path.startsWith("models/")) {
			String parent = parentOf(json);
			return parent == null ? List.of() : List.of(parent);
		}
		return List.of();
	}

	/** Every {@code model} a blockstate can select, across both of its shapes. */
	static List<String> blockstateModels(String json) {
		JsonElement parsed = parse(json);
		if (parsed == null || !parsed.isJsonObject()) {
			return List.of();
		}
		JsonObject root = parsed.getAsJsonObject();
		LinkedHashSet<String> models = new LinkedHashSet<>();
		// `variants` maps a property combination to one model, or to a list of weighted ones.
		if (root.has("variants") && root.get("variants").isJsonObject()) {
			for (Map.Entry<String, JsonElement> variant : root.getAsJsonObject("variants").entrySet()) {
				collectModels(variant.getValue(), models);
			}
		}
		// `multipart` applies model parts, each possibly gated by a `when`.
		if (root.has("multipart") && root.get("multipart").isJsonArray()) {
			for (JsonElement part : root.getAsJsonArray("multipart")) {
				if (part.isJsonObject() && part.getAsJsonObject().has("apply")) {
					collectModels(part.getAsJsonObject().get("apply"), models);
				}
			}
		}
		return List.copyOf(models);
	}

	/** A model's {@code parent}, or {@code null} when it has none. */
	static String parentOf(String json) {
		JsonElement parsed = parse(json);
		if (parsed == null || !parsed.isJsonObject()) {
			return null;
		}
		JsonObject root = parsed.getAsJsonObject();
		// A non-string primitive such as a number is still accepted here, and its text form is
		// used as the parent.
		if (!root.has("parent") || !root.get("parent").isJsonPrimitive()) {
			return null;
		}
		String parent = root.get("parent").getAsString();
		return parent.isBlank() ? null : parent;
	}

	private static void collectModels(JsonElement element, Set<String> into) {
		if (element == null) {
			return;
		}
		// Arrays are walked recursively, covering both weighted variant lists and multipart apply
		// lists.
		if (element.isJsonArray()) {
			JsonArray array = element.getAsJsonArray();
			for (JsonElement entry : array) {
				collectModels(entry, into);
			}
			return;
		}
		if (!element.isJsonObject()) {
			return;
		}
		JsonObject object = element.getAsJsonObject();
		if (object.has("model") && object.get("model").isJsonPrimitive()) {
			String model = object.get("model").getAsString();
			if (!model.isBlank()) {
				into.add(model);
			}
		}
	}

	private static JsonElement parse(String json) {
		try {
			// Gson throws unchecked exceptions on malformed JSON, which is why RuntimeException is
			// caught.
			return JsonParser.parseString(json);
		} catch (RuntimeException exception) {
			// A broken resource simply contributes no references.
			return null;
		}
	}

	private static String read(PackResources resources, String resourceId) {
		// An id that cannot be parsed counts as absent, the same as a missing file.
		Identifier id = Identifier.tryParse(resourceId);
		if (id == null) {
			return null;
		}
		IoSupplier<InputStream> supplier = resources.getResource(PackType.CLIENT_RESOURCES, id);
		if (supplier == null) {
			return null;
		}
		try (InputStream stream = supplier.get()) {
			return new String(stream.readAllBytes(), StandardCharsets.UTF_8);
		} catch (IOException | RuntimeException exception) {
			CombinedResourceLoaderClient.LOGGER.debug("Could not read {} while resolving a model", resourceId, exception);
			return null;
		}
	}
}
