// The host's part, as a stand-in for the game and Fabric Loader: no part of the mod.
package example;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.UUID;

import net.fabricmc.fabric.impl.networking.client.ClientConnections;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.network.Connection;
import net.minecraft.server.MinecraftServer;

/**
 * Starts the mod as the game would: reads its entry points from fabric.mod.json, calls them,
 * starts the integrated server on the game folder (first argument, default run/), connects one
 * client through configuration into play, runs some ticks and stops the server.
 */
public final class StartExample {
    private StartExample() {
    }

    public static void main(String[] args) throws Exception {
        Path gameDir = Path.of(args.length > 0 ? args[0] : "run").toAbsolutePath().normalize();
        FabricLoader.getInstance().setGameDir(gameDir);
        System.out.println("Game folder: " + gameDir);

        JsonObject mod;
        try (Reader reader = new InputStreamReader(
                StartExample.class.getResourceAsStream("/fabric.mod.json"), StandardCharsets.UTF_8)) {
            mod = JsonParser.parseReader(reader).getAsJsonObject();
        }
        System.out.println("Mod: " + mod.get("id").getAsString() + " " + mod.get("version").getAsString());
        JsonObject entrypoints = mod.getAsJsonObject("entrypoints");
        runEntrypoints(entrypoints, "main", "onInitialize");
        runEntrypoints(entrypoints, "client", "onInitializeClient");

        Minecraft minecraft = new Minecraft(gameDir);
        System.out.println("Client started with packs " + minecraft.getResourcePackRepository().getSelectedIds());
        MinecraftServer server = new MinecraftServer(gameDir);
        server.start();
        System.out.println("Integrated server started");
        Connection connection = ClientConnections.connect(server, new GameProfile(UUID.randomUUID(), "Player"),
                new ServerData("Example", "localhost"));
        for (int tick = 0; tick < 40; tick++) {
            server.tickServer();
            minecraft.tick();
            minecraft.renderFrame(0, 0);
            if (minecraft.gui.screen() != null && minecraft.gui.screen().getTitle() != null && tick == 5) {
                System.out.println("Client screen: " + minecraft.gui.screen().getTitle().getString());
            }
        }
        System.out.println("Client connection: " + connection.phase()
                + (connection.disconnectReason() != null ? " (" + connection.disconnectReason().getString() + ")" : ""));
        System.out.println("Players in play: " + server.getPlayerList().getPlayers().size());
        server.stop();
        minecraft.tick();
        System.out.println("Integrated server stopped");
    }

    /**
     * Fabric Loader also takes entries written as objects with an adapter and a value, and
     * class::member references; here an object entry throws in getAsString and a reference is
     * reported as not in the build. A class that cannot be found is skipped here, where Fabric
     * Loader fails to start.
     */
    private static void runEntrypoints(JsonObject entrypoints, String kind, String method) throws Exception {
        JsonArray classes = entrypoints.has(kind) ? entrypoints.getAsJsonArray(kind) : new JsonArray();
        for (JsonElement element : classes) {
            String name = element.getAsString();
            Class<?> type;
            try {
                type = Class.forName(name);
            } catch (ClassNotFoundException exception) {
                System.out.println("Entry point " + kind + ": " + name + " is not in the build");
                continue;
            }
            type.getMethod(method).invoke(type.getConstructor().newInstance());
            System.out.println("Entry point " + kind + ": " + name + "." + method + "() done");
        }
    }
}
