/*
 * Places two local zip packs in the game's resourcepacks folder, one of them also holding a block
 * model. As an operator it selects both on the upload screen and uploads them. It then checks that
 * the server lists both under titles it assigns and that no stored pack file contains a .json
 * entry.
 */
package com.solvara.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.solvara.GameHost;
import com.solvara.TestFiles;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AdminUploadTest {
    @TempDir
    Path gameDir;

    @Test
    void adminUploadsTwoLocalPacksRebuiltToTheirTextures() throws Exception {
        Path local = Files.createDirectories(gameDir.resolve("resourcepacks"));
        Files.write(local.resolve("Stone.zip"), TestFiles.zip(Map.of("pack.mcmeta", TestFiles.mcmeta("stone"),
                "assets/minecraft/textures/block/stone.png", TestFiles.png(16, 16, 0xFF0000FF),
                "assets/minecraft/models/block/stone.json", "{}".getBytes())));
        Files.write(local.resolve("Sand.zip"), TestFiles.texturePack("sand", "assets/minecraft/textures/block/sand.png", -1));

        try (GameHost host = new GameHost(gameDir)) {
            host.startServer();
            host.join("Admin", true);
            // Waits until the client has learned it may manage server content before it opens the
            // upload screen.
            host.runUntil(ClientServerContent::canManage);
            ClientServerContent.openUploadScreen(null);
            host.clickRow("Stone.zip");
            host.clickRow("Sand.zip");
            host.clickKey("combinedresourceloader.upload_packs.upload_selected");

            host.runUntil(() -> ClientServerContent.packs().size() == 2);
            // The server column of the open screen lists them, by the titles the server gave.
            assertEquals(2, host.texts().stream().filter(text -> text.matches("(stone|sand)\\.zip-[0-9a-f]{10}")).count());
            // GameHost runs the server in the server subfolder, so the stored packs are under
            // server/CRL/texturepack.
            Path stored = gameDir.resolve("server/CRL/texturepack");
            try (var files = Files.list(stored)) {
                for (Path file : files.toList()) {
                    try (ZipFile zip = new ZipFile(file.toFile())) {
                        assertEquals(0, zip.stream().filter(entry -> entry.getName().endsWith(".json")).count(), file.toString());
                    }
                }
            }
        }
    }
}
