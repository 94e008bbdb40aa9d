// Stand-in for the host's (Minecraft's) class of the same name: no part of the mod.
package net.minecraft.server.network;

import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/** The server's end of a connection in play. */
public class ServerGamePacketListenerImpl {
    private final Connection connection;
    private final ServerPlayer player;

    public ServerGamePacketListenerImpl(Connection connection, ServerPlayer player) {
        this.connection = connection;
        this.player = player;
    }

    public ServerPlayer getPlayer() {
        return player;
    }

    public Connection getConnection() {
        return connection;
    }

    public void disconnect(Component reason) {
        connection.disconnect(reason);
    }
}
