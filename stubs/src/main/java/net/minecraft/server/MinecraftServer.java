// Stand-in for the host's (Minecraft's) class of the same name: no part of the mod.
package net.minecraft.server;

import java.nio.file.Path;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;

/**
 * The integrated server: its folder, its players and its task queue. The thread that starts it
 * is its server thread; work from other threads waits for the next tick.
 */
public class MinecraftServer {
    private final Path serverDirectory;
    private final PlayerList playerList = new PlayerList();
    private final Queue<Runnable> pendingTasks = new ConcurrentLinkedQueue<>();
    private Thread serverThread;
    private boolean running;

    public MinecraftServer(Path serverDirectory) {
        this.serverDirectory = serverDirectory.toAbsolutePath().normalize();
    }

    public Path getServerDirectory() {
        return serverDirectory;
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    /** Runs now on the server thread, otherwise at the next tick. */
    public void execute(Runnable task) {
        if (Thread.currentThread() == serverThread) {
            task.run();
        } else {
            schedule(task);
        }
    }

    /** Always waits for the next tick. */
    public void schedule(Runnable task) {
        pendingTasks.add(task);
    }

    public boolean isRunning() {
        return running;
    }

    /** Host side. */
    public void start() {
        serverThread = Thread.currentThread();
        running = true;
        ServerLifecycleEvents.SERVER_STARTING.invoker().onServerStarting(this);
    }

    /** Host side: runs what is queued, then the end-of-tick listeners. */
    public void tickServer() {
        Runnable task;
        while ((task = pendingTasks.poll()) != null) {
            task.run();
        }
        ServerTickEvents.END_SERVER_TICK.invoker().onEndTick(this);
    }

    /** Host side: disconnects everyone, then the stopped listeners. */
    public void stop() {
        for (ServerPlayer player : playerList.getPlayers()) {
            player.connection.disconnect(Component.literal("Server closed"));
        }
        running = false;
        pendingTasks.clear();
        ServerLifecycleEvents.SERVER_STOPPED.invoker().onServerStopped(this);
    }
}
