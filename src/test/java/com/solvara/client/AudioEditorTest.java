package com.solvara.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solvara.GameHost;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.network.chat.CommonComponents;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lwjgl.glfw.GLFW;

class AudioEditorTest {
    @TempDir
    Path gameDir;

    @Test
    void bellCutFadedLouderWithASecondTrackIsSavedAsItsOverrideAfterUndoingASilence() throws Exception {
        SoundPacks.write(gameDir);
        Path second = Files.write(gameDir.resolve("second.wav"), SoundPacks.wav(0.25F, 2205));
        try (GameHost host = new GameHost(gameDir)) {
            SoundPacks.open(host);
            SoundPacks.choose(host, SoundPacks.BELL);
            host.clickKey("combinedresourceloader.audio_editor.edit");
            host.runUntil(() -> host.screen() instanceof AudioEditorScreen);

            // The bell is 4410 frames of 0.5 at 44.1 kHz: cut 0.02 s to 0.04 s (882 frames).
            select(host, "0.02", "0.04");
            clickImage(host, 59, 834);
            // Silence the first 0.01 s, then undo it.
            select(host, "0", "0.01");
            clickImage(host, 59, 908);
            clickImage(host, 713, 819);
            // Volume 1.2 (0.3 along the 0-4 slider), fade out over the whole clip (5 s, capped).
            clickImage(host, 1246, 111);
            clickImage(host, 1329, 214);
            host.screen().onFilesDrop(List.of(second));
            // Space previews the mix; with no sound device the preview only logs.
            host.key(GLFW.GLFW_KEY_SPACE);
            clickImage(host, 1153, 1043);
            clickImage(host, 1335, 1043);
            host.click(CommonComponents.GUI_DONE.getString());
            host.clickKey("combinedresourceloader.combined.save");

            CrlAudioClip saved = CrlAudioClip.decode(SoundPacks.managed(gameDir, SoundPacks.BELL));
            assertEquals(3528, saved.frameCount());
            float volume = 4.0F * (float) ((1246 - 1210) / 120.0);
            for (int frame = 0; frame < 3528; frame++) {
                float expected = 16384 / 32767F * volume * (1 - frame / 3528F) + (frame < 2205 ? 8192 / 32767F : 0);
                assertEquals(expected, saved.sampleAt(frame, 0), 2 / 32767F, "frame " + frame);
            }
            assertTrue(CustomSoundStore.isCustomSource(OverrideManager.config().soundOverrides().get(SoundPacks.BELL).packId()));
        }
    }

    @Test
    void speedAndResampleKeepAnEmptyClipEmpty() {
        CrlAudioClip empty = new CrlAudioClip(44100, 2, new float[0]);
        assertEquals(0, empty.speed(2.0F).frameCount());
        assertEquals(0, empty.resampleTo(48000).frameCount());
    }

    /** Types the selection's start and end, in seconds, into the editor's trim fields. */
    private static void select(GameHost host, String start, String end) {
        clickImage(host, 1294, 300);
        type(host, start);
        clickImage(host, 1294, 335);
        type(host, end);
    }

    private static void type(GameHost host, String seconds) {
        for (int press = 0; press < 8; press++) {
            host.key(GLFW.GLFW_KEY_BACKSPACE);
        }
        host.type(seconds);
        host.key(GLFW.GLFW_KEY_ENTER);
    }

    /** Clicks a point of the editor's 1448 x 1086 backdrop, as scaled to the screen. */
    private static void clickImage(GameHost host, double imageX, double imageY) {
        host.clickAt(imageX * host.screen().width / 1448, imageY * host.screen().height / 1086);
    }
}
