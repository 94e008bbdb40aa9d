/*
 * Runs a full round trip in which an admin client publishes local overrides to the server, scoped
 * to one server pack, and a second player receives them as a patch set. Two server packs, A and B,
 * are written to the server's pack folder, and a local pack, Mine, holds a red dirt texture and a
 * sound. The peer Alex selects pack A before the admin publishes, and the admin scopes the patch
 * to A. The test then takes the patch pack that the resource-manager mixin appends and checks that
 * its bytes match the local files.
 */
package com.solvara.client;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import com.solvara.GameHost;
import com.solvara.Mixins;
import com.solvara.TestFiles;
import com.solvara.TestHost;
import com.solvara.client.mixin.ReloadableResourceManagerMixin;
import com.solvara.network.CrlNetworkPayloads;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import net.minecraft.network.Connection;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackType;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PublishRefreshTest {
    @TempDir
    Path gameDir;

    @Test
    void adminPublishesOverridesScopedToAServerPackAndClientsApplyThem() throws Exception {
        // The server reads its packs from server/CRL/texturepack under the game directory. Both
        // packs replace only sand, so neither one provides dirt or the sound that is checked
        // later.
        Path serverPacks = Files.createDirectories(gameDir.resolve("server/CRL/texturepack"));
        for (String name : List.of("A", "B")) {
            Files.write(serverPacks.resolve(name + ".zip"), TestFiles.texturePack(name, "assets/minecraft/textures/block/sand.png", -1));
        }
        byte[] texture = TestFiles.png(16, 16, 0xFFFF0000);
        // These bytes are only compared after they are read back, so they need not be real Ogg
        // audio.
        byte[] sound = "OggS-mine".getBytes();
        Files.write(Files.createDirectories(gameDir.resolve("resourcepacks")).resolve("Mine.zip"), TestFiles.zip(Map.of(
                "pack.mcmeta", TestFiles.mcmeta("mine"),
                "assets/minecraft/textures/block/dirt.png", texture,
                "assets/minecraft/sounds/mine.ogg", sound)));

        try (GameHost host = new GameHost(gameDir)) {
            host.startServer();
            TestHost.Peer alex = host.peer("Alex", false);
            // Alex takes the first pack id from the server's state payload, which is A, because
            // the later patch set is matched against this id.
            String packA = alex.await(CrlNetworkPayloads.ServerState.class).packs().getFirst().id();
            alex.send(new CrlNetworkPayloads.PackSelection(List.of(packA)));
            // The second argument true is the flag these tests give the admin player, and the peer
            // above uses false.
            host.join("Admin", true);
            host.runUntil(() -> host.screen() instanceof ServerPackSelectionScreen);
            host.click("Not selected: A");
            host.clickKey("combinedresourceloader.server_packs.download");
            // The test waits until the download has finished and the client is in play before it
            // saves and publishes anything.
            host.runUntil(() -> host.connection.clientPhase() == Connection.Phase.PLAY && !ClientServerContent.isBusy());

            // Dirt is taken from Mine.zip, and the grass dig sound is taken from Mine's own
            // mine.ogg under a different id; the three false flags are passed unchanged.
            OverrideManager.saveResources(Map.of("minecraft:textures/block/dirt.png", "file/Mine.zip"),
                    Map.of("minecraft:sounds/dig/grass1.ogg", new SoundOverride("file/Mine.zip", "minecraft:sounds/mine.ogg")),
                    false, false, false);
            // Publishing opens the target screen, and picking A there sets the patch's scope pack.
            ClientServerContent.publishRefresh(null);
            host.runUntil(() -> host.screen() instanceof ServerPatchTargetScreen);
            host.click("A");
            host.click("Done");

            // The condition needs exactly one patch in the set and requires its scope to equal
            // Alex's selected pack.
            host.runUntil(() -> alex.inbox.stream().anyMatch(payload -> payload instanceof CrlNetworkPayloads.PatchSet set
                    && set.patches().size() == 1 && set.patches().getFirst().scopePackId().equals(packA)));
            // The admin's own reload that applies the patch must finish before the resource
            // manager's pack list is read.
            host.runUntil(() -> !ClientServerContent.isBusy() && host.minecraft.gui.overlay() == null);
            // The mixin handler is called on the current pack list, and the last element of its
            // result is treated as the server patch.
            @SuppressWarnings("unchecked")
            PackResources patch = ((List<PackResources>) Mixins.call(new ReloadableResourceManagerMixin(),
                    "combinedresourceloader$appendServerPatch", host.minecraft.getResourceManager().listPacks())).getLast();
            // Both resources are looked up under the target ids, dirt.png and grass1.ogg, so the
            // patch serves the Mine bytes under the names it overrides.
            try (InputStream input = patch.getResource(PackType.CLIENT_RESOURCES,
                    Identifier.withDefaultNamespace("textures/block/dirt.png")).get()) {
                assertArrayEquals(texture, input.readAllBytes());
            }
            try (InputStream input = patch.getResource(PackType.CLIENT_RESOURCES,
                    Identifier.withDefaultNamespace("sounds/dig/grass1.ogg")).get()) {
                assertArrayEquals(sound, input.readAllBytes());
            }
        }
    }
}
