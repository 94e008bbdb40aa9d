package com.solvara.client;

/** A concrete sound file selected for one sound name. */
public record SoundOverride(String packId, String resourceId) {
	/**
	 * Both parts are required, so a null or blank id fails here and not later, when the sound is
	 * looked up.
	 */
	public SoundOverride {
		if (packId == null || packId.isBlank()) {
			throw new IllegalArgumentException("Sound source pack ID cannot be blank.");
		}
		if (resourceId == null || resourceId.isBlank()) {
			throw new IllegalArgumentException("Sound source resource ID cannot be blank.");
		}
	}
}
