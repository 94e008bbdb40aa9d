/*
 * Exercises the sound clipboard on the combined-resources screen with the SoundPacks fixtures.
 * Chime's source from Lower is copied and then swapped with bell's source. After that, gong's
 * source is applied to chime, and the copied source replaces gong's. Each step is checked through
 * effectiveSoundSource, which gives the pack id and resource id that a sound currently plays from.
 */
package com.solvara.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.solvara.GameHost;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SoundClipboardTest {
    @TempDir
    Path gameDir;

    @Test
    void chimesCopiedSourceIsSwappedWithBellAppliedFromGongAndReplacesGong() throws Exception {
        SoundPacks.write(gameDir);
        try (GameHost host = new GameHost(gameDir)) {
            CombinedResourceScreen combined = SoundPacks.open(host);
            // The catalog is built from every available pack and is used only to look up the sound
            // entries passed to effectiveSoundSource.
            SoundCatalog catalog = SoundCatalog.scan(List.copyOf(host.minecraft.getResourcePackRepository().getAvailablePacks()));
            SoundOverride lowerChime = new SoundOverride("file/Lower.zip", SoundPacks.CHIME);

            // Chime is taken from Lower and copied, and Done returns to the sounds list.
            SoundPacks.choose(host, SoundPacks.CHIME);
            host.clickRow("Lower.zip");
            host.clickKey("combinedresourceloader.clipboard.copy");
            host.click(CommonComponents.GUI_DONE.getString());

            // Swap: bell takes chime's copied source, chime takes bell's.
            openClipboardOn(host, SoundPacks.BELL);
            host.clickKey("combinedresourceloader.clipboard.swap");
            assertEquals(lowerChime, combined.effectiveSoundSource(catalog.sound(SoundPacks.BELL)));
            // Bell had no override, so after the swap chime plays vanilla's bell.
            assertEquals(new SoundOverride("vanilla", SoundPacks.BELL), combined.effectiveSoundSource(catalog.sound(SoundPacks.CHIME)));
            host.click(CommonComponents.GUI_DONE.getString());
            host.click(CommonComponents.GUI_DONE.getString());

            // Apply mode pushes gong's source onto chime; Replace gives gong the copied source.
            openClipboardOn(host, SoundPacks.GONG);
            // The label is matched with the status off, so this click turns apply mode on, and
            // that alone sets chime to gong's vanilla source.
            host.click(Component.translatable("combinedresourceloader.clipboard.apply_mode", CommonComponents.optionStatus(false)).getString());
            assertEquals(new SoundOverride("vanilla", SoundPacks.GONG), combined.effectiveSoundSource(catalog.sound(SoundPacks.CHIME)));
            host.clickKey("combinedresourceloader.clipboard.replace");
            assertEquals(lowerChime, combined.effectiveSoundSource(catalog.sound(SoundPacks.GONG)));
            // Replace changes only gong, and chime keeps the gong source it got in apply mode.
            assertEquals(new SoundOverride("vanilla", SoundPacks.GONG), combined.effectiveSoundSource(catalog.sound(SoundPacks.CHIME)));
        }
    }

    /** Opens the sound's source choice, its clipboard, and selects the one copied entry. */
    private static void openClipboardOn(GameHost host, String resourceId) {
        // Only one entry has been copied, so row 0 is the copied chime source.
        SoundPacks.choose(host, resourceId);
        host.clickKey("combinedresourceloader.clipboard.open");
        SoundPacks.clickRow(host, 0);
    }
}
