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
import com.sun.net.httpserver.HttpServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ServerAdminActionsTest {
    @TempDir
    Path gameDir;

    @BeforeEach
    void writePack() throws Exception {
        Files.createDirectories(gameDir.resolve("CRL/texturepack"));
        Files.write(gameDir.resolve("CRL/texturepack/Base.zip"),
                TestFiles.texturePack("base", "assets/minecraft/textures/block/dirt.png", 0xFF00FF00));
    }

    private static TestHost.Peer join(TestHost host, String name, boolean operator) {
        TestHost.Peer peer = host.connect(name, true, operator);
        peer.await(CrlNetworkPayloads.ServerState.class);
        peer.send(new CrlNetworkPayloads.PackSelection(List.of()));
        peer.await(CrlNetworkPayloads.SuggestionState.class);
        peer.inbox.clear();
        return peer;
    }

    private static CrlNetworkPayloads.ActionResult act(TestHost.Peer peer, CustomPacketPayload payload) {
        peer.inbox.clear();
        peer.send(payload);
        return peer.await(CrlNetworkPayloads.ActionResult.class);
    }

    @Test
    void requiredRestrictAndRefreshReachEveryone() throws Exception {
        try (TestHost host = new TestHost(gameDir)) {
            TestHost.Peer admin = join(host, "Admin", true);
            String id = host.connect("Probe", true, false).await(CrlNetworkPayloads.ServerState.class).packs().getFirst().id();

            assertEquals("Required server packs updated.", act(admin, new CrlNetworkPayloads.SetRequiredPacks(List.of(id, "unknown"))).message());
            CrlNetworkPayloads.ServerState state = admin.await(CrlNetworkPayloads.ServerState.class);
            assertTrue(state.canManage());
            assertTrue(state.packs().getFirst().required());
            assertTrue(Files.readString(gameDir.resolve("CRL/required-packs.json")).contains(id));

            assertTrue(act(admin, new CrlNetworkPayloads.SetRestrictPacks(true)).success());
            assertTrue(admin.await(CrlNetworkPayloads.ServerState.class).restrictPacks());

            assertEquals("Refreshed server resources for 1 player(s).", act(admin, new CrlNetworkPayloads.RequestRefresh("")).message());
            assertFalse(act(admin, new CrlNetworkPayloads.RequestRefresh("missing")).success());
        }
    }

    @Test
    void suggestionSettingsPolicyAndAccess() throws Exception {
        try (TestHost host = new TestHost(gameDir)) {
            TestHost.Peer admin = join(host, "Admin", true);
            TestHost.Peer player = join(host, "Steve", false);

            assertEquals("Pack suggestions enabled.", act(admin, new CrlNetworkPayloads.SetSuggestionsEnabled(true)).message());
            assertTrue(admin.await(CrlNetworkPayloads.SuggestionState.class).enabled());

            CrlNetworkPayloads.UploadPolicy policy = new CrlNetworkPayloads.UploadPolicy(10, 2 * 1024 * 1024, true);
            assertTrue(act(admin, new CrlNetworkPayloads.SetUploadPolicy(policy)).success());
            assertEquals(policy, admin.await(CrlNetworkPayloads.SuggestionState.class).uploadPolicy());

            player.inbox.clear();
            assertTrue(act(admin, new CrlNetworkPayloads.SetSuggestionAccess(player.profile.id(), false)).success());
            CrlNetworkPayloads.SuggestionState state = admin.await(CrlNetworkPayloads.SuggestionState.class);
            assertFalse(state.players().stream().filter(p -> p.playerName().equals("Steve")).findFirst().orElseThrow().allowed());
            assertFalse(player.await(CrlNetworkPayloads.SuggestionState.class).maySuggest());
            assertTrue(Files.readString(gameDir.resolve("CRL/suggestion-access.properties")).contains(player.profile.id() + "=false"));
        }
    }

    @Test
    void uploadThenDeletePacksAndStopClosesWorker() throws Exception {
        try (TestHost host = new TestHost(gameDir)) {
            TestHost.Peer admin = join(host, "Admin", true);
            byte[] archive = TestFiles.texturePack("up", "assets/minecraft/textures/block/stone.png", 0xFF0000FF);
            assertEquals("Uploaded 1 optional server pack(s).", act(admin, new CrlNetworkPayloads.SubmitImagePacks(
                    CrlNetworkPayloads.UploadPurpose.ADMIN_UPLOAD,
                    List.of(new CrlNetworkPayloads.ImagePackUpload("Uploaded Stone", false, archive)))).message());
            List<ServerPackInfo> packs = admin.await(CrlNetworkPayloads.ServerState.class).packs();
            assertEquals(2, packs.size());
            ServerPackInfo uploaded = packs.stream().filter(p -> !p.title().equals("Base")).findFirst().orElseThrow();

            assertEquals("Deleted 1 server pack(s).", act(admin, new CrlNetworkPayloads.DeleteServerPacks(List.of(uploaded.id()))).message());
            assertEquals(List.of("Base"), admin.await(CrlNetworkPayloads.ServerState.class).packs().stream().map(ServerPackInfo::title).toList());
            assertEquals(1, Files.list(gameDir.resolve("CRL/texturepack")).count());

            host.server.stop();
            host.runUntil(() -> Thread.getAllStackTraces().keySet().stream()
                    .noneMatch(thread -> thread.getName().equals("CRL Content Worker") && thread.isAlive()));
        }
    }

    @Test
    void urlPackIsRegisteredAndSwitchedToALocalCopy() throws Exception {
        byte[] zip = TestFiles.texturePack("remote", "assets/minecraft/textures/block/sand.png", 0xFFFFFF00);
        HttpServer web = TestFiles.serve(Map.of("/packs/Remote%20Pack.zip", zip, "/packs/Remote Pack.zip", zip));
        try (TestHost host = new TestHost(gameDir)) {
            TestHost.Peer admin = join(host, "Admin", true);
            String url = TestFiles.url(web, "/packs/Remote%20Pack.zip");
            assertEquals("Added URL resource pack Remote Pack.", act(admin, new CrlNetworkPayloads.RegisterServerPackUrl(url)).message());
            ServerPackInfo remote = admin.await(CrlNetworkPayloads.ServerState.class).packs().stream()
                    .filter(p -> p.id().startsWith("url-")).findFirst().orElseThrow();
            assertTrue(remote.directDownload());
            assertEquals(url, remote.sourceUrl());

            assertTrue(act(admin, new CrlNetworkPayloads.SetServerPackSource(remote.id(), false)).success());
            ServerPackInfo local = admin.await(CrlNetworkPayloads.ServerState.class).packs().stream()
                    .filter(p -> p.id().equals(remote.id())).findFirst().orElseThrow();
            assertFalse(local.useUrl());
            assertArrayEquals(zip, Files.readAllBytes(gameDir.resolve("CRL/cache/url-packs/" + remote.id() + ".zip")));

            assertFalse(act(admin, new CrlNetworkPayloads.RegisterServerPackUrl(TestFiles.url(web, "/missing.zip"))).success());
        } finally {
            web.stop(0);
        }
    }

    @Test
    void publishedPatchIsBroadcastAndDownloadable() throws Exception {
        byte[] patch = TestFiles.zip(Map.of(
                "crl-patch.json", "{}".getBytes(),
                "assets/minecraft/textures/block/dirt.png", TestFiles.png(16, 16, 0xFFFF0000)));
        String sha256 = FileHashes.sha256(patch);
        try (TestHost host = new TestHost(gameDir)) {
            TestHost.Peer admin = join(host, "Admin", true);
            TestHost.Peer player = join(host, "Steve", false);
            assertTrue(act(admin, new CrlNetworkPayloads.PublishPatch("", sha256, patch)).success());
            CrlNetworkPayloads.PatchSet set = player.await(CrlNetworkPayloads.PatchSet.class);
            assertEquals(sha256, set.patches().getFirst().sha256());

            player.send(new CrlNetworkPayloads.BlobRequest(TransferKind.SERVER_PATCH, "", sha256, 0));
            assertArrayEquals(patch, player.await(CrlNetworkPayloads.BlobChunk.class).data());
        }
    }

    @Test
    void everyAdminActionIsRefusedToOtherPlayers() {
        try (TestHost host = new TestHost(gameDir)) {
            TestHost.Peer player = join(host, "Steve", false);
            List<CustomPacketPayload> actions = List.of(
                    new CrlNetworkPayloads.SetRequiredPacks(List.of()),
                    new CrlNetworkPayloads.RequestRefresh(""),
                    new CrlNetworkPayloads.SetRestrictPacks(true),
                    new CrlNetworkPayloads.SetSuggestionsEnabled(true),
                    new CrlNetworkPayloads.SetUploadPolicy(CrlNetworkPayloads.UploadPolicy.DEFAULT),
                    new CrlNetworkPayloads.SetSuggestionAccess(UUID.randomUUID(), true),
                    new CrlNetworkPayloads.DeleteServerPacks(List.of("x")),
                    new CrlNetworkPayloads.RegisterServerPackUrl("https://example.invalid/p.zip"),
                    new CrlNetworkPayloads.SetServerPackSource("x", true),
                    new CrlNetworkPayloads.SubmitImagePacks(CrlNetworkPayloads.UploadPurpose.ADMIN_UPLOAD,
                            List.of(new CrlNetworkPayloads.ImagePackUpload("t", false, new byte[] {1}))),
                    new CrlNetworkPayloads.SuggestionCommand(CrlNetworkPayloads.SuggestionAction.DELETE, UUID.randomUUID()),
                    new CrlNetworkPayloads.PublishPatch("", "0".repeat(CrlNetworkPayloads.SHA256_LENGTH), new byte[] {1}));
            for (CustomPacketPayload action : actions) {
                CrlNetworkPayloads.ActionResult result = act(player, action);
                assertFalse(result.success(), action.toString());
                assertTrue(result.message().startsWith("You need server administrator permission"), result.message());
            }
        }
    }
}
