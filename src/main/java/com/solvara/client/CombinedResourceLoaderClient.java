/*
 * Initializes the client side: it loads storage and overrides, repairs managed pack metadata and
 * the archives in the game's resourcepacks folder, and registers content, preset keys and the
 * texture selection tick. When configured for launch syncing, it syncs recorded URL packs once on
 * the first client tick.
 */
package com.solvara.client;

import java.util.List;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CombinedResourceLoaderClient implements ClientModInitializer {
	public static final String MOD_ID = "combinedresourceloader";
	/**
	 * Also used by ClientUrlPackSync to log launch sync failures.
	 */
	public static final Logger LOGGER = LoggerFactory.getLogger("combinedresourceloader");
	public static final TextureSelectionController TEXTURE_SELECTION = new TextureSelectionController();

	@Override
	public void onInitializeClient() {
		CrlStorage.init();
		OverrideManager.load();
		ManagedCombinedPackManager.repairManagedPackMetadata();
		// Archives written with the wrong path separator load as empty; repair them
		// and keep the originals as backups.
		List<String> repairedArchives = CrlZipRepair.repairAll(FabricLoader.getInstance().getGameDir().resolve("resourcepacks"));
		// repairAll returns one string per repaired archive, so an empty list logs nothing.
		if (!repairedArchives.isEmpty()) {
			LOGGER.warn(
				"Repaired {} resource pack archive(s) that used the wrong path separator and were loading as empty: {}. The originals are kept alongside them with a {} suffix.",
				repairedArchives.size(),
				String.join(", ", repairedArchives),
				".invalid-zip-backup"
			);
		}
		ClientServerContent.register();
		PackPresetKeys.register();
		ClientTickEvents.START_CLIENT_TICK.register(TEXTURE_SELECTION::tick);
		if (OverrideManager.config().syncFrequency() == SyncFrequency.ON_LAUNCH) {
			ClientTickEvents.START_CLIENT_TICK.register(new ClientTickEvents.StartTick() {
				// The listener stays registered and runs on every tick, so this flag keeps the
				// sync to a single run.
				private boolean done;

				@Override
				public void onStartTick(Minecraft client) {
					// Runs the launch sync once, on the first client tick.
					if (!done) {
						done = true;
						ClientUrlPackSync.syncAllOnLaunch();
					}
				}
			});
		}
	}
}
