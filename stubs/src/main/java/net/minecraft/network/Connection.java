// Stand-in for the host's (Minecraft's) class of the same name: no part of the mod.
package net.minecraft.network;

import com.mojang.authlib.GameProfile;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.fabricmc.fabric.api.networking.v1.PacketSender;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerConfigurationConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerConfigurationNetworking;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerConfigurationPacketListenerImpl;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

/**
 * An in-process loopback connection between the integrated server and one client. Every payload
 * is encoded with the codec registered for its phase and direction and decoded on the other side;
 * the server handles what it receives on its next tick, the client on {@link #tickClient()}.
 */
public final class Connection {
    /**
     * Only configuration, play and closed exist here, and a connection starts in configuration,
     * unlike the game's ConnectionProtocol, which also has handshaking, status and login.
     */
    public enum Phase { CONFIGURATION, PLAY, CLOSED }

    /** The client's end: which payloads it has receivers for, and what it does with them. */
    public interface ClientEnd {
        boolean canReceive(Phase phase, Identifier id);

        void receive(Connection connection, Phase phase, CustomPacketPayload payload);

        default void joined(Connection connection) {
        }

        default void disconnected(Connection connection, Component reason) {
        }
    }

    private final MinecraftServer server;
    private final GameProfile profile;
    private final ClientEnd client;
    /**
     * Deliveries to the client wait here until tickClient runs them on the caller's thread. The
     * game's Connection instead carries packets over a Netty channel and has no such queue or
     * ClientEnd.
     */
    private final Queue<Runnable> clientInbox = new ConcurrentLinkedQueue<>();
    private volatile Phase phase = Phase.CONFIGURATION;
    private Phase clientPhase = Phase.CONFIGURATION;
    private volatile Component disconnectReason;
    private ServerConfigurationPacketListenerImpl configurationListener;
    private ServerGamePacketListenerImpl gameListener;

    private Connection(MinecraftServer server, GameProfile profile, ClientEnd client) {
        this.server = server;
        this.profile = profile;
        this.client = client;
    }

    /** Host side: a client logs in and configuration starts. */
    public static Connection connect(MinecraftServer server, GameProfile profile, ClientEnd client) {
        Connection connection = new Connection(server, profile, client);
        connection.configurationListener = new ServerConfigurationPacketListenerImpl(server, connection, profile);
        server.execute(connection.configurationListener::startConfiguration);
        return connection;
    }

    public Phase phase() {
        return phase;
    }

    /** The phase as the client has seen it so far. */
    public Phase clientPhase() {
        return clientPhase;
    }

    public Component disconnectReason() {
        return disconnectReason;
    }

    public boolean clientCanReceive(Phase phase, Identifier id) {
        return this.phase == phase && client.canReceive(phase, id);
    }

    public boolean serverCanReceive(Phase phase, Identifier id) {
        return this.phase == phase && (phase == Phase.PLAY
                ? ServerPlayNetworking.receiver(id) != null
                : ServerConfigurationNetworking.receiver(id) != null);
    }

    public void sendToClient(Phase phase, CustomPacketPayload payload) {
        if (this.phase == Phase.CLOSED) {
            return;
        }
        byte[] bytes = (phase == Phase.PLAY ? PayloadTypeRegistry.clientboundPlay()
                : PayloadTypeRegistry.clientboundConfiguration()).encode(payload);
        Identifier id = payload.type().id();
        clientInbox.add(() -> {
            if (clientPhase != phase) {
                return;
            }
            CustomPacketPayload received;
            try {
                received = (phase == Phase.PLAY ? PayloadTypeRegistry.clientboundPlay()
                        : PayloadTypeRegistry.clientboundConfiguration()).decode(id, bytes);
            } catch (RuntimeException exception) {
                disconnect(Component.literal("Network Protocol Error"));
                return;
            }
            client.receive(this, phase, received);
        });
    }

    public void sendToServer(Phase phase, CustomPacketPayload payload) {
        if (this.phase == Phase.CLOSED) {
            return;
        }
        byte[] bytes = (phase == Phase.PLAY ? PayloadTypeRegistry.serverboundPlay()
                : PayloadTypeRegistry.serverboundConfiguration()).encode(payload);
        Identifier id = payload.type().id();
        server.schedule(() -> {
            if (this.phase != phase) {
                return;
            }
            CustomPacketPayload received;
            try {
                received = (phase == Phase.PLAY ? PayloadTypeRegistry.serverboundPlay()
                        : PayloadTypeRegistry.serverboundConfiguration()).decode(id, bytes);
            } catch (RuntimeException exception) {
                disconnect(Component.literal("Network Protocol Error"));
                return;
            }
            deliverToServer(phase, id, received);
        });
    }

    private void deliverToServer(Phase phase, Identifier id, CustomPacketPayload payload) {
        PacketSender sender = responseSender(phase);
        if (phase == Phase.CONFIGURATION) {
            ServerConfigurationNetworking.ConfigurationPacketHandler<CustomPacketPayload> handler =
                    ServerConfigurationNetworking.receiver(id);
            if (handler != null) {
                ServerConfigurationPacketListenerImpl listener = configurationListener;
                handler.receive(payload, new ServerConfigurationNetworking.Context() {
                    @Override
                    public MinecraftServer server() {
                        return server;
                    }

                    @Override
                    public ServerConfigurationPacketListenerImpl packetListener() {
                        return listener;
                    }

                    @Override
                    public PacketSender responseSender() {
                        return sender;
                    }
                });
            }
        } else {
            ServerPlayNetworking.PlayPayloadHandler<CustomPacketPayload> handler = ServerPlayNetworking.receiver(id);
            if (handler != null) {
                ServerPlayer player = gameListener.getPlayer();
                handler.receive(payload, new ServerPlayNetworking.Context() {
                    @Override
                    public MinecraftServer server() {
                        return server;
                    }

                    @Override
                    public ServerPlayer player() {
                        return player;
                    }

                    @Override
                    public PacketSender responseSender() {
                        return sender;
                    }
                });
            }
        }
    }

    private PacketSender responseSender(Phase phase) {
        return new PacketSender() {
            @Override
            public void sendPacket(CustomPacketPayload payload) {
                sendToClient(phase, payload);
            }

            @Override
            public void disconnect(Component reason) {
                Connection.this.disconnect(reason);
            }
        };
    }

    /** Called by the configuration listener when its last task completes: the player joins. */
    public void finishConfiguration() {
        phase = Phase.PLAY;
        ServerPlayer player = new ServerPlayer(server, profile);
        gameListener = new ServerGamePacketListenerImpl(this, player);
        player.connection = gameListener;
        server.getPlayerList().placeNewPlayer(player);
        clientInbox.add(() -> {
            clientPhase = Phase.PLAY;
            client.joined(this);
        });
        ServerPlayConnectionEvents.JOIN.invoker().onPlayReady(gameListener, responseSender(Phase.PLAY), server);
    }

    /** Ends the connection from either side; the side's disconnect listeners run. */
    public void disconnect(Component reason) {
        Phase previous = phase;
        if (previous == Phase.CLOSED) {
            return;
        }
        phase = Phase.CLOSED;
        disconnectReason = reason;
        server.execute(() -> {
            if (previous == Phase.CONFIGURATION) {
                ServerConfigurationConnectionEvents.DISCONNECT.invoker().onConfigureDisconnect(configurationListener, server);
            } else {
                server.getPlayerList().remove(gameListener.getPlayer());
                ServerPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(gameListener, server);
            }
        });
        clientInbox.add(() -> {
            clientPhase = Phase.CLOSED;
            client.disconnected(this, reason);
        });
    }

    /** Host side, on the client thread: handles what has arrived for the client. */
    public void tickClient() {
        Runnable task;
        while ((task = clientInbox.poll()) != null) {
            task.run();
        }
    }
}
