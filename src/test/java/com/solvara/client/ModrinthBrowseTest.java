/*
 * Tests the Modrinth browse screen against a LocalModrinth server fed from project folders in a
 * temporary directory, with one GameHost shared by all tests. start builds 22 listable packs plus
 * projects that cover build choice by game version and a download that is not a texture pack. It
 * points the client at the local API through the crl.modrinthApiRoot property before the host is
 * created. Each test opens the browser from a bridged pack screen, searches by typing, and
 * installs into the game's resource-pack folder, where ClientUrlPackStore records the pack's URL.
 * Some tests delete server files mid-test to make a later step fail or fall back to another build.
 */
package com.solvara.client;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solvara.GameHost;
import com.solvara.TestFiles;
import example.modrinth.LocalModrinth;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.List;
import java.util.Map;

import net.minecraft.SharedConstants;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.AlertScreen;
import net.minecraft.client.gui.screens.packs.PackSelectionScreen;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ModrinthBrowseTest {
    /**
     * The running game's version name; a build tagged with it counts as made for this game.
     */
    private static final String GAME = SharedConstants.getCurrentVersion().name();
    private static final String INSTALL = "combinedresourceloader.browse.install";
    private static final String FAILED = "combinedresourceloader.url_pack.failed.title";
    @TempDir
    static Path dir;
    static Path packs;
    static Path resourcepacks;
    static LocalModrinth modrinth;
    static GameHost host;
    PackSelectionScreen packScreen;

    /** A project folder of the local server; builds are file/game-version pairs, oldest first. */
    private static void project(String slug, String title, int downloads, String... builds) throws Exception {
        Path folder = Files.createDirectories(packs.resolve(slug));
        StringBuilder versions = new StringBuilder();
        for (int i = 0; i < builds.length; i += 2) {
            Path zip = folder.resolve(builds[i]);
            Files.write(zip, TestFiles.texturePack(builds[i], "assets/minecraft/textures/block/dirt.png", -1));
            // i steps by 2, so each build is two minutes newer than the one before: for gamma, 1.0
            // is at the base time, 2.0 two minutes later and 3.0 four minutes later.
            Files.setLastModifiedTime(zip, FileTime.fromMillis(1_700_000_000_000L + i * 60_000L));
            versions.append(i == 0 ? "" : ",").append("\"" + builds[i] + "\":{\"game_versions\":[\"" + builds[i + 1] + "\"]}");
        }
        Files.writeString(folder.resolve("project.json"), "{\"title\":\"" + title + "\",\"author\":\"anna\",\"downloads\":"
                + downloads + ",\"versions\":{" + versions + "}}");
    }

    @BeforeAll
    static void start() throws Exception {
        packs = dir.resolve("modrinth");
        for (int i = 0; i < 22; i++) {
            // Downloads fall by 100 per index, from 5000 for Pack 00 to 3000 for Pack 20, and Pack
            // 21 gets just 1.
            project("pack%02d".formatted(i), "Pack %02d".formatted(i), i == 21 ? 1 : 5000 - i * 100, "p%d.zip".formatted(i), GAME);
        }
        // Its only build is for 1.20.1, and browsesPagesNarrowsAndReportsNoResults asserts it is
        // never listed.
        project("old", "Old Times", 9999, "old.zip", "1.20.1");
        // Alpha's newer build targets 26.2, so an install for this game must pick alpha-1.0.zip.
        project("alpha", "Alpha", 50, "alpha-1.0.zip", GAME, "alpha-2.0.zip", "26.2");
        project("gamma", "Gamma", 50, "gamma-1.0.zip", "1.21.9", "gamma-2.0.zip", "1.21.10", "gamma-3.0.zip", GAME);
        project("delta", "Delta", 50, "delta-1.0.zip", "1.21.9", "delta-2.0.zip", GAME);
        project("broken", "Broken", 50, "broken-1.0.zip", GAME);
        // Replaces the broken build with a zip holding only readme.txt, so the download succeeds
        // but does not yield a texture pack.
        Files.write(packs.resolve("broken/broken-1.0.zip"), TestFiles.zip(Map.of("readme.txt", new byte[1])));
        modrinth = LocalModrinth.start(packs, 0);
        // Must be set before the GameHost is created, so the client's Modrinth requests go to the
        // local server.
        System.setProperty("crl.modrinthApiRoot", modrinth.apiRoot());
        host = new GameHost(dir.resolve("game"));
        resourcepacks = host.minecraft.getResourcePackDirectory();
    }

    @AfterAll
    static void stop() {
        host.close();
        modrinth.close();
    }

    /** Opens the browser from the pack screen's Browse button; an install rescans the pack screen. */
    private ModrinthBrowseScreen open() {
        // BridgedPackScreen stands in for the pack screen with the mixin applied; seeing Pack 00
        // means the first page of results has arrived.
        packScreen = new PackScreenActionsTest.BridgedPackScreen(host.minecraft);
        host.minecraft.setScreenAndShow(packScreen);
        host.clickKey("combinedresourceloader.pack_screen.browse");
        host.runUntil(() -> host.texts().contains("Pack 00"));
        return (ModrinthBrowseScreen) host.screen();
    }

    private void search(String query, String title) {
        host.type(query);
        // Waits for the title to appear and for Pack 00 to leave, so the unfiltered first page has
        // been replaced by the search results.
        host.runUntil(() -> host.texts().contains(title) && !host.texts().contains("Pack 00"));
    }

    /** Clicks Install and waits until the browser shows the pack installed or another screen opens. */
    private void install() {
        Object browse = host.screen();
        host.clickKey(INSTALL);
        String reinstall = Component.translatable("combinedresourceloader.browse.reinstall").getString();
        // Install either stays on the browser, which then shows Reinstall, or opens another
        // screen, such as an alert or a choice of other builds.
        host.runUntil(() -> host.screen() != browse || host.texts().contains(reinstall));
    }

    private void clickDownload(int row) {
        String download = Component.translatable("combinedresourceloader.modrinth.versions.download").getString();
        // seen counts the Download buttons in the order the widgets are visited, and the && runs
        // the count only for matching buttons, so row 0 picks the first and row 1 the second.
        int[] seen = {0};
        AbstractWidget button = host.widget(widget -> widget.getMessage().getString().equals(download) && seen[0]++ == row);
        host.clickAt(button.getX() + 1, button.getY() + 1);
    }

    @Test
    void browsesPagesNarrowsAndReportsNoResults() {
        open();
        assertFalse(host.texts().contains("Old Times"));
        // Scrolls far down on every loop until Pack 21, the last of the 22, is on screen, so later
        // pages must load as the list nears its end.
        host.runUntil(() -> host.screen().mouseScrolled(480, 300, 0, -1000) && host.texts().contains("Pack 21"));
        search("alpha", "Alpha");
        host.type("zzz");
        // With no match, the message names this game's version.
        host.runUntil(() -> host.texts().contains(Component.translatable("combinedresourceloader.browse.no_results", GAME).getString()));
    }

    @Test
    void aQueryTypedWhileAPageLoadsIsFetchedOnceThatPageIsIn() throws Exception {
        ModrinthBrowseScreen browse = open();
        host.type("alpha");
        // The rows near the end ask for the next page; the query falls due before its reply is handled.
        browse.mouseScrolled(480, 300, 0, -1000);
        // Renders one frame after the scroll, so the next-page request described above is in
        // flight before the pause.
        host.minecraft.renderFrame(0, 0);
        Thread.sleep(400);
        browse.tick();
        // Alpha on screen without Pack 00 shows the typed query was still fetched after the page
        // reply came in.
        host.runUntil(() -> host.texts().contains("Alpha") && !host.texts().contains("Pack 00"));
    }

    @Test
    void installsTheBuildForThisGameVersionIntoThePackList() throws Exception {
        ModrinthBrowseScreen browse = open();
        search("alpha", "Alpha");
        install();
        // A build for this game installs without leaving the browser.
        assertSame(browse, host.screen());
        // Only the build for this game version is copied, byte for byte, and the newer 26.2 build
        // is not.
        assertArrayEquals(Files.readAllBytes(packs.resolve("alpha/alpha-1.0.zip")), Files.readAllBytes(resourcepacks.resolve("alpha-1.0.zip")));
        assertFalse(Files.exists(resourcepacks.resolve("alpha-2.0.zip")));
        // What the pack list's Sync badge is drawn for.
        assertEquals("https://modrinth.com/resourcepack/alpha", ClientUrlPackStore.urlForPackId("file/alpha-1.0.zip"));
        // Done returns to the same pack screen, whose rescan now lists the new file.
        host.click(CommonComponents.GUI_DONE.getString());
        assertSame(packScreen, host.screen());
        assertTrue(host.texts().contains("alpha-1.0.zip"));
    }

    @Test
    void withoutABuildForThisGameVersionTheChosenOtherIsInstalled() throws Exception {
        open();
        search("gamma", "Gamma");
        // The build for this game version is withdrawn after the search listed the project.
        Files.delete(packs.resolve("gamma/gamma-3.0.zip"));
        install();
        // With no build for this game left, both older builds are offered.
        assertTrue(host.texts().containsAll(List.of("gamma-2.0.zip", "gamma-1.0.zip")));
        // Row 1, the second Download button, belongs to gamma-1.0 here, as the checks below show.
        clickDownload(1);
        // Waits until the store records the URL for the file, which marks the download as
        // finished.
        host.runUntil(() -> ClientUrlPackStore.urlForFileName("gamma-1.0.zip") != null);
        assertTrue(Files.exists(resourcepacks.resolve("gamma-1.0.zip")));
        assertFalse(Files.exists(resourcepacks.resolve("gamma-2.0.zip")));
    }

    @Test
    void aFailedDownloadOrAnUnreadableZipAlertsAndLeavesNoFile() throws Exception {
        ModrinthBrowseScreen browse = open();
        search("broken", "Broken");
        install();
        // The zip without pack content ends in the failure alert, with no file in the
        // resource-pack folder and no URL recorded.
        assertEquals(Component.translatable(FAILED).getString(), host.screen().getTitle().getString());
        assertFalse(Files.exists(resourcepacks.resolve("broken-1.0.zip")));
        assertNull(ClientUrlPackStore.urlForFileName("broken-1.0.zip"));
        // Back returns to the same browser instance, not a new one.
        host.click(CommonComponents.GUI_BACK.getString());
        assertSame(browse, host.screen());

        search("delta", "Delta");
        // Removing the build for this game makes the install offer delta-1.0 as the only other
        // build.
        Files.delete(packs.resolve("delta/delta-2.0.zip"));
        install();
        // The only other build goes too while the choice is open, so its download fails.
        Files.delete(packs.resolve("delta/delta-1.0.zip"));
        clickDownload(0);
        host.runUntil(() -> host.screen() instanceof AlertScreen);
        assertEquals(Component.translatable(FAILED).getString(), host.screen().getTitle().getString());
        assertFalse(Files.exists(resourcepacks.resolve("delta-1.0.zip")));
    }
}
