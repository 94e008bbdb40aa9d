// Stand-in for the host's (Minecraft's) type of the same name: no part of the mod.
package net.minecraft.client.multiplayer;

import net.minecraft.network.Connection;

/** The client's end of a connection in configuration. */
public class ClientConfigurationPacketListenerImpl {
    private final Connection connection;

    public ClientConfigurationPacketListenerImpl(Connection connection) {
        this.connection = connection;
    }

    public Connection getConnection() {
        return connection;
    }
}
