// Stand-in for the host's (Fabric API's) client networking: no part of the mod.
package net.fabricmc.fabric.impl.networking.client;

import com.mojang.authlib.GameProfile;

import net.fabricmc.fabric.api.client.networking.v1.ClientConfigurationNetworking;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PacketSender;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;

/** The game client's connection, and its end that hands payloads to the registered receivers. */
public final class ClientConnections {
    private static volatile Connection current;

    private ClientConnections() {
    }

    public static Connection current() {
        return current;
    }

    /** The client's end of a new connection; it becomes the current one. */
    public static Connection.ClientEnd end() {
        return new Connection.ClientEnd() {
            @Override
            public boolean canReceive(Connection.Phase phase, Identifier id) {
                return phase == Connection.Phase.PLAY
                        ? ClientPlayNetworking.receiver(id) != null
                        : ClientConfigurationNetworking.receiver(id) != null;
            }

            @Override
            public void receive(Connection connection, Connection.Phase phase, CustomPacketPayload payload) {
                PacketSender sender = new PacketSender() {
                    @Override
                    public void sendPacket(CustomPacketPayload response) {
                        connection.sendToServer(phase, response);
                    }

                    @Override
                    public void disconnect(Component reason) {
                        connection.disconnect(reason);
                    }
                };
                if (phase == Connection.Phase.PLAY) {
                    ClientPlayNetworking.PlayPayloadHandler<CustomPacketPayload> handler =
                            ClientPlayNetworking.receiver(payload.type().id());
                    if (handler != null) {
                        handler.receive(payload, () -> sender);
                    }
                } else {
                    ClientConfigurationNetworking.ConfigurationPayloadHandler<CustomPacketPayload> handler =
                            ClientConfigurationNetworking.receiver(payload.type().id());
                    if (handler != null) {
                        handler.receive(payload, () -> sender);
                    }
                }
            }

            @Override
            public void disconnected(Connection connection, Component reason) {
                if (current == connection) {
                    current = null;
                }
            }
        };
    }

    /** Host side: the game client joins a server. */
    public static Connection connect(MinecraftServer server, GameProfile profile) {
        Connection connection = Connection.connect(server, profile, end());
        current = connection;
        return connection;
    }
}
