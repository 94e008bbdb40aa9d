package com.solvara;

import com.mojang.authlib.GameProfile;
import com.solvara.client.CombinedResourceLoaderClient;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import net.fabricmc.fabric.impl.networking.client.ClientConnections;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractSelectionList;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.events.ContainerEventHandler;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.input.MouseButtonInfo;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;

/**
 * Plays the host and the user for a test: starts the game on a folder as the game does (entry
 * points, then the client), runs an integrated server in its server/ subfolder, joins it, and
 * drives screens with clicks, keys and typed text. One game per test class, as the game starts
 * once per process.
 */
public final class GameHost implements AutoCloseable {
    public final Path gameDir;
    public final Minecraft minecraft;
    public MinecraftServer server;
    public Connection connection;
    private final List<TestHost.Peer> peers = new ArrayList<>();

    /**
     * The game dir is set before the entry points so they read and write under it. The common
     * entry point runs before the client one, and the first tick brings up the opening screen.
     */
    public GameHost(Path gameDir) {
        this.gameDir = gameDir;
        FabricLoader.getInstance().setGameDir(gameDir);
        new CombinedResourceLoader().onInitialize();
        new CombinedResourceLoaderClient().onInitializeClient();
        minecraft = new Minecraft(gameDir);
        tick();
    }

    public MinecraftServer startServer() {
        server = new MinecraftServer(gameDir.resolve("server"));
        server.start();
        return server;
    }

    /** The game client joins the integrated server as this player. */
    public Connection join(String name, boolean operator) {
        // A name-based UUID, so the same name gives the same player id every run.
        GameProfile profile = new GameProfile(UUID.nameUUIDFromBytes(name.getBytes()), name);
        if (operator) {
            // Opped before connecting, so the player joins with operator rights.
            server.getPlayerList().op(profile);
        }
        connection = ClientConnections.connect(server, profile, new ServerData("Test Server", "test.example"));
        return connection;
    }

    /** Another player, played by the test, joins the same server. */
    public TestHost.Peer peer(String name, boolean operator) {
        TestHost.Peer peer = TestHost.Peer.connect(server, name, true, operator, this::runUntil);
        peers.add(peer);
        return peer;
    }

    public void tick() {
        // The server ticks only between startServer and stop. Before and after that, only the
        // clients tick.
        if (server != null && server.isRunning()) {
            server.tickServer();
        }
        peers.forEach(peer -> peer.connection.tickClient());
        minecraft.tick();
        minecraft.renderFrame(0, 0);
    }

    public void runUntil(BooleanSupplier condition) {
        // 20 s deadline (20,000,000,000 ns). The failure names the current screen to show where it
        // got stuck.
        long deadline = System.nanoTime() + 20_000_000_000L;
        while (!condition.getAsBoolean()) {
            if (System.nanoTime() > deadline) {
                throw new AssertionError("Timed out waiting; screen: " + screen());
            }
            tick();
            Thread.onSpinWait();
        }
    }

    public Screen screen() {
        return minecraft.gui.screen();
    }

    /** What the current frame shows as text. */
    public List<String> texts() {
        return minecraft.renderFrame(0, 0).texts();
    }

    /** Whether the current frame shows this text, also when it is wrapped over several lines. */
    public boolean shows(String text) {
        // Lines are joined with spaces, so text wrapped at a space still matches.
        return String.join(" ", texts()).contains(text);
    }

    /** Clicks the visible widget whose message is this translation key's text. */
    public void clickKey(String key) {
        click(Component.translatable(key).getString());
    }

    /** Clicks the centre of the visible widget whose message is this text. */
    public void click(String message) {
        AbstractWidget widget = widget(w -> w.getMessage().getString().equals(message));
        // Centre of the widget: x = 100 with width 200 clicks at x = 200.
        clickAt(widget.getX() + widget.getWidth() / 2.0, widget.getY() + widget.getHeight() / 2.0);
    }

    /** Clicks the top left of the list row that holds a widget with this message (its title). */
    public void clickRow(String message) {
        // Rendering first lays the screen out for its current state before its children are
        // walked.
        minecraft.renderFrame(0, 0);
        // Breadth-first walk through the screen's nested containers.
        List<GuiEventListener> pending = new ArrayList<>(screen().children());
        while (!pending.isEmpty()) {
            GuiEventListener listener = pending.removeFirst();
            if (listener instanceof AbstractSelectionList.Entry<?> row && listener instanceof ContainerEventHandler container
                    && container.children().stream().anyMatch(child -> child instanceof AbstractWidget widget
                            && widget.getMessage().getString().equals(message))) {
                // The title widget must be a direct child of the row. The click lands 4 px inside
                // the row's content corner.
                clickAt(row.getContentX() + 4, row.getContentY() + 4);
                return;
            }
            if (listener instanceof ContainerEventHandler container) {
                pending.addAll(container.children());
            }
        }
        throw new AssertionError("No row " + message + " on " + screen());
    }

    public void clickAt(double x, double y) {
        // The frame renders with the cursor at the click point, so hover state matches the click.
        minecraft.renderFrame((int) x, (int) y);
        MouseButtonEvent event = new MouseButtonEvent(x, y, new MouseButtonInfo(0, 0));
        screen().mouseClicked(event, false);
        // The click may close the screen, which leaves nothing to release on.
        if (screen() != null) {
            screen().mouseReleased(event);
        }
    }

    public void type(String text) {
        // Code points, so a character outside the BMP arrives as one character, not two
        // surrogates.
        text.codePoints().forEach(c -> screen().charTyped(new CharacterEvent(c, 0)));
    }

    public void key(int key) {
        screen().keyPressed(new KeyEvent(key, 0, 0));
    }

    /** The first widget of the current frame that matches, looking into lists and rows. */
    public AbstractWidget widget(Predicate<AbstractWidget> test) {
        minecraft.renderFrame(0, 0);
        List<GuiEventListener> pending = new ArrayList<>(screen().children());
        while (!pending.isEmpty()) {
            GuiEventListener listener = pending.removeFirst();
            // Hidden widgets never match.
            if (listener instanceof AbstractWidget widget && widget.visible && test.test(widget)) {
                return widget;
            }
            if (listener instanceof ContainerEventHandler container) {
                pending.addAll(container.children());
            }
        }
        throw new AssertionError("No such widget on " + screen());
    }

    @Override
    public void close() {
        if (server != null && server.isRunning()) {
            server.stop();
        }
        // One last tick lets the client process the disconnect.
        tick();
    }
}
