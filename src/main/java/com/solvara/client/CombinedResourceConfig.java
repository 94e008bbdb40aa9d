/*
 * Holds the client's saved settings as an immutable record whose compact constructor normalizes
 * every instance, including those made by the with-methods, which each copy all components and
 * replace one. The three override maps are turned into unmodifiable insertion-ordered copies, or
 * the shared empty map when null or empty. A null sync frequency becomes MANUAL. The screens read
 * it through OverrideManager.config(), and changes are made by building a new record rather than
 * by mutating one.
 */
package com.solvara.client;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The saved client settings. Maps are unmodifiable copies that keep the caller's order; a null
 * map reads as empty and a null sync frequency as {@link SyncFrequency#MANUAL}.
 *
 * @param activeManagedPackId repository id ({@code file/<name>}) of the CRL-managed pack, or null
 */
public record CombinedResourceConfig(
	Map<String, String> textureOverrides,
	Map<String, SoundOverride> soundOverrides,
	Map<String, String> modelOverrides,
	boolean showOptifineTextures,
	boolean showAllModTextures,
	boolean hideIncompatiblePacks,
	boolean hideServerPacks,
	SyncFrequency syncFrequency,
	boolean zipManagedPacks,
	boolean audioEditorMusic,
	boolean modelToolsNoticeSeen,
	String activeManagedPackId
) {
	/**
	 * Reassigns the parameters before the fields are set, so later changes to a caller's map do
	 * not show through. For example, passing a HashMap with two entries and then clearing that
	 * HashMap leaves the record with both entries.
	 */
	public CombinedResourceConfig {
		textureOverrides = copy(textureOverrides);
		soundOverrides = copy(soundOverrides);
		modelOverrides = copy(modelOverrides);
		syncFrequency = syncFrequency == null ? SyncFrequency.MANUAL : syncFrequency;
	}

	/**
	 * All flags are false, sync is MANUAL and no managed pack is active; this is the same state
	 * the constructor produces from null maps and a null frequency.
	 */
	public static CombinedResourceConfig empty() {
		return new CombinedResourceConfig(
			Map.of(), Map.of(), Map.of(), false, false, false, false, SyncFrequency.MANUAL, false, false, false, null);
	}

	/**
	 * Replaces only the texture override map; the sound and model maps are carried over unchanged.
	 */
	public CombinedResourceConfig withOverrides(Map<String, String> textureOverrides) {
		return new CombinedResourceConfig(textureOverrides, soundOverrides, modelOverrides, showOptifineTextures,
			showAllModTextures, hideIncompatiblePacks, hideServerPacks, syncFrequency, zipManagedPacks,
			audioEditorMusic, modelToolsNoticeSeen, activeManagedPackId);
	}

	public CombinedResourceConfig withSoundOverrides(Map<String, SoundOverride> soundOverrides) {
		return new CombinedResourceConfig(textureOverrides, soundOverrides, modelOverrides, showOptifineTextures,
			showAllModTextures, hideIncompatiblePacks, hideServerPacks, syncFrequency, zipManagedPacks,
			audioEditorMusic, modelToolsNoticeSeen, activeManagedPackId);
	}

	public CombinedResourceConfig withModelOverrides(Map<String, String> modelOverrides) {
		return new CombinedResourceConfig(textureOverrides, soundOverrides, modelOverrides, showOptifineTextures,
			showAllModTextures, hideIncompatiblePacks, hideServerPacks, syncFrequency, zipManagedPacks,
			audioEditorMusic, modelToolsNoticeSeen, activeManagedPackId);
	}

	public CombinedResourceConfig withShowOptifineTextures(boolean showOptifineTextures) {
		return new CombinedResourceConfig(textureOverrides, soundOverrides, modelOverrides, showOptifineTextures,
			showAllModTextures, hideIncompatiblePacks, hideServerPacks, syncFrequency, zipManagedPacks,
			audioEditorMusic, modelToolsNoticeSeen, activeManagedPackId);
	}

	public CombinedResourceConfig withShowAllModTextures(boolean showAllModTextures) {
		return new CombinedResourceConfig(textureOverrides, soundOverrides, modelOverrides, showOptifineTextures,
			showAllModTextures, hideIncompatiblePacks, hideServerPacks, syncFrequency, zipManagedPacks,
			audioEditorMusic, modelToolsNoticeSeen, activeManagedPackId);
	}

	public CombinedResourceConfig withHideIncompatiblePacks(boolean hideIncompatiblePacks) {
		return new CombinedResourceConfig(textureOverrides, soundOverrides, modelOverrides, showOptifineTextures,
			showAllModTextures, hideIncompatiblePacks, hideServerPacks, syncFrequency, zipManagedPacks,
			audioEditorMusic, modelToolsNoticeSeen, activeManagedPackId);
	}

	public CombinedResourceConfig withHideServerPacks(boolean hideServerPacks) {
		return new CombinedResourceConfig(textureOverrides, soundOverrides, modelOverrides, showOptifineTextures,
			showAllModTextures, hideIncompatiblePacks, hideServerPacks, syncFrequency, zipManagedPacks,
			audioEditorMusic, modelToolsNoticeSeen, activeManagedPackId);
	}

	/**
	 * Passing null here yields MANUAL, because the constructor substitutes it.
	 */
	public CombinedResourceConfig withSyncFrequency(SyncFrequency syncFrequency) {
		return new CombinedResourceConfig(textureOverrides, soundOverrides, modelOverrides, showOptifineTextures,
			showAllModTextures, hideIncompatiblePacks, hideServerPacks, syncFrequency, zipManagedPacks,
			audioEditorMusic, modelToolsNoticeSeen, activeManagedPackId);
	}

	public CombinedResourceConfig withZipManagedPacks(boolean zipManagedPacks) {
		return new CombinedResourceConfig(textureOverrides, soundOverrides, modelOverrides, showOptifineTextures,
			showAllModTextures, hideIncompatiblePacks, hideServerPacks, syncFrequency, zipManagedPacks,
			audioEditorMusic, modelToolsNoticeSeen, activeManagedPackId);
	}

	public CombinedResourceConfig withAudioEditorMusic(boolean audioEditorMusic) {
		return new CombinedResourceConfig(textureOverrides, soundOverrides, modelOverrides, showOptifineTextures,
			showAllModTextures, hideIncompatiblePacks, hideServerPacks, syncFrequency, zipManagedPacks,
			audioEditorMusic, modelToolsNoticeSeen, activeManagedPackId);
	}

	public CombinedResourceConfig withModelToolsNoticeSeen(boolean modelToolsNoticeSeen) {
		return new CombinedResourceConfig(textureOverrides, soundOverrides, modelOverrides, showOptifineTextures,
			showAllModTextures, hideIncompatiblePacks, hideServerPacks, syncFrequency, zipManagedPacks,
			audioEditorMusic, modelToolsNoticeSeen, activeManagedPackId);
	}

	/**
	 * Passing null clears the active managed pack.
	 */
	public CombinedResourceConfig withActiveManagedPackId(String activeManagedPackId) {
		return new CombinedResourceConfig(textureOverrides, soundOverrides, modelOverrides, showOptifineTextures,
			showAllModTextures, hideIncompatiblePacks, hideServerPacks, syncFrequency, zipManagedPacks,
			audioEditorMusic, modelToolsNoticeSeen, activeManagedPackId);
	}

	/**
	 * Null and empty both give the immutable Map.of(). Otherwise the LinkedHashMap copy keeps the
	 * source map's iteration order, so {b, a} stays b, a. The record's own maps are copied again
	 * on each with-call, which leaves their content and order unchanged.
	 */
	private static <V> Map<String, V> copy(Map<String, V> map) {
		return map == null || map.isEmpty() ? Map.of() : Collections.unmodifiableMap(new LinkedHashMap<>(map));
	}
}
