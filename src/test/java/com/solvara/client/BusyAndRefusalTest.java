/*
 * Runs three upload attempts in one game on an operator's client. Two big local packs are refused
 * by the size policy, one pack is fetched by URL from a loopback web server, and one local pack is
 * sent after the player loses operator status. It checks that the size refusal is shown and the
 * screen stays usable, that the URL is downloaded once, and that the permission refusal is shown
 * and kept as the client's status.
 */
package com.solvara.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solvara.GameHost;
import com.solvara.TestFiles;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import net.minecraft.network.chat.Component;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lwjgl.glfw.GLFW;

class BusyAndRefusalTest {
    @TempDir
    Path gameDir;

    /** A whole pack of 33 MiB, stored uncompressed: two of them break the 64 MiB upload limit. */
    private static byte[] bigPack() throws Exception {
        // 33 << 20 is 34,603,008 zero bytes, so two such packs come to 69,206,016 bytes, over the
        // 67,108,864 that the policy allows.
        byte[] filler = new byte[33 << 20];
        CRC32 crc = new CRC32();
        crc.update(filler);
        ZipEntry entry = new ZipEntry("filler.bin");
        // The entry is stored rather than deflated, since zeros would compress to almost nothing
        // and stay under the limit; ZipOutputStream needs the size and CRC of a STORED entry
        // before putNextEntry.
        entry.setMethod(ZipEntry.STORED);
        entry.setSize(filler.length);
        entry.setCrc(crc.getValue());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            zip.putNextEntry(new ZipEntry("pack.mcmeta"));
            zip.write(TestFiles.mcmeta("big"));
            zip.putNextEntry(entry);
            zip.write(filler);
        }
        return out.toByteArray();
    }

    @Test
    void requestsWaitForTheAnswerOrALocalFailureAndRefusalIsShown() throws Exception {
        Path local = Files.createDirectories(gameDir.resolve("resourcepacks"));
        Files.write(local.resolve("Mine.zip"), TestFiles.texturePack("mine", "assets/minecraft/textures/block/stone.png", -1));
        Files.write(local.resolve("Big1.zip"), bigPack());
        Files.write(local.resolve("Big2.zip"), bigPack());
        // The file is written into the server folder's CRL directory before the server starts, so
        // the server has these limits from its start.
        Files.writeString(Files.createDirectories(gameDir.resolve("server/CRL")).resolve("upload-policy.properties"),
                "maxTextures=4096\nmaxBytes=67108864\nallowWholePacks=true\n");
        byte[] zip = TestFiles.texturePack("remote", "assets/minecraft/textures/block/sand.png", -1);
        AtomicInteger downloads = new AtomicInteger();
        HttpServer web = TestFiles.serve(Map.of());
        // This context's path is longer than the catch-all root context, so requests for
        // /Remote.zip reach it and are counted.
        web.createContext("/Remote.zip", exchange -> {
            downloads.incrementAndGet();
            exchange.sendResponseHeaders(200, zip.length);
            exchange.getResponseBody().write(zip);
            exchange.close();
        });
        try (GameHost host = new GameHost(gameDir)) {
            host.startServer();
            host.join("Admin", true);
            host.runUntil(ClientServerContent::canManage);
            ClientServerContent.openUploadScreen(null);

            // Too big to send: the screen shows why and waits no more.
            host.clickRow("Big1.zip");
            host.clickRow("Big2.zip");
            host.clickKey("combinedresourceloader.upload_packs.upload_selected");
            String tooBig = Component.translatable("combinedresourceloader.server_content.invalid_request",
                    "Image packs exceed the upload size limit").getString();
            host.runUntil(() -> host.texts().contains(tooBig));
            String suggested = Component.translatable("combinedresourceloader.suggested_packs.button").getString();
            // An active suggested packs button shows that the screen is no longer waiting on the
            // failed upload.
            assertTrue(host.widget(w -> w.getMessage().getString().equals(suggested)).active);

            host.clickKey("combinedresourceloader.upload_packs.search_or_url");
            host.type(TestFiles.url(web, "/Remote.zip"));
            host.key(GLFW.GLFW_KEY_ENTER);
            host.key(GLFW.GLFW_KEY_ENTER);
            host.runUntil(() -> ClientServerContent.packs().size() == 1);
            for (int i = 0; i < 10; i++) {
                host.tick();
            }
            // Ten more ticks after the pack arrives give any repeated fetch time to happen, and
            // the count must still be one.
            assertEquals(1, downloads.get());

            // Operator status is removed on the server, and the client must see the change before
            // the next upload so that the upload is refused.
            host.server.getPlayerList().deop(host.minecraft.player.getGameProfile());
            host.runUntil(() -> !ClientServerContent.canManage());
            host.clickRow("Mine.zip");
            host.clickKey("combinedresourceloader.upload_packs.upload_selected");
            String refusal = "You need server administrator permission to upload resources.";
            host.runUntil(() -> host.texts().contains(refusal));
            assertEquals(refusal, ClientServerContent.status());
        } finally {
            // Stops the web server at once, even when the test fails.
            web.stop(0);
        }
    }
}
