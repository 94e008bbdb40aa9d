// Stand-in for the host's (Minecraft's) class of the same name: no part of the mod.
package net.minecraft.server.network;

import com.mojang.authlib.GameProfile;

import java.util.ArrayDeque;
import java.util.Queue;

import net.fabricmc.fabric.api.networking.v1.ServerConfigurationConnectionEvents;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.server.MinecraftServer;

/**
 * The server's end of a connection in configuration: runs the configuration tasks in order, one
 * at a time, and hands the connection on to play when the last one completes.
 */
public class ServerConfigurationPacketListenerImpl {
    private final MinecraftServer server;
    private final Connection connection;
    private final GameProfile owner;
    private final Queue<ConfigurationTask> tasks = new ArrayDeque<>();
    private ConfigurationTask currentTask;

    public ServerConfigurationPacketListenerImpl(MinecraftServer server, Connection connection, GameProfile owner) {
        this.server = server;
        this.connection = connection;
        this.owner = owner;
    }

    public GameProfile getOwner() {
        return owner;
    }

    public Connection getConnection() {
        return connection;
    }

    public void disconnect(Component reason) {
        connection.disconnect(reason);
    }

    public void send(Packet<?> packet) {
        connection.sendToClient(Connection.Phase.CONFIGURATION, packet.payload());
    }

    /** Fabric's injected interface: queue a task before configuration starts its tasks. */
    public void addTask(ConfigurationTask task) {
        tasks.add(task);
    }

    /** Fabric's injected interface: the running task is done; the next one starts. */
    public void completeTask(ConfigurationTask.Type type) {
        ConfigurationTask.Type current = currentTask == null ? null : currentTask.type();
        if (!type.equals(current)) {
            throw new IllegalStateException("Unexpected request for task finish, current task: " + current + ", requested: " + type);
        }
        currentTask = null;
        startNextTask();
    }

    /** Host side: the configuration event, then the tasks. */
    public void startConfiguration() {
        ServerConfigurationConnectionEvents.CONFIGURE.invoker().onSendConfiguration(this, server);
        startNextTask();
    }

    /**
     * This stub starts the next task without checking that one is still running; the game throws
     * IllegalStateException when a task starts before the last one completes.
     */
    private void startNextTask() {
        if (connection.phase() != Connection.Phase.CONFIGURATION) {
            return;
        }
        currentTask = tasks.poll();
        if (currentTask == null) {
            connection.finishConfiguration();
        } else {
            currentTask.start(this::send);
        }
    }
}
