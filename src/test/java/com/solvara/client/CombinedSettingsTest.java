/*
 * Drives the combined settings. A first save creates the managed pack as a folder, then each
 * settings button is clicked by its current label and the saved config is read back from disk.
 * With zipping turned on, a second save must replace the folder with a zip and switch the active
 * managed pack id to the zip's name.
 */
package com.solvara.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solvara.GameHost;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;

import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CombinedSettingsTest {
    @TempDir
    Path gameDir;

    @Test
    void settingsButtonsSaveTheConfigKeepUploadedSoundsAndZipManagedPacksSwitchesTheManagedPackToAZip() throws Exception {
        TexturePacks.write(gameDir);
        try (GameHost host = new GameHost(gameDir)) {
            TexturePacks.open(host);
            host.clickKey("combinedresourceloader.combined.save");
            assertTrue(Files.isDirectory(gameDir.resolve("resourcepacks/CRL Combined")));

            // A track uploaded in the audio editor, recorded as its upload does after the file picker.
            Path chosen = Files.write(gameDir.resolve("song.ogg"), SoundPacks.OGG);
            String upload = CustomSoundStore.store(chosen);
            CrlSoundLibrary.save(CrlSoundLibrary.upload(CrlSoundLibrary.load(), "minecraft", "song.ogg", upload, Set.of()));

            // Buttons are found by their label text, so each one is named by the state it shows
            // before the click. This sync click moves the setting from manual to never.
            host.click(Component.translatable("combinedresourceloader.combined.sync", SyncFrequency.MANUAL.label()).getString());
            // The stored upload must still be on disk after the settings click.
            assertTrue(Files.isRegularFile(CustomSoundStore.pathFor(upload)));
            host.click(Component.translatable("combinedresourceloader.combined.hide_server_packs", CommonComponents.optionStatus(false)).getString());
            host.click(Component.translatable("combinedresourceloader.combined.zip_managed_packs", CommonComponents.optionStatus(false)).getString());
            // Reading the file rather than the live config shows that each click was written out.
            CombinedResourceConfig saved = ConfigStore.load(CrlStorage.overridesFile());
            assertEquals(SyncFrequency.NEVER, saved.syncFrequency());
            assertTrue(saved.hideServerPacks());
            assertTrue(saved.zipManagedPacks());

            // Waits for the pack rows to be listed again before the next save.
            host.runUntil(() -> !TexturePacks.rows(host).isEmpty());
            // With zipping on, this save must write the zip, remove the folder and move the active
            // id to the zip.
            host.clickKey("combinedresourceloader.combined.save");
            assertTrue(Files.isRegularFile(gameDir.resolve("resourcepacks/CRL Combined.zip")));
            assertFalse(Files.exists(gameDir.resolve("resourcepacks/CRL Combined")));
            assertEquals("file/CRL Combined.zip", OverrideManager.config().activeManagedPackId());
        }
    }
}
