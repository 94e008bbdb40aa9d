/*
 * Checks per-server pack presets. A selection saved as a preset is applied on the next join
 * without the selection screen, and it can be edited from the server-management screen while
 * disconnected. Pack A holds dirt and pack B holds sand, so after the preset is edited to B alone,
 * a new join must provide sand and no dirt.
 */
package com.solvara.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solvara.GameHost;
import com.solvara.TestFiles;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.client.gui.screens.AlertScreen;
import net.minecraft.client.gui.screens.ManageServerScreen;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ServerPresetTest {
    @TempDir
    Path gameDir;

    /**
     * Counts the selected pack ids with the "server/" prefix, and the test uses this count to see
     * whether the server's packs are applied.
     */
    private static long serverPacks(GameHost host) {
        return host.minecraft.getResourcePackRepository().getSelectedIds().stream().filter(id -> id.startsWith("server/")).count();
    }

    @Test
    void savedPresetStartsTheNextJoinAndIsEditedOffline() throws Exception {
        Path packs = Files.createDirectories(gameDir.resolve("server/CRL/texturepack"));
        Files.write(packs.resolve("A.zip"), TestFiles.texturePack("a", "assets/minecraft/textures/block/dirt.png", -1));
        Files.write(packs.resolve("B.zip"), TestFiles.texturePack("b", "assets/minecraft/textures/block/sand.png", -1));

        try (GameHost host = new GameHost(gameDir)) {
            host.startServer();
            host.join("Steve", false);
            host.runUntil(() -> host.screen() instanceof ServerPackSelectionScreen);
            host.click("Not selected: A");
            host.clickKey("combinedresourceloader.server_packs.save_preset");
            // Saving the preset must write the server's address into the presets file.
            assertTrue(Files.readString(CrlStorage.serverPresetsFile()).contains("test.example"));
            host.clickKey("combinedresourceloader.server_packs.download");
            host.runUntil(() -> host.connection.clientPhase() == Connection.Phase.PLAY);
            host.connection.disconnect(Component.literal("bye"));
            // Waiting for a count of zero makes sure the packs from the first session are gone
            // before the second join.
            host.runUntil(() -> serverPacks(host) == 0);

            // This join reaches play with no clicks, so the saved preset made the choice, and
            // exactly one server pack is selected.
            host.join("Steve", false);
            host.runUntil(() -> host.connection.clientPhase() == Connection.Phase.PLAY);
            assertEquals(1, serverPacks(host));
            host.connection.disconnect(Component.literal("bye"));
            host.tick();

            ManageServerScreen manage = new ManageServerScreen(null, Component.literal("Edit Server"));
            host.minecraft.setScreenAndShow(manage);
            // An address with no saved preset gets an alert. The second call differs from the
            // saved address only in case and a trailing space, and it still opens the editor.
            ClientServerContent.openPackPresetEditor(manage, "other.example");
            assertInstanceOf(AlertScreen.class, host.screen());
            ClientServerContent.openPackPresetEditor(manage, "Test.Example ");
            host.click("Selected: A");
            host.click("Not selected: B");
            // In the offline editor this button stores the edited preset and returns to the
            // management screen, and nothing is downloaded.
            host.clickKey("combinedresourceloader.server_packs.download");
            assertEquals(manage, host.screen());

            host.join("Steve", false);
            host.runUntil(() -> host.connection.clientPhase() == Connection.Phase.PLAY && host.minecraft.gui.overlay() == null);
            // No vanilla files are written in this test, so dirt can only come from pack A, and
            // its absence shows that A was dropped.
            assertTrue(host.minecraft.getResourceManager().getResource(Identifier.withDefaultNamespace("textures/block/sand.png")).isPresent());
            assertFalse(host.minecraft.getResourceManager().getResource(Identifier.withDefaultNamespace("textures/block/dirt.png")).isPresent());
        }
    }
}
