/*
 * Records an on-launch sync and a URL for Synced.zip in the CRL folder, then writes a stale copy
 * of the pack. It then starts the game host and waits until the pack file on disk matches the
 * bytes the local HTTP server serves.
 */
package com.solvara.client;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import com.solvara.GameHost;
import com.solvara.TestFiles;
import com.sun.net.httpserver.HttpServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LaunchSyncTest {
    @TempDir
    Path gameDir;

    @Test
    void firstTickSyncsRecordedUrlPacks() throws Exception {
        byte[] fresh = TestFiles.texturePack("fresh", "assets/minecraft/textures/block/dirt.png", 0xFF0000FF);
        HttpServer web = TestFiles.serve(Map.of("/Synced.zip", fresh));
        try {
            Path crl = Files.createDirectories(gameDir.resolve("CRL"));
            Files.writeString(crl.resolve("combinedresourceloader.json"), "{\"syncFrequency\": \"on_launch\"}");
            Files.writeString(crl.resolve("url_packs.json"), "{\"schemaVersion\": 1, \"packs\": {\"Synced.zip\": \""
                    + TestFiles.url(web, "/Synced.zip") + "\"}}");
            Path pack = Files.createDirectories(gameDir.resolve("resourcepacks")).resolve("Synced.zip");
            // The stale copy is built from different contents, so a match can only come from the
            // download.
            Files.write(pack, TestFiles.texturePack("stale", "assets/minecraft/textures/block/dirt.png", -1));

            try (GameHost host = new GameHost(gameDir)) {
                // Read errors count as not yet synced, so a half-written file just means another
                // poll.
                host.runUntil(() -> {
                    try {
                        return Arrays.equals(fresh, Files.readAllBytes(pack));
                    } catch (java.io.IOException exception) {
                        return false;
                    }
                });
                assertArrayEquals(fresh, Files.readAllBytes(pack));
            }
        } finally {
            // Stopped in finally so the server shuts down even if the host fails.
            web.stop(0);
        }
    }
}
