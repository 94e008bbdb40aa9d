/*
 * Checks server packs registered by URL. The admin types a link served by a local HTTP server into
 * the upload screen, and the server lists it as a URL pack. The admin then switches it to a local
 * copy and back, and its id stays the same throughout. A link that carries user info is refused on
 * the client.
 */
package com.solvara.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solvara.GameHost;
import com.solvara.TestFiles;
import com.solvara.network.ServerPackInfo;
import com.sun.net.httpserver.HttpServer;

import java.nio.file.Path;
import java.util.Map;

import net.minecraft.network.chat.Component;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lwjgl.glfw.GLFW;

class ServerUrlPackTest {
    @TempDir
    Path gameDir;

    @Test
    void adminRegistersAUrlPackAndSwitchesItToALocalCopy() throws Exception {
        byte[] zip = TestFiles.texturePack("remote", "assets/minecraft/textures/block/sand.png", 0xFFFFFF00);
        // The finally block stops this server with no delay, even when an assertion fails.
        HttpServer web = TestFiles.serve(Map.of("/Remote.zip", zip));
        try (GameHost host = new GameHost(gameDir)) {
            host.startServer();
            host.join("Admin", true);
            host.runUntil(ClientServerContent::canManage);
            ClientServerContent.openUploadScreen(null);

            // The text goes into the upload screen's field, and Enter submits it as a link.
            host.type(TestFiles.url(web, "/Remote.zip"));
            host.key(GLFW.GLFW_KEY_ENTER);
            host.runUntil(() -> ClientServerContent.packs().size() == 1);
            ServerPackInfo remote = ClientServerContent.packs().getFirst();
            assertTrue(remote.useUrl());
            assertTrue(host.texts().contains(TestFiles.url(web, "/Remote.zip")));

            host.clickKey("combinedresourceloader.upload_packs.download_local");
            host.runUntil(() -> !ClientServerContent.packs().getFirst().useUrl());
            assertTrue(ClientServerContent.packs().getFirst().localAvailable());
            // Switching to a local copy keeps the same pack id, so any references to the pack stay
            // valid.
            assertEquals(remote.id(), ClientServerContent.packs().getFirst().id());
            host.clickKey("combinedresourceloader.upload_packs.use_url");
            host.runUntil(() -> ClientServerContent.packs().getFirst().useUrl());

            host.clickKey("combinedresourceloader.upload_packs.search_or_url");
            // The link has a user name in its authority part, which the screen refuses before
            // sending anything.
            host.type("http://user@127.0.0.1/Other.zip");
            host.key(GLFW.GLFW_KEY_ENTER);
            assertTrue(host.texts().contains("Links with a user name or password are not allowed."));
            // Nothing was sent, so the screen does not wait for an answer.
            String suggested = Component.translatable("combinedresourceloader.suggested_packs.button").getString();
            // The button is found by comparing its label with the translated text.
            assertTrue(host.widget(w -> w.getMessage().getString().equals(suggested)).active);
        } finally {
            web.stop(0);
        }
    }
}
