/*
 * Each entry has a key: the custom source id for imported sounds, otherwise the sound's resource
 * id. Copying under an existing key replaces the older entry, and entries can later be dropped by
 * key or by source pack id.
 */
package com.solvara.client;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

/** In-memory list of copied sound assignments, newest first. */
public final class SoundClipboard {
	private final List<Entry> entries = new ArrayList<>();

	public List<Entry> entries() {
		// Returns a snapshot, so callers cannot change the clipboard through it.
		return List.copyOf(this.entries);
	}

	public boolean isEmpty() {
		return this.entries.isEmpty();
	}

	public void copy(SoundCatalog.SoundInfo sound, SoundOverride source, String title) {
		if (sound == null || source == null) {
			return;
		}
		// Two imported sounds assigned to the same resource id therefore stay separate, while two
		// pack sources for that id share one entry.
		String key = CustomSoundStore.isCustomSource(source.packId()) ? source.packId()
				: sound.resourceId();
		this.entries.removeIf(entry -> entry.key().equals(key));
		this.entries.add(0, new Entry(key, sound, source, title));
	}

	public void remove(String key) {
		this.entries.removeIf(entry -> entry.key().equals(key));
	}

	public void removeSources(Collection<String> sourceIds) {
		if (sourceIds.isEmpty()) {
			return;
		}
		this.entries.removeIf(entry -> sourceIds.contains(entry.source().packId()));
	}

	public record Entry(String key, SoundCatalog.SoundInfo sound, SoundOverride source, String title) {
		/**
		 * A blank query matches every entry; otherwise an entry matches on its title or on any
		 * search hit in its sound.
		 */
		public boolean matches(String query) {
			if (query == null || query.isBlank()) {
				return true;
			}
			String normalized = query.toLowerCase(Locale.ROOT);
			return this.title.toLowerCase(Locale.ROOT).contains(normalized)
					|| this.sound.searchPriority(query) != Integer.MAX_VALUE;
		}
	}
}
