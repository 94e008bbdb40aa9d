package com.solvara.client;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solvara.GameHost;
import com.solvara.TestFiles;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.packs.PackSelectionScreen;
import net.minecraft.network.chat.Component;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PackScreenActionsTest {
    @TempDir
    static Path gameDir;
    static GameHost host;
    static HttpServer web;
    static final byte[] FRESH = TestFiles.texturePack("fresh", "assets/minecraft/textures/block/dirt.png", 0xFF0000FF);

    /** The resource-pack screen as Fabric Loader leaves it with PackSelectionScreenMixin applied. */
    static final class BridgedPackScreen extends PackSelectionScreen implements PackSelectionScreenBridge {
        private PackScreenActions actions;

        BridgedPackScreen(Minecraft minecraft) {
            super(minecraft.getResourcePackRepository(), repository -> { }, minecraft.getResourcePackDirectory(),
                    Component.literal("Resource Packs"));
        }

        @Override
        protected void init() {
            super.init();
            if (actions == null) {
                actions = PackScreenActions.forScreen(this, minecraft.getResourcePackDirectory(), () -> { });
            }
            actions.addButtons(this::addRenderableWidget);
        }

        @Override
        public void combinedresourceloader$refreshUrlPackActions() {
            actions.refresh();
        }

        @Override
        public void combinedresourceloader$reloadPacks() {
        }
    }

    @BeforeAll
    static void start() throws IOException {
        TexturePacks.write(gameDir);
        web = TestFiles.serve(Map.of("/Synced.zip", FRESH));
        Files.write(gameDir.resolve("resourcepacks/Synced.zip"), TestFiles.texturePack("stale", "pack.png", -1));
        Files.createDirectories(gameDir.resolve("CRL"));
        Files.writeString(gameDir.resolve("CRL/url_packs.json"), "{\"schemaVersion\": 1, \"packs\": {\"Synced.zip\": \""
                + TestFiles.url(web, "/Synced.zip") + "\"}}");
        host = new GameHost(gameDir);
    }

    @AfterAll
    static void stop() {
        host.close();
        web.stop(0);
    }

    /** What TransferableSelectionListPackEntryMixin does on a left click on a pack in the list. */
    private static BridgedPackScreen openAndClickPack(String packId) {
        BridgedPackScreen screen = new BridgedPackScreen(host.minecraft);
        host.minecraft.setScreenAndShow(screen);
        LocalPackSelection.select(packId);
        screen.combinedresourceloader$refreshUrlPackActions();
        return screen;
    }

    @Test
    void packScreenOpensCombinedResourcesAndTheClickedPacksContents() {
        BridgedPackScreen screen = openAndClickPack("file/Lower.zip");
        host.clickKey("combinedresourceloader.pack_screen.combined");
        assertInstanceOf(CombinedResourceScreen.class, host.screen());
        host.click("Done");
        assertSame(screen, host.screen());

        host.clickKey("combinedresourceloader.pack_screen.contents");
        PackContentsScreen contents = assertInstanceOf(PackContentsScreen.class, host.screen());
        assertTrue(host.texts().contains("Lower.zip"));
        // What a texture row of the contents does (the stand-in lists no rows: see PackContents).
        host.minecraft.setScreenAndShow(CombinedResourceScreen.forTexture(screen, contents, TexturePacks.DIRT));
        host.runUntil(() -> TexturePacks.rows(host).size() == 1);
        host.click("Done");
        assertSame(contents, host.screen());
    }

    @Test
    void urlPackSyncsFromItsUrlAndForgetDropsTheRecord() {
        openAndClickPack("file/Synced.zip");
        host.clickKey("combinedresourceloader.url_pack.sync");
        Path pack = gameDir.resolve("resourcepacks/Synced.zip");
        host.runUntil(() -> Arrays.equals(FRESH, read(pack)) && !ClientUrlPackSync.isSyncing("file/Synced.zip"));
        assertArrayEquals(FRESH, read(pack));

        host.clickKey("combinedresourceloader.url_pack.forget");
        assertNull(ClientUrlPackStore.urlForPackId("file/Synced.zip"));
        assertFalse(host.texts().contains(Component.translatable("combinedresourceloader.url_pack.forget").getString()));
    }

    private static byte[] read(Path file) {
        try {
            return Files.readAllBytes(file);
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }
}
