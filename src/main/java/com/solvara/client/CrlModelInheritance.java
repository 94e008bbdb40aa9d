package com.solvara.client;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import net.minecraft.resources.Identifier;

/**
 * Resolves what a model actually draws when it declares no elements of its own, by
 * walking its parent chain, and collects the textures its ancestors declare.
 */
public final class CrlModelInheritance {

	private static final int MAX_DEPTH = 16;

	private CrlModelInheritance() {
	}

	/**
	 * Where a model's shape comes from.
	 */
	public enum Origin {
		OWN,
		INHERITED,
		GENERATED,
		UNRESOLVED
	}

	/**
	 * @param elements    the inherited elements or the {@link Origin#GENERATED} plate, otherwise empty
	 * @param sourceModel the ancestor the shape was read from, when it was read from one
	 */
	public record Resolved(Origin origin, List<CrlBlockModel.Element> elements, String sourceModel) {

		public boolean hasGeometry() {
			return !this.elements.isEmpty();
		}
	}

	/**
	 * Resolve {@code model}. The shape is the first one found walking the parent chain;
	 * a generated item is instead given the plate it inherits.
	 */
	public static Resolved resolve(CrlBlockModel model) {
		if (model == null) {
			return new Resolved(Origin.UNRESOLVED, List.of(), null);
		}
		// An own shape returns no elements; the caller is expected to use the model's own.
		if (model.hasOwnGeometry()) {
			return new Resolved(Origin.OWN, List.of(), null);
		}
		Set<String> seen = new LinkedHashSet<>();
		String parent = model.parent();
		// The walk stops at the depth cap, a missing or blank parent, or a parent already seen,
		// which ends cycles.
		for (int depth = 0; depth < MAX_DEPTH && parent != null && !parent.isBlank() && seen.add(parent); depth++) {
			CrlBlockModel ancestor = load(parent);
			// An unreadable ancestor ends the walk, so nothing further up the chain is consulted.
			if (ancestor == null) {
				break;
			}
			if (ancestor.hasOwnGeometry()) {
				List<CrlBlockModel.Element> copies = new ArrayList<>();
				for (CrlBlockModel.Element element : ancestor.elements()) {
					// Ancestor elements are copied so changes made by the caller do not reach the
					// loaded ancestor.
					copies.add(element.copy());
				}
				return new Resolved(Origin.INHERITED, List.copyOf(copies), parent);
			}
			parent = ancestor.parent();
		}
		// The generated check runs only when no ancestor supplied geometry, and it looks at every
		// parent seen along the way.
		if (isGeneratedItem(model, seen)) {
			return new Resolved(Origin.GENERATED, List.of(itemPlate()), null);
		}
		return new Resolved(Origin.UNRESOLVED, List.of(), null);
	}

	/**
	 * The textures the model's ancestors define; where several declare the same key, the
	 * nearest ancestor wins. The model's own textures are not included.
	 */
	public static Map<String, String> inheritedTextures(CrlBlockModel model) {
		return inheritedTextures(model, CrlModelInheritance::load);
	}

	static Map<String, String> inheritedTextures(CrlBlockModel model, Function<String, CrlBlockModel> loader) {
		if (model == null) {
			return Map.of();
		}
		Map<String, String> merged = new LinkedHashMap<>();
		Set<String> seen = new LinkedHashSet<>();
		String parent = model.parent();
		// A farther ancestor never replaces a key a nearer one already set.
		for (int depth = 0; depth < MAX_DEPTH && parent != null && !parent.isBlank() && seen.add(parent); depth++) {
			CrlBlockModel ancestor = loader.apply(parent);
			if (ancestor == null) {
				break;
			}
			// putIfAbsent gives precedence to nearer ancestors, for example a parent's "all" over
			// a grandparent's "all".
			ancestor.textures().forEach(merged::putIfAbsent);
			parent = ancestor.parent();
		}
		return Collections.unmodifiableMap(merged);
	}

	private static boolean isGeneratedItem(CrlBlockModel model, Set<String> ancestors) {
		if (looksGenerated(model.parent())) {
			return true;
		}
		for (String ancestor : ancestors) {
			if (looksGenerated(ancestor)) {
				return true;
			}
		}
		return false;
	}

	private static boolean looksGenerated(String reference) {
		if (reference == null) {
			return false;
		}
		// Namespace is ignored, so any namespace's item/generated counts as generated.
		String path = reference.contains(":") ? reference.substring(reference.indexOf(':') + 1) : reference;
		return path.equals("item/generated")
				|| path.equals("item/handheld")
				|| path.equals("item/handheld_rod")
				|| path.equals("builtin/generated");
	}

	/** A thin two-sided plate textured with {@code #layer0}, standing in for a generated item. */
	private static CrlBlockModel.Element itemPlate() {
		CrlBlockModel.Element plate = new CrlBlockModel.Element();
		plate.setName("generated");
		// The plate is one unit thick, centred on the block's middle at z 7.5 to 8.5 of 16.
		plate.setFrom(new float[] {0.0F, 0.0F, 7.5F});
		plate.setTo(new float[] {16.0F, 16.0F, 8.5F});
		for (CrlBlockModel.Facing facing : List.of(CrlBlockModel.Facing.NORTH, CrlBlockModel.Facing.SOUTH)) {
			CrlBlockModel.Face face = new CrlBlockModel.Face();
			face.setUv(new float[] {0.0F, 0.0F, 16.0F, 16.0F});
			face.setTexture("#layer0");
			plate.faces().put(facing, face);
		}
		return plate;
	}

	private static CrlBlockModel load(String reference) {
		Identifier id = modelIdentifier(reference);
		if (id == null) {
			return null;
		}
		String json = CrlModelSource.read(id.toString());
		if (json == null) {
			return null;
		}
		try {
			return CrlBlockModel.parse(json);
		} catch (RuntimeException exception) {
			CombinedResourceLoaderClient.LOGGER.debug("Could not read parent model {}", reference, exception);
			return null;
		}
	}

	/**
	 * {@code minecraft:block/cube} → {@code minecraft:models/block/cube.json}. Returns
	 * {@code null} for built-in references, which have no file to read.
	 */
	static Identifier modelIdentifier(String reference) {
		if (reference == null || reference.isBlank()) {
			return null;
		}
		String trimmed = reference.trim();
		String namespace = "minecraft";
		String path = trimmed;
		int colon = trimmed.indexOf(':');
		if (colon >= 0) {
			namespace = trimmed.substring(0, colon);
			path = trimmed.substring(colon + 1);
		}
		// Built-in references return null, so the parent walk stops there.
		if (path.startsWith("builtin/")) {
			return null;
		}
		// "block/cube" becomes minecraft:models/block/cube.json; tryBuild returns null for
		// characters an identifier cannot hold.
		return Identifier.tryBuild(namespace, "models/" + path + ".json");
	}
}
