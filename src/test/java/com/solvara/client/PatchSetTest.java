/*
 * Checks that a patch published on the server is added above the client's resource packs while the
 * pack it targets is selected, and is dropped once that pack is deselected. An admin peer
 * publishes a zip patch for pack A, which holds a dirt texture and a sound. Steve then joins,
 * selects A and downloads it. The reload hook of ReloadableResourceManagerMixin, called directly
 * on the current pack list, must then end with a pack serving the patch's bytes. After Steve
 * chooses no server packs, the hook must return the pack list unchanged.
 */
package com.solvara.client;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solvara.GameHost;
import com.solvara.Mixins;
import com.solvara.TestFiles;
import com.solvara.TestHost;
import com.solvara.client.mixin.ReloadableResourceManagerMixin;
import com.solvara.network.CrlNetworkPayloads;
import com.solvara.server.FileHashes;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import net.minecraft.network.Connection;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.IoSupplier;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PatchSetTest {
    @TempDir
    Path gameDir;

    @SuppressWarnings("unchecked")
    private static List<PackResources> reloadPacks(GameHost host) throws Exception {
        return (List<PackResources>) Mixins.call(new ReloadableResourceManagerMixin(),
                "combinedresourceloader$appendServerPatch", host.minecraft.getResourceManager().listPacks());
    }

    @Test
    void patchIsServedAboveEveryPackUntilItNoLongerApplies() throws Exception {
        Path packs = Files.createDirectories(gameDir.resolve("server/CRL/texturepack"));
        Files.write(packs.resolve("A.zip"), TestFiles.texturePack("a", "assets/minecraft/textures/block/dirt.png", -1));
        Files.write(packs.resolve("B.zip"), TestFiles.texturePack("b", "assets/minecraft/textures/block/dirt.png", -1));
        // The patch targets A by this id: "a-" followed by the first ten characters of
        // FileHashes.sha256 of "a.zip".
        String packA = "a-" + FileHashes.sha256("a.zip").substring(0, 10);
        byte[] texture = TestFiles.png(16, 16, 0xFFFF0000);
        byte[] sound = "OggS-test-sound".getBytes();
        // Besides crl-patch.json, the patch carries a texture and a sound, so resources other than
        // textures are served too.
        byte[] patch = TestFiles.zip(Map.of("crl-patch.json", "{}".getBytes(),
                "assets/minecraft/textures/block/dirt.png", texture,
                "assets/minecraft/sounds/dig/grass1.ogg", sound));

        try (GameHost host = new GameHost(gameDir)) {
            host.startServer();
            TestHost.Peer admin = host.peer("Admin", true);
            admin.await(CrlNetworkPayloads.ServerState.class);
            admin.send(new CrlNetworkPayloads.PackSelection(List.of()));
            admin.await(CrlNetworkPayloads.SuggestionState.class);
            // The publish carries the target pack id, the SHA-256 of the patch bytes and the bytes
            // themselves.
            admin.send(new CrlNetworkPayloads.PublishPatch(packA, FileHashes.sha256(patch), patch));
            assertTrue(admin.await(CrlNetworkPayloads.ActionResult.class).success());

            host.join("Steve", false);
            host.runUntil(() -> host.screen() instanceof ServerPackSelectionScreen);
            // Clicking the unselected A row selects it before the download.
            host.click("Not selected: A");
            host.clickKey("combinedresourceloader.server_packs.download");
            // Waits for the play phase, no pending server work and no loading overlay, so the
            // download and reload are finished.
            host.runUntil(() -> host.connection.clientPhase() == Connection.Phase.PLAY && !ClientServerContent.isBusy()
                    && host.minecraft.gui.overlay() == null);

            List<PackResources> reloaded = reloadPacks(host);
            // The patch is the last pack in the list, which puts it above every other pack.
            IoSupplier<InputStream> served = reloaded.getLast().getResource(PackType.CLIENT_RESOURCES,
                    Identifier.withDefaultNamespace("textures/block/dirt.png"));
            try (InputStream input = served.get()) {
                assertArrayEquals(texture, input.readAllBytes());
            }
            try (InputStream input = reloaded.getLast().getResource(PackType.CLIENT_RESOURCES,
                    Identifier.withDefaultNamespace("sounds/dig/grass1.ogg")).get()) {
                assertArrayEquals(sound, input.readAllBytes());
            }

            ClientServerContent.openServerPackSelection(null);
            host.click("Selected: A");
            host.clickKey("combinedresourceloader.server_packs.none");
            host.runUntil(() -> !ClientServerContent.isBusy() && host.minecraft.gui.overlay() == null);
            // With no server pack selected, the hook adds nothing and returns the same list.
            assertEquals(host.minecraft.getResourceManager().listPacks(), reloadPacks(host));
        }
    }
}
