package com.solvara.client;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * What a pick in the world found: the targeted block, item or entity and the textures that draw
 * it, in the order the lookup found them.
 */
public record TextureSelectionResult(String targetId, String displayName, Set<String> textures, TargetKind kind) {
	public TextureSelectionResult {
		// Copied in insertion order, so later changes to the caller's set do not show here and
		// duplicates collapse.
		textures = Collections.unmodifiableSet(new LinkedHashSet<>(textures));
	}

	public enum TargetKind {
		BLOCK,
		ITEM,
		ENTITY
	}
}
