/*
 * Checks how a saved config file is handled at start-up. Overrides are loaded, custom files that
 * no override names are deleted, and a later save of a texture map leaves the sync frequency in
 * place. The config refers to the used id in each of the three custom kinds, while the unused id
 * exists only as files on disk.
 */
package com.solvara.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solvara.GameHost;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SavedConfigAtStartTest {
    @TempDir
    Path gameDir;

    @Test
    void overridesLoadUnusedCustomFilesArePrunedAndChangesAreSaved() throws Exception {
        Path crl = Files.createDirectories(gameDir.resolve("CRL"));
        // Only the used id is put into the config, through formatted, and the unused id shows up
        // only in file names.
        String used = "11111111-1111-1111-1111-111111111111";
        String unused = "22222222-2222-2222-2222-222222222222";
        // Each custom kind has its own folder under CRL with its own extension: .png for textures,
        // .ogg for sounds and .json for models.
        for (String folder : new String[] {"custom_textures", "sounds", "models"}) {
            Files.createDirectories(crl.resolve(folder));
        }
        // The file contents do not matter to the test, which only checks afterwards whether each
        // file still exists.
        Files.write(crl.resolve("custom_textures/" + used + ".png"), new byte[] {1});
        Files.write(crl.resolve("custom_textures/" + unused + ".png"), new byte[] {1});
        Files.write(crl.resolve("sounds/" + used + ".ogg"), new byte[] {1});
        Files.write(crl.resolve("sounds/" + unused + ".ogg"), new byte[] {1});
        Files.writeString(crl.resolve("models/" + used + ".json"), "{}");
        Files.writeString(crl.resolve("models/" + unused + ".json"), "{}");
        // %1$s is filled with the used id in all three custom references. Stone points to a pack
        // file instead of a custom file, and that mapping must survive loading unchanged.
        Files.writeString(crl.resolve("combinedresourceloader.json"), """
                {"textureOverrides": {"minecraft:textures/block/dirt.png": "custom-texture:%1$s",
                                      "minecraft:textures/block/stone.png": "file/Pack.zip"},
                 "soundOverrides": {"minecraft:sounds/step.ogg": {"packId": "custom-sound:%1$s", "resourceId": "minecraft:sounds/step.ogg"}},
                 "modelOverrides": {"minecraft:models/block/dirt.json": "custom-model:%1$s"},
                 "syncFrequency": "never"}
                """.formatted(used));

        try (GameHost host = new GameHost(gameDir)) {
            // Loading and pruning have already happened by the time the host is constructed,
            // because the assertions follow directly with no ticks.
            CombinedResourceConfig config = OverrideManager.config();
            assertEquals("file/Pack.zip", config.textureOverrides().get("minecraft:textures/block/stone.png"));
            assertEquals(SyncFrequency.NEVER, config.syncFrequency());
            assertTrue(Files.exists(crl.resolve("custom_textures/" + used + ".png")));
            assertFalse(Files.exists(crl.resolve("custom_textures/" + unused + ".png")));
            assertTrue(Files.exists(crl.resolve("sounds/" + used + ".ogg")));
            assertFalse(Files.exists(crl.resolve("sounds/" + unused + ".ogg")));
            assertTrue(Files.exists(crl.resolve("models/" + used + ".json")));
            assertFalse(Files.exists(crl.resolve("models/" + unused + ".json")));

            // Save is given only a texture map. After a reload the dirt and stone entries are
            // gone, which shows the map replaces the old one, while NEVER is kept from the earlier
            // config.
            OverrideManager.save(Map.of("minecraft:textures/block/sand.png", "vanilla"));
            OverrideManager.load();
            assertEquals(Map.of("minecraft:textures/block/sand.png", "vanilla"), OverrideManager.config().textureOverrides());
            assertEquals(SyncFrequency.NEVER, OverrideManager.config().syncFrequency());
        }
    }
}
