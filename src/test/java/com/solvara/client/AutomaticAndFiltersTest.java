/*
 * Opens the texture screen over the packs that TexturePacks writes and narrows its list with the
 * mod filter, the type filter and the search box, checking the row count after each step. It then
 * sets the remaining dirt row's source to automatic and saves, checking the stored override and
 * the managed file. Finally it steps the source back and saves again, checking that both are
 * removed.
 */
package com.solvara.client;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solvara.GameHost;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AutomaticAndFiltersTest {
    @TempDir
    Path gameDir;

    @Test
    void filtersNarrowTheListAndAutomaticThenPackOrderSave() throws Exception {
        TexturePacks.write(gameDir);
        Path managedDirt = gameDir.resolve("resourcepacks/CRL Combined/assets/minecraft/textures/block/dirt.png");
        try (GameHost host = new GameHost(gameDir)) {
            TexturePacks.open(host);
            assertEquals(3, TexturePacks.rows(host).size());
            // All, minecraft, othermod.
            TexturePacks.choose(host, "combinedresourceloader.filter.mod", 2);
            assertEquals(1, TexturePacks.rows(host).size());
            assertTrue(host.texts().contains("othermod:textures/item/gem.png"));
            // Two steps back return the mod filter to All before the type filter is tried.
            TexturePacks.choose(host, "combinedresourceloader.filter.mod", -2);
            TexturePacks.choose(host, "combinedresourceloader.filter.type", 1);
            assertEquals(2, TexturePacks.rows(host).size());
            AbstractWidget search = host.widget(widget -> widget instanceof EditBox);
            // Clicking inside the box focuses it, so the typed text reaches it.
            host.clickAt(search.getX() + 4, search.getY() + 4);
            host.type("dirt");
            assertEquals(1, TexturePacks.rows(host).size());

            // After the search only one row is left, so index 0 is the dirt texture.
            TexturePacks.clickRow(host, 0);
            TexturePacks.choose(host, "combinedresourceloader.combined.source", 1);
            host.clickKey("combinedresourceloader.combined.save");
            assertEquals(AutomaticSelection.AUTOMATIC, OverrideManager.config().textureOverrides().get(TexturePacks.DIRT));
            assertArrayEquals(TexturePacks.UPPER_DIRT, Files.readAllBytes(managedDirt));

            TexturePacks.choose(host, "combinedresourceloader.combined.source", -1);
            host.clickKey("combinedresourceloader.combined.save");
            assertTrue(OverrideManager.config().textureOverrides().isEmpty());
            assertFalse(Files.exists(managedDirt));
            // With no override the game still resolves dirt to the same bytes, from pack order
            // alone.
            assertArrayEquals(TexturePacks.UPPER_DIRT, TexturePacks.resource(host, TexturePacks.DIRT));
        }
    }
}
