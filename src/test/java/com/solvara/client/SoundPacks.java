package com.solvara.client;

import com.solvara.GameHost;
import com.solvara.TestFiles;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import net.minecraft.client.gui.components.AbstractSelectionList;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.packs.PackSelectionScreen;
import net.minecraft.network.chat.Component;
import org.lwjgl.glfw.GLFW;

/**
 * Sounds in packs: the default pack holds chime (the shipped Ogg), bell and gong; Lower (not
 * selected) its own chime and bell; and the steps a user takes to open one sound's source choice.
 */
final class SoundPacks {
    /**
     * Ids use namespace:path form; managed() drops the namespace to build a file path.
     */
    static final String CHIME = "minecraft:sounds/block/chime.ogg";
    static final String BELL = "minecraft:sounds/block/bell.ogg";
    static final String GONG = "minecraft:sounds/block/gong.ogg";
    /** 0.5 s of a 440 Hz tone, mono, 22050 Hz. */
    static final byte[] OGG = ogg();
    /**
     * Each value is distinct, so the bytes show which pack a sound came from; 4410 frames is 0.1
     * s.
     */
    static final byte[] LOWER_CHIME = wav(0.25F, 4410);
    static final byte[] LOWER_BELL = wav(0.125F, 4410);

    private SoundPacks() {
    }

    private static byte[] ogg() {
        try (InputStream input = SoundPacks.class.getResourceAsStream("/tone.ogg")) {
            return input.readAllBytes();
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }

    /** A mono 44.1 kHz WAV, as the code writes one, holding the same value in every frame. */
    static byte[] wav(float value, int frames) {
        float[] samples = new float[frames];
        Arrays.fill(samples, value);
        // 44100 Hz, one channel.
        return new CrlAudioClip(44100, 1, samples).toWav();
    }

    static void write(Path gameDir) throws IOException {
        Path sounds = Files.createDirectories(gameDir.resolve("vanilla/assets/minecraft/sounds/block"));
        Files.write(sounds.resolve("chime.ogg"), OGG);
        // Bell and gong are WAV data under .ogg names; 0.5 and -0.5 keep them apart.
        Files.write(sounds.resolve("bell.ogg"), wav(0.5F, 4410));
        Files.write(sounds.resolve("gong.ogg"), wav(-0.5F, 4410));
        // No options file lists Lower, so it stays available but not selected.
        Files.write(Files.createDirectories(gameDir.resolve("resourcepacks")).resolve("Lower.zip"), TestFiles.zip(Map.of(
                "pack.mcmeta", TestFiles.mcmeta("Lower"),
                "assets/minecraft/sounds/block/chime.ogg", LOWER_CHIME,
                "assets/minecraft/sounds/block/bell.ogg", LOWER_BELL)));
    }

    /** Opens the resource-pack screen, the combined-resources screen on it, and its sounds list. */
    static CombinedResourceScreen open(GameHost host) {
        PackSelectionScreen packScreen = new PackScreenActionsTest.BridgedPackScreen(host.minecraft);
        host.minecraft.setScreenAndShow(packScreen);
        CombinedResourceScreen screen = new CombinedResourceScreen(packScreen);
        host.minecraft.setScreenAndShow(screen);
        String loading = Component.translatable("combinedresourceloader.combined.loading").getString();
        // The sounds tab is opened only after the loading text is gone.
        host.runUntil(() -> !host.texts().contains(loading));
        host.clickKey("combinedresourceloader.combined.sounds");
        return screen;
    }

    /** On the sounds list: searches for the sound and opens its source choice. */
    static void choose(GameHost host, String resourceId) {
        EditBox search = (EditBox) host.widget(widget -> widget instanceof EditBox);
        // Clicking inside the box focuses it; End and then Backspace until empty clear any earlier
        // search.
        host.clickAt(search.getX() + 4, search.getY() + 4);
        host.key(GLFW.GLFW_KEY_END);
        while (!search.getValue().isEmpty()) {
            host.key(GLFW.GLFW_KEY_BACKSPACE);
        }
        host.type(resourceId);
        // After the search, the first row is the sound searched for.
        clickRow(host, 0);
        host.runUntil(() -> host.screen() instanceof SoundChoiceScreen);
    }

    static List<? extends AbstractSelectionList.Entry<?>> rows(GameHost host) {
        return ((AbstractSelectionList<?>) host.widget(widget -> widget instanceof AbstractSelectionList)).children();
    }

    static void clickRow(GameHost host, int index) {
        AbstractSelectionList.Entry<?> row = rows(host).get(index);
        // The offsets place the click inside the row content, clear of its left edge.
        host.clickAt(row.getContentX() + 40, row.getContentY() + 4);
    }

    static byte[] managed(Path gameDir, String resourceId) throws IOException {
        // For example, CHIME resolves to resourcepacks/CRL
        // Combined/assets/minecraft/sounds/block/chime.ogg; the path always uses the minecraft
        // folder.
        return Files.readAllBytes(gameDir.resolve("resourcepacks/CRL Combined/assets/minecraft/"
                + resourceId.substring(resourceId.indexOf(':') + 1)));
    }
}
