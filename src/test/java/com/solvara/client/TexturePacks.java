/*
 * Fixtures and user steps for texture tests on the combined-resources screen. write lays down a
 * vanilla folder with dirt, stone and a dirt model, writes Lower and Upper zips into
 * resourcepacks, and adds an options.txt that selects both. open, rows, clickRow and choose drive
 * the screen through the host's mouse and key input. resource reads what the game's resource
 * manager currently serves, so tests can compare it byte by byte with LOWER_DIRT or UPPER_DIRT.
 */
package com.solvara.client;

import com.solvara.GameHost;
import com.solvara.TestFiles;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import net.minecraft.client.gui.components.AbstractSelectionList;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.packs.PackSelectionScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import org.lwjgl.glfw.GLFW;

/**
 * Packs that all hold dirt (vanilla white, Lower red, Upper blue; Upper selected on top; Upper also
 * has othermod's gem), and the steps a user takes on the combined-resources screen.
 */
final class TexturePacks {
    static final String DIRT = "minecraft:textures/block/dirt.png";
    /**
     * Colours are ARGB, so this is opaque red and UPPER_DIRT is opaque blue.
     */
    static final byte[] LOWER_DIRT = TestFiles.png(16, 16, 0xFFFF0000);
    static final byte[] UPPER_DIRT = TestFiles.png(16, 16, 0xFF0000FF);

    private TexturePacks() {
    }

    static void write(Path gameDir) throws IOException {
        // Creating models/block and walking up two parents gives vanilla/assets/minecraft, which
        // is the root for both the models and textures folders.
        Path vanilla = Files.createDirectories(gameDir.resolve("vanilla/assets/minecraft/models/block")).getParent().getParent();
        Files.createDirectories(vanilla.resolve("textures/block"));
        Files.write(vanilla.resolve("textures/block/dirt.png"), TestFiles.png(16, 16, -1));
        Files.write(vanilla.resolve("textures/block/stone.png"), TestFiles.png(16, 16, 0xFF808080));
        // The dirt model inherits from cube_all and binds "all" to block/dirt. Since cube_all maps
        // the particle to #all, dirt's particle resolves to the dirt texture through the parent.
        Files.writeString(vanilla.resolve("models/block/dirt.json"), "{\"parent\":\"block/cube_all\",\"textures\":{\"all\":\"block/dirt\"}}");
        Files.writeString(vanilla.resolve("models/block/cube_all.json"), "{\"textures\":{\"particle\":\"#all\"}}");
        Path packs = Files.createDirectories(gameDir.resolve("resourcepacks"));
        Files.write(packs.resolve("Lower.zip"), TestFiles.zip(Map.of("pack.mcmeta", TestFiles.mcmeta("Lower"),
                "assets/minecraft/textures/block/dirt.png", LOWER_DIRT)));
        Files.write(packs.resolve("Upper.zip"), TestFiles.zip(Map.of("pack.mcmeta", TestFiles.mcmeta("Upper"),
                "assets/minecraft/textures/block/dirt.png", UPPER_DIRT,
                "assets/othermod/textures/item/gem.png", TestFiles.png(16, 16, 0xFF00FF00))));
        // Lower is listed before Upper, which puts Upper on top when both are selected.
        Files.writeString(gameDir.resolve("options.txt"), "resourcePacks:[\"file/Lower.zip\",\"file/Upper.zip\"]\n");
    }

    /** Opens the resource-pack screen, then the combined-resources screen on it, once its list is loaded. */
    static PackSelectionScreen open(GameHost host) {
        PackSelectionScreen packScreen = new PackScreenActionsTest.BridgedPackScreen(host.minecraft);
        host.minecraft.setScreenAndShow(packScreen);
        host.minecraft.setScreenAndShow(new CombinedResourceScreen(packScreen));
        // An empty row list means the screen is still loading, so clicks wait until it has
        // entries.
        host.runUntil(() -> !rows(host).isEmpty());
        return packScreen;
    }

    /**
     * The first selection list the host finds is used, so the screen must show only one.
     */
    static List<? extends AbstractSelectionList.Entry<?>> rows(GameHost host) {
        return ((AbstractSelectionList<?>) host.widget(widget -> widget instanceof AbstractSelectionList)).children();
    }

    static void clickRow(GameHost host, int index) {
        AbstractSelectionList.Entry<?> row = rows(host).get(index);
        // The click lands at a 40 by 4 pixel offset inside the row's content area.
        host.clickAt(row.getContentX() + 40, row.getContentY() + 4);
    }

    /** Opens the dropdown with this label key and moves that many options down (up when negative) before picking. */
    static void choose(GameHost host, String labelKey, int steps) {
        // Dropdown buttons are labelled "label: value", so the match uses the translated label
        // followed by a colon.
        AbstractWidget button = host.widget(widget -> widget.getMessage().getString().startsWith(Component.translatable(labelKey).getString() + ":"));
        host.clickAt(button.getX() + 4, button.getY() + 4);
        // For example, steps -2 presses Up twice before Enter, and 0 just presses Enter on the
        // current option.
        for (int step = 0; step < Math.abs(steps); step++) {
            host.key(steps > 0 ? GLFW.GLFW_KEY_DOWN : GLFW.GLFW_KEY_UP);
        }
        host.key(GLFW.GLFW_KEY_ENTER);
    }

    static byte[] resource(GameHost host, String id) throws IOException {
        // orElseThrow fails the read when no active pack provides the id.
        try (InputStream input = host.minecraft.getResourceManager().getResource(Identifier.parse(id)).orElseThrow().open()) {
            return input.readAllBytes();
        }
    }
}
