package com.solvara.client;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solvara.GameHost;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UploadCustomSoundTest {
    @TempDir
    Path gameDir;

    @Test
    void droppedWavBecomesChimesOverrideWhileUnsupportedOrBrokenFilesAreRefused() throws Exception {
        SoundPacks.write(gameDir);
        byte[] song = SoundPacks.wav(0.75F, 8820);
        Path wav = Files.write(gameDir.resolve("song.wav"), song);
        Path mp3 = Files.write(gameDir.resolve("song.mp3"), song);
        Path broken = Files.write(gameDir.resolve("broken.wav"), "not audio".getBytes());
        try (GameHost host = new GameHost(gameDir)) {
            SoundPacks.open(host);
            SoundPacks.choose(host, SoundPacks.CHIME);

            host.screen().onFilesDrop(List.of(mp3));
            assertTrue(host.shows(Component.translatable("combinedresourceloader.sounds.drop_unsupported").getString()));
            host.screen().onFilesDrop(List.of(broken));
            assertTrue(host.shows(Component.translatable("combinedresourceloader.sounds.upload.invalid", "broken.wav").getString()));

            host.screen().onFilesDrop(List.of(wav));
            assertTrue(host.shows(Component.translatable("combinedresourceloader.sounds.upload.ready", "song.wav").getString()));
            // The custom row is timed from the WAV header: 8820 frames at 44.1 kHz.
            assertTrue(host.texts().contains("Chime | 0:00.2"));
            List<Path> stored = Files.list(CustomSoundStore.root()).toList();
            assertEquals(1, stored.size());
            assertArrayEquals(song, Files.readAllBytes(stored.getFirst()));

            host.click(CommonComponents.GUI_DONE.getString());
            host.clickKey("combinedresourceloader.combined.save");
            assertArrayEquals(song, SoundPacks.managed(gameDir, SoundPacks.CHIME));
            assertArrayEquals(song, TexturePacks.resource(host, SoundPacks.CHIME));
        }
    }
}
