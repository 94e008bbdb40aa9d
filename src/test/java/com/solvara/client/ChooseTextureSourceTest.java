/*
 * Writes texture packs, opens the pack screen, filters it to dirt and picks a source for the first
 * row, then saves. The managed pack must become active, with the Lower dirt written into its
 * folder. It must sit last among the selected ids and serve that image. Leaving through both Done
 * buttons must keep it last, in options.txt too, and it must still serve the same texture after
 * the reload.
 */
package com.solvara.client;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solvara.GameHost;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.gui.screens.packs.PackSelectionScreen;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ChooseTextureSourceTest {
    @TempDir
    Path gameDir;

    @Test
    void lowerPackChosenForDirtIsWrittenIntoTheManagedPackOnTopAndKeptByThePackScreensDone() throws Exception {
        TexturePacks.write(gameDir);
        try (GameHost host = new GameHost(gameDir)) {
            PackSelectionScreen packScreen = TexturePacks.open(host);
            host.type("dirt");
            TexturePacks.clickRow(host, 0);
            // Pack order, automatic, vanilla, Lower, Upper.
            TexturePacks.choose(host, "combinedresourceloader.combined.source", 3);
            host.clickKey("combinedresourceloader.combined.save");

            assertEquals("file/CRL Combined", OverrideManager.config().activeManagedPackId());
            assertArrayEquals(TexturePacks.LOWER_DIRT, Files.readAllBytes(
                    gameDir.resolve("resourcepacks/CRL Combined/assets/minecraft/textures/block/dirt.png")));
            List<String> selected = List.copyOf(host.minecraft.getResourcePackRepository().getSelectedIds());
            // The last selected id is the pack applied above all others, which is what puts its
            // dirt texture in front.
            assertEquals("file/CRL Combined", selected.getLast());
            assertArrayEquals(TexturePacks.LOWER_DIRT, TexturePacks.resource(host, TexturePacks.DIRT));

            // The first Done only closes the combined view and returns to the same pack screen
            // object captured when it opened.
            host.click("Done");
            assertSame(packScreen, host.screen());
            // The second Done closes the pack screen itself, so the selection is checked again
            // after it has been applied.
            host.click("Done");
            selected = List.copyOf(host.minecraft.getResourcePackRepository().getSelectedIds());
            assertEquals("file/CRL Combined", selected.getLast());
            assertTrue(Files.readString(gameDir.resolve("options.txt")).contains("\"file/CRL Combined\"]"));
            // Waits for the reload overlay to go away so the final read sees the reloaded
            // resources.
            host.runUntil(() -> host.minecraft.gui.overlay() == null);
            assertArrayEquals(TexturePacks.LOWER_DIRT, TexturePacks.resource(host, TexturePacks.DIRT));
        }
    }
}
