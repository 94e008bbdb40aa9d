// Stand-in for the host's (Fabric API's) client networking: no part of the mod.
package net.fabricmc.fabric.impl.networking.client;

import com.mojang.authlib.GameProfile;

import net.fabricmc.fabric.api.client.networking.v1.ClientConfigurationConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientConfigurationNetworking;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PacketSender;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.DisconnectedScreen;
import net.minecraft.client.multiplayer.ClientConfigurationPacketListenerImpl;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;

/**
 * The game client's connection and its end: payloads go to the receivers the client registered,
 * on the client thread, and joining and leaving fire the client connection events.
 */
public final class ClientConnections {
    private static volatile Connection current;

    private ClientConnections() {
    }

    public static Connection current() {
        return current;
    }

    /** Host side: the game client joins a server. */
    public static Connection connect(MinecraftServer server, GameProfile profile, ServerData serverData) {
        Minecraft minecraft = Minecraft.getInstance();
        minecraft.setCurrentServer(serverData);
        Connection connection = Connection.connect(server, profile, new GameEnd(profile));
        current = connection;
        return connection;
    }

    private static final class GameEnd implements Connection.ClientEnd {
        private final GameProfile profile;
        private ClientPacketListener playListener;

        private GameEnd(GameProfile profile) {
            this.profile = profile;
        }

        @Override
        public boolean canReceive(Connection.Phase phase, Identifier id) {
            return phase == Connection.Phase.PLAY
                    ? ClientPlayNetworking.receiver(id) != null
                    : ClientConfigurationNetworking.receiver(id) != null;
        }

        @Override
        public void receive(Connection connection, Connection.Phase phase, CustomPacketPayload payload) {
            Minecraft minecraft = Minecraft.getInstance();
            PacketSender sender = sender(connection, phase);
            if (phase == Connection.Phase.PLAY) {
                ClientPlayNetworking.PlayPayloadHandler<CustomPacketPayload> handler =
                        ClientPlayNetworking.receiver(payload.type().id());
                if (handler != null) {
                    handler.receive(payload, new ClientPlayNetworking.Context() {
                        @Override
                        public Minecraft client() {
                            return minecraft;
                        }

                        @Override
                        public LocalPlayer player() {
                            return minecraft.player;
                        }

                        @Override
                        public PacketSender responseSender() {
                            return sender;
                        }
                    });
                }
            } else {
                ClientConfigurationNetworking.ConfigurationPayloadHandler<CustomPacketPayload> handler =
                        ClientConfigurationNetworking.receiver(payload.type().id());
                if (handler != null) {
                    handler.receive(payload, new ClientConfigurationNetworking.Context() {
                        @Override
                        public Minecraft client() {
                            return minecraft;
                        }

                        @Override
                        public PacketSender responseSender() {
                            return sender;
                        }
                    });
                }
            }
        }

        @Override
        public void joined(Connection connection) {
            Minecraft minecraft = Minecraft.getInstance();
            minecraft.player = new LocalPlayer(profile);
            playListener = new ClientPacketListener(connection);
            ClientPlayConnectionEvents.JOIN.invoker().onPlayReady(playListener, sender(connection, Connection.Phase.PLAY), minecraft);
        }

        @Override
        public void disconnected(Connection connection, Component reason) {
            Minecraft minecraft = Minecraft.getInstance();
            if (playListener != null) {
                ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(playListener, minecraft);
            } else {
                // A new listener is made just for this event, where Fabric API passes the
                // connection's own configuration handler.
                ClientConfigurationConnectionEvents.DISCONNECT.invoker().onConfigurationDisconnect(
                        new ClientConfigurationPacketListenerImpl(connection), minecraft);
            }
            if (current == connection) {
                current = null;
            }
            minecraft.player = null;
            minecraft.setCurrentServer(null);
            minecraft.setScreenAndShow(new DisconnectedScreen(Component.literal("Connection Lost"), reason));
        }

        private static PacketSender sender(Connection connection, Connection.Phase phase) {
            return new PacketSender() {
                @Override
                public void sendPacket(CustomPacketPayload response) {
                    connection.sendToServer(phase, response);
                }

                @Override
                public void disconnect(Component reason) {
                    connection.disconnect(reason);
                }
            };
        }
    }
}
