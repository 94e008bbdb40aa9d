/*
 * Writes sound packs into a temporary game directory, opens the sound view on a running GameHost
 * and picks the chime, waiting until its listing shows a length of half a second. It then picks
 * the Lower.zip row, confirms with Done and saves. After that, both the managed pack's copy and
 * the loaded resource must equal the Lower pack's chime bytes.
 */
package com.solvara.client;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import com.solvara.GameHost;

import java.nio.file.Path;

import net.minecraft.network.chat.CommonComponents;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ChooseSoundSourceTest {
    @TempDir
    Path gameDir;

    @Test
    void lowerPackChosenForChimeIsServedByTheManagedPack() throws Exception {
        SoundPacks.write(gameDir);
        try (GameHost host = new GameHost(gameDir)) {
            SoundPacks.open(host);
            SoundPacks.choose(host, SoundPacks.CHIME);
            // The default pack's Ogg is timed from its page headers.
            host.runUntil(() -> host.texts().contains("Chime | 0:00.5"));

            host.clickRow("Lower.zip");
            host.click(CommonComponents.GUI_DONE.getString());
            host.clickKey("combinedresourceloader.combined.save");

            assertArrayEquals(SoundPacks.LOWER_CHIME, SoundPacks.managed(gameDir, SoundPacks.CHIME));
            assertArrayEquals(SoundPacks.LOWER_CHIME, TexturePacks.resource(host, SoundPacks.CHIME));
        }
    }
}
