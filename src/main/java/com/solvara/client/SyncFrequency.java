/*
 * Defines three sync settings, each with a lowercase key used for lookup and translation labels;
 * next() steps through them in declaration order and wraps from the last back to the first.
 */
package com.solvara.client;

import net.minecraft.network.chat.Component;

public enum SyncFrequency {
	ON_LAUNCH("on_launch"),
	MANUAL("manual"),
	NEVER("never");

	private final String key;

	SyncFrequency(String key) {
		this.key = key;
	}

	public String key() {
		return this.key;
	}

	public Component label() {
		return Component.translatable("combinedresourceloader.sync_frequency." + this.key);
	}

	public SyncFrequency next() {
		return values()[(this.ordinal() + 1) % values().length];
	}

	public boolean allowsManualSync() {
		return this != NEVER;
	}

	/**
	 * Matches either the key or the constant name, ignoring case; null or unmatched input falls
	 * back to MANUAL.
	 */
	public static SyncFrequency byKey(String key) {
		if (key == null) {
			return MANUAL;
		}

		for (SyncFrequency value : values()) {
			if (value.key.equalsIgnoreCase(key) || value.name().equalsIgnoreCase(key)) {
				return value;
			}
		}

		return MANUAL;
	}
}
