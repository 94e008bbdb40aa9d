/*
 * Checks that deleting server packs from the upload screen waits for the user to confirm. The
 * server starts with packs A, B and C, and the admin declines the download and opens the upload
 * screen. The admin marks A and C, cancels once and then confirms, after which only B is left in
 * the client's list and in the server folder.
 */
package com.solvara.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solvara.GameHost;
import com.solvara.TestFiles;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.gui.screens.ConfirmScreen;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ServerPackDeleteTest {
    @TempDir
    Path gameDir;

    @Test
    void serverPacksAreDeletedOnlyAfterConfirming() throws Exception {
        Path packs = Files.createDirectories(gameDir.resolve("server/CRL/texturepack"));
        for (String name : List.of("A", "B", "C")) {
            Files.write(packs.resolve(name + ".zip"), TestFiles.texturePack(name, "assets/minecraft/textures/block/dirt.png", -1));
        }
        try (GameHost host = new GameHost(gameDir)) {
            host.startServer();
            host.join("Admin", true);
            host.runUntil(() -> host.screen() instanceof ServerPackSelectionScreen);
            // Choosing none skips the download, and canManage is awaited before the upload screen
            // is opened.
            host.clickKey("combinedresourceloader.server_packs.none");
            host.runUntil(ClientServerContent::canManage);
            ClientServerContent.openUploadScreen(null);

            host.clickRow("A");
            host.clickRow("C");
            host.clickKey("combinedresourceloader.delete_pack.button");
            assertTrue(host.screen() instanceof ConfirmScreen);
            host.click("No");
            assertTrue(host.screen() instanceof LocalPackUploadScreen);
            // Five ticks give any delete request time to be answered, so a list that still has
            // three packs shows that "No" sent nothing.
            for (int i = 0; i < 5; i++) {
                host.tick();
            }
            assertEquals(3, ClientServerContent.packs().size());

            // The packs stay chosen after cancelling.
            host.clickKey("combinedresourceloader.delete_pack.button");
            host.click("Yes");
            // After "Yes", the list shrinks to one pack only as the server answers, and the folder
            // listing confirms that the zip files are gone as well.
            host.runUntil(() -> ClientServerContent.packs().size() == 1);
            assertEquals("B", ClientServerContent.packs().getFirst().title());
            assertTrue(host.texts().contains("B"));
            try (var files = Files.list(packs)) {
                assertEquals(List.of("B.zip"), files.map(file -> file.getFileName().toString()).toList());
            }
        }
    }
}
