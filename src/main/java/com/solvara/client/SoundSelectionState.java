/*
 * Decides which pack and file actually supplies a sound: an override if it still resolves,
 * otherwise the first selected pack that provides the file, otherwise the catalog's default
 * provider.
 */
package com.solvara.client;

import java.util.List;

public final class SoundSelectionState {
	private SoundSelectionState() {
	}

	public static @org.jspecify.annotations.Nullable SoundOverride baseSource(
			SoundCatalog.SoundInfo sound, List<String> selectedPackIds) {
		// Order is priority, so the earliest selected pack providing the file wins.
		for (String packId : selectedPackIds) {
			if (sound.isProvidedBy(packId)) {
				return new SoundOverride(packId, sound.resourceId());
			}
		}
		// Gives null when no selected pack provides the file and there is no default.
		return sound.defaultPackId() == null
				? null
				: new SoundOverride(sound.defaultPackId(), sound.resourceId());
	}

	public static @org.jspecify.annotations.Nullable SoundOverride effectiveSource(SoundCatalog catalog,
			SoundCatalog.SoundInfo sound, List<String> selectedPackIds, SoundOverride override) {
		if (override == null) {
			return baseSource(sound, selectedPackIds);
		}
		// A custom override counts only while `CustomSoundStore` still supplies it; a missing
		// supplier or a failed lookup falls back to the base source.
		if (CustomSoundStore.isCustomSource(override.packId())) {
			try {
				return CustomSoundStore.supplierFor(override.packId()) == null
						? baseSource(sound, selectedPackIds)
						: override;
			} catch (Exception ignored) {
				return baseSource(sound, selectedPackIds);
			}
		}
		// An ordinary override may name a different file; it stands only while the catalog still
		// lists that file in that pack.
		SoundCatalog.SoundInfo source = catalog.sound(override.resourceId());
		return source == null || !source.isProvidedBy(override.packId())
				? baseSource(sound, selectedPackIds)
				: override;
	}
}
