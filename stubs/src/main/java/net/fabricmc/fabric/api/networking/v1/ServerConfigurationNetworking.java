// Stand-in for the host's (Fabric API's) class of the same name: no part of the mod.
package net.fabricmc.fabric.api.networking.v1;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.Connection;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerConfigurationPacketListenerImpl;

public final class ServerConfigurationNetworking {
    private static final Map<Identifier, ConfigurationPacketHandler<?>> RECEIVERS = new ConcurrentHashMap<>();

    private ServerConfigurationNetworking() {
    }

    public static <T extends CustomPacketPayload> boolean registerGlobalReceiver(
            CustomPacketPayload.Type<T> type, ConfigurationPacketHandler<T> handler) {
        return RECEIVERS.putIfAbsent(type.id(), handler) == null;
    }

    public static boolean canSend(ServerConfigurationPacketListenerImpl listener, CustomPacketPayload.Type<?> type) {
        return listener.getConnection().clientCanReceive(Connection.Phase.CONFIGURATION, type.id());
    }

    public static void send(ServerConfigurationPacketListenerImpl listener, CustomPacketPayload payload) {
        listener.send(createClientboundPacket(payload));
    }

    public static Packet<?> createClientboundPacket(CustomPacketPayload payload) {
        // The packet here only hands back the payload; Fabric API builds the game's clientbound
        // custom payload packet around it.
        return () -> payload;
    }

    /** Host side: the receiver registered for a payload id, or null. */
    @SuppressWarnings("unchecked")
    public static <T extends CustomPacketPayload> ConfigurationPacketHandler<T> receiver(Identifier id) {
        return (ConfigurationPacketHandler<T>) RECEIVERS.get(id);
    }

    @FunctionalInterface
    public interface ConfigurationPacketHandler<T extends CustomPacketPayload> {
        void receive(T payload, Context context);
    }

    public interface Context {
        MinecraftServer server();

        ServerConfigurationPacketListenerImpl packetListener();

        PacketSender responseSender();
    }
}
