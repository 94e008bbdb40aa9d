/*
 * Tests the buttons PackScreenActions adds to the resource-pack screen: opening the
 * combined-resources and pack-contents screens, and syncing, forgetting and deleting packs
 * recorded with a URL. BridgedPackScreen does in plain Java what the mixin adds to the screen,
 * reaching PackSelectionScreen's private members by reflection. start writes the test texture
 * packs, serves fresh bytes for Synced.zip from a local HttpServer, and writes a stale Synced.zip
 * and a Gone.zip. It then records both URLs in url_packs.json before the shared GameHost starts,
 * and only Synced.zip's URL is served. openAndClickPack does what a left click on a pack does
 * before each action is tried.
 */
package com.solvara.client;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solvara.GameHost;
import com.solvara.TestFiles;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.packs.PackSelectionModel;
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
    /**
     * The body served for Synced.zip; the sync test compares the local file against it.
     */
    static final byte[] FRESH = TestFiles.texturePack("fresh", "assets/minecraft/textures/block/dirt.png", 0xFF0000FF);

    /** The resource-pack screen as Fabric Loader leaves it with PackSelectionScreenMixin applied. */
    static final class BridgedPackScreen extends PackSelectionScreen implements PackSelectionScreenBridge {
        /**
         * Created on the first init only, so the same actions object serves the screen whenever
         * init runs again, while its buttons are added anew to each fresh widget list.
         */
        private PackScreenActions actions;

        BridgedPackScreen(Minecraft minecraft) {
            super(minecraft.getResourcePackRepository(), minecraft.options::updateResourcePacks, minecraft.getResourcePackDirectory(),
                    Component.literal("Resource Packs"));
        }

        @Override
        protected void init() {
            super.init();
            if (actions == null) {
                // The screen's own reload is handed over as the callback actions use to rescan
                // packs.
                actions = PackScreenActions.forScreen(this, minecraft.getResourcePackDirectory(), this::reloadPacks);
            }
            actions.addButtons(this::addRenderableWidget);
        }

        @Override
        public void combinedresourceloader$refreshUrlPackActions() {
            actions.refresh();
        }

        @Override
        public void combinedresourceloader$reloadPacks() {
            // The order matters: the model is reloaded first, the managed pack is then selected in
            // it, and populateLists last rebuilds both lists from the updated model.
            reloadPacks();
            try {
                Field model = PackSelectionScreen.class.getDeclaredField("model");
                model.setAccessible(true);
                PackScreenActions.selectManagedPack((PackSelectionModel) model.get(this));
            } catch (ReflectiveOperationException exception) {
                throw new IllegalStateException(exception);
            }
            call("populateLists");
        }

        /** The screen's own private reload, which the mixin shadows. */
        private void reloadPacks() {
            call("reload");
        }

        /**
         * Invokes a no-argument private method of PackSelectionScreen by name, turning any
         * reflection failure into an IllegalStateException.
         */
        private void call(String shadowed) {
            try {
                Method method = PackSelectionScreen.class.getDeclaredMethod(shadowed);
                method.setAccessible(true);
                method.invoke(this);
            } catch (ReflectiveOperationException exception) {
                throw new IllegalStateException(exception);
            }
        }
    }

    @BeforeAll
    static void start() throws IOException {
        TexturePacks.write(gameDir);
        web = TestFiles.serve(Map.of("/Synced.zip", FRESH));
        Files.write(gameDir.resolve("resourcepacks/Synced.zip"), TestFiles.texturePack("stale", "pack.png", -1));
        Files.write(gameDir.resolve("resourcepacks/Gone.zip"), TestFiles.texturePack("gone", "pack.png", -1));
        Files.createDirectories(gameDir.resolve("CRL"));
        // Maps each pack file name to the URL it came from.
        Files.writeString(gameDir.resolve("CRL/url_packs.json"), "{\"schemaVersion\": 1, \"packs\": {\"Synced.zip\": \""
                + TestFiles.url(web, "/Synced.zip") + "\", \"Gone.zip\": \"" + TestFiles.url(web, "/Gone.zip") + "\"}}");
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
        // Marks the pack as the clicked one, and the refresh then redraws the buttons for it.
        LocalPackSelection.select(packId);
        screen.combinedresourceloader$refreshUrlPackActions();
        return screen;
    }

    @Test
    void packScreenOpensCombinedResourcesAndTheClickedPacksContents() {
        BridgedPackScreen screen = openAndClickPack("vanilla");
        host.clickKey("combinedresourceloader.pack_screen.combined");
        assertInstanceOf(CombinedResourceScreen.class, host.screen());
        host.click("Done");
        assertSame(screen, host.screen());

        host.clickKey("combinedresourceloader.pack_screen.contents");
        PackContentsScreen contents = assertInstanceOf(PackContentsScreen.class, host.screen());
        // The listing fills in over ticks; the four rows are dirt and stone textures and two block
        // models.
        host.runUntil(() -> TexturePacks.rows(host).size() == 4);
        assertTrue(host.texts().contains("Default"));
        // Textures come before models, though models/ sorts first by path.
        assertEquals(List.of(TexturePacks.DIRT, "minecraft:textures/block/stone.png", "minecraft:models/block/cube_all.json",
                "minecraft:models/block/dirt.json"), listedIds());
        // Typing narrows the list to ids containing dirt, here the dirt texture and dirt model.
        host.type("dirt");
        assertEquals(List.of(TexturePacks.DIRT, "minecraft:models/block/dirt.json"), listedIds());
        // Option 1 of the file filter leaves only the texture.
        TexturePacks.choose(host, "combinedresourceloader.pack_contents.filter.file", 1);
        assertEquals(List.of(TexturePacks.DIRT), listedIds());

        // Clicking a row opens the combined view of that resource, and its Done returns to the
        // contents screen rather than the pack screen.
        TexturePacks.clickRow(host, 0);
        assertInstanceOf(CombinedResourceScreen.class, host.screen());
        host.runUntil(() -> TexturePacks.rows(host).size() == 1);
        host.click("Done");
        assertSame(contents, host.screen());
    }

    @Test
    void urlPackSyncsFromItsUrlAndForgetOrDeleteDropsTheRecord() {
        openAndClickPack("file/Synced.zip");
        host.clickKey("combinedresourceloader.url_pack.sync");
        Path pack = gameDir.resolve("resourcepacks/Synced.zip");
        // Waits for both the fresh bytes and the end of the sync, so the file is not compared
        // while it may still be written.
        host.runUntil(() -> Arrays.equals(FRESH, read(pack)) && !ClientUrlPackSync.isSyncing("file/Synced.zip"));
        assertArrayEquals(FRESH, read(pack));

        // Forget removes the URL record, and the Forget button goes with it.
        host.clickKey("combinedresourceloader.url_pack.forget");
        assertNull(ClientUrlPackStore.urlForPackId("file/Synced.zip"));
        assertFalse(host.texts().contains(Component.translatable("combinedresourceloader.url_pack.forget").getString()));

        BridgedPackScreen screen = openAndClickPack("file/Gone.zip");
        // Delete asks for confirmation; Yes returns to the same screen with the file and its
        // record gone.
        host.clickKey("combinedresourceloader.url_pack.delete");
        host.click("Yes");
        assertSame(screen, host.screen());
        assertFalse(Files.exists(gameDir.resolve("resourcepacks/Gone.zip")));
        assertNull(ClientUrlPackStore.urlForPackId("file/Gone.zip"));
    }

    private static List<String> listedIds() {
        // Keeps only the resource ids shown on screen, in the order they are drawn.
        return host.texts().stream().filter(text -> text.startsWith("minecraft:")).toList();
    }

    private static byte[] read(Path file) {
        // Wraps IOException so the read can run inside a runUntil lambda.
        try {
            return Files.readAllBytes(file);
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }
}
