/*
 * Holds the current combined resource config in memory and persists every change through
 * ConfigStore to the overrides file. Each save method takes the current config, replaces only the
 * fields passed in, writes it to disk, then publishes it and usually prunes stored custom
 * textures, sounds and models against the remaining overrides. Shorter overloads fill the omitted
 * fields from the current config. All writers are synchronized, so each read-modify-write sees the
 * previous one's result. Until load runs, config() returns the empty config.
 */
package com.solvara.client;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Map;

public final class OverrideManager {
	/**
	 * Volatile so that config() callers on other threads see each newly published snapshot without
	 * taking the lock.
	 */
	private static volatile CombinedResourceConfig config = CombinedResourceConfig.empty();

	private OverrideManager() {
	}

	private static Path configPath() {
		return CrlStorage.overridesFile();
	}

	public static void load() {
		config = ConfigStore.load(configPath());
		CustomTextureLibrary.Library library = CustomTextureLibrary.load();
		// Migration runs before pruning. An IOException from any store is logged, and the config
		// already assigned above is kept.
		try {
			CustomTextureStore.migrateLibraryTextures(library.sourceIds());
			CustomTextureStore.pruneUnused(config.textureOverrides().values(), library.sourceIds());
			CustomSoundStore.pruneUnused(config.soundOverrides().values(), library.soundSourceIds());
			CrlModelStore.pruneUnused(config.modelOverrides().values());
		} catch (IOException exception) {
			CombinedResourceLoaderClient.LOGGER.warn("Could not migrate or prune custom resources during load", exception);
		}
	}

	public static CombinedResourceConfig config() {
		return config;
	}

	public static synchronized void save(Map<String, String> overrides) throws IOException {
		// Keeps the stored optifine and all-mod flags; the chain ends in saveResources, which also
		// carries over the current sound overrides.
		save(overrides, config.showOptifineTextures(), config.showAllModTextures());
	}

	public static synchronized void save(Map<String, String> overrides, boolean showOptifineTextures) throws IOException {
		save(overrides, showOptifineTextures, config.showAllModTextures());
	}

	public static synchronized void save(Map<String, String> overrides, boolean showOptifineTextures, boolean showAllModTextures)
			throws IOException {
		save(overrides, showOptifineTextures, showAllModTextures, config.hideIncompatiblePacks());
	}

	public static synchronized void save(
			Map<String, String> overrides,
			boolean showOptifineTextures,
			boolean showAllModTextures,
			boolean hideIncompatiblePacks
	) throws IOException {
		// Sound overrides come from the current config, so this path changes only texture
		// overrides and display flags.
		saveResources(overrides, config.soundOverrides(), showOptifineTextures, showAllModTextures, hideIncompatiblePacks);
	}

	public static synchronized void saveResources(
			Map<String, String> textureOverrides,
			Map<String, SoundOverride> soundOverrides,
			boolean showOptifineTextures,
			boolean showAllModTextures,
			boolean hideIncompatiblePacks
	) throws IOException {
		CombinedResourceConfig updated = config.withOverrides(textureOverrides)
				.withSoundOverrides(soundOverrides)
				.withShowOptifineTextures(showOptifineTextures)
				.withShowAllModTextures(showAllModTextures)
				.withHideIncompatiblePacks(hideIncompatiblePacks);
		saveConfig(updated);
	}

	public static synchronized void saveDisplayPreferences(boolean hideServerPacks, SyncFrequency syncFrequency) throws IOException {
		saveConfig(config.withHideServerPacks(hideServerPacks).withSyncFrequency(syncFrequency));
	}

	public static synchronized void saveDisplayPreferences(
			boolean hideServerPacks,
			SyncFrequency syncFrequency,
			boolean zipManagedPacks
	) throws IOException {
		saveConfig(config.withHideServerPacks(hideServerPacks)
				.withSyncFrequency(syncFrequency)
				.withZipManagedPacks(zipManagedPacks));
	}

	public static synchronized void saveAudioEditorMusic(boolean audioEditorMusic) throws IOException {
		// Passes false so that toggling the music preference writes the config without pruning
		// custom resources.
		saveConfig(config.withAudioEditorMusic(audioEditorMusic), false);
	}

	public static synchronized void saveModelToolsNoticeSeen() throws IOException {
		saveConfig(config.withModelToolsNoticeSeen(true));
	}

	public static synchronized void saveModelOverrides(Map<String, String> modelOverrides) throws IOException {
		saveConfig(config.withModelOverrides(modelOverrides));
	}

	public static synchronized void saveManagedPack(Map<String, String> overrides, String activeManagedPackId) throws IOException {
		saveManagedPack(overrides, config.soundOverrides(), activeManagedPackId);
	}

	public static synchronized void saveManagedPack(
			Map<String, String> textureOverrides,
			Map<String, SoundOverride> soundOverrides,
			String activeManagedPackId
	) throws IOException {
		saveConfig(config.withOverrides(textureOverrides)
				.withSoundOverrides(soundOverrides)
				.withActiveManagedPackId(activeManagedPackId));
	}

	static synchronized void saveManagedPackTransactionState(
			Map<String, String> overrides,
			String activeManagedPackId
	) throws IOException {
		saveManagedPackTransactionState(overrides, config.soundOverrides(), activeManagedPackId);
	}

	static synchronized void saveManagedPackTransactionState(
			Map<String, String> textureOverrides,
			Map<String, SoundOverride> soundOverrides,
			String activeManagedPackId
	) throws IOException {
		saveManagedPackTransactionState(textureOverrides, soundOverrides, config.modelOverrides(), activeManagedPackId);
	}

	static synchronized void saveManagedPackTransactionState(
			Map<String, String> textureOverrides,
			Map<String, SoundOverride> soundOverrides,
			Map<String, String> modelOverrides,
			String activeManagedPackId
	) throws IOException {
		// Transaction state is written without pruning, so custom files that these overrides no
		// longer reference stay on disk until a later prune.
		saveConfig(config.withOverrides(textureOverrides)
				.withSoundOverrides(soundOverrides)
				.withModelOverrides(modelOverrides)
				.withActiveManagedPackId(activeManagedPackId), false);
	}

	private static void saveConfig(CombinedResourceConfig updated) throws IOException {
		saveConfig(updated, true);
	}

	private static void saveConfig(CombinedResourceConfig updated, boolean pruneCustomResources) throws IOException {
		// The disk write comes first: if ConfigStore.save throws, config keeps its previous value
		// and nothing is pruned.
		ConfigStore.save(configPath(), updated);
		config = updated;
		// Pruning reads the config just published, so it is checked against the overrides this
		// save kept.
		if (pruneCustomResources) {
			pruneUnusedCustomResources();
		}
	}

	/**
	 * Reloads the custom texture library on each call and passes its source ids, along with the
	 * override values, to the texture and sound stores. IOExceptions are logged, not thrown, so a
	 * failed prune never fails a save that already reached disk.
	 */
	static synchronized void pruneUnusedCustomResources() {
		try {
			CustomTextureLibrary.Library library = CustomTextureLibrary.load();
			CustomTextureStore.pruneUnused(config.textureOverrides().values(), library.sourceIds());
			CustomSoundStore.pruneUnused(config.soundOverrides().values(), library.soundSourceIds());
			CrlModelStore.pruneUnused(config.modelOverrides().values());
		} catch (IOException exception) {
			CombinedResourceLoaderClient.LOGGER.warn("Could not prune unused custom resources after save", exception);
		}
	}
}
