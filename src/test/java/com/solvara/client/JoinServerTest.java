/*
 * Sets up a server-side CRL folder with one required local pack and one URL pack. The URL pack is
 * served over a local HTTP server behind a counting redirect. The client then joins, opts into
 * both packs on the server pack screen and downloads them. Once play begins, the remote pack must
 * have been fetched exactly once, two server packs must be selected, textures from both must
 * resolve, and the local pack's bytes must sit in the client's server pack cache.
 */
package com.solvara.client;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solvara.GameHost;
import com.solvara.TestFiles;
import com.solvara.server.FileHashes;
import com.sun.net.httpserver.HttpServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.network.Connection;
import net.minecraft.resources.Identifier;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class JoinServerTest {
    @TempDir
    Path gameDir;

    @Test
    void chosenServerPacksAreDownloadedCheckedAndActiveWhenPlayBegins() throws Exception {
        // Seeded random bytes make the local zip large and hard to compress, and identical on
        // every run.
        byte[] noise = new byte[80_000];
        new Random(3).nextBytes(noise);
        byte[] local = TestFiles.zip(Map.of("pack.mcmeta", TestFiles.mcmeta("local"),
                "assets/minecraft/textures/block/dirt.png", TestFiles.png(16, 16, 0xFF00FF00),
                "assets/minecraft/noise.bin", noise));
        byte[] remote = TestFiles.texturePack("remote", "assets/minecraft/textures/block/sand.png", 0xFFFFFF00);
        AtomicInteger remoteDownloads = new AtomicInteger();
        HttpServer web = TestFiles.serve(Map.of("/Remote.zip", remote));
        // Each hit on /count is tallied and answered with a 302 to /Remote.zip; a length of -1
        // sends no body.
        web.createContext("/count", exchange -> {
            remoteDownloads.incrementAndGet();
            exchange.getResponseHeaders().add("Location", "/Remote.zip");
            exchange.sendResponseHeaders(302, -1);
            exchange.close();
        });
        String url = TestFiles.url(web, "/count");
        // The texturepack folder is created, and its parent, server/CRL, is kept as the root for
        // the pack files and the lists.
        Path crl = Files.createDirectories(gameDir.resolve("server/CRL/texturepack")).getParent();
        Files.write(crl.resolve("texturepack/Local.zip"), local);
        // The required id is "local-" plus the first ten characters of FileHashes.sha256 of the
        // text "local.zip", not of the zip's bytes.
        String localId = "local-" + FileHashes.sha256("local.zip").substring(0, 10);
        Files.writeString(crl.resolve("required-packs.json"), "{\"schemaVersion\": 1, \"requiredPackIds\": [\"" + localId + "\"]}");
        // The URL pack id is built from the first 24 characters of the URL's hash, while size and
        // sha256 describe the remote zip's bytes.
        Files.writeString(crl.resolve("url-packs.json"), """
                {"schemaVersion": 1, "packs": [{"id": "url-%s", "title": "Remote", "url": "%s", "size": %d, "sha256": "%s", "useUrl": true}]}
                """.formatted(FileHashes.sha256(url).substring(0, 24), url, remote.length, FileHashes.sha256(remote)));

        try (GameHost host = new GameHost(gameDir)) {
            host.startServer();
            host.join("Steve", false);
            host.runUntil(() -> host.screen() instanceof ServerPackSelectionScreen);
            host.click("Required: Local");
            host.click("Not selected: Remote");
            // Looks up the row that is still labelled required after both clicks.
            host.widget(w -> w.getMessage().getString().equals("Required: Local"));
            host.clickKey("combinedresourceloader.server_packs.download");
            host.runUntil(() -> host.connection.clientPhase() == Connection.Phase.PLAY);

            // A count of one shows the URL pack was fetched through the redirect a single time.
            assertEquals(1, remoteDownloads.get());
            List<String> serverPacks = host.minecraft.getResourcePackRepository().getSelectedIds().stream()
                    .filter(id -> id.startsWith("server/")).toList();
            assertEquals(2, serverPacks.size());
            // Textures are read only after the reload overlay clears, so both packs are loaded in
            // the resource manager.
            host.runUntil(() -> host.minecraft.gui.overlay() == null);
            for (String texture : List.of("textures/block/dirt.png", "textures/block/sand.png")) {
                assertTrue(host.minecraft.getResourceManager().getResource(Identifier.withDefaultNamespace(texture)).isPresent(), texture);
            }
            try (var cached = Files.list(CrlStorage.serverPackCache())) {
                assertTrue(cached.anyMatch(file -> {
                    try {
                        return java.util.Arrays.equals(local, Files.readAllBytes(file));
                    } catch (java.io.IOException exception) {
                        return false;
                    }
                }));
            }
        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            web.stop(0);
        }
    }
}
