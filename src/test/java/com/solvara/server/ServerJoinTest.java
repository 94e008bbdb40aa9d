/*
 * Runs a server through TestHost in a temporary game directory and drives the join handshake from
 * fake clients. A client with the mod receives ServerState while its connection stays in
 * configuration; answering with PackSelection brings further payloads and then the play phase. The
 * tests also cover the start-up folder layout, pack listing, disconnects for a missing mod or a
 * declined required pack, and chunked pack download before joining.
 */
package com.solvara.server;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solvara.TestFiles;
import com.solvara.TestHost;
import com.solvara.network.CrlNetworkPayloads;
import com.solvara.network.ServerPackInfo;
import com.solvara.network.TransferKind;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Random;

import net.minecraft.network.Connection;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ServerJoinTest {
    @TempDir
    Path gameDir;

    @Test
    void startCreatesLayoutAndListsZipAndFolderPacks() throws Exception {
        // One pack is a zip file and one a plain folder with its own pack.mcmeta, so the listing
        // must find both forms.
        Path packs = Files.createDirectories(gameDir.resolve("CRL/texturepack"));
        Files.write(packs.resolve("Zipped.zip"), TestFiles.texturePack("zip", "assets/minecraft/textures/block/dirt.png", 0xFF00FF00));
        Files.createDirectories(packs.resolve("Folder/assets/minecraft/textures/block"));
        Files.write(packs.resolve("Folder/pack.mcmeta"), TestFiles.mcmeta("folder"));
        Files.write(packs.resolve("Folder/assets/minecraft/textures/block/stone.png"), TestFiles.png(16, 16, 0xFF808080));
        // Settings files cut short by an interrupted write read as empty; the server still starts.
        Files.writeString(gameDir.resolve("CRL/required-packs.json"), "{\"schemaVersion\": 1, \"requiredPackIds\": [\"Zi");
        Files.writeString(gameDir.resolve("CRL/url-packs.json"), "{\"schemaVersion\": 1, \"packs\": [");
        try (TestHost host = new TestHost(gameDir)) {
            // Starting the host creates each of these folders, though only texturepack existed
            // beforehand.
            for (String folder : List.of("CRL/texturepack", "CRL/cache/server-packs", "CRL/cache/url-packs", "CRL/patches")) {
                assertTrue(Files.isDirectory(gameDir.resolve(folder)), folder);
            }
            // The first flag says whether the client has the mod and the second whether it is an
            // operator, as the missing-mod disconnect and the admin's rights in the other tests
            // show.
            TestHost.Peer peer = host.connect("Alex", true, false);
            CrlNetworkPayloads.ServerState state = peer.await(CrlNetworkPayloads.ServerState.class);
            assertEquals(CrlNetworkPayloads.PROTOCOL_VERSION, state.protocolVersion());
            assertFalse(state.canManage());
            // Titles come from the file name without .zip and from the folder name; sorting keeps
            // the check independent of listing order.
            assertEquals(List.of("Folder", "Zipped"), state.packs().stream().map(ServerPackInfo::title).sorted().toList());
            ServerPackInfo zipped = state.packs().stream().filter(p -> p.title().equals("Zipped")).findFirst().orElseThrow();
            // The advertised hash is that of the zip file's bytes as stored on disk.
            assertEquals(FileHashes.sha256(packs.resolve("Zipped.zip")), zipped.sha256());
        }
    }

    @Test
    void selectionCompletesConfigurationAndPlayStarts() {
        try (TestHost host = new TestHost(gameDir)) {
            TestHost.Peer peer = host.connect("Alex", true, false);
            peer.await(CrlNetworkPayloads.ServerState.class);
            // Until the client answers with a PackSelection, the connection is held in
            // configuration.
            assertEquals(Connection.Phase.CONFIGURATION, peer.connection.clientPhase());
            peer.send(new CrlNetworkPayloads.PackSelection(List.of()));
            peer.await(CrlNetworkPayloads.ServerState.class);
            // The client gets a second ServerState, then PatchSet and SuggestionState, before the
            // phase is checked.
            peer.await(CrlNetworkPayloads.PatchSet.class);
            peer.await(CrlNetworkPayloads.SuggestionState.class);
            assertEquals(Connection.Phase.PLAY, peer.connection.clientPhase());
            assertEquals(1, host.server.getPlayerList().getPlayers().size());
        }
    }

    @Test
    void clientsWithoutTheModOrARequiredPackAreDisconnected() throws Exception {
        Files.createDirectories(gameDir.resolve("CRL/texturepack"));
        Files.write(gameDir.resolve("CRL/texturepack/Needed.zip"), TestFiles.texturePack("n", "assets/minecraft/textures/block/dirt.png", -1));
        try (TestHost host = new TestHost(gameDir)) {
            TestHost.Peer plain = host.connect("Plain", false, false);
            assertEquals("This server requires the Combined Resource Loader mod. Install it to join.",
                    plain.awaitDisconnect().getString());

            TestHost.Peer admin = host.connect("Admin", true, true);
            String id = admin.await(CrlNetworkPayloads.ServerState.class).packs().getFirst().id();
            admin.send(new CrlNetworkPayloads.PackSelection(List.of()));
            admin.await(CrlNetworkPayloads.SuggestionState.class);
            // The admin first completes its own join, then marks the pack required; the reply must
            // report success.
            admin.send(new CrlNetworkPayloads.SetRequiredPacks(List.of(id)));
            assertTrue(admin.await(CrlNetworkPayloads.ActionResult.class).success());

            TestHost.Peer player = host.connect("Steve", true, false);
            // A client connecting after that sees the pack flagged required and declines it with
            // an empty selection, which gets it disconnected.
            assertTrue(player.await(CrlNetworkPayloads.ServerState.class).packs().getFirst().required());
            player.send(new CrlNetworkPayloads.PackSelection(List.of()));
            assertEquals("This server requires CRL resource packs that were not accepted.",
                    player.awaitDisconnect().getString());
            // Only the admin is in the player list; the declining client never reached play.
            assertEquals(1, host.server.getPlayerList().getPlayers().size());
        }
    }

    @Test
    void packDownloadsInChunksBeforeJoining() throws Exception {
        // Random bytes from a fixed seed barely compress, so the zip stays about 100,000 bytes and
        // is identical on every run.
        byte[] noise = new byte[100_000];
        new Random(7).nextBytes(noise);
        byte[] pack = TestFiles.zip(Map.of("pack.mcmeta", TestFiles.mcmeta("big"), "assets/minecraft/noise.bin", noise));
        Files.createDirectories(gameDir.resolve("CRL/texturepack"));
        Files.write(gameDir.resolve("CRL/texturepack/Big.zip"), pack);
        try (TestHost host = new TestHost(gameDir)) {
            TestHost.Peer peer = host.connect("Alex", true, false);
            ServerPackInfo info = peer.await(CrlNetworkPayloads.ServerState.class).packs().getFirst();
            ByteArrayOutputStream assembled = new ByteArrayOutputStream();
            int chunks = 0;
            // Each request asks for bytes from the current length of the assembled data, and each
            // reply must start at exactly that offset.
            while (assembled.size() < info.size()) {
                peer.send(new CrlNetworkPayloads.BlobRequest(TransferKind.SERVER_PACK, info.id(), info.sha256(), assembled.size()));
                CrlNetworkPayloads.BlobChunk chunk = peer.await(CrlNetworkPayloads.BlobChunk.class);
                assertEquals(assembled.size(), chunk.offset());
                assembled.writeBytes(chunk.data());
                chunks++;
            }
            // This count follows from the pack size and the server's chunk size; changing either
            // changes it.
            assertEquals(4, chunks);
            assertArrayEquals(pack, assembled.toByteArray());
            assertEquals(info.sha256(), FileHashes.sha256(assembled.toByteArray()));

            // A patch request made while still in configuration is refused with an ActionResult
            // instead of a chunk.
            peer.send(new CrlNetworkPayloads.BlobRequest(TransferKind.SERVER_PATCH, "", info.sha256(), 0));
            assertEquals("Only server packs can be downloaded before joining.",
                    peer.await(CrlNetworkPayloads.ActionResult.class).message());
        }
    }
}
