package com.solvara.client;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.solvara.GameHost;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ChooseTextureSourceTest {
    @TempDir
    Path gameDir;

    @Test
    void lowerPackChosenForDirtIsWrittenIntoTheManagedPackOnTop() throws Exception {
        TexturePacks.write(gameDir);
        try (GameHost host = new GameHost(gameDir)) {
            TexturePacks.open(host);
            host.type("dirt");
            TexturePacks.clickRow(host, 0);
            // Pack order, automatic, vanilla, Lower, Upper.
            TexturePacks.choose(host, "combinedresourceloader.combined.source", 3);
            host.clickKey("combinedresourceloader.combined.save");

            assertEquals("file/CRL Combined", OverrideManager.config().activeManagedPackId());
            assertArrayEquals(TexturePacks.LOWER_DIRT, Files.readAllBytes(
                    gameDir.resolve("resourcepacks/CRL Combined/assets/minecraft/textures/block/dirt.png")));
            List<String> selected = List.copyOf(host.minecraft.getResourcePackRepository().getSelectedIds());
            assertEquals("file/CRL Combined", selected.getLast());
            assertArrayEquals(TexturePacks.LOWER_DIRT, TexturePacks.resource(host, TexturePacks.DIRT));
        }
    }
}
